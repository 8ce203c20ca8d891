/*
 * Exercises login and password reset against the backend started before each test. The login
 * helper opens LoginActivity, types a mobile and a password and clicks login, so one test can call
 * it several times and then inspect toasts or whether the screen finished. A successful login
 * finishes with RESULT_OK and leaves userId and password in PrefUtil and the user row in UserDao.
 * The reset test changes a backend account's password and sets it back in finally so the other
 * tests still sign in with the old one.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.calbetor.client.bussiness.dao.UserDao;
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

/** C2 logging in and C3 resetting the password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Context app;

    @Before
    public void setUp() {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Replaces the whole text of the EditText with this id; throws if the view is missing or of
     * another type.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Returns the screen right after the click, before the asynchronous reply, so callers must
     * poll for its outcome.
     */
    private static LoginActivity login(String mobile, String password) throws InterruptedException {
        LoginActivity login = Flow.open(LoginActivity.class, new Intent());
        type(login, R.id.phone, mobile);
        type(login, R.id.password, password);
        Flow.click(login.findViewById(R.id.login_button));
        return login;
    }

    @Test
    public void scannedPhoneAndPasswordSignInAndReturnOk() throws Exception {
        // Built with Robolectric directly so the shadow can capture the scan request started for a
        // result.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Flow.click(login.findViewById(R.id.login_scan_btn));
        // The scan button starts MipcaCaptureActivity for a result; feeding back RESULT_OK with a
        // result extra fills the phone field with the scanned text.
        IntentForResult scan = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(MipcaCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(login).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "13800000001"));
        assertEquals("13800000001", ((EditText) login.findViewById(R.id.phone)).getText().toString());

        type(login, R.id.password, "123456");
        Flow.click(login.findViewById(R.id.login_button));
        // Login completes asynchronously, so the test waits for the screen to finish before
        // reading the result code and stored values.
        Flow.until(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("10001", PrefUtil.getString(app, "userId"));
        assertEquals("123456", PrefUtil.getString(app, "password"));
        assertNotNull(new UserDao(app).findByKey("userId", "10001"));
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() throws Exception {
        // Empty mobile and a password of only spaces are refused locally with a toast at once, so
        // no waiting is needed.
        login("", "123456");
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        login("13800000001", "  ");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

        LoginActivity login = login("13800000001", "654321");
        // A wrong password is refused by the server later; the screen stays open and userId is
        // still the empty string.
        Flow.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertEquals("", PrefUtil.getString(app, "userId"));
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
        try {
            LoginActivity login = Flow.open(LoginActivity.class, new Intent());
            // The forget link starts ChangePasswordActivity, opened here from the captured intent.
            Flow.click(login.findViewById(R.id.forget));
            ChangePasswordActivity change = Flow.open(ChangePasswordActivity.class, shadowOf(login).getNextStartedActivity());
            type(change, R.id.activity_change_phone, "13900000002");
            // Requests a code of type "2"; the test waits until the backend has recorded it and
            // then types that code.
            change.findViewById(R.id.change_code).performClick();
            Flow.until(() -> AccountActions.sentCode("2", "13900000002") != null);
            type(change, R.id.activity_change_code, AccountActions.sentCode("2", "13900000002"));
            type(change, R.id.activity_change_password, "fresh2024");
            change.findViewById(R.id.change_password_btn).performClick();
            Flow.until(change::isFinishing);
            assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());

            // After the reset the old password is refused and only the new one logs in as account
            // 10002.
            login("13900000002", "abc12345");
            Flow.until(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
            // The method reference binds to the screen returned by this second login call, so the
            // wait is on that screen.
            Flow.until(login("13900000002", "fresh2024")::isFinishing);
            assertEquals("10002", PrefUtil.getString(app, "userId"));
        } finally {
            // Puts the original password back in the backend data even when an assertion fails.
            AccountActions.user("10002").put("password", "abc12345");
        }
    }

    @Test
    public void resetRefusesAShortNumberAndAWrongCode() throws Exception {
        ChangePasswordActivity change = Flow.open(ChangePasswordActivity.class, new Intent());
        // Ten digits, one short of a mobile number: refused locally with a toast before any
        // request.
        type(change, R.id.activity_change_phone, "1380000000");
        type(change, R.id.activity_change_code, "123456");
        type(change, R.id.activity_change_password, "fresh2024");
        change.findViewById(R.id.change_password_btn).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(change, R.id.activity_change_phone, "13800000001");
        // A code the backend never sent makes the reset fail; the screen stays open and account
        // 10001 keeps its password.
        type(change, R.id.activity_change_code, "abcdef");
        change.findViewById(R.id.change_password_btn).performClick();
        Flow.until(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(change.isFinishing());
        assertEquals("123456", AccountActions.user("10001").optString("password"));
    }
}
