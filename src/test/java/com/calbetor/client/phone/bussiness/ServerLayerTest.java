/*
 * Tests ServerLayer login against the test backend. A successful login must store the credentials,
 * profile fields, a User row and the subdistrict, and later requests must carry the userId.
 * Passing nulls to login reuses the stored mobile number and password. A wrong password yields the
 * server's message and stores nothing. Outcome fixes the shared await-able callback to JSON
 * replies, so that other test classes can log in through it too.
 */
package com.calbetor.client.phone.bussiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.net.NetAccessTest;
import com.zenmebex.common.utils.PrefUtil;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ServerLayerTest {

    private Context app;

    /** A callback of the JSON replies ServerLayer hands on. */
    public static class Outcome extends NetAccessTest.Outcome<JSONObject> {
    }

    @Before
    public void setUp() {
        // Starts the test backend before each test, so every login request gets a reply.
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginStoresWhatTheAppReadsAfterwards() throws Exception {
        Outcome out = new Outcome();
        ServerLayer.getInstance().login("13800000001", "123456", out);
        // The failure message is passed to assertTrue, so a refused login reports the server's
        // reason.
        assertTrue(out.await().message, out.success);

        assertEquals("13800000001", PrefUtil.getString(app, "mobile"));
        assertEquals("123456", PrefUtil.getString(app, "password"));
        assertEquals("10001", PrefUtil.getString(app, "userId"));
        assertEquals("张明", PrefUtil.getString(app, "realName"));
        assertEquals("1985-06-15", PrefUtil.getString(app, "birthday"));
        User user = new UserDao(app).findByKey("userId", "10001");
        assertEquals("350102198506150011", user.getIdentityCard());
        // Age is derived from the stored birth date and carries a unit suffix, so only the ending
        // is checked.
        assertTrue(user.getAge().endsWith("岁"));
        assertEquals("东街街道", ServerLayer.jsubdistrict);

        // Later requests carry the userId: the server finds the session.
        Outcome session = new Outcome();
        // The request has no parameters of its own. It succeeds only if the userId stored by login
        // is sent with it.
        NetAccess.postForJSONResult(Dict.TRS_CODE.QUERY_SESSION_STATUS, new HashMap<String, String>(), session, true);
        assertTrue(session.await().message, session.success);
    }

    @Test
    public void nullArgumentsUseTheStoredCredentials() throws Exception {
        PrefUtil.putString(app, "mobile", "13900000002");
        PrefUtil.putString(app, "password", "abc12345");
        Outcome out = new Outcome();
        // Null arguments make login read the stored mobile number and password; they belong to the
        // second account, whose userId is 10002.
        ServerLayer.getInstance().login(null, null, out);
        assertTrue(out.await().message, out.success);
        assertEquals("10002", PrefUtil.getString(app, "userId"));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServerMessage() throws Exception {
        Outcome out = new Outcome();
        ServerLayer.getInstance().login("13800000001", "654321", out);
        out.await();
        assertFalse(out.success);
        assertEquals("密码错误", out.message);
        // A refused login leaves the stored mobile number empty.
        assertEquals("", PrefUtil.getString(app, "mobile"));
    }
}
