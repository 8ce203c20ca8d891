/*
 * Lists previously used payees for selection. Each row shows the holder's name, a bank logo read
 * from external storage when present, and the card number followed by the bank name. addData skips
 * any payee whose card number is already listed. Tapping a row hands the bank name, card number
 * and user name back to the calling activity with RESULT_OK and closes the hosting activity.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.Payee;
import com.calbetor.client.phone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HistoryOfPayeeAdapter extends BaseAdapter {
	/**
	 * Payees in the order they were added, unique by card number.
	 */
	private List<Payee> data = new ArrayList<Payee>();
	private LayoutInflater inflater;
	private Activity context;

	public HistoryOfPayeeAdapter(Activity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}

	public void addData(Payee payee) {
		if (!alreadyContain(payee)) {
			data.add(payee);
		}
	}

	/**
	 * TextUtils.equals treats two null card numbers as equal, so a second payee with no card
	 * number is treated as a duplicate.
	 */
	private boolean alreadyContain(Payee payee) {
		for (Payee data : data) {
			if (TextUtils.equals(data.getCardNumber(), payee.getCardNumber())) {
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
		// The position is returned as the id; it is not tied to the payee.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and injected only when no recycled view is supplied.
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.activity_select_history_payee_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Payee payee = data.get(position);
		holder.username.setText(payee.getUserName());
		// bank logo cached on external storage, named after the bank
		String filePath = Environment.getExternalStorageDirectory() + "/mingyizaixian/";
		// The logo path is <external storage>/mingyizaixian/<bankName>.png. When the file is
		// absent, the image view is cleared.
		File file = new File(new File(filePath).getAbsolutePath(), payee.getBankName()+".png");
		if(file.exists()){
			holder.image.setImageURI(Uri.fromFile(file));
		}else{
			// Clearing is needed because a recycled row would otherwise keep the previous payee's
			// logo.
			holder.image.setImageDrawable(null);
		}
		// The card number and the bank name are separated by two spaces, for example "1234
		// SomeBank".
		holder.cardAndName.setText(payee.getCardNumber()+"  "+payee.getBankName());
		holder.clickBank.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This local Intent hides the adapter's data field inside this listener.
				Intent data = new Intent();
				data.putExtra("bankName", payee.getBankName());
				data.putExtra("cardNumber", payee.getCardNumber());
				data.putExtra("userName",payee.getUserName());
				// The result is set before finish so that the caller's onActivityResult receives
				// these three extras.
				context.setResult(Activity.RESULT_OK, data);
				context.finish();
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.image)
		private ImageView image;
		@ViewInject(R.id.username)
		private TextView username;
		@ViewInject(R.id.card_and_name)
		private TextView cardAndName;
		@ViewInject(R.id.all_bank)
		private LinearLayout clickBank;
		public int position;
	}
}
