/*
 * Registration screen: it collects phone number, verification code, password and an optional
 * invitation code, checks them locally, then sends them with the device's Wi-Fi MAC address to the
 * server layer. initControl fills in the agreement label and stores the MAC address in a field, so
 * it is ready before any register click uses it. Callbacks are built on a Handler created with the
 * activity, so results arrive on that thread. On success the activity returns RESULT_OK to its
 * caller and closes; on failure it stays open and shows the server's message.
 */
package com.calbetor.client.phone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.net.Dict;
import com.calbetor.client.phone.utils.GetIdentifyCode;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class RegisterActivity extends BaseActivity {

	@ViewInject(R.id.phone)
	private EditText phone;
	@ViewInject(R.id.code)
	private EditText code;
	@ViewInject(R.id.get_code)
	private TextView getCode;
	@ViewInject(R.id.password)
	private EditText password;
	@ViewInject(R.id.invitationCode)
	private EditText invitationCode;
	@ViewInject(R.id.agree)
	private CheckBox agree;
	@ViewInject(R.id.user_agreement)
	private TextView userAgreement;
	@ViewInject(R.id.call_in_waiting)
	private View callInWaiting;
	/**
	 * Sent with every register request; it is set from the Wi-Fi connection info during
	 * initControl.
	 */
	private String macAddress = "";

	/**
	 * Created while the activity is constructed, on the thread that builds it, which is normally
	 * the main thread, so Callback results can touch views.
	 */
	private Handler mainHandler = new Handler();

	@Override
	public int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	public void initControl() {
		userAgreement.setText(String.format(getString(R.string.chevron),
				getString(R.string.user_agreement)));
		// INVISIBLE rather than GONE, so the view is hidden but still takes up its space in the
		// layout.
		callInWaiting.setVisibility(View.INVISIBLE);
		getLocalMacAddressFromWifiInfo(this);
	}

	/**
	 * Stores the MAC in macAddress as a side effect and also returns it; initControl relies only
	 * on the side effect.
	 */
	public String getLocalMacAddressFromWifiInfo(Context context) {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		macAddress = info.getMacAddress();
		return info.getMacAddress();
	}

	// 获取验证码
	@Event(type = View.OnClickListener.class, value = R.id.get_code)
	private void register_code(View v) {
		// Passes the typed phone number and the get-code view to the helper; the literal "1" is
		// passed through unchanged.
		GetIdentifyCode.getIdentifyCode(phone.getText().toString(), getCode,
				"1");
	}

	// 隐私协议
	@Event(type = View.OnClickListener.class, value = R.id.privacy_policy)
	private void privacy_policy(View v) {
		startActivity(BrowserActivity.getIntent(this,
				R.string.privacy_policy, "privacy_policy.html"));
	}

	// 服务协议
	@Event(type = View.OnClickListener.class, value = R.id.service_agreement)
	private void service_agreement(View v) {
		startActivity(BrowserActivity.getIntent(this,
				R.string.copyright_information, "copyright_information.html"));
	}

	// 注册
	@Event(type = View.OnClickListener.class, value = R.id.register)
	private void register(View v) {
		// The dialog is shown before validation, so every exit path below must dismiss it: the
		// error branch does, and so do both callbacks.
		final ProgressDialog progressDialog = ProgressDialog.show(this, null,
				getString(R.string.registering));
		String phone_number = phone.getText().toString();
		String phone_code = code.getText().toString();
		String phone_password = password.getText().toString();
		String phone_invitation = invitationCode.getText().toString();
		// Checks run in order and stop at the first failure, so only one message is shown; with an
		// empty phone and an empty password, only the phone message appears.
		String error = "";
		if (TextUtils.isEmpty(phone_number)) {
			error = getString(R.string.activity_register_phone);
		} else if (TextUtils.isEmpty(phone_code)) {
			error = getString(R.string.activity_code);
		} else if (TextUtils.isEmpty(phone_password)) {
			error = getString(R.string.activity_login_password);
		} else if (phone_password.length() < 6 || phone_password.length() > 24) {
			error = getString(R.string.right_password);
		} else if (!agree.isChecked()) {
			error = String.format(getString(R.string.activity_agreement),
					getString(R.string.user_agreement));
		}
		if (!TextUtils.isEmpty(error)) {
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
		} else {
			// The invitation code is not checked and may be sent empty; the arguments go in the
			// order invitation, phone, password, code, MAC, which differs from the order of the
			// form.
			ServerLayer.getInstance().register(phone_invitation, phone_number,
					phone_password, phone_code, macAddress,
					new Callback<JSONObject>(mainHandler) {
						@Override
						public void onSuccess(JSONObject result) {
							progressDialog.dismiss();
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("page", "RegisterActivity");
							MobclickAgent.onEvent(RegisterActivity.this,
									"REGSITR_SUCCESS", map);
							Toast.makeText(RegisterActivity.this,
									getString(R.string.register_ok),
									Toast.LENGTH_SHORT).show();
							// Stores "dialogCount" as 1 in preferences before finishing, for
							// whatever reads that key later.
							PrefUtil.putInt(RegisterActivity.this,
									"dialogCount", 1);
							// The result is set before finish() so the launching activity receives
							// RESULT_OK.
							setResult(Activity.RESULT_OK);
							finish();
						}

						@Override
						public void onFail(JSONObject result, Throwable t,
								String message) {
							progressDialog.dismiss();
							// Shows the message given to the failure callback; the form keeps its
							// contents so the user can try again.
							Toast.makeText(RegisterActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	// 注册协议
	@Event(type = View.OnClickListener.class, value = R.id.activity_register_agreement)
	private void activity_register_agreement(View v) {
		startActivity(BrowserActivity.getIntent(this, R.string.user_agreement,
				Dict.TRS_CODE.user_agreement));
	}

}
