/*
 * Lists a user's consultation records, showing the doctor's name, the diagnosis and the creation
 * time, and marks each row as paid or unpaid by asking the server. Records come in through
 * addData, which skips a seqId already held. getView binds one record to each recycled row and
 * then calls queryPayStatus. That method posts queryDoctorRecordHistory.action and, when the reply
 * comes, sets the row's icon and click action: an unpaid record leads to a payment prompt and
 * BillDetailsNoPayActivity, any other record to RecordDetailsActivity. The context must be a
 * FragmentActivity, because both screens are started through its startActivityForResult.
 */
package com.calbetor.client.phone.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.SearchRecord;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.RecordDetailsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SearchReacordListAdapter  extends BaseAdapter{

	private List<SearchRecord> data = new ArrayList<SearchRecord>();
	private Context context;
	private final LayoutInflater inflater;
	public static final int SEARCH_RECORD = 10002;

	public void cleanData() {
		data.clear();
	}

	public SearchReacordListAdapter(Context context) {
		super();
		this.context = context;
		this.inflater=LayoutInflater.from(context);
	}
	public void addData(SearchRecord searchRecord) {
		if (!alreadyContain(searchRecord)) {
			data.add(searchRecord);
		}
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
		ViewHolder holder=null;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.adapter_search_record_item, null);
			holder=new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		 final  SearchRecord searchRecord=data.get(position);
		 holder.record_doctor_name.setText(searchRecord.getRealName());
		// getDiagnosis must not be null; an empty diagnosis shows placeholder text instead.
		String Diagnosis=searchRecord.getDiagnosis().toString();
		 holder.record_doctor_content.setText(TextUtils.isEmpty(Diagnosis)?"没有填写诊断！":Diagnosis);
		// The date can arrive as the literal string "null". Otherwise it is read as yyyy-MM-dd
		// HH:mm…, where characters 11 to 16 give HH:mm and 2 to 10 give yy-MM-dd, shown as
		// yy/MM/dd; a string shorter than 16 characters would throw. Both branches set the text,
		// so a recycled row loses its old date.
		if(!searchRecord.getCreateDate().equals("null")){
		 holder.record_doctor_time.setText(searchRecord.getCreateDate().substring(11, 16));
		 holder.record_doctor_year.setText(searchRecord.getCreateDate().substring(2, 10).replace("-", "/"));
		}else{
			holder.record_doctor_time.setText("");
			holder.record_doctor_year.setText("");
		}
		// Sends one request on every bind, including rebinds while scrolling; until the reply
		// comes, the row keeps the icon and click action left from its last use.
		queryPayStatus(String.valueOf(searchRecord.getseqId()), holder.have_image, holder.linear);
		return convertView;
	}
/**
 * Bound to the main Looper and handed to each Callback; the reply code below changes views, which
 * Android allows only on the main thread.
 */
private static Handler mainHandler = new Handler(Looper.getMainLooper());
	private void queryPayStatus(final String seqId, final ImageView have_image, final LinearLayout linear) {
		Map<String, String> map = new HashMap<>();
		map.put("seqId", seqId);
		// The record the row shows now; a reply for a record the row showed before is dropped.
		have_image.setTag(seqId);
		NetAccess.postForJSONResult("queryDoctorRecordHistory.action", map, new Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject result) {
				if (!seqId.equals(have_image.getTag())) {
					return;
				}
				// Only the first entry's payStatus is read; the value "1" marks the record as
				// unpaid.
				final JSONArray recipeArray = result.optJSONArray("List");
				if (TextUtils.equals(recipeArray.optJSONObject(0).optString("payStatus"), "1")) {
					have_image.setImageDrawable(context.getResources().getDrawable(R.drawable.not_paid));
					linear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The prompt is built on each tap. Its pay button opens the bill
							// screen with request code 10001, passing this record's seqId and the
							// first entry's fields; any error there is swallowed.
							AlertDialog.Builder builder1=new AlertDialog.Builder(context);
							builder1.setMessage("您尚有未付款账单，请支付后再进行咨询。");
							builder1.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int arg) {
									dialog.dismiss();
									try {
										Intent intent=new Intent(context,BillDetailsNoPayActivity.class);
										intent.putExtra("seqId", seqId);
										intent.putExtra("createDate",recipeArray.getJSONObject(0).getString("createDate"));
										intent.putExtra("payId", recipeArray.getJSONObject(0).getString("payId"));
										intent.putExtra("payStauts",recipeArray.getJSONObject(0).getString("payStatus"));
										intent.putExtra("searchReacord", "searchReacord");
										((FragmentActivity)context).startActivityForResult(intent, 10001);
									} catch (Exception e) {
									} 
								}
							});
							builder1.setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int arg) {
										dialog.dismiss();
								}
							});
							builder1.create().show();
						}
					});
				}else{
					// Any other status shows the go-to icon and opens the record's detail page
					// with request code 1001.
					have_image.setImageDrawable(context.getResources().getDrawable(R.drawable.go_to));
					linear.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, RecordDetailsActivity.class);
							intent.putExtra("seqId", seqId);
							((FragmentActivity) context).startActivityForResult(intent, 1001);
						}
					});
				}
			}
			// A failed request changes nothing, so the row keeps its previous icon and click
			// listener.
			@Override
			public void onFail(JSONObject result, Throwable t, String msg) {
			}
		}, true);
	}
	/**
	 * Skips a record whose seqId is equal under == to one already held.
	 */
	private boolean alreadyContain(SearchRecord searchRecord) {
		for (SearchRecord _search : data) {
			if (_search.getseqId() == searchRecord.getseqId() ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Holds one row's views; getView fills them from the ViewInject ids and keeps the holder in
	 * the row's tag for reuse.
	 */
	public final class ViewHolder {
		public static final int SEARCH_RECORD = 10002;
		public int position;
		@ViewInject(R.id.have_image)
		private ImageView have_image;
		@ViewInject(R.id.record_doctor_name)
		private TextView record_doctor_name;
		@ViewInject(R.id.record_doctor_content)
		private TextView record_doctor_content;
		@ViewInject(R.id.record_doctor_year)
		private TextView record_doctor_year;
		@ViewInject(R.id.record_doctor_time)
		private TextView record_doctor_time;
		@ViewInject(R.id.record_doctor_line)
		private LinearLayout linear;
     }
	
}
