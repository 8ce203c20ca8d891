/*
 * Boots the app's shared services once per process and exposes the Application through a static
 * accessor. onCreate reads the manifest debug flag first, because the crash handler and JPush both
 * take it. It then sets up xUtils, stores the server path in NetAccess.Server, and starts push,
 * Umeng analytics, Testin and crash reporting. Last, it builds the MessageHandler. Subclasses
 * supply the server path, the Umeng key, the Testin user info and the font name. The font and the
 * RTC engine are created lazily and reused.
 */
package com.zenmebex.common.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;

import cn.jpush.android.api.JPushInterface;

import com.zenmebex.common.net.NetAccess;
import com.zenmebex.common.utils.BaseEngineEventHandlerActivity;
import com.zenmebex.common.utils.MessageHandler;
import com.zenmebex.common.utils.UnCeHandler;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.AnalyticsConfig;
import com.xsj.crasheye.Crasheye;

import io.agora.rtc.RtcEngine;

import org.xutils.x;

/**
 * Application基类
 */
public abstract class BaseApplication extends Application {
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static BaseApplication instance;

    /*
     * 封面装饰字体
     */
    private Typeface customFont = null;

    /*
     * 声网视频引擎输出
     */
    private RtcEngine rtcEngine;
    private MessageHandler messageHandler;

    protected boolean debug = false;

    public Vibrator mVibrator;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                // Stays false when the manifest has no meta-data or no boolean debug entry.
                debug = bundle.getBoolean("debug", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        UnCeHandler.getInstance(debug).init(this);

        // 初始化xUtils
        x.Ext.init(this);
        // 初始化url路径
        String serverPath = getServerPath();
        // A null path makes startup fail with a RuntimeException rather than leave
        // NetAccess.Server unset.
        if (serverPath == null) {
            throw new RuntimeException(
                    new IllegalArgumentException("ServerPath"));
        }
        NetAccess.Server = serverPath;

        //极光推送
        JPushInterface.setDebugMode(debug);
        JPushInterface.init(this);

        // 友盟统计
        String umengKey = getUMengKey();
        // A null key skips both the app key and the channel.
        if (umengKey != null) {
            AnalyticsConfig.setAppkey(umengKey);
            AnalyticsConfig.setChannel("calbetor");
        }


        //Testin监测
        TestinAgent.init(this);
        TestinAgent.setUserInfo(initTestingAgent());

        //Crash
        Crasheye.initWithNativeHandle(this, "YOUR_CRASHEYE_APP_KEY");

        //初始化messagehandler(用于处理视频对话)
        messageHandler = new MessageHandler();
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * 加载TrueType(TTF)字体
     */
    public Typeface getCustomFont() {
        // Loaded from assets on first request and cached, so getFontName is consulted only until a
        // load succeeds.
        if (customFont == null) {
            customFont = Typeface.createFromAsset(this.getAssets(), getFontName());
        }
        return customFont;
    }

    protected abstract String initTestingAgent();

    protected abstract String getUMengKey();

    protected abstract String getFontName();

    /**
     * 获取网络http基类路径
     */
    protected abstract String getServerPath();

    public void setRtcEngine(String vendorKey){
        // Only the first call creates the engine, and later vendorKey values are ignored.
        // getRtcEngine returns null until this runs.
        if(rtcEngine == null){
            rtcEngine = RtcEngine.create(getApplicationContext(), vendorKey, messageHandler);
        }
    }

    public RtcEngine getRtcEngine(){
        return rtcEngine;
    }

    public void setEngineEventHandlerActivity(BaseEngineEventHandlerActivity baseActivity){
        // messageHandler exists only after onCreate, so this must not be called earlier.
        messageHandler.setActivity(baseActivity);
    }

}
