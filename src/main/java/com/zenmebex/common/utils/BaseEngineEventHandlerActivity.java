package com.zenmebex.common.utils;

import android.app.Activity;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Base of the screens that receive video engine events. MessageHandler calls these hooks on the
 * engine's thread while the activity is registered through
 * BaseApplication.setEngineEventHandlerActivity; each does nothing unless overridden.
 */
public class BaseEngineEventHandlerActivity extends Activity {

    public void onUpdateSessionStats(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid) {
    }

    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onError(int err) {
    }
}
