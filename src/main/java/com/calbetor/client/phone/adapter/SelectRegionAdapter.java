/*
 * Drives a two-step region picker inside SelectRegionActivity: first a list of cities, then a list
 * of areas, with one adapter instance serving both. The activity fills the list with addData, and
 * each call also sets the current step; cleanData empties it. Tapping a row in the city step
 * passes that city to the activity's readDatas and remembers its name. Tapping a row in the area
 * step returns cityName and areaName with RESULT_OK and finishes the activity.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetor.client.bussiness.bean.City;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.SelectRegionActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SelectRegionAdapter extends BaseAdapter {
	private List<City> data = new ArrayList<City>();
	private SelectRegionActivity context;
	private final LayoutInflater inflater;
	private TextView city;
	/**
	 * The current step, set by the last addData call and shared by every row; a tap compares it
	 * with "city" and "area".
	 */
	private String type;
	private String cityName;
	private String areaName;

	public SelectRegionAdapter(SelectRegionActivity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void  change(TextView city){
		this.city=city;	
	}

	/**
	 * 清空集合
	 */
	public void cleanData() {
		data.clear();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_select_region_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final City city = data.get(position);
		holder.name.setText(city.getCity());
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// type is read when the row is tapped, so it follows the last addData call, not
				// the step at the time this row was bound; any value other than the two steps does
				// nothing.
				if (type.equals("city")) {
					context.readDatas(city.getCity(),city.getId());
					// The city name stays in this adapter until the area step, so the same
					// instance must serve both lists. cleanData does not reset it.
					cityName = city.getCity();
					
				} else if (type.equals("area")) {
					// cityName holds whatever the city step stored, or null if no city was tapped
					// on this instance.
					areaName = city.getCity();
					Intent intent = new Intent();
					intent.putExtra("cityName", cityName);
					intent.putExtra("areaName", areaName);
					context.setResult(Activity.RESULT_OK, intent);
					context.finish();

				}
			}

		});
		return convertView;
	}

	/**
	 * 添加不同的集合元素
	 * 
	 * @param city
	 */
	public void addData(City city, String type) {
		// Every call overwrites type for the whole list, so one batch must not mix steps. The list
		// is neither deduplicated nor redrawn here.
		this.type = type;
		data.add(city);

	}

	public final class ViewHolder {
		@ViewInject(R.id.activity_select_region_item_name)
		private TextView name;
		@ViewInject(R.id.activity_select_region_item_layout)
		private RelativeLayout layout;
		private int position;
	}

}
