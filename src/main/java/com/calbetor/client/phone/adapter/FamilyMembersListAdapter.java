/*
 * Backs a list of family members, where each row shows a name label, age, sex icon and an avatar
 * loaded asynchronously. Tapping a row stores that member's id under "cacheUserId" in preferences
 * and opens FamilyArchivesActivity for a result. Long-pressing any row except the logged-in user's
 * opens a confirmation dialog. Confirming it posts a status change to the server, and on success
 * removes the member from both the list and the local UserDao store. If the deleted member was the
 * cached one, the cache falls back to the logged-in user and getData starts returning "1".
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.FamilyArchivesActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/****************************************************************
 *所有家人列表
 *****************************************************************/
public class FamilyMembersListAdapter extends BaseAdapter {
	/**
	 * Rows in display order: addData keeps user ids unique, cleanData empties the list, and a
	 * successful delete removes one entry.
	 */
	private List<User> data = new ArrayList<User>();
	private Activity context;
	private final LayoutInflater inflater;
	/**
	 * Created on the thread that builds the adapter and handed to each network Callback the
	 * adapter creates.
	 */
	private Handler mainHandler = new Handler();
	/**
	 * Starts as "" and becomes "1" once a delete removes the member stored under "cacheUserId".
	 * Nothing in this class resets it.
	 */
	private String cacheUserDeleted = "";

	public FamilyMembersListAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void cleanData() {
		data.clear();
	}

	/**
	 * Linear scan by user id, so each addData call costs time proportional to the list size.
	 */
	private boolean alreadyContain(User u) {
		for (User data : data) {
			if (data.getUserId() == u.getUserId()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A user whose id is already listed is ignored, so the first copy added is the one shown.
	 */
	public void addData(User u) {
		if (!alreadyContain(u)) {
			data.add(u);
		}
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when a member is deleted.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Only a fresh row is inflated and injected; recycled rows reuse the holder stored in
		// their tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.activity_family_menbers_list_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final User user = data.get(position);
		// The label is set in up to three steps and the last one that applies wins: "name (tag)",
		// then the bare name when the tag is empty, then the self marker when the id matches the
		// stored "userId". For example, user 42 with stored userId "42" gets the self marker
		// whatever the tag holds.
		holder.member_name.setText(user.getRealName() + " (" + user.getParentTag() + ")");
		if (user.getParentTag().isEmpty()) {
			holder.member_name.setText(user.getRealName());
		}
		if (String.valueOf(user.getUserId()).equals(PrefUtil.getString(context, "userId"))) {
			holder.member_name.setText(user.getRealName() + " (本人)");
		}
		holder.member_age.setText(user.getAge());
		// Only sex codes "1" and "2" set an icon here.
		if (user.getSex().equals("1")) {
			holder.member_sex.setBackgroundResource(R.drawable.boy);
		} else if (user.getSex().equals("2")) {
			holder.member_sex.setBackgroundResource(R.drawable.girl);
		}
		BitmapHelper.setAsyncBitmap(holder.member_head, user.getHead(), R.drawable.default_head);
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Remembers the opened member so that a later delete of the same member can reset
				// the cache.
				PrefUtil.putLong(context, "cacheUserId", user.getUserId());
				Intent intent = new Intent(context, FamilyArchivesActivity.class);
				intent.putExtra("userId", user.getUserId());
				// The same intent is set as this activity's result and also launched with request
				// code 200.
				context.setResult(Activity.RESULT_OK, intent);
				context.startActivityForResult(intent, 200);
			}
		});
		holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View arg0) {
				long own = user.getUserId();
				// The stored id is a string and is parsed here so it can be compared with the
				// member's numeric id.
				long userId = Integer.valueOf(PrefUtil.getString(context, "userId"));
				// the logged-in user's own account cannot be deleted
				if (own == userId) {
					return true;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("删除账号将清除账号所有信息且无法恢复");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Map<String, Object> postArgs = new HashMap<String, Object>();
						postArgs.put("userId", user.getUserId());
						postArgs.put("status", "1");
						// On success the member is dropped from the list, from preferences if
						// cached, and from the local store.
						NetAccess.postForJSONResult("saveFamilyMember.action", postArgs, new Callback<JSONObject>(mainHandler) {
							public void onSuccess(JSONObject result) {
								// If the member being deleted is the cached one, the cache
								// switches to the logged-in user's own id.
								long cacheUserId = PrefUtil.getLong(context, "cacheUserId");
								if (cacheUserId == user.getUserId()) {
									PrefUtil.putLong(context, "cacheUserId", Long.valueOf(PrefUtil.getString(context, "userId")));
									cacheUserDeleted = "1";
								}
								// Removes the same User object that was bound to this row.
								data.remove(user);
								UserDao dao = new UserDao(context);
								dao.deleteByKey("userId", user.getUserId());
								FamilyMembersListAdapter.this.notifyDataSetChanged();
							}

							// A failed request leaves the list, the preferences and the local
							// store unchanged.
							@Override
							public void onFail(JSONObject result, Throwable ex, String error) {
							}
						}, true);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				builder.create().show();
				// Consumes the long press, so the row's click does not also open the archive.
				return true;
			}
		});
		return convertView;
	}

	/**
	 * Fields are filled by x.view().inject from the matching ids in the row layout.
	 */
	public final class ViewHolder {
		@ViewInject(R.id.family_layout)
		private RelativeLayout layout;
		@ViewInject(R.id.member_sex)
		private ImageView member_sex;
		@ViewInject(R.id.member_name)
		private TextView member_name;
		@ViewInject(R.id.member_age)
		private TextView member_age;
		@ViewInject(R.id.member_head)
		private CircularImage member_head;
	}

	/**
	 * Runs the row's click listener for the given holder, exactly as a tap would.
	 */
	public void performClick(ViewHolder holder) {
		holder.layout.performClick();
	}
	
	/**
	 * Returns "1" after the cached member was deleted, and "" otherwise.
	 */
	public String getData(){
		return cacheUserDeleted;
	}
}
