/*
 * Wraps the server calls for sign-in, registration, sign-out, session checks, doctor queries,
 * evaluations and theme downloads in one instance reached through getInstance. Sign-in and
 * registration both end in signedIn, which stores the credentials, userId and profile in the
 * preferences. It also gives the userId to NetAccess, saves the User row and sets the region
 * fields before calling back. logout undoes the preference, userId and region parts. Failures are
 * reported through fail, and theme and advertisement downloads store their lists in the
 * preferences and cache images that are fetched only when missing.
 */
package com.calbetor.client.phone.bussiness;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calbetor.client.bussiness.bean.Bank;
import com.calbetor.client.bussiness.bean.Doctor;
import com.calbetor.client.bussiness.bean.User;
import com.calbetor.client.bussiness.dao.BankDao;
import com.calbetor.client.bussiness.dao.UserDao;
import com.calbetor.client.phone.App;
import com.calbetor.client.phone.R;
import com.calbetor.client.phone.bussiness.bean.Banner;
import com.calbetor.client.phone.bussiness.bean.Icon;
import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.PrefUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's account, session and theme calls to the server. Results that other screens read later
 * are kept in the preferences, the local database and the cache directory.
 */
public class ServerLayer {

    /**
     * Region of the signed-in user (province, city, district, community), sent with the video
     * queue login. Empty while nobody is signed in.
     */
    public static String jprovince = "";
    public static String jcity = "";
    public static String jdistrict = "";
    public static String jsubdistrict = "";

    /**
     * Profile keys kept in the preferences after a sign-in, under the server's own names.
     */
    private static final String[] PROFILE_KEYS = {Dict.CONSTANTS.REAL_NAME, Dict.CONSTANTS.HEAD,
            Dict.CONSTANTS.SEX, Dict.CONSTANTS.BIRTHDAY, Dict.CONSTANTS.WEIGHT, Dict.CONSTANTS.HEIGHT,
            Dict.CONSTANTS.PROVINCE, Dict.CONSTANTS.CITY, Dict.CONSTANTS.DISTRICT, Dict.CONSTANTS.COMMUNITY};
    /**
     * Message given when a reply arrives but its body cannot be turned into a User or Doctor.
     */
    private static final String SERVER_ERROR = "服务端异常";
    /**
     * Bank logos, named after the bank (see HistoryOfPayeeAdapter).
     */
    private static final String BANK_LOGO_DIR = "mingyizaixian";

    /**
     * Created by the first getInstance call, which is synchronized so threads racing there get the
     * same instance.
     */
    private static ServerLayer instance;

    /**
     * Callers may run on threads without a Looper (AppStatusService), so replies are handled on
     * the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ServerLayer() {
    }

    public static synchronized ServerLayer getInstance() {
        if (instance == null) {
            instance = new ServerLayer();
        }
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetAccess.isNetworkAvailable(context);
    }

    private static Context context() {
        return App.getApp();
    }

    /**
     * Signs in. Null arguments mean the stored mobile and password. On success the credentials,
     * userId and profile are stored, the User row is saved and later requests carry the userId.
     */
    public void login(String mobile, String password, final Callback<JSONObject> cb) {
        Context ctx = context();
        // Example: reNormalLogin passes null for both, so the stored pair is sent again.
        final String m = mobile == null ? PrefUtil.getString(ctx, Dict.CONSTANTS.MOBILE) : mobile;
        final String p = password == null ? PrefUtil.getString(ctx, Dict.CONSTANTS.PASSWORD) : password;
        Map<String, String> params = new HashMap<String, String>();
        params.put(Dict.CONSTANTS.MOBILE, m);
        params.put(Dict.CONSTANTS.PASSWORD, p);
        NetAccess.postForJSONResult(Dict.TRS_CODE.USER_LOGON, params, new Callback<JSONObject>(handler) {
            @Override
            public void onSuccess(JSONObject body) {
                // signedIn stores the same pair that was sent.
                signedIn(m, p, body, cb);
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                fail(cb, e, msg);
            }
        }, true);
    }

