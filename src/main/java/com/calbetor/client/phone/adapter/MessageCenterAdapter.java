/*
 * Shows message-center entries in a list and routes a tap by message type. A payment notice
 * ('pays') fetches the bill from the server and opens either the unpaid or the paid bill screen.
 * System and doctor messages open their own detail screens, with the text passed as extras.
 * Entries arrive through addData, which skips an entry whose seqId is already listed, and
 * cleanData empties the list. The tap handler stores the bill id in the seqId field before calling
 * queryBillsDetails, which reads it back, and the reply is delivered on the main thread through a
 * shared Handler.
 */
package com.calbetor.client.phone.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BitmapHelper;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CircularImage;
import com.calbetor.client.bussiness.bean.MessageCenter;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.BillDetailsActivity;
import com.calbetor.client.phone.activity.BillDetailsNoPayActivity;
import com.calbetor.client.phone.activity.DoctorMessageActivity;
import com.calbetor.client.phone.activity.SysMessageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MessageCenterAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Activity context;
	private List<MessageCenter> data = new ArrayList<MessageCenter>();
	/**
	 * Set by a row tap just before queryBillsDetails reads it. All rows share this one field, so
	 * only the most recently tapped bill is queried.
	 */
	private String seqId;

	/**
	 * Static and bound to the main looper, so Callback results run on the UI thread, where the
	 * Toasts are shown and the Activities are started.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	public void cleanData() {
		this.data.clear();
	}

	public MessageCenterAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Duplicates are detected by seqId, with a full scan of the list on each add.
	 */
	public void addData(MessageCenter messageCenter) {
		if (!alreadyContain(messageCenter))
			data.add(messageCenter);
	}

	private boolean alreadyContain(MessageCenter messageCenter) {
		boolean found = false;
		for (MessageCenter messages : data) {
			if (messages.getSeqId() == messageCenter.getSeqId()) {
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
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_item, null);
			holder = new ViewHolder();
			x.view().inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final MessageCenter messageCenter = data.get(position);
		// Keeps the first 11 characters of a non-empty createDate, so a non-empty value shorter
		// than 11 characters makes substring throw.
		if (!messageCenter.getCreateDate().equals("")) {
			holder.time.setText(messageCenter.getCreateDate().substring(0, 11));
		}
		// Payment notices use fixed texts (an unpaid notice saying a consultation record is not
		// yet paid) and a local icon. System messages show their content with a server icon.
		// Doctor messages show the sender's name and load the sender's head image, falling back to
		// the default head.
		if (messageCenter.getMsgType().equals("pays")) {
			holder.name.setText("未付款通知");
			holder.content.setText("您有一笔咨询记录尚未付款");
			holder.icon.setImageResource(R.drawable.message_pays);
		} else if (messageCenter.getMsgType().equals("sysMessage")) {
			holder.name.setText("系统消息");
			holder.content.setText(messageCenter.getContent());
			holder.icon.setImageResource(R.drawable.message_server);
		} else if (messageCenter.getMsgType().equals("dcmsg")) {
			holder.name.setText(messageCenter.getSendUserRealName());
			holder.content.setText(messageCenter.getContent());
			BitmapHelper.setAsyncBitmap(holder.icon, messageCenter.getSendUserHead(), R.drawable.default_head);

		}

		// A new listener is made on each bind and captures this row's final messageCenter, so a
		// recycled row acts on the entry it now shows.
		holder.messageItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (messageCenter.getMsgType().equals("pays")) {
					// For a 'pays' entry, relateId becomes the payId parameter of the bill query.
					seqId = String.valueOf(messageCenter.getRelateId());
					queryBillsDetails();
				} else if (messageCenter.getMsgType().equals("sysMessage")) {
					Intent intent = new Intent(context, SysMessageActivity.class);
					intent.putExtra("content", messageCenter.getContent());
					intent.putExtra("time", messageCenter.getCreateDate());
					context.startActivity(intent);
				} else if (messageCenter.getMsgType().equals("dcmsg")) {
					Intent intent = new Intent(context, DoctorMessageActivity.class);
					intent.putExtra("content", messageCenter.getContent());
					intent.putExtra("time", messageCenter.getCreateDate());
					intent.putExtra("head", messageCenter.getSendUserHead());
					intent.putExtra("name", messageCenter.getSendUserRealName());
					context.startActivity(intent);
				}

			}
		});
		return convertView;
	}

	/**
	 * Posts payId to queryUserPaysById.action and branches on the reply's payStatus. A value of
	 * '1' opens BillDetailsNoPayActivity for a result with request code 10001; any other value
	 * opens BillDetailsActivity.
	 */
	private void queryBillsDetails() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("payId", seqId);
		NetAccess.postForJSONResult("queryUserPaysById.action", params, new Callback<JSONObject>(mainHandler) {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					// getString throws JSONException when a key is missing, which lands in the
					// catch and shows the network-failure toast. The optString extras below become
					// empty strings instead of throwing.
					if (object.getString("payStatus").equals("1")) {
						Intent getBillsNoFinish = new Intent(context, BillDetailsNoPayActivity.class);
						getBillsNoFinish.putExtra("fee", object.getString("fee"));
						getBillsNoFinish.putExtra("seqId", object.getString("seqId"));
						getBillsNoFinish.putExtra("createDate", object.getString("createDate"));
						getBillsNoFinish.putExtra("payId", object.getString("payId"));
						getBillsNoFinish.putExtra("payStauts", object.getString("payStatus"));
						// The result comes back to the hosting Activity's onActivityResult under
						// request code 10001.
						context.startActivityForResult(getBillsNoFinish, 10001);
					} else {
						Intent getbills = new Intent(context, BillDetailsActivity.class);
						getbills.putExtra("fee", object.getString("fee"));
						getbills.putExtra("seqId", object.getString("seqId"));
						getbills.putExtra("createDate", object.getString("createDate"));
						getbills.putExtra("payId", object.getString("payId"));
						// The rest of what BillDetailsActivity reads, as AccountDetailsAdapter passes it.
						getbills.putExtra("payType", object.optString("payType"));
						getbills.putExtra("balance", object.optString("balance"));
						getbills.putExtra("trsMessage", object.optString("trsMessage"));
						getbills.putExtra("billAmount", object.optString("billAmount"));
						getbills.putExtra("payFeepayFee", object.optString("payFee"));
						getbills.putExtra("payReplaceFee", object.optString("payReplaceFee"));
						getbills.putExtra("payOnlineFee", object.optString("payOnlineFee"));
						getbills.putExtra("payChannelCN", object.optString("payChannelCN"));
						context.startActivity(getbills);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, context.getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFail(JSONObject json, Throwable throwable, String s) {
				// Any failed request shows the same network-failure toast, and nothing is retried.
				Toast.makeText(context, context.getString(R.string.network_failed), Toast.LENGTH_SHORT).show();
			}
		}, true);

	}

	/**
	 * Holds one message row's views, filled by xUtils injection by id.
	 */
	public final class ViewHolder {
		public int position;
		@ViewInject(R.id.icon)
		private CircularImage icon;
		@ViewInject(R.id.time)
		private TextView time;
		@ViewInject(R.id.title)
		private TextView name;
		@ViewInject(R.id.message)
		private TextView content;
		@ViewInject(R.id.message_item)
		private LinearLayout messageItem;
	}
}
