/*
 * Turns a call broadcast into a ChannelActivity launch in video mode, copying the media key,
 * channel id, doctor id and user id from the broadcast's extras. FLAG_ACTIVITY_NEW_TASK is needed
 * because a receiver's context is not an activity.
 */
package com.calbetor.client.phone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calbetor.client.phone.activity.ChannelActivity;

public class VideoChatReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String vendorKey = intent.getStringExtra("media_channel_key");
        String channelName = intent.getStringExtra("EXTRA_CHANNEL_ID");
        Intent data = new Intent(context, ChannelActivity.class);
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        data.putExtra("EXTRA_CALLING_TYPE", ChannelActivity.CALLING_TYPE_VIDEO);
        data.putExtra("EXTRA_VENDOR_KEY", vendorKey);
        // The doctor id goes under "userid" and the user id under "userId"; the two keys differ
        // only in case.
        data.putExtra("userid", intent.getStringExtra("doctorId"));
        data.putExtra("EXTRA_CHANNEL_ID", channelName);
        data.putExtra("userId", intent.getStringExtra("userId"));
        data.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(data);
	}
}