    /**
     * Renews the session with the stored credentials, if any.
     */
    public void reNormalLogin() {
        // The reply is ignored, but a success still runs signedIn and refreshes the stored
        // profile.
        if (hasCredentials()) {
            login(null, null, new Callback<JSONObject>(handler) {
                @Override
                public void onSuccess(JSONObject result) {
                }

                @Override
                public void onFail(JSONObject result, Throwable e, String msg) {
                }
            });
        }
    }

    /**
     * Registers the mobile and signs the new user in, as login does.
     */
    public void register(String invitationCode, final String mobile, final String password, String vCode,
                         String macAddress, final Callback<JSONObject> cb) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(Dict.CONSTANTS.MOBILE, mobile);
        params.put(Dict.CONSTANTS.PASSWORD, password);
        params.put("vCode", vCode);
        // A missing invitation code or MAC address is sent as an empty string.
        params.put(Dict.CONSTANTS.YQM, invitationCode == null ? "" : invitationCode);
        params.put("macAddress", macAddress == null ? "" : macAddress);
        NetAccess.postForJSONResult(Dict.TRS_CODE.USER_REGISTER, params, new Callback<JSONObject>(handler) {
            @Override
            public void onSuccess(JSONObject body) {
                signedIn(mobile, password, body, cb);
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                fail(cb, e, msg);
            }
        }, true);
    }

    /**
     * Ends the session on the server. The local sign-in is forgotten whatever the outcome.
     */
    public void logout(Context ctx, final Callback<String> cb) {
        NetAccess.postForJSONResult(Dict.TRS_CODE.LOGOUT, new HashMap<String, String>(), new Callback<JSONObject>(handler) {
            @Override
            public void onSuccess(JSONObject result) {
                // The reply body is not passed on; success always gives an empty string, and it
                // arrives after the local state below has been cleared.
                cb.Success("");
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                fail(cb, e, msg);
            }
        }, true);
        // The request above has already taken the userId.
        PrefUtil.remove(ctx, Dict.CONSTANTS.MOBILE);
        PrefUtil.remove(ctx, Dict.CONSTANTS.PASSWORD);
        PrefUtil.remove(ctx, Dict.CONSTANTS.USER_ID);
        for (String key : PROFILE_KEYS) {
            PrefUtil.remove(ctx, key);
        }
        // Later requests carry no userId, and the region fields return to their empty state from
        // before any sign-in.
        NetAccess.setUserId("");
        jprovince = jcity = jdistrict = jsubdistrict = "";
    }

    /**
     * Asks whether the session is still valid and signs in again when the server says it is not.
     */
    public void JudgmentSession() {
        // Without stored credentials the session could not be renewed, so no request is sent.
        if (!hasCredentials()) {
            return;
        }
        NetAccess.postForJSONResult(Dict.TRS_CODE.QUERY_SESSION_STATUS, new HashMap<String, String>(), new Callback<JSONObject>(handler) {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                // A null message is a transport error: the server said nothing about the session.
                if (msg != null) {
                    // reNormalLogin checks the credentials again before signing in.
                    reNormalLogin();
                }
            }
        }, true);
    }

    /**
     * Fetches the banners, the icon sets and the bank list, and caches their images.
     */
    public void downloadTheme(Handler h) {
        // A null handler means this instance's main-looper handler; the same target is used for
        // the downloads the replies start.
        final Handler target = h != null ? h : handler;
        final Context ctx = context();
        // The three requests are independent and their replies may arrive in any order; each
        // failure is ignored.
        NetAccess.getForRawResult(Dict.TRS_CODE.INSPECT, null, new Callback<String>(target) {
            @Override
            public void onSuccess(String result) {
                storeBanners(Dict.CONSTANTS.BANNERS_KEY, result, target);
            }

            @Override
            public void onFail(String result, Throwable e, String msg) {
            }
        });
        NetAccess.getForRawResult(Dict.TRS_CODE.INSPECT_ICON, null, new Callback<String>(target) {
            @Override
            public void onSuccess(String result) {
                List<Icon> icons = Icon.fromJsonArray(result);
                // The list is stored back from the parsed icons rather than as the raw reply.
                PrefUtil.putString(ctx, Dict.CONSTANTS.ICONS_KEY, Icon.toJsonArray(icons).toString());
                for (Icon icon : icons) {
                    File dir = new File(ctx.getCacheDir(), icon.localUrl);
                    for (String url : icon.remoteUrls) {
                        // Example: a URL ending in /img/home.png is cached as home.png in the
                        // icon's localUrl folder under the cache directory; a URL with no slash
                        // keeps its whole text as the file name.
                        cache(url, new File(dir, url.substring(url.lastIndexOf('/') + 1)), target);
                    }
                }
            }

            @Override
            public void onFail(String result, Throwable e, String msg) {
            }
        });
        NetAccess.getForRawResult(Dict.TRS_CODE.BANK, null, new Callback<String>(target) {
            @Override
            public void onSuccess(String result) {
                try {
                    // If the reply is not a JSON array, the exception comes before deleteAll and
                    // the stored banks are left as they were.
                    JSONArray banks = new JSONArray(result);
                    BankDao dao = new BankDao(ctx);
                    // The table is emptied so it holds only the latest list; a bad entry later
                    // ends the loop, keeping only the banks saved before it.
                    dao.deleteAll();
                    File dir = new File(Environment.getExternalStorageDirectory(), BANK_LOGO_DIR);
                    for (int i = 0; i < banks.length(); i++) {
                        JSONObject bank = banks.getJSONObject(i);
                        String name = bank.optString("iconName");
                        dao.saveOrUpdate(new Bank(name));
                        // The logo file is named after iconName, which is the path
                        // SelectBankAdapter reads.
                        cache(bank.optString("url"), new File(dir, name + ".png"), target);
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFail(String result, Throwable e, String msg) {
            }
        });
    }

    /**
     * Fetches the start-screen advertisements and caches their images.
     */
    public void downloadAdvertisement(Handler h) {
        final Handler target = h != null ? h : handler;
        NetAccess.getForRawResult(Dict.TRS_CODE.INSPECT_ADVERTISEMENT, null, new Callback<String>(target) {
            @Override
            public void onSuccess(String result) {
                // Stored the same way as the banners, under the advertisement key.
                storeBanners(Dict.CONSTANTS.ADVERT_KEY, result, target);
            }

            @Override
            public void onFail(String result, Throwable e, String msg) {
            }
        });
    }

    /**
     * Asks the server for its latest expert doctors and medicines; nothing waits for the reply.
     */
    public void queryDoctorAndMedIntion() {
        NetAccess.emptyNetCall(Dict.TRS_CODE.QUERY_DOCTOR_AND_MED_INTION);
    }

    public void getDoctor(String doctorId, final Callback<Doctor> cb) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(Dict.CONSTANTS.USER_ID, doctorId);
        NetAccess.postForJSONResult(Dict.TRS_CODE.GET_DOCTOR_INFO_BY_ID, params, new Callback<JSONObject>(handler) {
            @Override
            public void onSuccess(JSONObject body) {
                Doctor doctor;
                try {
                    // Any exception from the constructor turns a received reply into a failure
                    // with SERVER_ERROR.
                    doctor = new Doctor(body);
                } catch (Exception e) {
                    fail(cb, e, SERVER_ERROR);
                    return;
                }
                cb.Success(doctor);
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                fail(cb, e, msg);
            }
        }, true);
    }

    /**
     * The evaluation is stored as a one-element JSON array text, the form its readers strip.
     */
    public void saveDoctorEvaluation(String doctorId, String videoId, float rating, String evaluation,
                                     final Callback<String> cb) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorId", doctorId);
        params.put(Dict.CONSTANTS.VIDEO_KEY, videoId);
        params.put("evaluationValue", String.valueOf(rating));
        // Example: rating 4.5 is sent as "4.5" and the evaluation "good" as "[good]".
        params.put("evaluationText", "[" + evaluation + "]");
        postForText(Dict.TRS_CODE.SAVE_DOCTOR_OPINION, params, cb);
    }

    public void delUserRecords(String seqId, final Callback<String> cb) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("seqId", seqId);
        postForText(Dict.TRS_CODE.DEL_USER_HEALTH_RECORDS_BY_ID, params, cb);
    }

    private void postForText(String action, Map<String, String> params, final Callback<String> cb) {
        NetAccess.postForJSONResult(action, params, new Callback<JSONObject>(handler) {
            @Override
            public void onSuccess(JSONObject body) {
                // A null body is passed on as an empty string.
                cb.Success(body == null ? "" : body.toString());
            }

            @Override
            public void onFail(JSONObject result, Throwable e, String msg) {
                fail(cb, e, msg);
            }
        }, true);
    }

    private void signedIn(String mobile, String password, JSONObject body, Callback<JSONObject> cb) {
        Context ctx = context();
        User user;
        try {
            // If the body cannot build a User, nothing is stored and the caller gets SERVER_ERROR.
            user = new User(body);
        } catch (Exception e) {
            fail(cb, e, SERVER_ERROR);
            return;
        }
        String userId = String.valueOf(user.getUserId());
        PrefUtil.putString(ctx, Dict.CONSTANTS.MOBILE, mobile);
        PrefUtil.putString(ctx, Dict.CONSTANTS.PASSWORD, password);
        PrefUtil.putString(ctx, Dict.CONSTANTS.USER_ID, userId);
        for (String key : PROFILE_KEYS) {
            // optString gives an empty string for a missing key, so a profile field absent from
            // the reply overwrites the stored value with empty text.
            PrefUtil.putString(ctx, key, body.optString(key));
        }
        // From here on, requests carry the new userId.
        NetAccess.setUserId(userId);
        new UserDao(ctx).saveOrUpdate(user);
        jprovince = user.getProvince();
        jcity = user.getCity();
        jdistrict = user.getDistrict();
        jsubdistrict = user.getCommunity();
        // Called last, so the callback already sees the stored credentials, userId and region.
        cb.Success(body);
    }

    private boolean hasCredentials() {
        Context ctx = context();
        // Both must be non-empty; a stored mobile without a password counts as no credentials.
        return !TextUtils.isEmpty(PrefUtil.getString(ctx, Dict.CONSTANTS.MOBILE))
                && !TextUtils.isEmpty(PrefUtil.getString(ctx, Dict.CONSTANTS.PASSWORD));
    }

    /**
     * Callers test the message's text and the exception's, so neither is ever null.
     */
    private static <T> void fail(Callback<T> cb, Throwable e, String msg) {
        String text = msg != null ? msg : context().getString(R.string.network_failed);
        // Example: a transport error with a null message and a null exception gives the
        // network_failed text as the message and a new Exception holding it; the result argument
        // is always null.
        cb.Fail(null, e != null ? e : new Exception(text), text);
    }

    /**
     * Stores a banner list under key and caches each image under its local name.
     */
    private void storeBanners(String key, String json, Handler target) {
        Context ctx = context();
        List<Banner> banners = Banner.fromJsonArray(json);
        JSONArray array = Banner.toJsonArray(banners);
        // The list is stored before any image is cached, so it can name files that are not
        // downloaded yet.
        PrefUtil.putString(ctx, key, array == null ? "" : array.toString());
        for (Banner banner : banners) {
            for (int i = 0; i < banner.remoteUrls.size(); i++) {
                // remoteUrls and localUrls are read at the same index, so each remote image lands
                // under its matching local name.
                cache(banner.remoteUrls.get(i), new File(ctx.getCacheDir(), banner.localUrls.get(i)), target);
            }
        }
    }

    private void cache(String url, File file, Handler target) {
        // An existing file is never fetched again, so an image changed on the server keeps its
        // cached copy while the file exists.
        if (TextUtils.isEmpty(url) || file.exists()) {
            return;
        }
        // The parent folder is created first so the download has a directory to write into.
        file.getParentFile().mkdirs();
        // The download's outcome is ignored.
        NetAccess.download(url, file.getAbsolutePath(), new Callback<File>(target) {
            @Override
            public void onSuccess(File result) {
            }

            @Override
            public void onFail(File result, Throwable e, String msg) {
            }
        });
    }
}
