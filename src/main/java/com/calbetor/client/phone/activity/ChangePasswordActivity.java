/*
 * Lets the user reset a password using a phone number, a verification code and a new password.
 * Tapping the code view asks GetIdentifyCode to send a code for the entered number. Tapping the
 * submit button checks the three fields in order and, if all pass, posts them to
 * getBackPassword.action. The request's callback is built with mainHandler, which initControl
 * creates alongside the click wiring. On success a message is shown and the screen closes; on
 * failure only a message is shown.
 */
package com.calbetor.client.phone.activity;

import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.utils.GetIdentifyCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class ChangePasswordActivity extends BaseActivity {
    @ViewInject(R.id.activity_change_phone)
    private EditText activity_change_phone;
    @ViewInject(R.id.activity_change_code)
    private EditText activity_change_code;
    @ViewInject(R.id.activity_change_password)
    private EditText activity_change_password;
    @ViewInject(R.id.change_code)
    private TextView change_code;
    @ViewInject(R.id.change_password_btn)
    private ImageView change_password_btn;

    /**
     * Created in initControl, on the thread that runs it, and handed to the request callback.
     */
    private Handler mainHandler;

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_password;
    }

    protected int getNavigatorIconRes() {
        return R.drawable.come_back;
    }

    @Override
    public void initControl() {
        change_code.setOnClickListener(mOnClickListener);
        change_password_btn.setOnClickListener(mOnClickListener);
        mainHandler = new Handler();
    }

    /**
     * One listener is shared by both clickable views and dispatches on the view id.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.change_code:// 获取验证码
                    get_code();
                    break;
                case R.id.change_password_btn:// 修改密码
                    change();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取验证码
     */
    protected void get_code() {
        // Unlike change(), the number's length is not checked before this request; the raw field
        // text is passed along with the code view.
        GetIdentifyCode.getIdentifyCode(activity_change_phone.getText().toString(),change_code,"2");
    }

    /**
     * 修改密码
     */
    protected void change() {
        // error and validata are set only by the first failing check, so each tap shows just one
        // message.
        String error = null;
        boolean validata = true;
        Editable change_number = activity_change_phone.getText();
        Editable change_codes = activity_change_code.getText();
        Editable change_password = activity_change_password.getText();

        // Checks run in this order and stop at the first failure: number length exactly 11
        // (untrimmed), code not blank, password not blank, password length 6 to 24 inclusive. For
        // example, a 5-character password passes the blank check and fails the length check.
        if (activity_change_phone.getText().toString().length() != 11) {
            error = getString(R.string.activity_login_number);
            validata = false;
        } else if (activity_change_code.getText().toString().trim().equals("")) {
            error = getString(R.string.activity_code);
            validata = false;
        } else if (activity_change_password.getText().toString().trim().equals("")) {
            error = getString(R.string.activity_login_password);
            validata = false;
        } else if (!(activity_change_password.getText().toString().length() >= 6 && activity_change_password.getText().toString().length() <= 24)) {
            error = getString(R.string.right_password);
            validata = false;
        }

        if (!validata) {
            Toast.makeText(ChangePasswordActivity.this, error, Toast.LENGTH_LONG).show();

        } else {
            Map<String, String> map = new HashMap<String, String>();
            // The Editable values read at the start are sent untrimmed, so spaces around the code
            // or password go to the server as typed.
            map.put("mobile", change_number.toString());
            map.put("password", change_password.toString());
            map.put("vCode", change_codes.toString());
            NetAccess.postForJSONResult("getBackPassword.action", map,
                    new Callback<JSONObject>(mainHandler) {

                        @Override
                        public void onSuccess(JSONObject result) {
                            Toast.makeText(ChangePasswordActivity.this,
                                    getString(R.string.change_ok), Toast.LENGTH_SHORT)
                                    .show();
                            finish();

                        }

                        @Override
                        public void onFail(JSONObject result, Throwable throwable, String errorMsg) {
                            // errorMsg is not shown; every failure gives the same message.
                            Toast.makeText(ChangePasswordActivity.this,
                                    getString(R.string.change_fail), Toast.LENGTH_SHORT).show();
                        }
                    },
                    true);
        }
    }
}
