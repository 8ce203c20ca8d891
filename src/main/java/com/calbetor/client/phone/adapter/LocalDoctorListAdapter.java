/*
 * Binds a list of Doctor records to the rows of a doctor picker: tapping a row hands the doctor's
 * name and id back to the hosting Activity as its result and finishes that Activity. Callers fill
 * the list through addData, which drops a doctor whose id is already present, and empty it with
 * cleanData. The adapter never calls notifyDataSetChanged itself, so callers must do so after
 * changing the data. getView recycles rows through a ViewHolder filled by xUtils view injection,
 * turns the average rating into a whole or half star value and colours the price by band.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.phone.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LocalDoctorListAdapter extends BaseAdapter {

	public static final int DOCTOR_DETAILS = 10002;
	private final LayoutInflater inflater;
	private Activity context;
	/**
	 * Kept in insertion order, so the positions passed to getView and getItem index straight into
	 * it.
	 */
	private List<Doctor> data = new ArrayList<Doctor>();
	/**
	 * Overwritten by every getView call, so it only ever holds the price of the row bound most
	 * recently.
	 */
	private int money;
	private String type;

	public void cleanData() {
		this.data.clear();
	}

	public LocalDoctorListAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Skips a doctor whose id matches one already held, so that reloading a page does not produce
	 * duplicate rows. Each check scans the whole list.
	 */
	public void addData(Doctor doctor) {
		if (!alreadyContain(doctor))
			data.add(doctor);
	}
	/**
	 * Only stores the given value in type; despite the name it returns nothing.
	 */
	public void getType(String dt){
		this.type = dt;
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
		// The row position doubles as the id, so ids shift after cleanData or after the list is
		// refilled in another order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means there is no row to recycle. A new row is inflated and its
		// injected views are cached in the tag, so later calls skip the view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_doctor_list_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Doctor doctor = data.get(position);
		holder.name.setText(doctor.getRealName());
		BitmapHelper.setAsyncBitmap(holder.head, doctor.getHeadImage(), R.drawable.default_head);

		holder.dept.setText(doctor.getDepartment());
		holder.title.setText(doctor.getTitle());
		holder.expertise.setText(doctor.getExpertise());
		// With no evaluations the average would divide by zero, so a full five stars is shown
		// instead.
		if (doctor.getEvaluationNum() == 0) {
			holder.ratingbar.setRating(5);
			holder.ratingbar.setEnabled(false);
		} else {
			double num = (double) doctor.getEvaluationValueSum()/doctor.getEvaluationNum();
			NumberFormat nf = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));    //保留一位小数点

			// Formatting to one decimal and parsing back leaves a single tenth digit. The
			// Locale.US symbols make the separator a dot, which the split on the next line depends
			// on.
			double dou = Double.parseDouble(nf.format(num));
			String[] strArr = String.valueOf(dou).split("\\.");
			// The tenth digit picks the star value: above 5 rounds up, exactly 5 keeps the half
			// star, 1 to 4 rounds down and 0 keeps the whole number. For example, 3.7 gives 4, 3.5
			// gives 3.5, 3.2 gives 3 and 3.0 gives 3. Every branch disables the bar, so it is
			// display-only.
			if (Integer.parseInt(strArr[1])>5) {
				holder.ratingbar.setRating(Integer.parseInt(strArr[0])+1);
				holder.ratingbar.setEnabled(false);
			}else if (Integer.parseInt(strArr[1])<5&&Integer.parseInt(strArr[1])>0) {
				holder.ratingbar.setRating(Integer.parseInt(strArr[0]));
				holder.ratingbar.setEnabled(false);
			}else if (Integer.parseInt(strArr[1])==5) {
				holder.ratingbar.setRating((float) (Integer.parseInt(strArr[0]) + 0.5));
				holder.ratingbar.setEnabled(false);
			}else {
				holder.ratingbar.setRating(Integer.parseInt(strArr[0]));
				holder.ratingbar.setEnabled(false);
			}
		}
		// In this list the consult button is always greyed out and disabled, and both status views
		// are hidden.
		holder.consult.setBackground(context.getResources().getDrawable(R.drawable.round_consult_gray_bg));
		holder.consult.setTextColor(context.getResources().getColor(R.color.hint_line_color));
		holder.consult.setEnabled(false);

		holder.onlineStatus.setVisibility(View.GONE);
		holder.textStatus.setVisibility(View.GONE);

		// The listener captures this row's final doctor, so a recycled view reports the doctor it
		// was last bound to.
		holder.linear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("realName", doctor.getRealName());
				intent.putExtra("doctorId",String.valueOf(doctor.getId()));
				// Returns the choice, with doctorId as a string, to whichever screen started the
				// hosting Activity for a result.
				context.setResult(Activity.RESULT_OK,intent);
				context.finish();
			}
		});

		// getPrice must be a plain integer string, or parseInt throws NumberFormatException. The
		// colour bands are 1-49 green, 50-79 yellow and 80 and up blue. Zero or below shows no
		// price.
		money = Integer.parseInt(doctor.getPrice());
		if ((money > 0) && (money < 50)) {
			holder.priceText.setText(doctor.getPrice());
			holder.priceText.setTextColor(context.getResources().getColor(R.color.light_green));
		} else if ((50 <= money) && (money < 80)) {
			holder.priceText.setText(doctor.getPrice());
			holder.priceText.setTextColor(context.getResources().getColor(R.color.light_yellow));
		} else if (80 <= money) {
			holder.priceText.setText(doctor.getPrice());
			holder.priceText.setTextColor(context.getResources().getColor(R.color.light_blue));
		} else {
			holder.priceText.setText("");
		}
		return convertView;
	}

	private boolean alreadyContain(Doctor doctor) {
		boolean found = false;
		for (Doctor doc : data) {
			if (doc.getId() == doctor.getId()) {
				found = true;
				break;
			}
		}
		return found;
	}

	public final class ViewHolder {
		public int position;
		@ViewInject(R.id.activity_doctor_list_item_head)
		private CircularImage head;
		@ViewInject(R.id.activity_doctor_list_item_name)
		private TextView name;
		@ViewInject(R.id.activity_doctor_list_item_title)
		private TextView title;
		@ViewInject(R.id.activity_doctor_list_item_dept)
		private TextView dept;
		@ViewInject(R.id.activity_doctor_list_item_ratingbar)
		private RatingBar ratingbar;
		@ViewInject(R.id.activity_doctor_list_item_status)
		private ImageView onlineStatus;
		@ViewInject(R.id.activity_doctor_list_item_consult)
		private TextView consult;
		@ViewInject(R.id.activity_doctor_list_item_expertise)
		private TextView expertise;
		@ViewInject(R.id.activity_doctor_list_item_linear)
		private LinearLayout linear;
		@ViewInject(R.id.activity_doctor_list_status)
		private TextView textStatus;
		@ViewInject(R.id.activity_doctor_list_item_price)
		private TextView priceText;
	}
}
