/*
 * Lists purchasable drugs by name and price. Items keep the order of addData calls and are bound
 * to recycled item_select_putchase rows through a ViewHolder kept as each row's tag. Taps on rows
 * are not handled here.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.SelectPurchase;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Drugs offered for purchase, each with its price. Rows show after the caller's
 * notifyDataSetChanged.
 */
public class SelectPutchaseAdapter extends BaseAdapter {
	private List<SelectPurchase> data = new ArrayList<SelectPurchase>();
	private LayoutInflater inflater;

	/**
	 * Only the inflater is kept; the activity is not held after construction.
	 */
	public SelectPutchaseAdapter(Activity context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void addData(SelectPurchase selectPurchase) {
		data.add(selectPurchase);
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
			convertView = inflater.inflate(R.layout.item_select_putchase, parent, false);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SelectPurchase purchase = data.get(position);
		holder.name.setText(purchase.getDrugName());
		// The price is shown as the ¥ sign followed by the price's text form, with no formatting
		// or rounding.
		holder.price.setText("¥" + purchase.getPrice());
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.item_select_putchase_name)
		private TextView name;
		@ViewInject(R.id.item_select_putchase_price)
		private TextView price;
	}
}
