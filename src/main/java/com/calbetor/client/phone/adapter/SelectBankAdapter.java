/*
 * Lists bank names added with addData, each with its logo, and returns the tapped name as the
 * activity's result. Logos are read from external storage. ServerLayer.downloadTheme saves each
 * bank's logo into the same directory, under the bank's name. Rows are recycled through a
 * ViewHolder kept as the row's tag.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetor.client.phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Banks to withdraw to, one row per bank name, with the bank's logo when
 * &lt;external storage&gt;/mingyizaixian/&lt;name&gt;.png exists. Tapping a row returns the name as
 * "name" to the calling activity and finishes it.
 */
public class SelectBankAdapter extends BaseAdapter {
	private List<String> data = new ArrayList<String>();
	private LayoutInflater inflater;
	/**
	 * An Activity so a tap can set its result and finish it.
	 */
	private Activity context;

	public SelectBankAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void addData(String iconName) {
		data.add(iconName);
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
			convertView = inflater.inflate(R.layout.item_select_bank, parent, false);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String name = data.get(position);
		holder.name.setText(name);
		// Example: the name "X" looks for mingyizaixian/X.png at the root of external storage. The
		// file is checked on every bind, so a logo downloaded after the list opened appears once
		// the row is bound again.
		File logo = new File(Environment.getExternalStorageDirectory() + "/mingyizaixian/", name + ".png");
		if (logo.exists()) {
			holder.image.setImageURI(Uri.fromFile(logo));
		} else {
			// Cleared so a recycled row with no logo does not keep the previous bank's image.
			holder.image.setImageDrawable(null);
		}
		// Reset on every bind with this row's final name, so a recycled row returns its own bank.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("name", name);
				context.setResult(Activity.RESULT_OK, intent);
				context.finish();
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.item_select_bank_layout)
		private LinearLayout layout;
		@ViewInject(R.id.item_select_bank_image)
		private ImageView image;
		@ViewInject(R.id.item_select_bank_name)
		private TextView name;
	}
}
