/*
 * Shows a list of recommended doctors and starts the consult flow from each row. Each row carries
 * a rating, an online badge, a price and a consult button. The hosting Activity fills the list
 * through addData, which drops doctors whose id is already held, and empties it with cleanData.
 * getView binds one doctor to each recycled row. Tapping a row opens the doctor's detail page;
 * tapping an enabled consult button runs payOrAsk, which checks the stored login and profile
 * fields and then asks the server for unpaid bills before the call can go ahead. Screens opened
 * from here report back to the Activity through startActivityForResult with request codes 1001 or
 * 10001.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.RecommendDoctor;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BasicInformationActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.DoctorDetailsActivity;
import com.calbetor.client.phone.activity.KindlyReminderActivity;
import com.calbetor.client.phone.activity.LoginActivity;
import com.calbetor.client.phone.activity.VideoWaitActivity;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RecommendDoctorListAdapter extends BaseAdapter {

	/**
	 * Rows in display order; getView indexes into it by position, so after addData or cleanData
	 * the caller must call notifyDataSetChanged for the list to redraw.
	 */
	private List<RecommendDoctor> data = new ArrayList<RecommendDoctor>();
	/**
	 * 医生详情
	 */
	public static final int DOCTOR_DETAILS = 10002;
	private final LayoutInflater inflater;
	/**
	 * Kept in a field so the dialog's own button listeners can dismiss it; each click with an
	 * incomplete profile replaces it with a new dialog.
	 */
	private ChargeDialog chargeDialog;
	private Float money;
	private String type;
	/**
	 * An Activity rather than a plain Context because the detail, reminder and bill screens are
	 * started with startActivityForResult, so their results go back to it.
	 */
	private Activity context;

	public void cleanData() {
		data.clear();
	}

	public RecommendDoctorListAdapter(Activity context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}


	/**
	 * Appends only when alreadyContain finds no held doctor with the same id, so adding the same
	 * page twice leaves no duplicates.
	 */
	public void addData(RecommendDoctor doctor) {
		if (!alreadyContain(doctor)) {
			data.add(doctor);
		}
	}

	/**
	 * @param type 非空时详情页附带 type=1
	 */
	public void getType(String type) {
		// Only stored here; it is read when a row is tapped, so a new value applies to later taps,
		// including taps on rows already on screen.
		this.type = type;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so an id belongs to a slot, not to a doctor, and
		// changes after cleanData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		// A new row is inflated and its views are injected once from the ViewInject ids; a
		// recycled row reuses the holder kept in its tag, so every view below must be set again on
		// each bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_doctor_list_item2, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RecommendDoctor doctor = data.get(position);
		holder.name.setText(doctor.getRealName());
		BitmapHelper.setAsyncBitmap(holder.head, doctor.getHeadImage(), R.drawable.default_head);
		holder.dept.setText(doctor.getDepartment());
		holder.title.setText(doctor.getTitle());
		holder.expertise.setText(doctor.getExpertise());
		// With no evaluations the rating shows 10.0. Otherwise the mean is doubled, formatted to
		// two decimals and cut to one: a sum of 14 over 3 ratings gives 4.6667, doubled to 9.3333,
		// formatted as 9.33 and shown as 9.3.
		if (doctor.getEvaluationNum() == 0) {
			holder.raiting_num.setText("10.0");
		} else {
			double num = (double) (doctor.getEvaluationValueSum()) / doctor.getEvaluationNum();
			// Locale.US fixes the decimal separator as a dot; under a comma locale the text would
			// read "9,33" and parseDouble would throw.
			NumberFormat nf = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
			num = num * 2;
			double a = Double.parseDouble(nf.format(num));
			// The parsed double prints with a dot and at least one fraction digit (9.33 gives
			// "9.33", 10.0 gives "10.0"), so array[1] exists; taking its first character truncates
			// instead of rounding.
			String[] array = String.valueOf(a).split("\\.");
			holder.raiting_num.setText(array[0] + "." + array[1].substring(0, 1));
		}
		// The consult button is reset to gray and disabled on every bind, because the row may be
		// recycled from an online doctor; only statuses "6" and "3" enable it again below.
		holder.consult.setBackground(context.getResources().getDrawable(R.drawable.round_consult_gray_bg));
		holder.consult.setTextColor(context.getResources().getColor(R.color.hint_line_color));
		if (App.assignIsFree) {
			holder.consult.setText("免费咨询");
		} else {
			holder.consult.setText("视频咨询");	
		}
		holder.consult.setEnabled(false);
		// getOnlineStatus must not be null here. "6" shows the online badge and "3" the busy
		// badge, and both let the consult button start payOrAsk. "1" and any other value show the
		// offline badge and leave the button disabled.
		if (doctor.getOnlineStatus().equals("6")) {
			holder.onlineStatus.setImageResource(R.drawable.online);
			holder.consult.setBackground(context.getResources().getDrawable(R.drawable.round_light_blue_bg));
			holder.consult.setTextColor(context.getResources().getColor(R.color.theme_red));
			holder.consult.setEnabled(true);
			// The listener captures this bind's doctor, so a recycled row's button acts for the
			// doctor the row now shows.
			holder.consult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					payOrAsk(doctor.getPrice(), doctor.getId(), doctor.getHeadImage(), doctor.getRealName(), doctor.getDepartment(), doctor.getTitle());
				}
			});
		} else if (doctor.getOnlineStatus().equals("3")) {
			holder.onlineStatus.setImageResource(R.drawable.be_busy);
			holder.consult.setBackground(context.getResources().getDrawable(R.drawable.round_light_blue_bg));
			holder.consult.setTextColor(context.getResources().getColor(R.color.theme_red));
			holder.consult.setEnabled(true);
			holder.consult.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					payOrAsk(doctor.getPrice(), doctor.getId(), doctor.getHeadImage(), doctor.getRealName(), doctor.getDepartment(), doctor.getTitle());
				}
			});
		} else if (doctor.getOnlineStatus().equals("1")) {
			holder.onlineStatus.setImageResource(R.drawable.not_online);
		} else {
			holder.onlineStatus.setImageResource(R.drawable.not_online);
		}
		// Opens the detail page with request code 1001. The EvaluationValueSum extra carries the
		// rating text just set in raiting_num, not the raw sum.
		holder.linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, DoctorDetailsActivity.class);
				intent.putExtra("userId", doctor.getId());
				intent.putExtra("realName", doctor.getRealName());
				intent.putExtra("flag", doctor.getFlag());
				intent.putExtra("EvaluationValueSum", holder.raiting_num.getText());
				intent.putExtra("headImage", doctor.getHeadImage());
				intent.putExtra("onlineStatus", doctor.getOnlineStatus());
				intent.putExtra("price", doctor.getPrice());
				if (!TextUtils.isEmpty(type)) {
					intent.putExtra("type", 1);
				}
				context.startActivityForResult(intent, 1001);
			}
		});
		// Float.parseFloat throws NumberFormatException on a non-numeric price, so every price
		// must parse. The free label is chosen only for the exact string "0", so a price of "0.00"
		// shows as "0.00元".
		money = Float.parseFloat(doctor.getPrice());
		if (!doctor.getPrice().equals("0")) {
			holder.priceText.setText(doctor.getPrice() + "元");
		} else {
			holder.priceText.setText("免费");
		}
		// When consultations are free app-wide, the price is drawn struck through. setFlags
		// replaces the Paint's existing flags instead of adding to them.
		if(App.assignIsFree){
			holder.priceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		}
		return convertView;
	}

	/**
	 * A linear scan comparing int ids, so each addData call costs time in proportion to the list
	 * size.
	 */
	private boolean alreadyContain(RecommendDoctor doctor) {
		for (RecommendDoctor _doctor : data) {
			if (_doctor.getId() == doctor.getId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 点击视频详情选择拨打还是缴费
	 */
	private void payOrAsk(final String payPrice, final int id, final String doctorHead, final String doctorName, final String doctorDept,
			final String doctorTitle) {
		// Three checks run in order. With no stored mobile or password the user is sent to login,
		// with VideoWaitActivity as the redirect target. With a missing real name, birthday or
		// sex, a dialog leads to BasicInformationActivity. Only when both checks pass is the
		// server asked about unpaid bills.
		final String mobile = PrefUtil.getString(context, "mobile");
		final String password = PrefUtil.getString(context, "password");
		if (mobile.isEmpty() || password.isEmpty()) {
			Intent intentLogin = new Intent(context, LoginActivity.class);
			intentLogin.putExtra("redirect", VideoWaitActivity.class.getName());
			context.startActivity(intentLogin);
		} else {
			String realName = PrefUtil.getString(context, "realName");
			String birthday = PrefUtil.getString(context, "birthday");
			String sex = PrefUtil.getString(context, "sex");
			if(realName.isEmpty()||birthday.isEmpty()||sex.isEmpty()){
				chargeDialog = new ChargeDialog(context, R.style.NoBorderDialogTheme);
				chargeDialog.showDialog(R.layout.dialog_make_information, 0, 0, 1);
				TextView cancel=(TextView) chargeDialog.findViewById(R.id.cancel_dialog);
				TextView enter=(TextView) chargeDialog.findViewById(R.id.enter_dialog);
				// Tapping outside does not close the dialog, so the user has to pick cancel or
				// enter.
				chargeDialog.setCanceledOnTouchOutside(false);
				chargeDialog.show();
				cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						chargeDialog.dismiss();
					}
				});
				enter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						chargeDialog.dismiss();
						Intent intentInformation=new Intent(context,BasicInformationActivity.class);
						// Passes the stored profile values, some of which are empty, so the form
						// opens filled with whatever is already known.
						intentInformation.putExtra("realName",PrefUtil.getString(context, "realName"));
						intentInformation.putExtra("birthDay",PrefUtil.getString(context, "birthday"));
						intentInformation.putExtra("sex",PrefUtil.getString(context, "sex"));
						intentInformation.putExtra("headUrl",PrefUtil.getString(context, "head"));
						context.startActivity(intentInformation);

					}
				});
			}else{	
				// Queries queryUserPays.action for payStatus 1 and type payment. Whether the reply
				// has a List array decides the branch: with no List the call goes ahead, with a
				// List the user is asked to pay first.
				Map<String, String> map = new HashMap<String, String>();
				map.put("payStatus", 1 + "");
				map.put("payType", "payment");
				// new Handler() binds to the thread that ran the click, which is the main thread,
				// and the callbacks below show dialogs and start activities.
				NetAccess.postForJSONResult("queryUserPays.action", map, new Callback<JSONObject>(new Handler()) {
					@Override
					public void onSuccess(final JSONObject result) {
						try {
							// A reply without price throws JSONException here; it is caught below,
							// so no screen opens and no event is recorded.
							result.getString("price");
							if (result.optJSONArray("List") == null) {
								// 友盟统计Assign页面拨打事件
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("page", "DoctorTeamFragment");
								MobclickAgent.onEvent(context, "ASSIGN_CALL", param);
								// Opens the reminder screen with this doctor's price, name, head
								// image, department, title and id, using request code 10001.
								Intent intent = new Intent(context, KindlyReminderActivity.class);
								intent.putExtra("price", payPrice);
								intent.putExtra("doctorName", doctorName);
								intent.putExtra("doctorHead", doctorHead);
								intent.putExtra("doctorDept", doctorDept);
								intent.putExtra("doctorTitle", doctorTitle);
								intent.putExtra("doctor_id", id);
								context.startActivityForResult(intent, 10001);

							} else {
								AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
								builder1.setMessage("您尚有未付款账单，请支付后再进行咨询。");
								builder1.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg) {
										dialog.dismiss();
										// Only the first unpaid bill is passed on. If
										// getJSONObject(0) throws on an empty array, or any other
										// step fails, the error is swallowed and nothing opens.
										final JSONArray noPayArray = result.optJSONArray("List");
										try {
											String price = result.getString("price");
											Intent intent = new Intent(context, BillDetailsNoPayActivity.class);
											intent.putExtra("fee", price);
											intent.putExtra("seqId", noPayArray.getJSONObject(0).getString("seqId"));
											intent.putExtra("createDate", noPayArray.getJSONObject(0).getString("createDate"));
											intent.putExtra("payId", noPayArray.getJSONObject(0).getString("payId"));
											intent.putExtra("payStauts", noPayArray.getJSONObject(0).getString("payStatus"));
											context.startActivityForResult(intent, 10001);
										} catch (Exception e) {
										}
									}
								});
								builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg) {
										dialog.dismiss();

									}
								});
								builder1.create().show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(JSONObject result, Throwable t, String msg) {
						// A failed request shows only a network toast; no screen opens.
						Toast.makeText(context, context.getString(R.string.network_no), Toast.LENGTH_SHORT).show();
					}
				}, true);
			}
		}
	}

	/**
	 * Holds one row's views; getView fills them from the ViewInject ids and keeps the holder in
	 * the row's tag for reuse.
	 */
	public final class ViewHolder {
		public int position;
		@ViewInject(R.id.activity_doctor_list_item_linear)
		private RelativeLayout linear;
		@ViewInject(R.id.activity_doctor_list_item_head)
		private CircularImage head;
		@ViewInject(R.id.activity_doctor_list_item_name)
		private TextView name;
		@ViewInject(R.id.activity_doctor_list_item_dept)
		private TextView dept;
		@ViewInject(R.id.activity_doctor_list_item_title)
		private TextView title;
		@ViewInject(R.id.activity_doctor_list_item_expertise)
		private TextView expertise;
		@ViewInject(R.id.activity_doctor_list_item_consult)
		private TextView consult;
		@ViewInject(R.id.raiting_num)
		private TextView raiting_num;
		@ViewInject(R.id.activity_doctor_list_item_status)
		private ImageView onlineStatus;
		@ViewInject(R.id.activity_doctor_list_item_price)
		private TextView priceText;

	}
}
