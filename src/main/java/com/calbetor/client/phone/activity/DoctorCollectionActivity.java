/*
 * Lists the user's collected doctors page by page in a pull-to-refresh list with load-more paging.
 * refresh() resets pageNo and flag to 1, clears the adapter and fetches the first page. loadMore()
 * advances pageNo and appends the next page; both methods post the same request with the stored
 * userId. A non-empty first page turns load-more on, and an empty or missing doctors array on
 * either path turns it off. Coming back from another screen with RESULT_OK reloads from page one.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.DoctorListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class DoctorCollectionActivity extends BaseActivity {

	private DoctorListAdapter adapter;
	@ViewInject(R.id.all_collection_list)
	private ZrcListView listView;
	@ViewInject(R.id.collection_image)
	private ImageView favoritesList;

	/**
	 * Page last requested: refresh sets it to 1, and loadMore raises it before asking.
	 */
	private int pageNo = 1;
	/**
	 * Sent with every request and kept at 1 throughout this class.
	 */
	private int flag = 1;

	/**
	 * Bound to the main looper and given to each Callback, so list and adapter updates run on the
	 * UI thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public int getLayoutId() {
		return R.layout.activity_doctor_collection;
	}

	@Override
	public void initControl() {

		SimpleHeader header = new SimpleHeader(this);
		listView.setHeadable(header);
		SimpleFooter footer = new SimpleFooter(this);
		listView.setFootable(footer);
		listView.setEmptyView(favoritesList);
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		// Footer-driven paging, enabled by refresh's startLoadMore call after a non-empty first
		// page.
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});

		adapter = new DoctorListAdapter(this);
		listView.setAdapter(adapter);
		listView.setEmptyView(favoritesList);
		// Loads the first page through the refresh listener.
		listView.refresh();
	}

	protected void refresh() {

		pageNo = 1;
		flag = 1;
		// Rows are cleared before the request goes out, so the list stays empty while page 1 loads
		// and stays empty if the request fails.
		adapter.cleanData();
		listView.stopLoadMore();

		String userId = PrefUtil.getString(this, "userId");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("pageNo", pageNo);
		params.put("userId", userId);
		params.put("flag", flag);

		NetAccess.postForJSONResult("queryDoctorList.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {

				if (result == null) {

					listView.setRefreshSuccess();
					listView.stopLoadMore();
					adapter.notifyDataSetChanged();

				} else {
					if (!result.toString().contains("doctors")) {

						listView.setRefreshSuccess();
						listView.stopLoadMore();
						adapter.notifyDataSetChanged();
						return;
					} else {

						JSONArray doctorArray = result.optJSONArray("doctors");

						if (doctorArray != null && doctorArray.length() != 0) {

							Doctor doctor = null;
							for (int i = 0; i < doctorArray.length(); i++) {
								try {

									doctor = new Doctor(doctorArray.optJSONObject(i));
									adapter.addData(doctor);

								} catch (Exception e) {
									// When one doctor's JSON cannot be parsed, the refresh state
									// is closed here, but the loop goes on with the other entries.
									// The startLoadMore call after the loop turns paging back on.
									listView.setRefreshSuccess();
									listView.stopLoadMore();
									adapter.notifyDataSetChanged();
								}

							}
							adapter.notifyDataSetChanged();

							listView.setRefreshSuccess();
							// A non-empty first page turns load-more on, so the footer can ask for
							// page 2.
							listView.startLoadMore();
						} else {

							listView.setRefreshSuccess();
							listView.stopLoadMore();
							adapter.notifyDataSetChanged();
						}
					}

				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				// A failed first page is reported to the list as a finished refresh with no rows,
				// along with a toast.
				adapter.cleanData();
				listView.setRefreshSuccess();
				listView.stopLoadMore();
				Toast.makeText(DoctorCollectionActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT)
						.show();
			}

		}, true);
	}

	protected void loadMore() {

		// pageNo is advanced before the request and stepped back if the request fails, so the next
		// attempt asks for the same page again.
		pageNo++;

		String userId = PrefUtil.getString(this, "userId");

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("flag", flag);
		params.put("userId", userId);
		params.put("pageNo", pageNo);

		NetAccess.postForJSONResult("queryDoctorList.action", params, new Callback<JSONObject>(mainHandler) {

			@Override
			public void onSuccess(JSONObject result) {

				if (result == null) {

					listView.setLoadMoreSuccess();
					listView.stopLoadMore();

				} else {
					// A reply without a doctors key ends paging, and pageNo keeps the number just
					// requested.
					if (!result.toString().contains("doctors")) {

						listView.setLoadMoreSuccess();
						listView.stopLoadMore();
						listView.areFooterDividersEnabled();
						return;
					} else {

						JSONArray doctorArray = result.optJSONArray("doctors");

						if (doctorArray != null && doctorArray.length() != 0) {

							Doctor doctor = null;
							for (int i = 0; i < doctorArray.length(); i++) {
								try {

									doctor = new Doctor(doctorArray.optJSONObject(i));
									adapter.addData(doctor);

								} catch (Exception e) {
								}

							}
							adapter.notifyDataSetChanged();

							listView.setLoadMoreSuccess();
						} else {

							// An empty page means there are no further pages; stopLoadMore turns
							// the footer off until the next refresh.
							listView.setLoadMoreSuccess();
							listView.stopLoadMore();
						}
					}

				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				pageNo--;
				// The footer is released but paging stays on, so the user can try the same page
				// again.
				listView.setLoadMoreSuccess();
				Toast.makeText(DoctorCollectionActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT)
						.show();
			}

		}, true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked: a RESULT_OK reply from any screen this activity started
		// reloads from page 1.
		if (resultCode == RESULT_OK) {
			listView.refresh();
		}
	}
}
