/*
 * Lists family members as a single-choice list for kindly reminders, keeping the choice in the
 * "kindlyUserId" preference rather than in the adapter. Tapping either a row's checkbox or its
 * layout stores that member's id and calls notifyDataSetChanged. Each redraw then recomputes every
 * row's check state from the preference, treating -1 as meaning the logged-in user. While binding,
 * the adapter records the checked member, and user() returns it.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/****************************************************************
 *亲情提醒list适配器
 *****************************************************************/
public class KindlyRemindAdapter extends BaseAdapter {
	/**
	 * Members in insertion order, unique by user id.
	 */
	private List<User> data = new ArrayList<User>();
	private Context context;
	private final LayoutInflater inflater;
	/**
	 * Set only while a row whose member matches the selection is being bound, so it stays null
	 * until such a row is drawn.
	 */
	private User checkedUser;

	public KindlyRemindAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void cleanData() {
		data.clear();
	}

	/**
	 * Linear scan by user id.
	 */
	private boolean alreadyContain(User u) {
		for (User data : data) {
			if (data.getUserId() == u.getUserId()) {
				return true;
			}
		}
		return false;
	}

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

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.activity_kindly_reminder_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final User user = data.get(position);
		// Every row starts unchecked because recycled views may still carry an old check; only the
		// matching row is checked again below.
		holder.familyId.setChecked(false);
		holder.name.setText(user.getRealName());
		holder.familyId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The preference is written first so that the redraw triggered next reads the new
				// selection.
				PrefUtil.putLong(context, "kindlyUserId", user.getUserId());
				KindlyRemindAdapter.this.notifyDataSetChanged();
			}
		});
		// Tapping the row area has the same effect as tapping the checkbox.
		holder.clickLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefUtil.putLong(context, "kindlyUserId", user.getUserId());
				KindlyRemindAdapter.this.notifyDataSetChanged();
			}
		});
		// with no stored selection (-1), the logged-in user is checked by default
		if (String.valueOf(PrefUtil.getLong(context, "kindlyUserId")).equals("-1")) {
			if (String.valueOf(user.getUserId()).equals(PrefUtil.getString(context, "userId"))) {
				checkedUser = user;
				holder.familyId.setChecked(true);
			}
		} else if (String.valueOf(PrefUtil.getLong(context, "kindlyUserId")).equals(String.valueOf(user.getUserId()))) {
			checkedUser = user;
			holder.familyId.setChecked(true);
		}
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.family_id)
		private CheckBox familyId;
		@ViewInject(R.id.family_name)
		private TextView name;
		private int position;
		@ViewInject(R.id.click_layout)
		private LinearLayout clickLayout;
		@ViewInject(R.id.member_ll)
		private LinearLayout memberLayout;
	}

	/**
	 * Returns the member found checked during the most recent binding, or null if no matching row
	 * has been bound yet.
	 */
	public User user() {
		return checkedUser;
	}
}
