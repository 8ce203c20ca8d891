/*
 * Lists a record's drugs. Callers add DrugSuggestion items with addData and then call
 * notifyDataSetChanged, and getView binds each item to an item_record_details row. Rows are
 * recycled, and the ViewHolder is stored as the row's tag so the three text views are looked up
 * once per row.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.DrugSuggestion;
import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 诊疗记录列表用药适配器: one row per prescribed drug, with its name, amount and how to take it.
 * Rows show after the caller's notifyDataSetChanged.
 */
public class RecordDetailsAdapter extends BaseAdapter {
	/**
	 * The order of addData calls is the row order; nothing here removes items.
	 */
	private List<DrugSuggestion> data = new ArrayList<DrugSuggestion>();
	private LayoutInflater inflater;

	public RecordDetailsAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void addData(DrugSuggestion drugSuggestion) {
		data.add(drugSuggestion);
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
		// A new row has its views injected into a fresh holder by xUtils once; a recycled row
		// reuses the holder from its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_record_details, parent, false);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DrugSuggestion drug = data.get(position);
		holder.name.setText(drug.getName());
		holder.number.setText(drug.getNumber());
		holder.takeMethod.setText(drug.getTakeMethod());
		return convertView;
	}

	public final class ViewHolder {
		@ViewInject(R.id.item_record_details_name)
		private TextView name;
		@ViewInject(R.id.item_record_details_number)
		private TextView number;
		@ViewInject(R.id.item_record_details_take_method)
		private TextView takeMethod;
	}
}
