/*
 * Lists a user's medical records, showing for each the time, the date, a photo marker and either
 * an exam label or the diagnosis text. A tap hands the row's record to the Listener for editing. A
 * long press asks for confirmation and calls ServerLayer.delUserRecords with the record's seqId;
 * on success the record is dropped from the list and the list is refreshed. Records come in
 * through addData, which skips a seqId already held. Server replies are posted through a Handler
 * on the main looper, so the list is only changed on the UI thread.
 */
package com.calbetor.client.phone.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.utils.Callback;
import com.calbetor.client.bussiness.bean.UserRecords;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyMedicalRecordAdapter extends BaseAdapter {
	private final LayoutInflater inflater;

	private List<UserRecords> data = new ArrayList<UserRecords>();
	private Listener listener = null;
	private Context context;
	private String userId;
	/**
	 * Built from the context's main looper so delete callbacks run on the UI thread, where the
	 * list and the views may be changed.
	 */
	private final Handler mainHandler;

	public void cleanData() {
		this.data.clear();
	}

	public MyMedicalRecordAdapter(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		mainHandler = new Handler(context.getMainLooper());

		inflater = LayoutInflater.from(context);
	}

	/**
	 * Skips a record whose seqId is already listed, scanning the whole list each time.
	 */
	public void addData(UserRecords r) {
		if (!alreadyContain(r))
			data.add(r);
	}

	private boolean alreadyContain(UserRecords r) {
		boolean found = false;
		for (UserRecords item : data) {
			if (item.getSeqId() == r.getSeqId()) {
				found = true;
				break;
			}
		}
		return found;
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

	public void getUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_my_medical_record_adapter, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserRecords ur = data.get(position);
		// Saved on the holder so the listeners below read the record currently bound to this
		// recycled row.
		holder.record = ur;

		// createDate is read as yyyy-MM-dd HH:mm:ss. Characters 11 to 16 give HH:mm, and
		// characters 2 to 10 give yy-MM-dd, which is shown as yy/MM/dd. A value shorter than 16
		// characters makes substring throw.
		holder.record_doctor_time.setText(ur.getCreateDate().substring(11, 16));
		holder.record_doctor_year.setText(ur.getCreateDate().substring(2, 10).replace("-", "/"));

		// INVISIBLE rather than GONE keeps the marker's space, so rows with and without photos
		// keep the same layout.
		if (ur.getPhotos().size() > 0) {
			holder.photo.setVisibility(View.VISIBLE);
		} else {
			holder.photo.setVisibility(View.INVISIBLE);
		}
		// A record with an inputer is labelled as exam information (体检信息) and shows the record_ima
		// marker. Otherwise the diagnosis text is shown, or a no-diagnosis placeholder when that
		// text is empty.
		if (!TextUtils.isEmpty(ur.getInputer())) {
			holder.record_doctor_content.setText("体检信息");
			holder.record_ima.setVisibility(View.VISIBLE);
		} else {
			holder.record_ima.setVisibility(View.GONE);
			if (ur.getContent().isEmpty()) {
				holder.record_doctor_content.setText("暂无诊断信息");
			} else {
				holder.record_doctor_content.setText(ur.getContent());

			}
		}

		holder.myRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener is optional; without one, a tap does nothing.
				if (listener != null) {
					listener.onEditMedicalRecord(holder.record);
				}
			}
		});

		holder.myRecord.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// The pressed record, kept for the delete and its reply: the row may show another by then.
				final UserRecords record = holder.record;
				Dialog dialog = new AlertDialog.Builder(context).setTitle("删除病历")
						.setIcon(R.drawable.ic_launcher).setMessage("确认删除吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// The server delete runs first, and the row is only removed in
								// onSuccess, through List.remove by object equality, followed by a
								// refresh.
								ServerLayer.getInstance().delUserRecords(record.getSeqId(), new Callback<String>(mainHandler) {
									@Override
									public void onSuccess(String object) {
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
										data.remove(record);
										notifyDataSetChanged();
									}

									@Override
									public void onFail(String object, Throwable throwable, String msg) {
										Toast.makeText(context, context.getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Toast.makeText(context, "取消删除", Toast.LENGTH_SHORT).show();
							}
						}).create();
				dialog.show();
				// Returning true consumes the long press, so the plain click listener does not
				// fire as well.
				return true;
			}
		});
		return convertView;
	}

	public final class ViewHolder {
		public int position;
		public UserRecords record;
		@ViewInject(R.id.record_doctor_time)
		private TextView record_doctor_time;
		@ViewInject(R.id.record_doctor_line)
		private LinearLayout linear;
		@ViewInject(R.id.record_doctor_year)
		private TextView record_doctor_year;
		@ViewInject(R.id.record_doctor_content)
		private TextView record_doctor_content;
		@ViewInject(R.id.photo)
		private ImageView photo;
		@ViewInject(R.id.my_record)
		private LinearLayout myRecord;
		@ViewInject(R.id.record_ima)
		private ImageView record_ima;
	}

	/**
	 * Implemented by the host screen to open a tapped record for editing.
	 */
	public interface Listener {
		void onEditMedicalRecord(UserRecords records);
	}
}
