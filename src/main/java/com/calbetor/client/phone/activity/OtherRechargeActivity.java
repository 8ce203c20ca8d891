/*
 * Looks up a user by mobile number and hands that user's details back to the screen that started
 * it. The number comes from the search box, either typed or filled in by the QR scan screen. The
 * OK button checks the network, then findUser posts the number, and the success callback fills the
 * name, mobile and ID card views, shows the info panel and keeps userId. The recharge button reads
 * those same views plus userId into a RESULT_OK intent and finishes, so it depends on a successful
 * search having run first.
 */
package com.calbetor.client.phone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.calbetor.client.phone.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_other_recharge)
public class OtherRechargeActivity extends BaseActivity {
    //二维码返回
    private static final int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Passed to every network Callback made here; it is created once for the class, on the thread
     * that loads it.
     */
    private static Handler mainHandler = new Handler();

    @ViewInject(R.id.activity_other_recharge_edittext)
    private EditText editText; //搜索框
    @ViewInject(R.id.recharge_user_name)
    private TextView name; //用户昵称
    @ViewInject(R.id.recharge_user_number)
    private TextView recharge_user_number; //用户手机号
    @ViewInject(R.id.recharge_user_id)
    private TextView recharge_user_id; //用户身份证号码
    @ViewInject(R.id.activvity_other_recharge_info)
    private LinearLayout info;
    /**
     * Set only by a successful search. Until then it stays null, and that null is what the
     * recharge button returns under "userID".
     */
    private String userId;

    /**
     * Holds the last text searched for; it is overwritten from the search box on each OK click
     * that passes the network check.
     */
    private String number = "";

    @Override
    public void initControl() {
    }

    @Event(type = View.OnClickListener.class, value = R.id.activity_other_recharge_ok_button)
    private void onOkClick(View view) {
        if (!NetAccess.isNetworkAvailable(this)) {
            Toast.makeText(this, "当前没有网络!", Toast.LENGTH_SHORT)
                    .show();
        } else {
            findUser();
        }
    }

    private void findUser() {
        number = editText.getText().toString();
        // An empty box stops here with a prompt, before any dialog is shown or request is made.
        if (TextUtils.isEmpty(number)) {
            Toast.makeText(this, "请输入搜索号码", Toast.LENGTH_SHORT).show();
        } else {
            final ProgressDialog progressDialog;
            // Dismissed in both onSuccess and onFail, so each finished request closes it.
            progressDialog = ProgressDialog.show(this, null, getString(R.string.searching));
            Map<String, String> params = new HashMap<String, String>();
            // The box text is sent as-is under "mobile", and a scanned QR result is sent unchanged
            // as well.
            params.put("mobile", number);
            NetAccess.postForJSONResult("findUserInfoByMobile.action", params, new com.zenmebex.common.utils.Callback<JSONObject>(mainHandler) {
                @Override
                public void onSuccess(JSONObject result) {
                    progressDialog.dismiss();
                    // The panel is shown before parsing. A missing key throws here and hides it
                    // again, so a mix of new and old values can't be handed back.
                    info.setVisibility(View.VISIBLE);
                    try {
                        // Fields are set in order, so if, say, "identityCard" is missing, name and
                        // mobile already hold the new values while userId keeps the previous one.
                        name.setText(result.get("realName").toString());
                        recharge_user_number.setText(result.get("mobile").toString());
                        recharge_user_id.setText(result.get("identityCard").toString());
                        userId = result.get("userId").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        info.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                    progressDialog.dismiss();
                    // The server's message is shown as given; the panel and the last results stay
                    // as they were.
                    Toast.makeText(OtherRechargeActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }, true);
        }
    }

    /**
     * 点击二维码按钮
     *
     * @param view
     */
    @Event(type = View.OnClickListener.class, value = R.id.activity_other_recharge_scan_button)
    private void onScanClick(View view) {
        Intent intent = new Intent();
        intent.setClass(OtherRechargeActivity.this, MipcaCaptureActivity.class);
        // CLEAR_TOP removes any activities above an existing scanner instance in the task instead
        // of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);

    }

    @Event(type = View.OnClickListener.class, value = R.id.activity_other_recharge_button)
    private void onRechargeInforClick(View view) {
        Intent it = new Intent();
        // Values come from the views, not from the last reply, so they carry whatever text the
        // views show at tap time.
        it.putExtra("phone_number", recharge_user_number.getText().toString());
        it.putExtra("health_id", recharge_user_id.getText().toString());
        it.putExtra("user_name", name.getText().toString());
        it.putExtra("userID", userId);
        setResult(RESULT_OK, it);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than cancel is handled. A scan fills only the search box, and the user
        // still has to tap OK to search.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // 处理二维码扫描结果
                case SCANNIN_GREQUEST_CODE:
                    //处理扫描结果（在界面上显示）
                    Bundle bundle = data.getExtras();
                    editText.setText(bundle.getString("result"));
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
