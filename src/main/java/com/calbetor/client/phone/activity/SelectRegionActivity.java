/*
 * Two-level region picker driven by the JSON string passed in the "areaString" extra. readData
 * lists every city in that array; readDatas, given a chosen city's name and id, replaces the list
 * with the areas nested under that city and shows the city name as a header. Tapping the header
 * returns to the city level. Each level parses areaString again from scratch.
 */
package com.calbetor.client.phone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmebex.common.activity.BaseActivity;
import com.calbetor.client.bussiness.bean.City;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.adapter.SelectRegionAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_select_region)
public class SelectRegionActivity extends BaseActivity {
	@ViewInject(R.id.activity_select_region_list)
	private ListView list;
	@ViewInject(R.id.activity_select_region_city)
	private TextView city;
	private SelectRegionAdapter adapter;
	private int count = 0;
	private String areaString;

	@Override
	public void initControl() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Read as a Serializable and cast to String; the field stays null when the extra is
			// absent.
			if (bundle.getSerializable("areaString")!=null) {
				areaString = (String) bundle.getSerializable("areaString");
			}
		}
		adapter = new SelectRegionAdapter(this);
		list.setAdapter(adapter);
		readData();
	}

	/**
	 * 读取数据
	 */
	private void readData() {
		try {
			// Expects an array of objects that each carry "city" and "id"; a missing key throws
			// JSONException, which is caught, so the rows added before it remain.
			JSONArray JS = new JSONArray(areaString);
			adapter.cleanData();
			for (int i = 0; i < JS.length(); i++) {
				City cityName = new City();
				JS.get(i);
				JSONObject JSO = new JSONObject(JS.get(i).toString());
				cityName.setCity(JSO.getString("city"));
				cityName.setId(JSO.getString("id"));
				// The "city" tag tells the adapter which level the row belongs to.
				adapter.addData(cityName, "city"); // 数据的加入
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取数据
	 */
	public void readDatas(final String cityName,final String id) {
		city.setText(cityName);
		city.setVisibility(View.VISIBLE);
		try {
			JSONArray JS = new JSONArray(areaString);
			adapter.cleanData();
			for (int i = 0; i < JS.length(); i++) {
				JSONObject JSO = new JSONObject(JS.get(i).toString());
				JSO.optString("araes");
				if (id.equals(JSO.getString("id"))) {
					JSONArray JSS = new JSONArray(JSO.optString("araes"));
					for (int j = 0; j < JSS.length(); j++) {
						City cityNames = new City();
						JSONObject JSOS = new JSONObject(JSS.get(j).toString());
						cityNames.setId(JSOS.optString("id"));
						cityNames.setCity(JSOS.optString("area"));
						// Tagged "area" so the adapter can tell these rows apart from city rows.
						adapter.addData(cityNames, "area"); // 数据的加入
					}
				}
				adapter.notifyDataSetChanged();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Event(type = View.OnClickListener.class, value = R.id.activity_select_region_city_linear)
	private void onCityClick(View v) {
		// Rebuilds the city-level list, then hides the header, returning the picker to its first
		// level.
		readData();
		city.setVisibility(View.GONE);
	}

}
