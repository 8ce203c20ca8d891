package com.calbetor.client.phone;

import android.os.Handler;
import android.os.Looper;

import com.calbetor.client.phone.net.Dict;
import com.zenmebex.common.application.BaseApplication;
import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.Callback;
import com.zenmebex.common.utils.CheckUpdateAndInstall;
import com.zenmebex.common.utils.PrefUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用入口。Besides the four settings BaseApplication asks for, it points the version check at the
 * backend and fills the consultation settings the screens read from the portal's config.
 */
public class App extends BaseApplication {
    /**
     * 快速问诊免费 (KindlyReminderActivity strikes the price through)
     */
    public static boolean quickIsFree = false;
    /**
     * 指定医生问诊免费 (doctor details and the doctor lists show "免费咨询")
     */
    public static boolean assignIsFree = false;
    /**
     * 注册活动图片地址 (the image of TabMainActivity's register dialog)
     */
    public static String url = "";
    /**
     * 没有空闲医生时的提示
     */
    public static String noDoctorInfo = "当前没有空闲的医生，请稍后再试";

    @Override
    public void onCreate() {
        super.onCreate();
        // The version action is relative; NetAccess.Server was set by super.onCreate.
        CheckUpdateAndInstall.init(getServerPath().concat(Dict.TRS_CODE.GET_APP_VERSION),
                Dict.CHANNEL_CALBETOR_CLIENT_PHONE, Dict.ANDROID_DEVICE_CODE);
        loadConfig();
    }

    /**
     * 读取服务配置. Keys missing from the reply, or a failed request, leave the defaults above.
     */
    private void loadConfig() {
        NetAccess.getForRawResult(Dict.TRS_CODE.SERVICE_PATH, null, new Callback<String>(new Handler(Looper.getMainLooper())) {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject config = new JSONObject(result);
                    quickIsFree = config.optBoolean("quickIsFree", quickIsFree);
                    assignIsFree = config.optBoolean("assignIsFree", assignIsFree);
                    url = config.optString("url", url);
                    noDoctorInfo = config.optString("noDoctorInfo", noDoctorInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(String result, Throwable e, String msg) {
            }
        });
    }

    public static App getApp() {
        return (App) getInstance();
    }

    /**
     * Testin的用户信息: the signed-in mobile, if any
     */
    @Override
    protected String initTestingAgent() {
        return PrefUtil.getString(this, Dict.CONSTANTS.MOBILE);
    }

    /**
     * No analytics key is had, so BaseApplication skips the analytics setup.
     */
    @Override
    protected String getUMengKey() {
        return null;
    }

    @Override
    protected String getFontName() {
        return "fonts/app_font.ttf";
    }

    @Override
    protected String getServerPath() {
        return getString(R.string.server_path);
    }
}
