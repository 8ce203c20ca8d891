/*
 * Drives the registration screen under Robolectric against the backend started in setUp. Fields
 * are filled through type, the SMS code is requested and read back from AccountActions by smsCode,
 * and each outcome is judged by toasts, the screen's result, saved preferences and the backend's
 * user record. One case follows the full path from the login screen through registration and back
 * to the next screen. Two cases cover what the code request and the register button refuse, and
 * the last checks which page each agreement and about link opens and that the page is served over
 * HTTP.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.utils.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import backend.AccountActions;
import backend.Backend;

/** C1 registering, with the SMS code it rests on, and C4 the agreement and about pages. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        // Application context, used to read what the screens saved through PrefUtil.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the text directly on the view found by id; the cast is unchecked, so the id must name
     * an EditText in that screen's layout.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Asks for the SMS code and reads it as the phone would receive it. */
    private static String smsCode(RegisterActivity register, String mobile) throws InterruptedException {
        type(register, R.id.phone, mobile);
        Flow.click(register.findViewById(R.id.get_code));
        // The code is read from the backend's record of sent codes, not from the UI; once the
        // condition holds, a code exists for this number, so the second lookup returns it
        // non-null.
        Flow.until(() -> AccountActions.sentCode("1", mobile) != null);
        return AccountActions.sentCode("1", mobile);
    }

    @Test
    public void registerWithAnInvitationCodeSignsInAndOpensBasicInformation() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flow.click(login.findViewById(R.id.register));
        // Login opens registration for a result, so its request intent is kept to hand the result
        // back to login later.
        IntentForResult toRegister = shadowOf(login).getNextStartedActivityForResult();
        RegisterActivity register = Flow.open(RegisterActivity.class, toRegister.intent);

        String code = smsCode(register, "13712340001");
        TextView getCode = (TextView) register.findViewById(R.id.get_code);
        // Once the code is sent, the button label becomes a countdown ending in "秒后重新获取", and the
        // button stays disabled while it counts.
        Flow.until(() -> getCode.getText().toString().endsWith("秒后重新获取"));
        assertFalse(getCode.isEnabled());
        type(register, R.id.code, code);
        type(register, R.id.password, "secret77");
        // 10002 is an inviter the backend accepts, as the inviter check below confirms; an unknown
        // one such as 99999 is refused in another case.
        type(register, R.id.invitationCode, "10002");
        ((CheckBox) register.findViewById(R.id.agree)).setChecked(true);
        Flow.click(register.findViewById(R.id.register));
        // The screen finishes itself on success, so waiting for that means the reply was handled
        // before the toast and preferences are read.
        Flow.until(register::isFinishing);

        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // userId is whatever the backend assigned; it ties together the saved preference, the
        // backend's user record and the extra passed to the next screen.
        String userId = PrefUtil.getString(app, "userId");
        assertEquals("13712340001", PrefUtil.getString(app, "mobile"));
        assertEquals("10002", AccountActions.user(userId).optString("inviter"));

        // The result is handed to login by hand with the kept request intent; login must then
        // start BasicInformationActivity for the new user.
        shadowOf(login).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(BasicInformationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(userId, next.getStringExtra("userId"));
    }

    @Test
    public void smsCodeRefusesBadAndRegisteredNumbersAndGivesTheButtonBack() throws Exception {
        RegisterActivity register = Flow.open(RegisterActivity.class, new Intent());
        TextView getCode = (TextView) register.findViewById(R.id.get_code);
        // Ten digits, one short of an eleven-digit mobile number; the toast is checked at once,
        // without waiting, and the button stays enabled.
        type(register, R.id.phone, "1231234567");
        Flow.click(getCode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertTrue(getCode.isEnabled());

        // 13800000001 is the account other tests sign in with, so the backend reports it as taken,
        // and the button must come back enabled with its original label.
        type(register, R.id.phone, "13800000001");
        Flow.click(getCode);
        Flow.until(() -> "该手机号已被注册".equals(ShadowToast.getTextOfLatestToast()));
        Flow.until(getCode::isEnabled);
        assertEquals("获取验证码", getCode.getText().toString());

        // The next number gets its code and the countdown.
        smsCode(register, "13712340002");
        Flow.until(() -> getCode.getText().toString().endsWith("秒后重新获取"));
    }

    @Test
    public void registerRefusesMissingAgreementShortPasswordUnknownInviterAndWrongCode() throws Exception {
        RegisterActivity register = Flow.open(RegisterActivity.class, new Intent());
        // A valid code is fetched first so that each later refusal comes only from the field
        // changed just before it.
        String code = smsCode(register, "13712340003");
        type(register, R.id.code, code);
        type(register, R.id.password, "secret77");
        Flow.click(register.findViewById(R.id.register));
        assertEquals("请阅读并同意用户协议", ShadowToast.getTextOfLatestToast());

        ((CheckBox) register.findViewById(R.id.agree)).setChecked(true);
        // Five characters, one below the six-to-twenty-four range the toast names.
        type(register, R.id.password, "12345");
        Flow.click(register.findViewById(R.id.register));
        assertEquals("密码长度为6到24位", ShadowToast.getTextOfLatestToast());

        type(register, R.id.password, "secret77");
        type(register, R.id.invitationCode, "99999");
        Flow.click(register.findViewById(R.id.register));
        Flow.until(() -> "邀请码无效".equals(ShadowToast.getTextOfLatestToast()));

        type(register, R.id.invitationCode, "");
        // Picks a six-digit code that surely differs from the real one: if the sent code is 000000
        // it types 111111, otherwise 000000.
        type(register, R.id.code, code.equals("000000") ? "111111" : "000000");
        Flow.click(register.findViewById(R.id.register));
        Flow.until(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
        // An empty userId shows that none of the refused attempts signed anyone in.
        assertEquals("", PrefUtil.getString(app, "userId"));
    }

    @Test
    public void agreementPrivacyCopyrightAndAboutOpenTheirPages() throws Exception {
        RegisterActivity register = Flow.open(RegisterActivity.class, new Intent());
        int[] links = {R.id.activity_register_agreement, R.id.privacy_policy, R.id.service_agreement};
        String[] pages = {"user_agreement.html", "privacy_policy.html", "copyright_information.html"};
        for (int i = 0; i < links.length; i++) {
            Flow.click(register.findViewById(links[i]));
            Intent page = shadowOf(register).getNextStartedActivity();
            assertEquals("http://www.clinic.example/" + pages[i], page.getStringExtra("url"));
            // The served HTML must carry the title the intent passes, so the title extra and the
            // page agree.
            assertTrue(served(page).contains("<title>" + page.getStringExtra("title") + "</title>"));
        }
        SettingActivity setting = Flow.open(SettingActivity.class, new Intent());
        Flow.click(setting.findViewById(R.id.tv_about));
        Intent about = shadowOf(setting).getNextStartedActivity();
        assertEquals("关于我们", about.getStringExtra("title"));

        // The about intent is opened in a real BrowserActivity to check the URL its WebView loads,
        // which is on a different host from the agreement pages.
        BrowserActivity browser = Flow.open(BrowserActivity.class, about);
        assertEquals("http://www.app-host.example/about_app.html",
                shadowOf((android.webkit.WebView) browser.findViewById(R.id.browser_browser)).getLastLoadedUrl());
        assertTrue(served(about).contains("<title>关于我们</title>"));
    }

    /** The page a browser screen loads, as the portal (through the JVM's proxy) serves it. */
    private static String served(Intent page) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page.getStringExtra("url")).openConnection();
        // Any status other than 200 fails the test before the body is read; the body is decoded as
        // UTF-8 so the Chinese titles compare correctly.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
