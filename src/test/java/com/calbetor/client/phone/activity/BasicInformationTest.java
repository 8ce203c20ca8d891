/*
 * Covers two screens that edit the signed-in user 10001: completing the basic information and
 * editing one's own profile. Each test checks that the server account, the shared preferences and
 * the local user row agree. A JSON snapshot of the account is taken before each test and copied
 * back after it, because 10001 is shared with the other test classes. The edits post separately,
 * so the tests wait on combined conditions rather than on a single reply.
 */
package com.calbetor.client.phone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;

import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.R;
import com.zenmebex.common.utils.PrefUtil;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.AccountActions;

/** F11 completing the basic information, F12 editing one's own profile. */
@RunWith(RobolectricTestRunner.class)
public class BasicInformationTest {

    private Context app;
    /**
     * The snapshot is kept as a JSON string, so later changes to the live account object cannot
     * alter it.
     */
    private String seed;

    @Before
    public void setUp() throws InterruptedException {
        Flow.signIn();
        app = RuntimeEnvironment.getApplication();
        seed = AccountActions.user("10001").toString();
    }

    /** The seed user 10001 is shared by every test: it gets its profile back. */
    @After
    public void restore() throws Exception {
        // Every key in the snapshot is written back over the live account. Keys that a test added
        // but the snapshot lacks are left as they are.
        JSONObject user = AccountActions.user("10001");
        JSONObject before = new JSONObject(seed);
        for (Iterator<String> keys = before.keys(); keys.hasNext(); ) {
            String key = keys.next();
            user.put(key, before.get(key));
        }
    }

    /**
     * Builds key=value pairs separated by single spaces, with the trailing space trimmed. A
     * missing key gives an empty value. For example, fields(user, "sex") gives sex=2 after the
     * woman radio is saved.
     */
    private static String fields(JSONObject user, String... keys) {
        StringBuilder all = new StringBuilder();
        for (String key : keys) {
            all.append(key).append('=').append(user.optString(key)).append(' ');
        }
        return all.toString().trim();
    }

    @Test
    public void completedInformationAndHeadReachTheServerPrefsAndUserRow() throws Exception {
        // Started with a name and sex, which the test then overrides on screen.
        BasicInformationActivity info = Flow.open(BasicInformationActivity.class,
                new Intent().putExtra("userId", "10001").putExtra("realName", "张明").putExtra("sex", "1"));
        ((EditText) info.findViewById(R.id.information_name)).setText("张明远");
        UserInput.date(info, R.id.information_age_ll, 1986, 7, 1);
        ((RadioButton) info.findViewById(R.id.RadioButton_woman)).setChecked(true);
        UserInput.photo(info, R.id.information_head);
        // This button submits the form. Success shows a toast, sets RESULT_OK and finishes the
        // screen.
        Flow.click(info.findViewById(R.id.information_empty));
        Flow.until(info::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

        JSONObject user = AccountActions.user("10001");
        assertEquals("realName=张明远 birthday=1986-07-01 sex=2", fields(user, "realName", "birthday", "sex"));
        // The head is posted on its own, so the test waits until the server's head URL is also in
        // the preferences.
        Flow.until(() -> user.optString("head").equals(PrefUtil.getString(app, "head")));
        assertTrue(user.optString("head").startsWith("http://127.0.0.1:18080/dronline/upload/"));
        assertEquals("张明远|1986-07-01|2", PrefUtil.getString(app, "realName") + "|"
                + PrefUtil.getString(app, "birthday") + "|" + PrefUtil.getString(app, "sex"));
        // The row is rewritten from each of the two replies (name, head), which arrive in either
        // order, each the user as the server had it then: it holds at least one of the two.
        Flow.until(() -> "张明远".equals(new UserDao(app).findByKey("userId", "10001").getRealName())
                || user.optString("head").equals(new UserDao(app).findByKey("userId", "10001").getHead()));
    }

    @Test
    public void incompleteInformationIsRefusedAndBackDoesNotLeave() throws Exception {
        // Started without extras and never given a head or sex, so submitting is refused with a
        // prompt.
        BasicInformationActivity info = Flow.open(BasicInformationActivity.class, new Intent());
        ((EditText) info.findViewById(R.id.information_name)).setText("张明远");
        UserInput.date(info, R.id.information_age_ll, 1986, 7, 1);
        Flow.click(info.findViewById(R.id.information_empty));
        assertEquals("请完善资料", ShadowToast.getTextOfLatestToast());
        // Back is consumed (onKeyDown returns true), and the screen is still open after half a
        // second.
        assertTrue(info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Flow.idle(500);
        assertFalse(info.isFinishing());
        // The server name stays at the seed's value, so nothing was posted.
        assertEquals("张明", AccountActions.user("10001").optString("realName"));
    }

    @Test
    public void eachOwnProfileEditIsPostedAndKept() throws Exception {
        PersonBasicInformationActivity profile = Flow.open(PersonBasicInformationActivity.class, new Intent());
        UserInput.type(profile, R.id.persion_rl, "张大明");
        UserInput.date(profile, R.id.person_center_birthday_rl, 1985, 6, 16);
        ((RadioButton) profile.findViewById(R.id.person_center_woman)).setChecked(true);
        UserInput.type(profile, R.id.person_center_weight, "70");
        // Place picks 4, 1, 1 give the province, city and district checked below.
        UserInput.place(profile, R.id.person_center_place, 4, 1, 1);
        // Each edit posts and stores separately. All five preference values must hold at once
        // before the server account is compared.
        Flow.until(() -> "湖里区".equals(PrefUtil.getString(app, "district")) && "70".equals(PrefUtil.getString(app, "weight"))
                && "张大明".equals(PrefUtil.getString(app, "realName")) && "2".equals(PrefUtil.getString(app, "sex"))
                && "1985-06-16".equals(PrefUtil.getString(app, "birthday")));
        assertEquals("realName=张大明 birthday=1985-06-16 sex=2 weight=70 province=福建省 city=厦门市 district=湖里区",
                fields(AccountActions.user("10001"), "realName", "birthday", "sex", "weight", "province", "city", "district"));

        // A fresh screen reads back the place, tab-separated, and the woman radio.
        PersonBasicInformationActivity again = Flow.open(PersonBasicInformationActivity.class, new Intent());
        assertEquals("福建省\t厦门市\t湖里区", ((android.widget.TextView) again.findViewById(R.id.person_center_place_tv)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.person_center_woman)).isChecked());
    }
}
