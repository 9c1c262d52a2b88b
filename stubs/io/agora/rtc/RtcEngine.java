// Stand-in for the Agora RTC SDK's RtcEngine: keeps the engine state, hands events to the app's handler and logs
// both (the calls it took, the events it handed on) to the file given to setLogFile.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Nothing here raises events by itself: no join, leave or network callback fires. Events reach the
 * app only when a caller passes them to getHandler(), whereas the real engine raises them from its
 * own threads.
 */
public class RtcEngine {
    private static RtcEngine current;
    private static int nextUid = 10000;

    private final IRtcEngineEventHandler handler;
    private int clientRole;
    private VideoCanvas localCanvas;
    private final Map<Integer, VideoCanvas> remoteCanvases = new HashMap<>();
    private String channel;
    private int uid;
    private boolean localVideoMuted;
    private boolean beautyEnabled;
    private boolean frontCamera = true;
    private boolean lastmileTestEnabled;
    private String logFile;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = new LoggingHandler(handler);
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        current = new RtcEngine(handler);
        return current;
    }

    /**
     * Only drops the static reference; the real destroy releases the native engine.
     */
    public static synchronized void destroy() {
        current = null;
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /** The engine created last and not yet destroyed, or null. */
    public static synchronized RtcEngine getCurrent() {
        return current;
    }

    public IRtcEngineEventHandler getHandler() {
        return handler;
    }

    public int setLogFile(String filePath) {
        logFile = filePath;
        log("setLogFile " + filePath);
        return 0;
    }

    private synchronized void log(String line) {
        if (logFile == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + line + "\n");
        } catch (IOException e) {
            // like the SDK, a log that can't be written leaves the engine working
        }
    }

    /**
     * The size is ignored, so the file grows as log appends.
     */
    public int setLogFileSize(int fileSizeInKBytes) {
        return 0;
    }

    public int enableVideo() {
        log("enableVideo");
        return 0;
    }

    public int setChannelProfile(int profile) {
        log("setChannelProfile " + profile);
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        log("setClientRole " + role);
        return 0;
    }

    /**
     * The configuration is ignored; nothing is encoded.
     */
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        log("setupLocalVideo");
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        remoteCanvases.put(remote.uid, remote);
        log("setupRemoteVideo uid=" + remote.uid);
        return 0;
    }

    /** A uid of 0 lets the engine assign one; getUid() then returns it. */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        channel = channelName;
        // The real engine gets the uid from the server. Here uids count up from 10000 across
        // instances, so two joins with uid 0 give 10000 and then 10001.
        uid = optionalUid != 0 ? optionalUid : nextUid++;
        log("joinChannel " + channelName + " uid=" + uid);
        return 0;
    }

    public synchronized int leaveChannel() {
        log("leaveChannel " + channel);
        channel = null;
        uid = 0;
        remoteCanvases.clear();
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        log("muteLocalVideoStream " + muted);
        return 0;
    }

    /**
     * The options are ignored; only the on/off flag is kept.
     */
    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        log("setBeautyEffectOptions " + enabled);
        return 0;
    }

    /**
     * Only flips the flag; no camera is switched.
     */
    public int switchCamera() {
        frontCamera = !frontCamera;
        log("switchCamera front=" + frontCamera);
        return 0;
    }

    public int enableLastmileTest() {
        lastmileTestEnabled = true;
        log("enableLastmileTest");
        return 0;
    }

    public int disableLastmileTest() {
        lastmileTestEnabled = false;
        log("disableLastmileTest");
        return 0;
    }

    public int getClientRole() {
        return clientRole;
    }

    public VideoCanvas getLocalCanvas() {
        return localCanvas;
    }

    public VideoCanvas getRemoteCanvas(int uid) {
        return remoteCanvases.get(uid);
    }

    /** The channel joined, or null when not in a channel. */
    public synchronized String getChannel() {
        return channel;
    }

    public synchronized int getUid() {
        return uid;
    }

    public boolean isLocalVideoMuted() {
        return localVideoMuted;
    }

    public boolean isBeautyEnabled() {
        return beautyEnabled;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isLastmileTestEnabled() {
        return lastmileTestEnabled;
    }

    /** The app's handler behind a log line per event handed on. */
    private class LoggingHandler extends IRtcEngineEventHandler {
        private final IRtcEngineEventHandler app;

        LoggingHandler(IRtcEngineEventHandler app) {
            this.app = app;
        }

        @Override
        public void onLastmileQuality(int quality) {
            log("onLastmileQuality " + quality);
            app.onLastmileQuality(quality);
        }

        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            log("onRemoteAudioStateChanged uid=" + uid + " state=" + state + " reason=" + reason);
            app.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            log("onFirstRemoteVideoDecoded uid=" + uid + " " + width + "x" + height);
            app.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }

        @Override
        public void onFirstRemoteAudioFrame(int uid, int elapsed) {
            log("onFirstRemoteAudioFrame uid=" + uid);
            app.onFirstRemoteAudioFrame(uid, elapsed);
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {
            log("onUserJoined uid=" + uid);
            app.onUserJoined(uid, elapsed);
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            log("onUserOffline uid=" + uid + " reason=" + reason);
            app.onUserOffline(uid, reason);
        }

        @Override
        public void onUserMuteVideo(int uid, boolean muted) {
            log("onUserMuteVideo uid=" + uid + " " + muted);
            app.onUserMuteVideo(uid, muted);
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            log("onNetworkQuality uid=" + uid + " tx=" + txQuality + " rx=" + rxQuality);
            app.onNetworkQuality(uid, txQuality, rxQuality);
        }

        @Override
        public void onError(int err) {
            log("onError " + err);
            app.onError(err);
        }

        @Override
        public void onConnectionStateChanged(int state, int reason) {
            log("onConnectionStateChanged state=" + state + " reason=" + reason);
            app.onConnectionStateChanged(state, reason);
        }

        @Override
        public void onConnectionLost() {
            log("onConnectionLost");
            app.onConnectionLost();
        }
    }
}
