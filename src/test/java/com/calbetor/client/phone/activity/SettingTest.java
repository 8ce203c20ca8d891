/*
 * Signs in through Flow before each case, then works the settings screen, the feedback screen and
 * the background session check. sessionValid asks the server directly, through NetAccess, whether
 * the session the app's requests carry is still known, and it serves both for one-off checks and
 * as a condition to wait on. The cases cover the push switch, clearing the cache, the update check
 * with the installed version as is and set to zero, the share popup, logging out, sending
 * feedback, and a session ended on the server and renewed through ServerLayer.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.ServerLayer;
import com.calbetor.client.phone.bussiness.ServerLayerTest.Outcome;
import com.calbetor.client.phone.net.Dict;
import com.calbetor.client.phone.service.AppStatusService;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.PrefUtil;

import cn.jpush.android.api.JPushInterface;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.AccountActions;
import backend.Backend;

/** C5 the settings, C6 feedback and C7 the session keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each case begins signed in; the feedback and logout cases rely on the user id 10001.
        Flow.signIn();
    }

    /** Whether the server still knows the session the app's requests carry. */
    private static boolean sessionValid() {
        Outcome status = new Outcome();
        NetAccess.postForJSONResult(Dict.TRS_CODE.QUERY_SESSION_STATUS, new HashMap<String, String>(), status, true);
        try {
            // Blocks for the reply and reports only its success flag.
            return status.await().success;
        } catch (InterruptedException e) {
            // The InterruptedException is rethrown unchecked, so the method declares no checked
            // exception and can be passed as SettingTest::sessionValid to Flow.until.
            throw new AssertionError(e);
        }
    }

    @Test
    public void settingsSwitchPushClearCacheCheckUpdateShareAndLogOut() throws Exception {
        SettingActivity setting = Flow.open(SettingActivity.class, new Intent());
        // The first click turns push off, shown by JPush being stopped and the switch background
        // coming from set_close; the second click turns it back on.
        setting.findViewById(R.id.check_notify).performClick();
        assertTrue(JPushInterface.isPushStopped(setting));
        assertEquals(R.drawable.set_close, shadowOf(setting.findViewById(R.id.check_notify).getBackground()).getCreatedFromResId());
        setting.findViewById(R.id.check_notify).performClick();
        assertFalse(JPushInterface.isPushStopped(setting));

        Flow.click(setting.findViewById(R.id.tv_clearcache));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
        Flow.click(setting.findViewById(R.id.layout_update));
        // With the installed version unchanged, the check ends in the up-to-date toast rather than
        // a dialog.
        Flow.until(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        Flow.click(setting.findViewById(R.id.layout_share));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        Flow.click(setting.findViewById(R.id.logout));
        // Logging out opens the tabs and clears both the saved mobile and the userId.
        Intent tabs = Flow.next(setting);
        assertEquals(TabMainActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals("", PrefUtil.getString(app, "mobile"));
        assertEquals("", PrefUtil.getString(app, "userId"));
        // The old user id is set again so the check below asks about that account; a false answer
        // shows the server ended the session, not only the local data.
        NetAccess.setUserId("10001");
        assertFalse(sessionValid());
    }

    @Test
    public void checkForUpdateOffersANewerVersion() throws Exception {
        // Version code 0 makes the installed app older than what the server offers, so the check
        // shows the new-version dialog instead of the toast.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        SettingActivity setting = Flow.open(SettingActivity.class, new Intent());
        Flow.click(setting.findViewById(R.id.layout_update));
        Flow.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(dialog).getTitle().toString());
        assertEquals("首个版本", shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void feedbackIsSentAndBlankFeedbackRefused() throws Exception {
        SettingActivity setting = Flow.open(SettingActivity.class, new Intent());
        Flow.click(setting.findViewById(R.id.tv_feedback));
        FeedbackActivity feedback = Flow.open(FeedbackActivity.class, shadowOf(setting).getNextStartedActivity());
        // The feedback store is shared across tests, so its size is read first and the checks are
        // made relative to it.
        int sent = AccountActions.FEEDBACK.length();
        ((EditText) feedback.findViewById(R.id.content)).setText("   ");
        shadowOf(feedback).clickMenuItem(R.id.send);
        assertEquals("反馈内容不能为空", ShadowToast.getTextOfLatestToast());
        // Blank content is refused with a toast, and the screen stays open.
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.content)).setText("视频有时卡顿");
        ((EditText) feedback.findViewById(R.id.email)).setText("zm@example.com");
        shadowOf(feedback).clickMenuItem(R.id.send);
        Flow.until(feedback::isFinishing);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals(sent + 1, AccountActions.FEEDBACK.length());
        // The new record sits at the old length, right after the ones stored before.
        JSONObject kept = AccountActions.FEEDBACK.getJSONObject(sent);
        assertEquals("10001", kept.getString("userId"));
        assertEquals("视频有时卡顿", kept.getString("content"));
        assertEquals("zm@example.com", kept.getString("email"));
    }

    @Test
    public void autoLoginStartsTheKeepAliveWhichSignsInAgainOnceTheSessionEnds() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        // A one-slot array lets the lambda store the service intent it finds, so it can be checked
        // after the wait.
        Intent[] service = new Intent[1];
        Flow.until(() -> (service[0] = shadowOf(start).getNextStartedService()) != null);
        assertEquals(AppStatusService.class.getName(), service[0].getComponent().getClassName());
        // The auto-login's reply is in once the start screen goes on.
        Flow.next(start);

        // The session ends on the server (a logout elsewhere); the next check signs in again.
        Outcome logout = new Outcome();
        NetAccess.postForJSONResult(Dict.TRS_CODE.LOGOUT, new HashMap<String, String>(), logout, true);
        assertTrue(logout.await().message, logout.success);
        // The logout ended the session the app's requests carry, so the check fails until the
        // keep-alive renews it.
        assertFalse(sessionValid());
        // Runs a session check at once; waiting on sessionValid then shows the app signed in
        // again.
        ServerLayer.getInstance().JudgmentSession();
        Flow.until(SettingTest::sessionValid);
    }
}
