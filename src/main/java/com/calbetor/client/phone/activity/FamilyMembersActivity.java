/*
 * Lists the account's family members and mirrors them into local storage. refresh() posts an empty
 * request to findUserFamilyList.action. When the response has a "List", it drops the UserDao
 * table, then saves each member and adds it to the adapter. FamilyArchivesActivity reads that
 * table to count users. Adding a member goes through AddMemberActivity, and any result from it
 * reloads the list.
 */
package com.calbetor.client.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.calbetor.client.bussiness.bean.FamilyMembers;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.FamilyMembersListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import zrc.widget.SimpleHeader;
import zrc.widget.ZrcListView;

/**
 * 家庭成员列表
 * 
 */
@ContentView(R.layout.activity_family_members)
public class FamilyMembersActivity extends BaseActivity {
	@ViewInject(R.id.family_members_list)
	private ZrcListView listView;
	private FamilyMembersListAdapter adapter;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void initControl() {
		SimpleHeader header = new SimpleHeader(this);
		listView.setHeadable(header);
		listView.setOnRefreshStartListener(new ZrcListView.OnStartListener() {
			@Override
			public void onStart() {
				refresh();
			}
		});
		adapter = new FamilyMembersListAdapter(this);
		listView.setAdapter(adapter);
		// Starts the first load through the refresh listener set above.
		listView.refresh();

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes without setting a result. The method returns false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public int getOptionMenuId() {
		return R.menu.allergic_drug_menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.allergic_drug_menu_add) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", "FamilyMembersActivity");
			// Records an analytics event with the page name before opening the add screen.
			MobclickAgent.onEvent(this, "ADD_FAMILY", map);
			Intent intent = new Intent(FamilyMembersActivity.this, AddMemberActivity.class);
			// The request code is not checked in onActivityResult.
			startActivityForResult(intent, 1001);
		}
		return true;
	}

	protected void refresh() {
		final Map<String, String> params = new HashMap<String, String>();
		NetAccess.postForJSONResult("findUserFamilyList.action", params, new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				// A null result ends the refresh as a success and keeps the current rows.
				if (result == null) {
					listView.setRefreshSuccess();
					listView.stopLoadMore();
				} else {
					if (result.optJSONArray("List") != null) {
						JSONArray familyArray = result.optJSONArray("List");
						// The adapter and the stored user table are both cleared before refilling,
						// so both match this response.
						adapter.cleanData();
						UserDao userDao = new UserDao(FamilyMembersActivity.this);
						userDao.dropTable();
						for (int i = 0; i < familyArray.length(); i++) {
							try {
								// The save comes first, so an element whose save throws is neither
								// stored nor listed. Failures are skipped one element at a time.
								userDao.saveOrUpdate(new User(familyArray.optJSONObject(i)));
								adapter.addData(new User(familyArray.optJSONObject(i)));
							} catch (Exception e) {
							}
						}

						adapter.notifyDataSetChanged();
						listView.setRefreshSuccess();
					} else {
						// A response without a "List" array stops the loading indicators and keeps
						// the old rows.
						listView.setLoadMoreSuccess();
						listView.stopLoadMore();
						listView.areFooterDividersEnabled();
					}
				}
			}

			@Override
			public void onFail(JSONObject result, Throwable e, String msg) {
				listView.setRefreshFail();
				Toast.makeText(FamilyMembersActivity.this, getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
			}
		}, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on every return. The extras checks below call refresh again when a
		// "familyMembers" or "refresh" extra is present.
		listView.refresh();
		adapter.notifyDataSetChanged();
		if (data != null) {
			Bundle mBundle = data.getExtras();
			if (mBundle != null) {
				FamilyMembers familyMembers = new FamilyMembers();
				familyMembers = (FamilyMembers) mBundle.getSerializable("familyMembers");
				if (familyMembers != null) {
					listView.refresh();
				}

				if ((mBundle.getSerializable("refresh")) != null) {
					listView.refresh();
				}
			}
		}
	}
}
