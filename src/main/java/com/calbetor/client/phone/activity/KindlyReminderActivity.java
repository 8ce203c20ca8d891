/*
 * Shows the price and free-consultation state before a consultation starts, lists the user's
 * family members, and launches VideoWaitActivity with the doctor's details. initControl formats
 * the price, picks the button label from the quick or assigned free flag in App, copies the doctor
 * extras into fields, and queries the family list. That query also rewrites each member in the
 * local database. The toolbar, the back key and the consultation button all clear the
 * "kindlyUserId" preference. Any result from an activity started here finishes this page.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.ChargeDialog;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.ListViewForScrollView;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.KindlyRemindAdapter;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 温馨提示
 * 
 */
@ContentView(R.layout.activity_kindly_reminder)
public class KindlyReminderActivity extends BaseActivity {

	@ViewInject(R.id.record_listview)
	private ListViewForScrollView listView;
	@ViewInject(R.id.cost_of_the_inquiry)
	private TextView cost_of_the_inquiry;
	@ViewInject(R.id.yu_e)
	private TextView yu_e;
	@ViewInject(R.id.reminder_integral)
	private TextView reminder_integral;
	@ViewInject(R.id.inquiry_into)
	private TextView inquiry_into;
	private KindlyRemindAdapter adapter;
	private ChargeDialog chargeDialog;
	/**
	 * Defaults to "" so the comparison below needs no null check. Any value other than "quick"
	 * takes the assigned-consultation branch.
	 */
	private String quick = "";

	/**
	 * Bound to the main looper so network callbacks can update views.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	// 医生信息
	private String doctorId;
	private String doctorHead;
	private String doctorName;
	private String doctorDept;
	private String doctorTitle;

	@Override
	public void initControl() {
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.come_back_red));

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			// 设置小数点类型
			DecimalFormat df = new DecimalFormat("0.00");
			// The extras must carry a price whose text parses as a double. For example, "30" shows
			// "¥30.00" and "12.5" shows "¥12.50".
			cost_of_the_inquiry.setText("¥" + df.format(Double.valueOf(bundle.getSerializable("price").toString())));

			// 设置免费问诊按钮
			App.getApp();
			// 判断类型
			if (bundle.getSerializable("quick") != null) {
				quick = bundle.getSerializable("quick").toString();
			}
			if (quick.equals("quick")) {
				if (App.quickIsFree) {
					// setFlags replaces all the paint flags with strike-through and anti-aliasing,
					// so the paid price appears crossed out.
					cost_of_the_inquiry.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 设置中划线并加清晰
					inquiry_into.setText("免费问诊");
				} else {
					inquiry_into.setText("咨询问诊");
				}
			} else {
				if (App.assignIsFree) {
					cost_of_the_inquiry.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); // 设置中划线并加清晰
					inquiry_into.setText("免费问诊");
				} else {
					inquiry_into.setText("咨询问诊");
				}
			}
			// 获取信息
			if (bundle.getSerializable("doctor_id") != null) {
				doctorId = bundle.getSerializable("doctor_id").toString();
			}
			if (bundle.getSerializable("doctorHead") != null) {
				doctorHead = bundle.getSerializable("doctorHead").toString();
			}
			if (bundle.getSerializable("doctorName") != null) {
				doctorName = bundle.getSerializable("doctorName").toString();
			}
			if (bundle.getSerializable("doctorDept") != null) {
				doctorDept = bundle.getSerializable("doctorDept").toString();
			}
			if (bundle.getSerializable("doctorTitle") != null) {
				doctorTitle = bundle.getSerializable("doctorTitle").toString();
			}
		}

		adapter = new KindlyRemindAdapter(this);

		listView.setAdapter(adapter);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Leaving through the toolbar clears the kindlyUserId preference before finishing.
				PrefUtil.remove(KindlyReminderActivity.this, "kindlyUserId");

				KindlyReminderActivity.this.finish();

			}
		});
		queryFamilyList();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the same preference and finishes the page. No key is marked as handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PrefUtil.remove(this, "kindlyUserId");
			this.finish();
		}
		return false;
	}

	/**
	 * 问诊入口
	 * 
	 * @param view
	 */
	@Event(value = R.id.inquiry_into, type = View.OnClickListener.class)
	private void inquiryInto(View view) {

		// 删除已有的家人信息数据
		PrefUtil.remove(this, "kindlyUserId");

		// The consulting user is whatever the adapter returns; its id and real name go into the
		// intent, so it must not be null.
		User user = adapter.user();

		// The extras are read again, so only the doctor keys present in the original intent are
		// forwarded. A null bundle is not handled here.
		Bundle bundle = getIntent().getExtras();
		// 跳转至快速问诊
		Intent intent = new Intent(this, VideoWaitActivity.class);
		// 添加信息
		if (bundle.getSerializable("doctor_id") != null) {
			intent.putExtra("doctor_id", doctorId);
		}
		if (bundle.getSerializable("doctorName") != null) {
			intent.putExtra("doctorName", doctorName);
		}
		if (bundle.getSerializable("doctorHead") != null) {
			intent.putExtra("doctorHead", doctorHead);
		}
		if (bundle.getSerializable("doctorDept") != null) {
			intent.putExtra("doctorDept", doctorDept);
		}
		if (bundle.getSerializable("doctorTitle") != null) {
			intent.putExtra("doctorTitle", doctorTitle);
		}

		// userId is sent as a string, whatever numeric type getUserId returns.
		intent.putExtra("userId", String.valueOf(user.getUserId()));
		intent.putExtra("realName", user.getRealName());
		// 页面跳转
		startActivityForResult(intent, 10001);

	}

