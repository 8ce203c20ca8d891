// Stand-in for the Agora video engine SDK, which is not served: a plain engine with no media and
// no network. It keeps the event handler and calls it back on the main thread as an engine
// would: joinChannel reports onJoinChannelSuccess, leaveChannel reports onLeaveChannel with the
// seconds spent in the channel. No other user ever joins, so no remote video arrives.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;

public class RtcEngine {

    private final IRtcEngineEventHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long joinedAt = -1;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String vendorKey,
                                                IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public synchronized int joinChannel(String key, final String channelName, String optionalInfo,
                                        final int uid) {
        final long start = SystemClock.elapsedRealtime();
        joinedAt = start;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onJoinChannelSuccess(channelName, uid,
                            (int) (SystemClock.elapsedRealtime() - start));
                }
            }
        });
        return 0;
    }

    public synchronized int leaveChannel() {
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        if (joinedAt >= 0) {
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        }
        joinedAt = -1;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onLeaveChannel(stats);
                }
            }
        });
        return 0;
    }

    public int setLogFile(String path) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int startRecordingService(String key) {
        return 0;
    }

    public int stopRecordingService(String key) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int muteAllRemoteVideoStreams(boolean muted) {
        return 0;
    }
}
