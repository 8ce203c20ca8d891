/*
 * Shows the full details of one consultation record, fetched from the server by the seqId passed
 * in the launching intent. initControl reads the intent extras, attaches the drug and photo
 * adapters, then posts queryDoctorRecordHistory.action. The callback fills the doctor header, the
 * visit info, the clinical text sections, the evaluation, the rating, the photos, the drug list
 * and the physical signs, and hides each section the response leaves empty. The callback also
 * keeps seqId, createDate, payId, doctorId, headImage and the video list in fields, which the bill
 * menu, the doctor-details link and the video button read later.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.ui.FlowLayout;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.ListViewForScrollView;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.DrugSuggestion;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.RecordDetailsAdapter;
import com.calbetor.client.phone.adapter.RelevantPhotoAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Screen for one record; the head and name open the doctor's profile, the menu can open the unpaid
 * bill, and a button plays the doctor's video.
 */
public class RecordDetailsActivity extends BaseActivity{
	
	/**
	 * 诊疗记录列表用药适配器
	 */
	private RecordDetailsAdapter adapter;
	
	@ViewInject(R.id.details_head)
	private CircularImage details_head;
	@ViewInject(R.id.details_name)
	private TextView details_name;
	@ViewInject(R.id.details_hospital)
	private TextView details_hospital;
	@ViewInject(R.id.details_department)
	private TextView details_department;
	@ViewInject(R.id.details_position)
	private TextView details_position;
	
	// 就诊人
	@ViewInject(R.id.record_consultation_visits)
	private TextView record_consultation_visits;
	// 就诊时间
	@ViewInject(R.id.record_consultation_time)
	private TextView record_consultation_time;
	// 就诊时长
	@ViewInject(R.id.record_consultation_duration)
	private TextView record_consultation_duration;
	/**
	 * Label for the duration; hidden together with the value when the response has no qryTime.
	 */
	@ViewInject(R.id.record_consultation_duration_tt)
	private TextView record_consultation_duration_tt;
		
	/**
	 * 评价内容
	 */
	@ViewInject(R.id.record_content)
	private TextView record_content;
	
	@ViewInject(R.id.physcial_sign_region)
	private ViewGroup physcial_sign_region;
	@ViewInject(R.id.physcial_sign)
	private TextView physcial_sign;
	@ViewInject(R.id.record_details_time)
	private TextView record_details_time;
	@ViewInject(R.id.record_ratingBar)
	private RatingBar record_ratingBar;
	@ViewInject(R.id.record_details_evaluate)
	private LinearLayout record_details_evaluate;
	/**
	 * Shown in place of the rating block when evaluationValue is empty.
	 */
	@ViewInject(R.id.record_details_evaluate_none)
	private View record_details_evaluate_none;
	@ViewInject(R.id.record_details_view)
	private View record_details_view;

	/**
	 * 评价标签
	 */
	@ViewInject(R.id.activity_ui_flowlayout)
	private FlowLayout layout;

	/**
	 * 主任综合诊断
	 */
	@ViewInject(R.id.record_diagnosis)
	private TextView record_diagnosis;
	@ViewInject(R.id.linear_record_diagnosis)
	private LinearLayout linear_record_diagnosis;

	@ViewInject(R.id.linear_prescription_list)
	private LinearLayout linear_prescription_list;

	@ViewInject(R.id.activity_record_details_listview)
	private ListViewForScrollView listView;
	
	/**
	 * Sent as the request key, then overwritten from the first response entry, and forwarded to
	 * the bill screen.
	 */
	private String seqId;
	private int pageNo = 1;
	private String userId;
	private String payId;
	private String realName;
	private String createDate;
	private String headImage;
	/**
	 * Defaults to "0" when the launching intent carries no "payStauts" extra; the value "2"
	 * disables the doctor links and the bill menu.
	 */
	private String payStatus = "0";
	private String doctorId;
	@Override
	public int getLayoutId() {
		return R.layout.activity_record_details;
	}
	
	/**
	 * 主诉部分
	 */
	@ViewInject(R.id.linear_chief_complaint)
	private LinearLayout linearComplaint;
	@ViewInject(R.id.linear_record_suggest)
	private LinearLayout linear_record_suggest;
	@ViewInject(R.id.record_chief_complaint)
	private TextView record_chief_complaint;
	@ViewInject(R.id.record_suggest)
	private TextView record_suggest;

