/*
 * Wraps the xUtils HTTP client for calls to a backend whose JSON replies carry returnCode,
 * returnMsg and body, with "0000" meaning success. Each call builds RequestParams from an action.
 * Form fields are either sent as they are or, in encrypted mode, packed into one AES-encrypted
 * JSON "content" field beside a plain userId, and the reply is decrypted with the same shared key.
 * Replies reach the app's Callback as Success or Fail, and the variants differ in how far they
 * unwrap the reply: raw text, a JSON object, or a Gson-typed body. Server, userId and skey are
 * static state read at call and reply time, and postSync offers a blocking form-post alternative.
 */
package com.zenmebex.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenmebex.common.encypt.BackAES;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class NetAccess {
    /**
     * Sent as the plain "userId" field next to every encrypted "content"; setUserId turns null or
     * empty into "" so the field is never null.
     */
    private static String userId = "";
    /**
     * Compared against returnCode; any other value, including a missing code, routes the reply to
     * Fail.
     */
    private static final String SUCCESS = "0000";
    /**
     * Prefix for every action that does not start with "http" and for every upload action, so it
     * has to be set before such calls; while it is empty the bare action is used as the URL.
     */
    public static String Server = "";
    /**
     * Key for every BackAES call here. It is static and read at the moment of each encrypt or
     * decrypt, so onSuccess decrypts with whatever key is set when the reply arrives, not the key
     * used to send the request.
     */
    static String skey = "YOUR_AES_KEY_16B";

    public static void setUserId(String uId) {
        userId = TextUtils.isEmpty(uId) ? "" : uId;
    }

    public static void setSKey(String skey) {
        // Null or empty resets the key to its default instead of clearing it.
        NetAccess.skey = TextUtils.isEmpty(skey) ? "YOUR_AES_KEY_16B" : skey;
    }

    private static RequestParams newRequestParams(String action) {
        // Example: "user/info" becomes Server followed by "user/info", while an action beginning
        // with "http" or "https" is used unchanged.
        return action.startsWith("http") ? new RequestParams(action) : new RequestParams(Server.concat(action));
    }

    public static void emptyNetCall(String action) {
        RequestParams params = newRequestParams(action);
        // Fire-and-forget POST with no parameters; DoNothingRequestCallBack discards the reply and
        // any error.
        x.http().post(params, new DoNothingRequestCallBack());
    }

    /**
     * Sends a GET with each map entry as a query-string parameter and passes the raw reply text to
     * Success; both errors and cancellation reach Fail with a null message.
     */
    public static Callback.Cancelable getForRawResult(String action, Map<String, String> maps, final com.zenmebex.common.utils.Callback<String> callback) {
        RequestParams params = newRequestParams(action);
        if (maps != null) {
            for (String key : maps.keySet()) {
                // A null map skips this loop and sends the bare URL.
                params.addQueryStringParameter(key, maps.get(key));
            }
        }
        return x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.Success(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.Fail(null, ex, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                callback.Fail(null, cex, null);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * POST that returns the reply text. With needDecrypt the reply is decrypted before Success, so
     * a reply that fails to decrypt reaches Fail with the exception's message.
     */
    public static Callback.Cancelable postForRawResult(String action, Map<String, String> maps, final com.zenmebex.common.utils.Callback<String> callBack, final boolean needDecrypt) {
        RequestParams params = newRequestParams(action);
        if (maps != null) {
            try {
                // needDecrypt drives both directions: encrypting the request here and decrypting
                // the reply in onSuccess. When maps is null nothing is encrypted, but the reply is
                // still decrypted.
                if (needDecrypt) {
                    // The whole map becomes one JSON object, e.g. {"id":"7"}, which is encrypted
                    // and sent as the single "content" field, with userId alongside unencrypted.
                    JSONObject jos = new JSONObject(maps);
                    // new String on the encrypted bytes uses the platform default charset.
                    params.addBodyParameter("content", new String(BackAES.encrypt(jos.toString(), skey, 0)));
                    params.addBodyParameter("userId", userId);
                } else {
                    for (String key : maps.keySet()) {
                        params.addBodyParameter(key, maps.get(key));
                    }
                }
            } catch (Exception ex) {
                // If building or encrypting fails, the trace is printed and the request is still
                // posted with whatever fields were added before the failure.
                ex.printStackTrace();
            }
        }
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String s = needDecrypt ? BackAES.decrypt(result, skey, 0) : result;
                    callBack.Success(s);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callBack.Fail(null, ex, ex.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callBack.Fail(null, ex, ex.getMessage());
            }

            // Cancellation is not passed on, so a cancelled call ends with neither Success nor
            // Fail.
            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Sends a POST, not a GET. On a success code it delivers the whole parsed reply object,
     * including returnCode and returnMsg, rather than only body.
     */
    public static Callback.Cancelable getForRawResultSession(String action, Map<String, String> maps, final com.zenmebex.common.utils.Callback<JSONObject> callback, final boolean needDecrypt) {
        RequestParams params = newRequestParams(action);
        if (maps != null) {
            try {
                if (needDecrypt) {
                    JSONObject jos = new JSONObject(maps);
                    params.addBodyParameter("content", new String(BackAES.encrypt(jos.toString(), skey, 0)));
                    params.addBodyParameter("userId", userId);
                } else {
                    for (String key : maps.keySet()) {
                        params.addBodyParameter(key, maps.get(key));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String s = needDecrypt ? BackAES.decrypt(result, skey, 0) : result;
                    JSONObject resultJson = new JSONObject(s);
                    // optString gives "" when returnCode is missing, which never equals SUCCESS,
                    // so such replies go to Fail.
                    if (TextUtils.equals(SUCCESS, resultJson.optString("returnCode"))) {
                        callback.Success(resultJson);
                    } else {
                        // Fail gets the server's returnCode as the exception message and returnMsg
                        // as the text.
                        callback.Fail(null, new Exception(resultJson.optString("returnCode")), resultJson.optString("returnMsg"));
                    }
                } catch (Exception e) {
                    // Decryption failures and replies that are not a JSON object end here.
                    callback.Fail(null, e, e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.Fail(null, ex, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Accepts values of any type; in plain mode each one is sent as its string form.
     */
    public static Callback.Cancelable postForJSONResult(String action, Map<String, ?> maps, final com.zenmebex.common.utils.Callback<JSONObject> callback, final boolean needDecrypt) {
        RequestParams params = newRequestParams(action);
        if (maps != null) {
            try {
                if (needDecrypt) {
                    JSONObject jos = new JSONObject(maps);
                    params.addBodyParameter("content", new String(BackAES.encrypt(jos.toString(), skey, 0)));
                    params.addBodyParameter("userId", userId);
                } else {
                    for (String key : maps.keySet()) {
                        // The null default keeps a null value null instead of sending the text
                        // "null".
                        params.addBodyParameter(key, Objects.toString(maps.get(key), null));
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String s = needDecrypt ? BackAES.decrypt(result, skey, 0) : result;
                    JSONObject resultJson = new JSONObject(s);
                    if (TextUtils.equals(SUCCESS, resultJson.optString("returnCode"))) {
                        // Only the body member is passed on; optJSONObject gives null when body is
                        // missing or not an object, so Success can receive null.
                        callback.Success(resultJson.optJSONObject("body"));
                    } else {
                        callback.Fail(null, new Exception(resultJson.optString("returnCode")), resultJson.optString("returnMsg"));
                    }
                } catch (Exception e) {
                    callback.Fail(null, e, e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.Fail(null, ex, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    // 无条件验证返回Json
    public static Callback.Cancelable postForJSONResultNO(String action, Map<String, String> maps, final com.zenmebex.common.utils.Callback<JSONObject> callback, final boolean needDecrypt) {

        // Same request building as the other POST helpers; what differs is how the reply is
        // judged.
        RequestParams params = newRequestParams(action);
        if (maps != null) {
            try {
                if (needDecrypt) {
                    JSONObject jos = new JSONObject(maps);
                    params.addBodyParameter("content", new String(BackAES.encrypt(jos.toString(), skey, 0)));
                    params.addBodyParameter("userId", userId);
                } else {
                    for (String key : maps.keySet()) {
                        params.addBodyParameter(key, maps.get(key));
                    }

                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return x.http().post(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                try {
                    String s = needDecrypt ? BackAES.decrypt(result, skey, 0) : result;
                    // Any reply that parses as a JSON object reaches Success whatever its
                    // returnCode; only decryption or parse errors reach Fail.
                    JSONObject resultJson = new JSONObject(s);
                    if (resultJson != null) {
                        callback.Success(resultJson);

                    } else {
                        callback.Fail(null, new Exception(resultJson.optString("returnCode")), resultJson.optString("returnMsg"));
                    }
                } catch (Exception e) {
                    callback.Fail(null, e, e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.Fail(null, ex, null);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Generic POST whose reply Gson parses into NetRetResult, with body typed from the callback's
     * own type argument.
     */
    public static <V> Callback.Cancelable post(String action, Map<String, String> maps, final com.zenmebex.common.utils.Callback<V> callback, final boolean needDecrypt) {
        RequestParams params = newRequestParams(action);
        if (maps != null) {
            try {
                if (needDecrypt) {
                    JSONObject jos = new JSONObject(maps);
                    params.addBodyParameter("content", new String(BackAES.encrypt(jos.toString(), skey, 0)));
                    params.addBodyParameter("userId", userId);
                } else {
                    for (String key : maps.keySet()) {
                        params.addBodyParameter(key, maps.get(key));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String s = needDecrypt ? BackAES.decrypt(result, skey, 0) : result;
                    // body is read as the type the callback declares.
                    TypeToken type = TypeToken.getParameterized(NetRetResult.class, bodyType(callback));
                    Gson gson = new Gson();
                    NetRetResult<V> netResult = gson.fromJson(s, type.getType());
                    // Gson returns null for empty input, and this turns it into an exception so
                    // the caller gets Fail with that message.
                    if (netResult == null) {
                        throw new Exception("服务端异常");
                    }
                    if (TextUtils.equals(SUCCESS, netResult.getReturnCode())) {
                        callback.Success(netResult.getBody());
                    } else {
                        // The returnCode becomes the exception message and returnMsg the text,
                        // matching the JSON-based variants.
                        callback.Fail(null, new Exception(netResult.getReturnCode()), netResult.getReturnMsg());
                    }
                } catch (Exception e) {
                    callback.Fail(null, e, e.getMessage());
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.Fail(null, ex, ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Blocks the calling thread in get() until the background task finishes. It returns the reply
     * text, or null when the task hit an IOException; interruption and execution errors propagate.
     */
    public static String postSync(String urlStr, Map<String, String> params) throws InterruptedException, ExecutionException {
        return new SyncPostTask(params).execute(urlStr).get();
    }

    /**
     * Posts a URL-encoded form with HttpURLConnection and reads the whole reply as text; it does
     * not use Server, skey or encryption.
     */
    private static class SyncPostTask extends AsyncTask<String, Void, String> {
        private final Map<String, String> body;

        SyncPostTask(Map<String, String> body) {
            this.body = body;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // params[0] is the full URL given to execute and is not prefixed with Server.
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");

                conn.setDoInput(true);

                // With a null body no output stream is opened, and the POST goes out with an empty
                // body.
                if (body != null) {
                    StringBuilder form = new StringBuilder();
                    for (String key : body.keySet()) {
                        // Example: {a:"1", b:"x y"} becomes a=1&b=x+y; the & is added only before
                        // the second and later pairs.
                        form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                                .append('=').append(URLEncoder.encode(body.get(key), "UTF-8"));
                    }
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(form.toString().getBytes("UTF-8"));
                }

                // Lines are appended without separators, so line breaks in the reply are dropped;
                // decoding uses the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                reader.close();

                // Reached only when the whole reply has been read; an error HTTP status makes
                // getInputStream throw an IOException, which leads to the null below.
                return sb.toString();
            } catch (IOException e) {
            }
            return null;
        }

    }

    public static <V> void uploadFile(String action, String fileAbsoluteName, Map<String, String> p, com.zenmebex.common.utils.Callback<V> callBack) {
        // Sends the file under the multipart field name "upfile".
        upload(action, "upfile", fileAbsoluteName, p, callBack);
    }

    public static <V> void uploadImage(String action, String bitmapAbsoluteName, Map<String, String> p, com.zenmebex.common.utils.Callback<V> callBack) {
        // Same upload path as uploadFile, with the file under the field name "headImg".
        upload(action, "headImg", bitmapAbsoluteName, p, callBack);
    }

    /**
     * Multipart upload that always encrypts the extra params and always decrypts the reply, with
     * no needDecrypt switch.
     */
    public static <V> void upload(String action, String type, final String path, Map<String, String> p, final com.zenmebex.common.utils.Callback<V> callBack) {
        if (path.startsWith("http://")) {
            try {
                // The cast is unchecked and erased at run time, so the path string reaches Success
                // whatever V is.
                callBack.Success((V) path);
            } catch (Throwable e) {
                callBack.Success(null);
            }
        } else {
            // Always prefixes Server and does not use the "http" check in newRequestParams.
            RequestParams params = new RequestParams(Server.concat(action));
            // Multipart so the File goes as a file part named by type, next to the encrypted
            // content and userId fields.
            params.setMultipart(true);
            params.addBodyParameter(type, new File(path), null);
            if (p != null) {
                try {
                    JSONObject jos = new JSONObject(p);
                    byte[] encryptResultStr = BackAES.encrypt(jos.toString(), skey, 0);
                    params.addBodyParameter("content", new String(encryptResultStr));
                    params.addBodyParameter("userId", userId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            x.http().post(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        String s = BackAES.decrypt(result, skey, 0);
                        Gson gson = new Gson();
                        // Same typing as post: body is read as the callback's declared type
                        // argument.
                        TypeToken<?> typeToken = TypeToken.getParameterized(NetRetResult.class, bodyType(callBack));
                        NetRetResult<V> netRetResult = gson.fromJson(s, typeToken.getType());
                        if (netRetResult != null) {
                            if (SUCCESS.equals(netRetResult.getReturnCode())) {
                                V body = netRetResult.getBody();
                                callBack.Success(body);
                            } else {
                                callBack.Fail(null, new Exception(netRetResult.getReturnCode()), netRetResult.getReturnMsg());
                            }
                        } else {
                            // A null parse result, as from an empty reply, sends the same message
                            // as both the exception and the text.
                            callBack.Fail(null, new Exception("服务端异常"), "服务端异常");
                        }
                    } catch (Exception e) {
                        callBack.Fail(null, e, e.getMessage());
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // The error is wrapped in a new Exception, so Fail sees the original only as
                    // the cause.
                    callBack.Fail(null, new Exception(ex), ex.getMessage());
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {

                }

                @Override
                public void onFinished() {

                }


            });
        }
    }


    /**
     * Uses url as given, with no Server prefix; the reply is saved to local and Success receives
     * that File.
     */
    public static void download(String url, String local, final com.zenmebex.common.utils.Callback<File> callback) {
        RequestParams params = new RequestParams(url);
        params.setSaveFilePath(local);
        x.http().get(params, new Callback.CommonCallback<File>() {
            @Override
            public void onSuccess(File result) {
                callback.Success(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.Fail(null, ex, ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    /**
     * The type the callback's class gives Callback's type argument; Object when it gives none.
     */
    private static Type bodyType(com.zenmebex.common.utils.Callback<?> callback) {
        // Starts from the callback's concrete class, typically an anonymous subclass that fixes
        // the type argument.
        Type type = callback.getClass().getGenericSuperclass();
        // Climbs through plain class supertypes until a parameterized one appears, stopping at
        // Callback itself or when getGenericSuperclass returns null above Object.
        while (type instanceof Class && type != com.zenmebex.common.utils.Callback.class) {
            type = ((Class<?>) type).getGenericSuperclass();
        }
        // Example: new Callback<List<Item>>(){} gives List<Item>; class A extends B, where B
        // extends Callback<String>, climbs from B to Callback<String> and gives String; a raw
        // subclass ends at Object.class.
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
    }

    /**
     * 判断网络是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Starts false, so any failure below reports no network.
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active; the resulting
            // NullPointerException is caught, and false is returned.
            available = cm.getActiveNetworkInfo().isAvailable();
        } catch (Exception e) {
        }

        return available;
    }

    /**
     * 将输入流转转化为String
     */
    private static String inStream2String(InputStream inputStream) throws Exception {
        // Reads in 1024-byte chunks until read returns -1, then decodes all bytes at once with the
        // default charset, so multi-byte characters split across chunks stay intact.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = inputStream.read(buf)) != -1) {
            baos.write(buf, 0, len);
        }
        return new String(baos.toByteArray());
    }


    /**
     * Callback that ignores every outcome, used by emptyNetCall for requests whose result is not
     * needed.
     */
    public static class DoNothingRequestCallBack<T> implements Callback.CommonCallback<T> {

        @Override
        public void onSuccess(T result) {

        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {

        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {

        }

        @Override
        public void onFinished() {

        }
    }
}
