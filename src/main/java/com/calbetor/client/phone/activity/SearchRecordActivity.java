/*
 * Shows a user's record history in a pull-to-refresh list with paging. refresh resets pageNo to 1,
 * reads userId from preferences and replaces the adapter contents; loadMore increments pageNo,
 * reuses that cached userId and appends rows. Both post to the same action and turn the response's
 * "List" array into SearchRecord rows, switching to the record image when there is nothing to
 * show. The list triggers refresh when the screen starts, so userId is set before any loadMore
 * runs.
 */
package com.calbetor.client.phone.activity;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.SearchRecord;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SearchReacordListAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class SearchRecordActivity extends BaseActivity {
	@ViewInject(R.id.all_record_list)
	private ZrcListView listView;
	@ViewInject(R.id.record_image)
	private ImageView recordImage;
	/**
	 * Page currently loaded: 1 after refresh, incremented by each load-more and rolled back when a
	 * load-more request fails.
	 */
	private int pageNo = 1;
	private SearchReacordListAdapter adapter;
	private String userId;
	/**
	 * Static and bound to the main looper, so callbacks that touch views run on the UI thread; all
	 * instances share it.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public int getLayoutId() {
		return R.layout.activity_search_record;
	}

	@Override
	public void initControl() {
		SimpleHeader header = new SimpleHeader(this);
		listView.setHeadable(header);
		// 设置加载更多的样式(可选)
		SimpleFooter footer = new SimpleFooter(this);
		listView.setFootable(footer);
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
		adapter = new SearchReacordListAdapter(this);
		listView.setAdapter(adapter);
		// Starts the pull-down refresh in code, which calls refresh() through the listener set
		// above.
		listView.refresh();// 主动下拉刷新
	}

	protected void refresh() {
		pageNo = 1;
		// Read again on every refresh and kept in the field for loadMore.
		userId = PrefUtil.getString(this, "userId");
		Map map = new HashMap();
		map.put("userId", userId);
		map.put("pageNo", pageNo);
		NetAccess.postForJSONResult("findAllDoctorRecordHistory.action", map,
				new Callback<JSONObject>(mainHandler) {

					@Override
					public void onSuccess(JSONObject result) {
						if (result == null) {
							listView.setRefreshFail();
							listView.stopLoadMore();
							listView.setVisibility(View.GONE);
							recordImage.setVisibility(View.VISIBLE);
						} else {
							// Searches the whole serialized response text rather than checking for
							// a key; a response with no "List" anywhere in it hides the list and
							// shows the image.
							if (!result.toString().contains("List")) {
								listView.setVisibility(View.GONE);
								recordImage.setVisibility(View.VISIBLE);
							} else {
								JSONArray recipeArray = null;
								recipeArray = result.optJSONArray("List");
								// The adapter is cleared only after the response passes the checks
								// above, so a null response keeps the old rows in the adapter.
								adapter.cleanData();
								if (recipeArray != null && recipeArray.length() != 0) {
									for (int i = 0; i < recipeArray.length(); i++) {
										// A record that fails to parse hides the list, but the
										// loop goes on with the remaining items.
										try {
											adapter.addData(new SearchRecord(
													recipeArray
															.optJSONObject(i)));
										} catch (Exception e) {
											listView.setVisibility(View.GONE);
											recordImage
													.setVisibility(View.VISIBLE);
										}
									}
									adapter.notifyDataSetChanged();
									listView.setRefreshSuccess();
									// After a non-empty first page, load-more is enabled so
									// scrolling can fetch page 2.
									listView.startLoadMore();
								} else {
									// An empty or absent "List" on page 1 stops load-more and
									// shows the empty image.
									listView.setLoadMoreSuccess();
									listView.stopLoadMore();
									listView.setVisibility(View.GONE);
									recordImage.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					@Override
					public void onFail(JSONObject result, Throwable t,
							String message) {
						// On a network failure, load-more is left enabled even though the list is
						// hidden.
						listView.setRefreshFail();
						listView.startLoadMore();
						listView.setVisibility(View.GONE);
						recordImage.setVisibility(View.VISIBLE);
						Toast.makeText(SearchRecordActivity.this,
								getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
					}
				}, true);
	}

	protected void loadMore() {
		// Incremented before the request is sent; right after a refresh (page 1), the first
		// load-more asks for page 2.
		pageNo++;
		Map params = new HashMap();
		params.put("userId", userId);
		params.put("pageNo", pageNo);
		NetAccess.postForJSONResult("findAllDoctorRecordHistory.action",
				params, new Callback<JSONObject>(mainHandler) {

					@Override
					public void onSuccess(JSONObject result) {
						if (result == null) {
							listView.setLoadMoreSuccess();
							listView.stopLoadMore();
						} else {
							if (!result.toString().contains("List")) {
								listView.setLoadMoreSuccess();
								listView.stopLoadMore();
								listView.areFooterDividersEnabled();
							} else {
								JSONArray recipeArray = null;
								recipeArray = result.optJSONArray("List");
								// Rows are appended without clearing, so pages build up in the
								// adapter.
								if (recipeArray != null && recipeArray.length() != 0) {
									for (int i = 0; i < recipeArray.length(); i++) {
										try {
											adapter.addData(new SearchRecord(
													recipeArray
															.optJSONObject(i)));
										} catch (Exception e) {
											listView.setRefreshFail();
											listView.stopLoadMore();
											listView.setVisibility(View.GONE);
											recordImage
													.setVisibility(View.VISIBLE);
										}
									}
									adapter.notifyDataSetChanged();
									listView.setLoadMoreSuccess();

								} else {
									// An empty page ends paging by stopping load-more.
									listView.setLoadMoreSuccess();
									listView.stopLoadMore();
								}
							}
						}
					}

					@Override
					public void onFail(JSONObject result, Throwable t,
							String message) {
						// Undoes the increment so the next load-more asks for the same page again;
						// a failure while fetching page 3 leaves pageNo at 2.
						pageNo--;
						listView.setLoadMoreSuccess();
						Toast.makeText(SearchRecordActivity.this,
								getString(R.string.network_failed),
								Toast.LENGTH_SHORT).show();
					}
				}, true);
	}
}
