/*
 * Shows hospitals with a name, a type text and an image that is loaded asynchronously, using a
 * default picture until it arrives. addData skips hospitals whose MId is already listed, and
 * cleanData empties the list. Tapping a row starts HospitalDetailsActivity from the supplied
 * context, passing the hospital name and its MId.
 */
package com.calbetor.client.phone.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.utils.BitmapHelper;
import com.calbetor.client.bussiness.bean.Hospital;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.HospitalDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HospitalAdapter extends BaseAdapter {
	/**
	 * Hospitals in insertion order, unique by MId.
	 */
	private List<Hospital> data = new ArrayList<Hospital>();
	private LayoutInflater inflater;
	private Context context;

	public HospitalAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
	}
	public void cleanData(){
		data.clear();
	}
	public void addData(Hospital hospital) {
		if (!alreadyContain(hospital)) {
			data.add(hospital);
		}
	}

	private boolean alreadyContain(Hospital hospital) {
		for (Hospital data : data) {
			// The ids are compared by their text forms, so values of different numeric types that
			// print the same count as duplicates.
			if (TextUtils.equals(String.valueOf(data.getMId()), String.valueOf(hospital.getMId()))) {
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
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The index serves as the id.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder = null;
		// Views are inflated and injected only once; recycled rows reuse the holder from their
		// tag.
		if (view == null) {
			view = this.inflater.inflate(R.layout.activity_search_records_hospital, null);
			holder = new ViewHolder();
			x.view().inject(holder, view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final Hospital hospital = data.get(i);
		holder.name.setText(hospital.getMName());
		// The view named address receives getMTypeCN, not a street address.
		holder.address.setText(hospital.getMTypeCN());
		BitmapHelper.setAsyncBitmap(holder.hospitalImage, hospital.getImage(), R.drawable.default_hospital);
		// The id is captured as text and parsed back with Integer.valueOf when tapped, so the
		// "MId" extra is an Integer. For example, MId 1024 becomes "1024" and then 1024.
		final String mId = String.valueOf(hospital.getMId());
		holder.hospitalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, HospitalDetailsActivity.class);
				intent.putExtra("hospital", hospital.getMName());
				intent.putExtra("MId",Integer.valueOf(mId));
				context.startActivity(intent);
			}
		});
		return view;
	}

	public final class ViewHolder {
		@ViewInject(R.id.actiity_hospital)
		private LinearLayout hospitalLayout;
		@ViewInject(R.id.hospital_img)
		private ImageView hospitalImage;
		@ViewInject(R.id.hospital_name)
		private TextView name;
		@ViewInject(R.id.hospital_address)
		private TextView address;
		public int position;
	}
}
