/*
 * Receives WeChat SDK callbacks and turns a payment result into a follow-up screen. onCreate and
 * onNewIntent both pass the launching intent to the SDK's handleIntent, which calls back onResp on
 * this activity. On success, values read from preferences decide between a share-style success
 * screen and a generic hint screen, and those values are removed once read. Every branch starts
 * one screen and then finishes this activity.
 */
package com.calbetor.client.phone.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.activity.HintActivity;
import com.calbetor.client.phone.activity.PaySuccessActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

//用于支付回调
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private IWXAPI api;
	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	private WeixinCode callback;
	
	/**
	 * Holds the string form of the latest payment errCode, so "0" for success or "-2" for cancel.
	 * It is public and static, so other code can read it, and it is overwritten on every payment
	 * response.
	 */
	public static String code="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		// The handle created here is reused by onNewIntent, so it must exist before either
		// handleIntent call.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent in step with the newest delivery.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: 微信支付的回调类型
		if(resp.getType() == 5){
			//支付完成调用此方法
			String shareUrl = PrefUtil.getString(WXPayEntryActivity.this, "weixinUrl");
			String billFee = PrefUtil.getString(WXPayEntryActivity.this, "weixinBillFee");
			String billCount = PrefUtil.getString(WXPayEntryActivity.this, "weixinBillCount");
			// Converting to a string lets the branches below compare against "0", "-1" and "-2".
			code = String.valueOf(resp.errCode);
			if(code.equals("0")){
				// When the "weixinpaysucces" flag is present, it wins. It is cleared and a generic
				// success hint is shown, while the three bill entries stay in preferences.
				if(PrefUtil.getString(WXPayEntryActivity.this, "weixinpaysucces", null)!=null){
					PrefUtil.remove(WXPayEntryActivity.this, "weixinpaysucces");
					
					Intent intent = new Intent(WXPayEntryActivity.this,
							HintActivity.class);
					intent.putExtra("title", "付款成功");
					intent.putExtra("icon", R.drawable.success);
					intent.putExtra("content", "恭喜您,付款已完成!");
					startActivity(intent);
					// Each branch closes this activity, so going back does not return to it.
					finish();
				}else{
					//友盟统计
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("page", "BillDetailsNoPayActivity");
					MobclickAgent.onEvent(WXPayEntryActivity.this, "PAY_MONEY", map);
					// Only when the URL, fee and count are all non-empty does the success go to
					// PaySuccessActivity, carrying the share URL and bill count.
					if (!TextUtils.isEmpty(shareUrl) && !TextUtils.isEmpty(billFee) && !TextUtils.isEmpty(billCount)) {
						// The entries are removed before the next screen starts, so a later
						// payment response cannot reuse them.
						PrefUtil.remove(WXPayEntryActivity.this, "weixinUrl");
						PrefUtil.remove(WXPayEntryActivity.this, "weixinBillFee");
						PrefUtil.remove(WXPayEntryActivity.this, "weixinBillCount");
						Intent in = new Intent(WXPayEntryActivity.this,
								PaySuccessActivity.class);
						in.putExtra("shareUrl", shareUrl);
						in.putExtra("billCount", billCount);
						startActivity(in);
						finish();
					} else {
						Intent intent = new Intent(WXPayEntryActivity.this,
								HintActivity.class);
						intent.putExtra("title", "付款成功");
						intent.putExtra("icon", R.drawable.success);
						intent.putExtra("content", "恭喜您,付款已完成!");
						// Partial bill data is also cleared here, so a leftover value cannot
						// complete a set on a later success.
						PrefUtil.remove(WXPayEntryActivity.this, "weixinUrl");
						PrefUtil.remove(WXPayEntryActivity.this, "weixinBillFee");
						PrefUtil.remove(WXPayEntryActivity.this, "weixinBillCount");
						startActivity(intent);
						finish();
					}

				}
			}else if(code.equals("-1")){
				Intent intent = new Intent(WXPayEntryActivity.this,
						HintActivity.class);
				intent.putExtra("title", "付款失败");
				intent.putExtra("icon", R.drawable.failure);
				intent.putExtra("content", "对不起,无法付款!");
				intent.putExtra("detail", "支付失败");
				startActivity(intent);
				finish();
				
			}else if(code.equals("-2")){
				Intent intent = new Intent(WXPayEntryActivity.this,
						HintActivity.class);
				intent.putExtra("title", "付款失败");
				intent.putExtra("icon", R.drawable.failure);
				intent.putExtra("content", "对不起,无法付款!");
				intent.putExtra("detail", "取消支付");
				startActivity(intent);
				finish();
				
			}else{
				Intent intent = new Intent(WXPayEntryActivity.this,
						HintActivity.class);
				intent.putExtra("title", "付款失败");
				intent.putExtra("icon", R.drawable.failure);
				intent.putExtra("content", "对不起,无法付款!");
				intent.putExtra("detail", "网络异常，请重新支付!");
				startActivity(intent);
				finish();
			}
		}
		
	}
}