	/**
	 * 弹窗广告点击事件
	 * 
	 * @param view
	 */
	@Event(value = R.id.crack_down_ima, type = View.OnClickListener.class)
	private void onClick(View view) {
		// 跳转至代金卷
		Intent intent = new Intent(this, DiscountVouchersActivity.class);
		startActivity(intent);
	}

	/**
	 * 立即充值弹窗
	 */
	private void chargeDialog() {
		chargeDialog = new ChargeDialog(this, R.style.NoBorderDialogTheme);
		chargeDialog.showDialog(R.layout.dialog_charge, 0, -100, 1);
		View view = chargeDialog.findViewById(R.id.dialog_charge_re);
		if (view != null) {
			// The click listener is attached only if the layout has the charge area.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the charge area dismisses the dialog and opens VideoWaitActivity
					// without any extras.
					chargeDialog.dismiss();

					Intent intent = new Intent(KindlyReminderActivity.this, VideoWaitActivity.class);
					startActivity(intent);
				}
			});
		}

		chargeDialog.show();
	}

	/**
	 * 查询我的家人列表
	 */
	protected void queryFamilyList() {
		// The request sends no parameters.
		Map<String, String> params = new HashMap<String, String>();
		NetAccess.postForJSONResult("findUserFamilyList.action", params, new Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				// Replies that are null or whose text never mentions "List" leave the family list
				// untouched.
				if (result == null || !result.toString().contains("List")) {
				} else {
					JSONArray datas = result.optJSONArray("List");

					// Cleared before refilling so that repeated queries do not duplicate members.
					adapter.cleanData();

					for (int i = 0; i < datas.length(); i++) {
						try {
							UserDao userDao = new UserDao(KindlyReminderActivity.this); // 获取数据库操作类
							// Deleting by userId before saveOrUpdate keeps one local row per
							// family member. If one member fails, only that member is skipped.
							userDao.deleteByKey("userId", datas.optJSONObject(i).optLong("userId")); // 删除家人

							userDao.saveOrUpdate(new User(datas.optJSONObject(i))); // 添加家人

							// The adapter gets its own User parsed from the same JSON object.
							adapter.addData(new User(datas.optJSONObject(i)));
						} catch (Exception e) {
						}
					}
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				Toast.makeText(KindlyReminderActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
			}
		}, true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code or result code, including a cancel, closes this page.
		super.onActivityResult(requestCode, resultCode, data);
		// 销毁此Activity
		finish();
	}
}
