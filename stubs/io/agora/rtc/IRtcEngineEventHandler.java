// Stand-in for the Agora RTC SDK's IRtcEngineEventHandler: the callbacks the app overrides, each empty here.
package io.agora.rtc;

/**
 * Only some of the SDK's callbacks are declared.
 */
public abstract class IRtcEngineEventHandler {
    public void onLastmileQuality(int quality) {
    }

    public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
    }

    public void onFirstRemoteAudioFrame(int uid, int elapsed) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
    }

    public void onError(int err) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onConnectionLost() {
    }
}
