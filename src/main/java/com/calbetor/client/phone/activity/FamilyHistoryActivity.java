/*
 * Shows the logged-in user's family medical history in a pull-to-refresh list. refresh() posts the
 * user id with flag 2. It flattens the "familyHistory" string array of every element of the
 * response's "List" into adapter rows. A null response, or an element that fails to parse, sends
 * the user to AddFamilyActivity and closes this page. Any activity result restarts the refresh.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.FamilyHistory;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.FamilyHistoryAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

public class FamilyHistoryActivity extends BaseActivity {
	@ViewInject(R.id.activity_allergic_drug_list) // 家族病史列表
	private ZrcListView listView;
	@ViewInject(R.id.image) // 空数据图片
	private ImageView image;
	private FamilyHistoryAdapter adapter;
	/**
	 * Bound to the main looper and handed to the network Callback.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Request code used by the add menu and by both redirects to AddFamilyActivity.
	 */
	private static final int ADD_FAMILY_HISTORY = 1001;
	private String userId; // 用户id

	@Override
	public int getLayoutId() {
		return R.layout.activity_allergic_drug;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.allergic_drug_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.allergic_drug_menu_add) {
			Intent intent = new Intent(this, AddFamilyActivity.class);
			intent.putExtra("redirect", FamilyHistoryActivity.class.getName());
			// Sends the current rows, so the add screen receives what is already listed.
			intent.putStringArrayListExtra("data", adapter.getData());
			startActivityForResult(intent, ADD_FAMILY_HISTORY);
			finish();
		}
		return true;
	}

	@Override
	public void initControl() {
		userId = PrefUtil.getString(this, "userId");
		SimpleHeader header = new SimpleHeader(this);
		listView.setHeadable(header);
		SimpleFooter footer = new SimpleFooter(this);
		listView.setFootable(footer);

		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});

		// Load-more does nothing, so the rows come only from the pull refresh.
		listView.setOnLoadMoreStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
			}
		});

		adapter = new FamilyHistoryAdapter(this);
		listView.setAdapter(adapter);
		// The image is shown while the adapter has no rows.
		listView.setEmptyView(image);
		listView.refresh();

	}

	protected void refresh() {
		Map params = new HashMap();
		params.put("flag", 2);
		params.put("userId", userId);
		NetAccess.postForJSONResult("findUserInfoById.action", params, new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				// A null result marks the refresh failed and replaces this page with
				// AddFamilyActivity.
				if (result == null) {
					listView.setRefreshFail();
					Intent intent = new Intent(FamilyHistoryActivity.this, AddFamilyActivity.class);
					intent.putExtra("", "");
					startActivityForResult(intent, ADD_FAMILY_HISTORY);
					FamilyHistoryActivity.this.finish();
				} else {
					// Only a response with a "List" array updates the rows. Otherwise the refresh
					// indicator is left as it is.
					if (result.optJSONArray("List") != null) {
						JSONArray listArray = result.optJSONArray("List");
						// Rows are cleared first, so each successful refresh replaces the list
						// instead of appending to it.
						FamilyHistoryActivity.this.adapter.cleanData();
						for (int i = 0; i < listArray.length(); i++) {
							try {
								// Each element contributes one row per string. For example,
								// [{familyHistory:["a","b"]},{familyHistory:["c"]}] gives three
								// rows.
								JSONArray histories = listArray.getJSONObject(i).getJSONArray("familyHistory");
								for (int j = 0; j < histories.length(); j++) {
									FamilyHistory familyHistory = new FamilyHistory(histories.getString(j));
									FamilyHistoryActivity.this.adapter.addData(familyHistory);
								}
							} catch (Exception e) {
								Intent intent = new Intent(FamilyHistoryActivity.this, AddFamilyActivity.class);
								intent.putExtra("", "");
								startActivityForResult(intent, ADD_FAMILY_HISTORY);
								FamilyHistoryActivity.this.finish();
							}
						}
						adapter.notifyDataSetChanged();
						listView.setRefreshSuccess();
					}
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				listView.setRefreshFail();
				Toast.makeText(FamilyHistoryActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
			}
		}, true);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request and result codes are ignored, so any return reloads the list.
		listView.refresh();
	}
}
