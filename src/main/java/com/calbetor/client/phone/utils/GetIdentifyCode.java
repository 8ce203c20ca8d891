/*
 * Sends a verification-code request for a phone number and turns the given TextView into a
 * 60-second countdown button. A number that fails the pattern only raises a toast. Otherwise the
 * view is disabled, the request is posted with the mobile and action values, and a runnable on the
 * main-thread handler ticks once a second until it restores the button. The count and the runnable
 * are static, so a later call replaces those of an earlier one.
 */
package com.calbetor.client.phone.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.net.Dict;

import java.util.HashMap;

public class GetIdentifyCode {
	private static final int COUNT_DOWN_NUMBER = 60;
	
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private static int countDown;
	private static Runnable countDownRunnable;
	
	private static String again = "";
	
	private static Context getContext() {
		return App.getApp();
	}
	
	public static void getIdentifyCode(String mobile, final TextView view, String action) {
		// Accepts 11 digits that start with 13, 15, 17 or 18: "13912345678" passes, while
		// "1391234567" (ten digits) or a number starting with 16 fails.
		if (mobile.matches("^(13|15|18|17)\\d{9}$")) {
			view.setEnabled(false);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put(Dict.CONSTANTS.MOBILE, mobile);
			params.put("action", action);
			NetAccess.postForRawResult(Dict.TRS_CODE.GET_VERIFICATION_CODE, params, 
					new Callback<String>(mainHandler) {
						@Override
						public void onSuccess(String t) {
							if(t.contains("该手机号已被注册")){
								Toast.makeText(App.getApp(), "该手机号已被注册", Toast.LENGTH_LONG).show();
								countDown = 1; // the next tick ends the countdown and gives the button back
						}
						}

						@Override
						public void onFail(String jsonResult, Throwable ex,
								String jsonStatusCode) {

						}
					}, true);
			
			countDown = COUNT_DOWN_NUMBER;
			countDownRunnable = new Runnable() {
				@Override
				public void run() {
					if(again.equals("again")) { 
                	    return;
                	 }else {
					// Traced from 60: the first tick shows 59, later ticks count down to 1, and
					// the tick that reaches 0 restores the button about 60 seconds after the
					// request.
					countDown--;
					if (countDown > 0) {
						view.setText(countDown + getContext().getResources().getString(R.string.register_get_identify_code_later));
						view.setEnabled(false);
						view.setBackground(getContext().getResources().getDrawable(R.anim.gray_button_background));
						mainHandler.postDelayed(this, 1000);
					} else {
						view.setText(getContext().getResources().getString(R.string.register_get_identify_code));
						view.setEnabled(true);
						view.setBackground(getContext().getResources().getDrawable(R.drawable.round_edge_grey_fill_grey));
						view.setTextColor(getContext().getResources().getColor(R.color.white));
						countDown = COUNT_DOWN_NUMBER;
					}
				}
				}
			};
			mainHandler.postDelayed(countDownRunnable, 1000);
		} else {
			Toast.makeText(getContext(), R.string.please_input_correct_phone, Toast.LENGTH_SHORT).show();
		}
	}
}
