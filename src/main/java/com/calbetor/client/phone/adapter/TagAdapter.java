/*
 * Shows tag names as toggles and reports which are selected. data and selected are parallel lists
 * kept the same length by addData and clearData, both of which refresh the grid. A tap flips the
 * flag at the row's position and recolours the view at once, and getNames reads the flags back.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetor.client.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluation tags in a grid. A tap selects or unselects a tag; selected tags are coloured and
 * given back by getNames in the order they were added.
 */
public class TagAdapter extends BaseAdapter {
	private static final int SELECTED_TEXT = Color.WHITE;
	private static final int SELECTED_BACKGROUND = 0xFFE8464A;
	private static final int NORMAL_TEXT = 0xFF666666;
	private static final int NORMAL_BACKGROUND = 0xFFEEEEEE;

	private List<String> data = new ArrayList<String>();
	/**
	 * selected.get(i) belongs to data.get(i); new tags start unselected.
	 */
	private List<Boolean> selected = new ArrayList<Boolean>();
	private LayoutInflater inflater;

	public TagAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void clearData() {
		data.clear();
		selected.clear();
		notifyDataSetChanged();
	}

	public void addData(String name) {
		data.add(name);
		selected.add(false);
		notifyDataSetChanged();
	}

	/**
	 * The selected tags' names.
	 */
	public List<String> getNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < data.size(); i++) {
			// Example: with tags A, B, C, tapping C and then A gives [A, C], list order rather
			// than tap order.
			if (selected.get(i)) {
				names.add(data.get(i));
			}
		}
		return names;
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
		// A recycled view is reused as it is; its text, colours and listener are all set again
		// below.
		final TextView tag = convertView == null
				? (TextView) inflater.inflate(R.layout.item_tag, parent, false) : (TextView) convertView;
		tag.setText(data.get(position));
		show(tag, selected.get(position));
		// Reset on each bind so a recycled view toggles the tag at its current position; the view
		// is recoloured directly, without notifyDataSetChanged.
		tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap on the same tag unselects it.
				boolean now = !selected.get(position);
				selected.set(position, now);
				show(tag, now);
			}
		});
		return tag;
	}

	private void show(TextView tag, boolean isSelected) {
		tag.setTextColor(isSelected ? SELECTED_TEXT : NORMAL_TEXT);
		tag.setBackgroundColor(isSelected ? SELECTED_BACKGROUND : NORMAL_BACKGROUND);
	}
}