	/**
	 * 现病史 既往史
	 */
	@ViewInject(R.id.linear_record_hpi)
	private ViewGroup record_hip_region;
	@ViewInject(R.id.record_hpi)
	private TextView record_hpi;
	@ViewInject(R.id.icf)
	private TextView icf;
	@ViewInject(R.id.icf_region)
	private ViewGroup icf_region;
	@ViewInject(R.id.record_title)
	private LinearLayout record_title;

	private JSONArray httpVideo;

	@ViewInject(R.id.linear_prescription_list_line)
	private View line;
	
	@ViewInject(R.id.icf_region_line)
	private View icf_region_line;

	@ViewInject(R.id.activity_record_details_scrollview)
	private ScrollView scrollView;

	@Override
	public void initControl() {

		Bundle bundle = getIntent().getExtras();
		// getSerializable is only a presence check; when the key is missing, seqId stays null.
		if (bundle.getSerializable("seqId") != null) {
			seqId = bundle.getString("seqId");
		}
		if (bundle.getSerializable("payStauts") != null) {
			payStatus = bundle.getSerializable("payStauts").toString();
		}

		userId = PrefUtil.getString(this, "userId");

		adapter = new RecordDetailsAdapter(this);
		listView.setAdapter(adapter);
		relevantPhotoAdapter = new RelevantPhotoAdapter(this);
		// Resets the scroll position to the top before the content is loaded.
		scrollView.smoothScrollTo(0,0);
		loadingData();
		// The doctor-profile links are attached only when payStatus is not "2".
		if(!TextUtils.equals(payStatus, "2")){
			findViewById(R.id.details_head).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetail();
				}
			});
			findViewById(R.id.details_name).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDetail();
				}
			});
		}
	}

	private Menu optionMenu;
	/**
	 * Set by the response handler; onCreateOptionsMenu reads it each time the menu is rebuilt.
	 */
	private boolean payable;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// The bill item is there once the response has shown the record is payable.
		optionMenu = menu;
		if (payable) {
			getMenuInflater().inflate(R.menu.record_details_menu, menu);
		}

		// Returns true even when nothing was inflated, so the menu is still treated as shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.record_detais_menu:

			// Passes the same four values the record screen holds, so the bill screen can identify
			// the record and its payment; payStatus keeps the "payStauts" key spelling.
			Intent intent = new Intent(this, BillDetailsNoPayActivity.class);
			intent.putExtra("seqId", seqId);
			intent.putExtra("createDate", createDate);
			intent.putExtra("payId", payId);
			intent.putExtra("payStauts", payStatus);
			startActivity(intent);
			break;
		}

		// Consumes every item id, not just the bill entry.
		return true;
	}

	@ViewInject(R.id.activity_record_details_vodie)
	private ImageView voide;

	/**
	 * Opens the first non-empty video URL that contains doctorId followed by "_" in an external
	 * player as video/mp4. Before the response arrives httpVideo is null, so the toast is shown.
	 */
	@Event(value = R.id.activity_record_details_vodie, type = View.OnClickListener.class)
	private void onPlayVodieClick(View view) {
		if (httpVideo != null && httpVideo.length() > 0) {
			for (int i = 0; i < httpVideo.length(); i++) {
				String video = httpVideo.optString(i);
				if (!TextUtils.isEmpty(video) && video.contains(doctorId + "_")) {
					startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(video), "video/mp4"));
					return;
				}
			}
		}
		Toast.makeText(this, "暂无录像!", Toast.LENGTH_LONG).show();
	}

	/**
	 * 立即购买
	 */
	@Event(value = R.id.activity_ui_quick_purchase, type = View.OnClickListener.class)
	private void onQuickPurchaseClick(View view) {

		Intent intent = new Intent(this, SelectPurchaseActivity.class);
		startActivityForResult(intent, 1000);
	}

	/**
	 * Holds one Item per evaluation tag; showTag clears and refills it.
	 */
	private List<Item> items = new ArrayList<Item>();

	/**
	 * Forwards the doctor's id, name and avatar URL as they were stored by the last response.
	 */
	private void showDetail() {
		Intent intent = new Intent(this, DoctorDetailsActivity.class);
		intent.putExtra("userId", doctorId);
		intent.putExtra("realName", realName);
		intent.putExtra("headImage", headImage);
		startActivity(intent);
	}

	/**
	 * Main-looper handler passed to the request callback, whose onSuccess updates views.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private void loadingData() {

		Map<String, String> map = new HashMap<String, String>();
		map.put("seqId", seqId);
		// The final true argument and the Callback type come from the networking library;
		// onSuccess receives the whole response object.
		NetAccess.postForJSONResult("queryDoctorRecordHistory.action", map, new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {

				// Each element of "List" is one record; the loop fills the same views for every
				// element, so the last entry that succeeds wins.
				JSONArray recipeArray = result.optJSONArray("List");

				for (int j = 0; j < recipeArray.length(); j++) {
					// Any exception inside this block, such as JSON type errors, a short
					// createDate or a bad rating, abandons the rest of that entry and skips its
					// notifyDataSetChanged.
					try {

						seqId = recipeArray.optJSONObject(0).optString("seqId");
						createDate = recipeArray.optJSONObject(0).optString("createDate");
						payId = recipeArray.optJSONObject(0).optString("payId");
						String shouldPay = recipeArray.optJSONObject(0).optString("payStatus");
						// The bill item appears only when the screen was not opened with payStatus
						// "2" and the server reports payStatus "1".
						if(!TextUtils.equals(payStatus, "2") && TextUtils.equals(shouldPay, "1")){
							payable = true;
							// Invalidating the menu makes the framework call onCreateOptionsMenu
							// again, and there the now-true payable flag inflates the bill item.
							supportInvalidateOptionsMenu();
						}

						if (recipeArray.optJSONObject(j).optString("diagnosis").equals("")) {
							linear_record_diagnosis.setVisibility(View.GONE);
						} else {
							record_diagnosis.setText(recipeArray.optJSONObject(j).optString("diagnosis"));
						}

						String queryTime = recipeArray.optJSONObject(j).optString("qryTime");
						// An empty qryTime hides both duration views with INVISIBLE, so the layout
						// keeps their space.
						if (TextUtils.isEmpty(queryTime)) {
							record_consultation_duration.setVisibility(View.INVISIBLE);
							record_consultation_duration_tt.setVisibility(View.INVISIBLE);
						} else {
							record_consultation_duration.setText(queryTime);
						}
						realName = recipeArray.optJSONObject(j).optString("realName");
						details_name.setText(realName);
						record_consultation_visits.setText(recipeArray.optJSONObject(j).optString("userName"));
						details_hospital.setText(recipeArray.optJSONObject(j).optString("hospital"));
						details_department.setText(recipeArray.optJSONObject(j).optString("dept"));
						details_position.setText(recipeArray.optJSONObject(j).optString("title"));
						record_consultation_time.setText(recipeArray.optJSONObject(j).optString("createDate"));
						doctorId = recipeArray.optJSONObject(j).optString("doctorId");

						if (recipeArray.optJSONObject(j).optString("complaint").equals("")) {
							linearComplaint.setVisibility(View.GONE);
						} else {
							record_chief_complaint.setText(recipeArray.optJSONObject(j).optString("complaint"));
						}

						// 现病史处理
						String data = recipeArray.optJSONObject(j).optString("diseaseHis");
						if(TextUtils.isEmpty(data)){
							record_hip_region.setVisibility(View.GONE);
						}else{
							record_hpi.setText(data);
						}
						
						// The supplementary section and its separator line are hidden together.
						if (recipeArray.optJSONObject(j).optString("supplementary").equals("")) {
							icf_region.setVisibility(View.GONE);
							icf_region_line.setVisibility(View.GONE);
						} else {
							icf.setText(recipeArray.optJSONObject(j).optString("supplementary"));
						}

						if (recipeArray.optJSONObject(j).optString("suggestion").equals("")) {
							linear_record_suggest.setVisibility(View.GONE);
						} else {
							record_suggest.setText(recipeArray.optJSONObject(j).optString("suggestion"));
						}

						// 评价内容：去掉外层括号后解析 content / tag
						String str = recipeArray.optJSONObject(j).optString("evaluationText").toString();
						// An empty evaluationText means no comment and no tags.
						if (!str.equals("")) {
							// Strips the first and last characters so that a one-element array
							// such as [{"content":"ok"}] becomes {"content":"ok"}. Strings of two
							// characters or fewer are parsed unchanged.
							if (str.length() > 2) {
								str = str.substring(1, str.length() - 1);
							}
							JSONObject content = new JSONObject(str);
							content.optString("content");
							// Non-empty content is shown as plain text and the tag layout is
							// hidden. Otherwise non-empty tags are shown through showTag, and when
							// both are empty the no-comment text is shown.
							if (str.contains("content") && !content.optString("content").equals("")) {
								JSONObject job = new JSONObject(str);
								if(job.getString("content").equals("")){
									if(str.contains("tag")){
										showTag(str);
									}else{
										layout.setVisibility(View.GONE);
										record_content.setText(R.string.no_comment);
									}
								}else{
									layout.setVisibility(View.GONE);
									record_content.setText(job.getString("content").toString());
								}
								
							} else {
								if (str.contains("tag") && !content.optString("tag").equals("")) {
									showTag(str);
								} else {
									layout.setVisibility(View.GONE);
									record_content.setText(R.string.no_comment);
								}
							}
						} else {
							layout.setVisibility(View.GONE);
							record_content.setText(R.string.no_comment);
						}

						// Kept for the video button; optJSONArray gives null if the key is missing
						// or not an array.
						httpVideo = recipeArray.optJSONObject(j).optJSONArray("video");

						JSONArray photoArray = recipeArray.optJSONObject(j).optJSONArray("photo");
						// Each photo entry is handed to the adapter as a string, then fill adds
						// the views to the horizontal row. With no photos, the scroller and its
						// label are both hidden.
						if (photoArray != null&& photoArray.length() >= 1) {
							for (int i = 0; i < photoArray.length(); i++) {
								if (photoArray.get(i) != null) {
									relevantPhotoAdapter.fillData(photoArray.get(i).toString());
								}
							}
							relevantPhotoAdapter.fill(horListview);
						} else {
							scr.setVisibility(View.GONE);
							relevant_photo_text.setVisibility(View.GONE);
						}
						headImage = recipeArray.optJSONObject(j).optString("httpHead");
						// Keeps the first ten characters of createDate; a shorter value throws and
						// ends this entry.
						record_details_time.setText(recipeArray.optJSONObject(j).optString("createDate").substring(0, 10));
						String evaluationValue = recipeArray.optJSONObject(j).optString("evaluationValue");
						if (evaluationValue.equals("")) {
							record_details_evaluate.setVisibility(View.GONE);
							record_details_evaluate_none.setVisibility(View.VISIBLE);
						} else {
							// evaluationValue must parse as a float, for example "4" gives four
							// stars; the bar is then disabled so it only displays.
							record_ratingBar.setRating(Float.parseFloat(evaluationValue));
						}
						record_ratingBar.setEnabled(false);
						BitmapHelper.setAsyncBitmap(details_head, headImage, R.drawable.default_head);

						// A non-empty value that is not a JSON array makes getJSONArray throw. An
						// empty array hides the list and its line, and each element otherwise
						// becomes one DrugSuggestion in the adapter.
						if (recipeArray.optJSONObject(j).optString("drugSuggestion").equals("")) {
							linear_prescription_list.setVisibility(View.GONE);
							line.setVisibility(View.GONE);
						} else {
							JSONArray drugs = recipeArray.getJSONObject(j).getJSONArray(
									"drugSuggestion");
							if (drugs.length() < 1) {
								linear_prescription_list.setVisibility(View.GONE);
								line.setVisibility(View.GONE);
							} else {
								for (int z = 0; z < drugs.length(); z++) {
									adapter.addData(new DrugSuggestion(drugs
											.optJSONObject(z)));
								}
							}
						}
						if (recipeArray.optJSONObject(j).optString("physique").equals("")) {
							physcial_sign_region.setVisibility(View.GONE);
							record_details_view.setVisibility(View.GONE);
						} else {
							JSONArray physicalData = recipeArray.getJSONObject(j)
									.optJSONArray("physique");
							// optJSONArray returns null when "physique" is not an array, which
							// hides the section just as an empty array does.
							if (physicalData == null || physicalData.length() < 1) {
								physcial_sign_region.setVisibility(View.GONE);
								record_details_view.setVisibility(View.GONE);
							} else {
								StringBuffer stringBuffer = new StringBuffer();
								for (int z = 0; z < physicalData.length(); z++) {
									String name = physicalData.optJSONObject(z).optString("name");
									String value = physicalData.optJSONObject(z).optString("value");
									String unit = physicalData.optJSONObject(z).optString("unit");
									// Each sign becomes "name:valueunit" followed by a tab; for
									// example name "T", value "36.5" and unit "C" give
									// "T:36.5C\t".
									stringBuffer.append(name.concat(":").concat(value)
											.concat(unit).concat("\t"));
								}
								physcial_sign.setText(stringBuffer.toString());
							}
						}
						// The section title is hidden only when diagnosis, complaint and
						// suggestion are all empty.
						if (recipeArray.optJSONObject(j).optString("diagnosis").equals("")
								&& recipeArray.optJSONObject(j).optString("complaint").equals("") && recipeArray.optJSONObject(j).optString("suggestion").equals("")) {
							record_title.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						continue;
					}
					// Refreshes the drug list after each entry that completed without an
					// exception.
					adapter.notifyDataSetChanged();
				}

			}

			// Renders the "tag" array as chips in the FlowLayout. getString on an array value
			// returns its JSON text, so an empty array compares equal to "[]" and shows
			// no-comment. Otherwise the text is reparsed as an array, and each element becomes an
			// Item whose view is added after the layout is cleared, while the plain-text comment
			// view is hidden.
			private void showTag(String str) throws JSONException {
				JSONObject job = new JSONObject(str);
				job.getString("tag");
				if(job.getString("tag").equals("[]")){
					layout.setVisibility(View.GONE);
					record_content.setText(R.string.no_comment);
				}else{
					if(!job.getString("tag").equals("")){
						JSONArray array = new JSONArray(job.getString("tag"));
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < array.length(); i++) {
							array.optString(i);
							list.add(array.optString(i));
						}
						items.clear();
						String[] defaultEvaluations = new String[list.size()];
						for (int i = 0; i < defaultEvaluations.length; i++) {
							defaultEvaluations[i] = list.get(i).toString();
						}
						if(defaultEvaluations.length == 0){
							layout.setVisibility(View.GONE);
						}else{
							record_content.setVisibility(View.GONE);
							layout.removeAllViews();
							layout.setVisibility(View.VISIBLE);
							for (int i = 0; i < defaultEvaluations.length; i++) {
								Item item = new Item(defaultEvaluations[i]);
								items.add(item);
								layout.addView(item.getView());
							}
						}
						if(defaultEvaluations.length == 0){
							layout.setVisibility(View.GONE);
							record_content.setText(R.string.no_comment);
						}
					}else{
						layout.setVisibility(View.GONE);
						record_content.setText(R.string.no_comment);
					}
				}
				
			}

			@Override
			public void onFail(JSONObject result, Throwable t, String errMsg) {

			}
		}, true);

	}

	/**
	 * Wraps one evaluation tag and builds its chip view.
	 */
	public class Item {

		private final String evaluation;
		private TextView textView = null;

		public Item(String info) {
			this.evaluation = info;
		}

		/**
		 * Inflates the tag TextView on the first call and caches it, so later calls return the
		 * same view; a view can have only one parent, so the cache must not be added to two
		 * layouts.
		 */
		public View getView() {
			if (textView == null) {
				textView = (TextView) getLayoutInflater().inflate(
						R.layout.activity_doctor_details_evaluate, null);
				textView.setText(evaluation);
			}
			return textView;
		}
	}

	// 现场照片
	private RelevantPhotoAdapter relevantPhotoAdapter;

	/**
	 * Container that the photo adapter fills with one view per photo.
	 */
	@ViewInject(R.id.relevant_photo)
	private LinearLayout horListview;
	@ViewInject(R.id.relevant_photo_text)
	private TextView relevant_photo_text;

	/**
	 * Horizontal scroller for the photo row; hidden together with its label when the record has no
	 * photos.
	 */
	@ViewInject(R.id.relevant_photo_scroll)
	private HorizontalScrollView scr;

}
