/*
 * Signs a user in with a phone number and password, and also leads to registration, password
 * recovery and a barcode scanner that fills in the phone field. A successful login returns
 * RESULT_OK with an empty intent and closes. A successful registration instead opens
 * BasicInformationActivity for the userId kept in preferences, passes on the redirect target and
 * bundle read in initControl, and closes. Activity results are handled by request code, and only
 * when they were not cancelled.
 */
package com.calbetor.client.phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;

import org.json.JSONObject;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class LoginActivity extends BaseActivity {

	private static final int SCANNIN_GREQUEST_CODE = 1;
	private static final int REGISTER_REQUEST_CODE = 10002;

	/**
	 * Read at start and only passed on after registration; the login path does not use them.
	 */
	private Bundle redirectBundle;
	private String redirect;

	@ViewInject(R.id.phone)
	private EditText phone;
	@ViewInject(R.id.password)
	private EditText password;
	/**
	 * Created during construction, so it is bound to the constructing thread's looper; it is
	 * handed to the login Callback.
	 */
	private Handler mainHandler = new Handler();

	@Override
	public int getLayoutId() {
		return R.layout.activity_login;
	}

	@Override
	public void initControl() {
		redirect = getIntent().getStringExtra("redirect");
		redirectBundle = getIntent().getParcelableExtra(
				"redirect_bundle");
	}

	@Event(type = View.OnClickListener.class, value = R.id.register)
	private void onRegisterClick(View v) {
		Intent intent = new Intent(this, RegisterActivity.class);
		startActivityForResult(intent, REGISTER_REQUEST_CODE);
	}

	@Event(type = View.OnClickListener.class, value = R.id.forget)
	private void onForgetClick(View v) {
		Intent intent = new Intent(this, ChangePasswordActivity.class);
		startActivity(intent);
	}

	@Event(type = View.OnClickListener.class, value = R.id.login_button)
	private void onLoginClick(View v) {
		login();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result falls straight through to super; the register branch returns before
		// reaching super.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REGISTER_REQUEST_CODE:
				Intent intent = new Intent(this,
						BasicInformationActivity.class);
				// userId comes from preferences, not from the returned intent.
				intent.putExtra("userId",
						PrefUtil.getString(LoginActivity.this, "userId"));
				intent.putExtra("redirect_bundle", redirectBundle);
				intent.putExtra("redirect", redirect);
				startActivity(intent);
				finish();
				return;
			case SCANNIN_GREQUEST_CODE:
				// The scanner must return a data intent whose extras hold a "result" string; a
				// null intent or null extras here would throw.
				Bundle bundle = data.getExtras();
				phone.setText(bundle.getString("result"));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void login() {
		String _phone = phone.getText().toString().trim();
		String _password = password.getText().toString().trim();

		// An empty notice means input is valid; phone is checked first, so a blank phone and a
		// blank password produce only the phone prompt.
		String notice = "";

		if (TextUtils.isEmpty(_phone)) {
			notice = getString(R.string.activity_login_phone);
		} else if (TextUtils.isEmpty(_password)) {
			notice = getString(R.string.activity_login_password);
		}

		if (!TextUtils.isEmpty(notice)) {
			Toast.makeText(this, notice, Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog progressDialog = ProgressDialog.show(
					LoginActivity.this, null, getString(R.string.logining));
			ServerLayer.getInstance().login(_phone, _password,
					new Callback<JSONObject>(mainHandler) {
						@Override
						public void onSuccess(JSONObject result) {
							progressDialog.dismiss();
							Intent intent = new Intent();
							LoginActivity.this.setResult(RESULT_OK, intent);
							LoginActivity.this.finish();
						}

						@Override
						public void onFail(JSONObject result, Throwable e,
								String msg) {
							progressDialog.dismiss();
							// The server's message is preferred; a null message falls back to a
							// generic network-failure notice, shown for a shorter time.
							if (msg != null) {
								Toast.makeText(LoginActivity.this, msg,
										Toast.LENGTH_LONG).show();
							} else {
								Toast.makeText(
										LoginActivity.this,
										LoginActivity.this.getString(R.string.network_failed),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
		}
	}

	@Event(type = View.OnClickListener.class, value = R.id.back_btn)
	private void onBackClick(View v) {
		finish();
	}

	@Event(type = View.OnClickListener.class, value = R.id.login_scan_btn)
	private void onScanClick(View v) {

		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, MipcaCaptureActivity.class);
		// If a MipcaCaptureActivity is already in the task, the activities above it are cleared
		// and it is brought to the front.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
	}

}
