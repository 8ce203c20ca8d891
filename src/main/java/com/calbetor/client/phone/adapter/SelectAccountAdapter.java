/*
 * Shows saved recharge accounts as rows with the holder's name and account number, and turns a tap
 * into the activity's result. Accounts are appended with addData and shown after
 * notifyDataSetChanged. Each bind attaches a click listener that sets RESULT_OK with that
 * account's extras and finishes the hosting activity.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.SelectAccount;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Saved recharge accounts. Tapping a row returns its number as "phone_number" and its holder as
 * "user_name" to the calling activity, and finishes it.
 */
public class SelectAccountAdapter extends BaseAdapter {
	private List<SelectAccount> data = new ArrayList<SelectAccount>();
	private LayoutInflater inflater;
	/**
	 * An Activity rather than a plain Context, because a tap sets its result and finishes it.
	 */
	private Activity context;

	public SelectAccountAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void addData(SelectAccount selectAccount) {
		data.add(selectAccount);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_select_account, parent, false);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Final so the listener keeps this position's account; the listener is set again on every
		// bind, so a recycled row never returns the account it showed before.
		final SelectAccount account = data.get(position);
		holder.name.setText(account.getRealName());
		holder.accounts.setText(account.getAccounts());
		// The listener sits on the row's layout, so a tap anywhere on the row selects it.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("phone_number", account.getAccounts());
				intent.putExtra("user_name", account.getRealName());
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.item_select_account_layout)
		private LinearLayout layout;
		@ViewInject(R.id.item_select_account_name)
		private TextView name;
		@ViewInject(R.id.item_select_account_accounts)
		private TextView accounts;
	}
}
