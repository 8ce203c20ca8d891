/*
 * Lets the user rate a doctor, pick evaluation tags, write a comment and mark the doctor as a
 * favourite. initControl needs the doctor_id extra. It loads the doctor, shows the name, head
 * image and favourite state, and stores the doctor through DoctorDetailsDao, then fills the tag
 * grid from a string-array resource. The send menu item packs the comment and selected tags into
 * one JSON string and posts it with the rating and the videoId extra through ServerLayer. On both
 * success and failure it then opens HintActivity. All server callbacks are delivered through this
 * activity's own Handler.
 */
package com.calbetor.client.phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.bussiness.bean.DoctorDetails;
import com.calbetor.client.bussiness.dao.DoctorDetailsDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.TagAdapter;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class DoctorEvaluateActivity extends BaseActivity {

	@ViewInject(R.id.rating)
	private RatingBar rating;
	@ViewInject(R.id.content)
	private EditText content;
	@ViewInject(R.id.grid_view)
	private GridView gridView;
	@ViewInject(R.id.head_image)
	private ImageView headImage;
	@ViewInject(R.id.name)
	private TextView name;
	@ViewInject(R.id.collect)
	private ImageView collect;

	private TagAdapter adapter;
	private String doctorId;
	private String videoId;
	private List<String> data = new ArrayList<String>();
	/**
	 * Created on the thread that builds the activity, so the callbacks below update views on that
	 * thread.
	 */
	private Handler mainHandler = new Handler();

	private Doctor doctor = null;

	@Override
	public int getLayoutId() {
		return R.layout.activity_doctor_evaluate;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.activity_feedback_menu;
	}

	@Override
	public void initControl() {
		// The navigation icon closes the screen without sending anything.
		toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.wrong));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		doctorId = getIntent().getStringExtra("doctor_id");
		// Throws IllegalArgumentException when the doctor_id extra is missing, so this screen
		// cannot open without it.
		fillDoctorInfo();

		// May be null, and is passed unchanged to saveDoctorEvaluation.
		videoId = getIntent().getStringExtra("videoId");
		adapter = new TagAdapter(this);
		gridView.setAdapter(adapter);
		fillEvaluation();
	}

	/**
	 * Posts the doctor id under the userId parameter. The reply is ignored, and only a failure
	 * shows a toast.
	 */
	public void Cache() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", doctorId);
		NetAccess.postForJSONResult("getDoctorInfoById.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {

			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				Toast.makeText(DoctorEvaluateActivity.this, DoctorEvaluateActivity.this.getString(R.string.network_failed),
						Toast.LENGTH_SHORT).show();
			}
		}, true);

	}

	@Event(type = View.OnClickListener.class, value = R.id.collect)
	private void onCollectClick(View v) {
		String mobile = PrefUtil.getString(this, "mobile");
		String password = PrefUtil.getString(this, "password");
		// A stored mobile number and password are both required before the favourite request is
		// sent; otherwise the user only sees a toast.
		if (mobile.isEmpty() || password.isEmpty()) {
			Toast.makeText(this, getString(R.string.unlogin), Toast.LENGTH_SHORT).show();
		} else {
			collection();
		}
	}

	private void collection() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorId", doctorId);
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
		NetAccess.postForJSONResult("saveUserFavoritesDoctor.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {
				progressDialog.dismiss();
				// setDoctor shows collection1 for a non-zero flag and collection3 for flag 0, so a
				// failed request shows the not-collected icon.
				collect.setImageResource(R.drawable.collection1);
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				progressDialog.dismiss();
				collect.setImageResource(R.drawable.collection3);
			}

		}, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.send:
			try {
				JSONObject jo = new JSONObject();
				// Holds the comment's current text. The tag value is an empty string when no tag
				// is selected, otherwise a JSON array of the selected names.
				jo.put("content", content.getText());
				if (adapter.getNames().size() == 0) {
					jo.put("tag", "");
				} else {
					jo.put("tag", new JSONArray(adapter.getNames()));
				}

				// The whole JSON object goes as one string parameter, next to the rating bar's
				// value.
				ServerLayer.getInstance().saveDoctorEvaluation(String.valueOf(doctorId), videoId, rating.getRating(), jo.toString(),
						new Callback<String>(mainHandler) {
							@Override
							public void onSuccess(String result) {

								// Both outcomes open HintActivity and close this screen; the
								// failure path also adds a detail line with the network error
								// text.
								Intent intent = new Intent(DoctorEvaluateActivity.this, HintActivity.class);
								intent.putExtra("title", "评价成功");
								intent.putExtra("icon", R.drawable.success);
								intent.putExtra("content", "非常感谢您的评价!");
								startActivity(intent);
								finish();
							}

							@Override
							public void onFail(String result, Throwable e, String msg) {
								Intent intent = new Intent(DoctorEvaluateActivity.this, HintActivity.class);
								intent.putExtra("title", "评价失败");
								intent.putExtra("icon", R.drawable.failure);
								intent.putExtra("content", "对不起,评价失败!");
								intent.putExtra("detail", getString(R.string.network_failed));
								startActivity(intent);
								finish();
							}
						});
			} catch (JSONException e) {
				// A JSON error is only logged and nothing is sent, yet the item is still reported
				// as handled.
				e.printStackTrace();

			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void fillDoctorInfo() {
		if (doctorId == null) {
			throw new IllegalArgumentException();
		}
		final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
		ServerLayer.getInstance().getDoctor(doctorId, new Callback<Doctor>(mainHandler) {
			@Override
			public void onSuccess(Doctor result) {
				progressDialog.dismiss();
				// The views are filled before the local caching below, so a storage error does not
				// change what is shown.
				setDoctor(result);

				DoctorDetailsDao doctorDetailsDao = new DoctorDetailsDao(DoctorEvaluateActivity.this);
				try {

					List<DoctorDetails> list = new ArrayList<DoctorDetails>();
					list = doctorDetailsDao.findAll();

					// With stored rows, saveOrUpdate runs once for each row whose doctor id
					// differs from this one. For example, three rows with one match give two
					// calls, and no call is made when every row matches. An empty table gets
					// exactly one save.
					if (list != null && list.size() > 0) {
						for (int i = 0; i < list.size(); i++) {
							if (!String.valueOf(list.get(i).getDoctorId()).equals(doctorId)) {
								doctorDetailsDao.saveOrUpdate(new DoctorDetails(result));
							}
						}
					} else {
						doctorDetailsDao.saveOrUpdate(new DoctorDetails(result));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// After a JSON error the save is tried once more directly, and a second
					// failure is only logged.
					try {
						doctorDetailsDao.saveOrUpdate(new DoctorDetails(result));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onFail(Doctor result, Throwable e, String msg) {
				progressDialog.dismiss();
				// The callback's message text is shown unchanged.
				Toast.makeText(DoctorEvaluateActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void setDoctor(Doctor doctor) {

		name.setText(doctor.getRealName());

		BitmapHelper.setAsyncBitmap(headImage, doctor.getHeadImage(), R.drawable.default_head);

		// Flag 0 shows the not-collected icon; any other value shows the collected one.
		collect.setImageResource(doctor.getFlag() == 0.0f ? R.drawable.collection3 : R.drawable.collection1);
	}

	private void fillEvaluation() {

		adapter.clearData();

		String[] defaultEvaluations = getResources().getStringArray(R.array.default_evaluation_array);
		// An empty resource array hides the grid rather than showing an empty one.
		if (defaultEvaluations.length == 0) {
			gridView.setVisibility(View.GONE);
		} else {
			gridView.setVisibility(View.VISIBLE);
			for (int i = 0; i < defaultEvaluations.length; i++) {
				adapter.addData(defaultEvaluations[i]);
			}
		}
	}

}
