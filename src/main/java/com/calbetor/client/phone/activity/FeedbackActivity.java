/*
 * Collects feedback text and an optional email and sends them when the send menu item is chosen.
 * Before the request it records an analytics event, then posts both values as one JSON string to
 * saveFeedback.action. Focus listeners clear each hint while the user edits and restore it
 * afterward, and the content field is recentred only when it is left empty. The screen thanks the
 * user and closes whether the request succeeds or fails.
 */
package com.calbetor.client.phone.activity;

import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenmebex.common.activity.BaseActivity;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.calbetor.client.phone.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ViewInject;

public class FeedbackActivity extends BaseActivity {

    @ViewInject(R.id.content)
    private EditText content;

    @ViewInject(R.id.email)
    private EditText email;

    @Override
    public int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    public int getOptionMenuId() {
        return R.menu.activity_feedback_menu;
    }

    @Override
    public void initControl() {
        // On focus the hint is cleared, and on blur it is restored from R.string.feedbackemail
        // whatever was typed.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    email.setHint("");
                } else {
                    email.setHint(getResources().getText(R.string.feedbackemail));
                }

            }
        });
        content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text is left-aligned while editing. On blur it is recentred only when empty,
                // so typed text stays left-aligned.
                if (hasFocus) {
                    content.setHint("");
                    content.setGravity(Gravity.LEFT);
                } else {
                    content.setHint(getResources().getText(R.string.feedbackhint));
                    if (content.length() == 0) {
                        content.setGravity(Gravity.CENTER);
                    }
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True marks the send item as handled; any other item is passed to the base class.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.send:
                // Whitespace-only content counts as empty because of trim, and it only shows a
                // toast.
                if (content.getText().toString().trim().isEmpty()) {
                    Toast.makeText(this, getString(R.string.feedback_content_must_not_empty), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("page", "FeedbackActivity");
                        // The SEND_ADVICE event is recorded before the request, so it is logged
                        // even if sending later fails.
                        MobclickAgent.onEvent(this, "SEND_ADVICE", map);
                        // Content and email are wrapped in one JSON object, which is sent as the
                        // value of the single "content" parameter.
                        JSONObject json = new JSONObject();
                        json.put("content", content.getText().toString());
                        json.put("email", email.getText().toString());
                        Map<String, String> params = new HashMap<>();
                        params.put("content", json.toString());
                        // new Handler() binds to the current thread's looper, which is the main
                        // thread inside a menu callback, so the callbacks can show toasts and
                        // finish the activity.
                        NetAccess.post("saveFeedback.action", params, new Callback<String>(new Handler()) {
                            @Override
                            public void onSuccess(String result) {
                                success();
                            }

                            @Override
                            public void onFail(String result, Throwable throwable, String msg) {
                                // A failure gets the same thank-you and close as a success.
                                success();
                            }
                        }, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shows the thank-you toast, then finishes the activity.
     */
    private void success() {
        Toast.makeText(this, getString(R.string.thank_for_feedback), Toast.LENGTH_SHORT).show();
        finish();
    }
}
