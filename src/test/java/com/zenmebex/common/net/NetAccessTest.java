/*
 * Checks NetAccess against Backend: JSON and raw posts with and without encryption, a refused
 * action, a reply that does not decrypt, and typed post and upload calls that fill a caller's
 * class from the body. Outcome is the shared callback; it records what arrives, and await idles
 * the main looper until a reply is in.
 */
package com.zenmebex.common.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calbetor.client.phone.Flow;
import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.utils.Callback;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NetAccessTest {

    /** What a callback received. */
    public static class Outcome<T> extends Callback<T> {
        boolean done;
        public boolean success;
        public T result;
        public Throwable error;
        public String message;

        public Outcome() {
            // The Callback is given a Handler on the main looper; await idles that looper, so work
            // posted to it runs.
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onSuccess(T result) {
            this.result = result;
            // success is set only here; onFail leaves it false.
            success = done = true;
        }

        @Override
        public void onFail(T result, Throwable e, String msg) {
            error = e;
            message = msg;
            done = true;
        }

        public Outcome<T> await() throws InterruptedException {
            // At most 200 rounds of 50 ms, about 10 s, before the assertion fails with "no reply".
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertTrue("no reply", done);
            return this;
        }
    }

    @Before
    public void setUp() {
        Backend.start();
    }

    @Test
    public void encryptedRequestAndReplyRoundTrip() throws Exception {
        Outcome<JSONObject> out = new Outcome<JSONObject>();
        // Per the test's name, true asks for an encrypted exchange; the reply comes back as JSON.
        NetAccess.postForJSONResult(Dict.TRS_CODE.QUERY_DOCTOR_AND_MED_INTION, new HashMap<String, String>(), out, true);
        out.await();
        assertTrue(out.message, out.success);
        assertEquals("林海", out.result.getJSONArray("doctors").getJSONObject(0).getString("realName"));
    }

    @Test
    public void plainFieldsGetPlainReply() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("version", "0");
        params.put("channel", Dict.CHANNEL_CALBETOR_CLIENT_PHONE);
        params.put("flag", Dict.ANDROID_DEVICE_CODE);
        Outcome<String> out = new Outcome<String>();
        // With false the fields go as they are, and the body comes back as a string.
        NetAccess.postForRawResult(Dict.TRS_CODE.GET_APP_VERSION, params, out, false);
        out.await();
        assertTrue(out.message, out.success);
        JSONObject update = new JSONObject(out.result);
        assertEquals("0", update.getString("forcedUpdate"));
        assertTrue(update.getString("remark").endsWith(".apk"));
        // postSync sends the same fields as its form.
        assertEquals(out.result, NetAccess.postSync(NetAccess.Server + Dict.TRS_CODE.GET_APP_VERSION, params));
    }

    @Test
    public void refusedActionReachesFailWithServerMessage() throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", "13800000001");
        params.put("action", "1");
        Outcome<JSONObject> out = new Outcome<JSONObject>();
        // This mobile is already registered, so action 1 is refused. The error's message carries
        // the server code 1002, and msg carries the server's text.
        NetAccess.postForJSONResult(Dict.TRS_CODE.GET_VERIFICATION_CODE, params, out, true);
        out.await();
        assertTrue(!out.success);
        assertEquals("该手机号已被注册", out.message);
        assertEquals("1002", out.error.getMessage());
    }

    @Test
    public void replyThatDoesNotDecryptReachesFail() throws Exception {
        Outcome<JSONObject> out = new Outcome<JSONObject>();
        // The reply to this path does not decrypt, so the callback fails with an error set; null
        // params are accepted.
        NetAccess.postForJSONResult("dronline_config.json", null, out, true);
        out.await();
        assertTrue(!out.success);
        assertNotNull(out.error);
    }

    /** Bodies as a caller's model classes read them. */
    static class Experts {
        /**
         * The test reads a JSON array of objects here as a list of maps.
         */
        List<Object> doctors;
    }

    static class Uploaded {
        String imgURL;
    }

    @Test
    public void postAndUploadHandTheBodyOnAsTheCallbacksType() throws Exception {
        Flow.signIn();
        // The {} makes an anonymous subclass, which keeps Experts as its superclass's type
        // argument where reflection can read it; a plain new Outcome<Experts>() would not.
        Outcome<Experts> experts = new Outcome<Experts>() {
        };
        NetAccess.post(Dict.TRS_CODE.QUERY_DOCTOR_AND_MED_INTION, new HashMap<String, String>(), experts, true);
        assertEquals("林海", ((Map<?, ?>) experts.await().result.doctors.get(0)).get("realName"));

        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "n.jpg");
        // Three bytes are enough; the upload's reply is read into Uploaded.imgURL.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", "10001");
        Outcome<Uploaded> uploaded = new Outcome<Uploaded>() {
        };
        NetAccess.uploadFile(Dict.TRS_CODE.UPLOAD_FILE, photo.getPath(), params, uploaded);
        assertTrue(uploaded.await().result.imgURL.startsWith("http://127.0.0.1:18080/"));
    }
}
