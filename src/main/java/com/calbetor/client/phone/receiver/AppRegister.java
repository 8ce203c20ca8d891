/*
 * On any broadcast it receives, creates a WeChat API object for the context and registers the app
 * id with it.
 */
package com.calbetor.client.phone.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		IWXAPI iwxapi = WXAPIFactory.createWXAPI(context, null);
		iwxapi.registerApp("YOUR_WECHAT_APP_ID");
	}
}
