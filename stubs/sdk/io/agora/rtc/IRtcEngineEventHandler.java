// Stand-in for the Agora video engine SDK, which is not served: the engine's callbacks, each an
// empty method a handler overrides as needed.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Totals of a call session: bytes sent and received, and seconds in the channel. */
    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUpdateSessionStats(RtcStats stats) {
    }

    public void onError(int err) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }
}
