/*
 * Displays invitation records read-only, with no click handling. Each row shows an avatar loaded
 * asynchronously, the invitee's real name, a masked mobile number in parentheses and the creation
 * date. addData skips records whose user id is already present, and cleanData empties the list.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.bussiness.bean.InvitationRecord;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class InvitationRecordAdapter extends BaseAdapter {
	/**
	 * Records in insertion order, unique by user id.
	 */
	private List<InvitationRecord> data = new ArrayList<InvitationRecord>();
	private LayoutInflater inflater;
	private Activity context;

	public InvitationRecordAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void cleanData() {
		data.clear();
	}

	public void addData(InvitationRecord invitationRecord) {
		if (!alreadyContain(invitationRecord)) {
			data.add(invitationRecord);
		}
	}

	/**
	 * Linear scan by user id, so duplicates are caught whatever their position in the list.
	 */
	private boolean alreadyContain(InvitationRecord invitationRecord) {
		for (InvitationRecord data : data) {
			if (data.getUserId() == invitationRecord.getUserId()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a fresh row is inflated and injected; recycled rows reuse the holder from their
		// tag.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.activity_invitation_record_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		InvitationRecord invitationRecord = data.get(position);
		BitmapHelper.setAsyncBitmap(holder.head, invitationRecord.getHeadUrl(), R.drawable.default_head);
		holder.name.setText(invitationRecord.getRealName());

		// mask the middle four digits of an 11-digit mobile number
		if (invitationRecord.getMobile().length() == 11) {
			StringBuilder mobileNumber = new StringBuilder();
			for (int i = 0; i < invitationRecord.getMobile().length(); i++) {
				char c = invitationRecord.getMobile().charAt(i);
				// Indices 3 to 6 cover four characters. For example, "12345678901" becomes
				// "123****8901" and is shown as "(123****8901)".
				if (i >= 3 && i <= 6) {
					mobileNumber.append('*');
				} else {
					mobileNumber.append(c);
				}
			}
			holder.mobile.setText("(" + mobileNumber + ")");
		}
		// The date string is shown exactly as the record provides it.
		holder.date.setText(invitationRecord.getCreateDate());
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.activity_invitation_record_head)
		private CircularImage head;
		@ViewInject(R.id.activity_invitation_record_name)
		private TextView name;
		@ViewInject(R.id.activity_invitation_record_mobile)
		private TextView mobile;
		@ViewInject(R.id.activity_invitation_record_date)
		private TextView date;
	}
}
