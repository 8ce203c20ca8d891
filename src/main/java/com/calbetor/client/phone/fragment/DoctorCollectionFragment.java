/*
 * Lists the current user's collected doctors in a pull-to-refresh list, with a footer that loads
 * further pages. refresh() resets to page 1 and replaces the list; loadMore() appends the next
 * page. Both post the stored userId and flag to the doctor query and deliver results on the main
 * thread through mainHandler. A successful result from a started activity asks the list to refresh
 * again.
 */
package com.calbetor.client.phone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.fragment.BaseFragment;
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

public class DoctorCollectionFragment extends BaseFragment {
	@ViewInject(R.id.all_collection_list)
	private ZrcListView listView;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	@ViewInject(R.id.collection_image)
	private ImageView favoritesList;
	private int pageNo = 1;
	/**
	 * Never changed from 1; it is sent with every request together with the userId.
	 */
	private int flag = 1;
	private DoctorListAdapter adapter;

	@Override
	public int getLayoutId() {
		return R.layout.activity_doctor_collection;
	}

	@Override
	public void initControl() {
		SimpleHeader header = new SimpleHeader(getActivity());
		listView.setHeadable(header);
		SimpleFooter footer = new SimpleFooter(getActivity());
		listView.setFootable(footer);
		listView.setEmptyView(favoritesList);
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				loadMore();
			}
		});
		adapter = new DoctorListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setEmptyView(favoritesList);
		listView.refresh();

	}

	/**
	 * The page and flag are reset and the adapter is emptied before the request is sent, so on
	 * failure the list stays empty.
	 */
	protected void refresh() {
		pageNo = 1;
		flag = 1;
		adapter.cleanData();
		listView.stopLoadMore();
		// The user id is read from preferences on each call, so a changed login is picked up on
		// the next refresh.
		String userId = PrefUtil.getString(getActivity(), "userId");
		Map<String, Object> params = new HashMap<>();
		params.put("pageNo", pageNo);
		params.put("userId", userId);
		params.put("flag", flag);
		NetAccess.postForJSONResult("queryDoctorList.action", params,
				new Callback<JSONObject>(mainHandler) {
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
							} else {
								JSONArray doctorArray = result
										.optJSONArray("doctors");
								if (doctorArray != null && doctorArray.length() != 0) {
									for (int i = 0; i < doctorArray.length(); i++) {
										try {
											Doctor doctor = new Doctor(
													doctorArray
															.optJSONObject(i));
											adapter.addData(doctor);
										} catch (Exception e) {
											// A failing entry finishes the refresh state early,
											// but the loop continues and the remaining entries are
											// still added.
											listView.setRefreshSuccess();
											listView.stopLoadMore();
											adapter.notifyDataSetChanged();
											continue;
										}
									}
									adapter.notifyDataSetChanged();
									listView.setRefreshSuccess();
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
					public void onFail(JSONObject result,
							Throwable throwable, String message) {
						// The data is cleared again on failure and a toast reports it; the refresh
						// indicator is ended as a success.
						adapter.cleanData();
						listView.setRefreshSuccess();
						listView.stopLoadMore();
						Toast.makeText(getActivity(),
								getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
					}
				},true);
	}

	protected void loadMore() {
		// Raised before the request, so the first load-more asks for page 2. onFail lowers it
		// again, so the next load-more asks for the failed page.
		pageNo++;
		String userId = PrefUtil.getString(getActivity(), "userId");
		Map<String, Object> params = new HashMap<>();
		params.put("flag", flag);
		params.put("userId", userId);
		params.put("pageNo", pageNo);
		NetAccess.postForJSONResult("queryDoctorList.action", params,
				new Callback<JSONObject>(mainHandler) {
					@Override
					public void onSuccess(JSONObject result) {
						// A null or doctor-less response ends load-more without changing pageNo,
						// so the page stays counted as loaded.
						if (result == null) {
							listView.setLoadMoreSuccess();
							listView.stopLoadMore();
						} else {
							if (!result.toString().contains("doctors")) {
								listView.setLoadMoreSuccess();
								listView.stopLoadMore();
								listView.areFooterDividersEnabled();
							} else {
								JSONArray doctorArray = result
										.optJSONArray("doctors");
								if (doctorArray != null && doctorArray.length() != 0) {
									for (int i = 0; i < doctorArray.length(); i++) {
										try {
											Doctor doctor = new Doctor(
													doctorArray
															.optJSONObject(i));
											adapter.addData(doctor);
										} catch (Exception e) {
											continue;
										}
									}
									adapter.notifyDataSetChanged();
									// Load-more is left enabled after a non-empty page, so the
									// footer can ask for the next one.
									listView.setLoadMoreSuccess();
								} else {
									listView.setLoadMoreSuccess();
									listView.stopLoadMore();
								}
							}
						}
					}

					@Override
					public void onFail(JSONObject result,
							Throwable throwable, String message) {
						pageNo--;
						listView.setLoadMoreSuccess();
						Toast.makeText(getActivity(),
								getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
					}
				},true);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK triggers a reload; requestCode is not checked, so any started activity
		// returning OK does.
		if (resultCode == Activity.RESULT_OK) {
			listView.refresh();
		}
	}

}
