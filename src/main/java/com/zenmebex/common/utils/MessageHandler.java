/*
 * Relays seven engine callbacks to one registered activity. A screen can swap or clear that
 * activity with setActivity while the handler stays with the engine. Any callback not overridden
 * here keeps the base class behaviour.
 */
package com.zenmebex.common.utils;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The one event handler given to the video engine. It passes each engine event on to the
 * activity set with setActivity, on the engine's thread; with no activity set (null) events are
 * dropped.
 */
public class MessageHandler extends IRtcEngineEventHandler {

    /**
     * setActivity writes this on one thread and the engine's thread reads it; volatile makes the
     * newest value visible to those reads.
     */
    private volatile BaseEngineEventHandlerActivity activity;

    public void setActivity(BaseEngineEventHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUpdateSessionStats(RtcStats stats) {
        // Read once into a local, so a setActivity(null) between the null check and the call
        // cannot cause a NullPointerException; every callback below follows this pattern.
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            a.onUpdateSessionStats(stats);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            a.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            a.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            // Only the uid is passed on; the reason is dropped here.
            a.onUserOffline(uid);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            a.onLeaveChannel(stats);
        }
    }

    @Override
    public void onUserMuteVideo(int uid, boolean muted) {
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            a.onUserMuteVideo(uid, muted);
        }
    }

    @Override
    public void onError(int err) {
        BaseEngineEventHandlerActivity a = activity;
        if (a != null) {
            a.onError(err);
        }
    }
}
