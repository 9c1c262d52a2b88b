// Stand-in for the Agora RTC SDK's RtcEngine: keeps the engine state and hands events to the app's handler.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

import io.agora.rtc.video.BeautyOptions;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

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

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        current = new RtcEngine(handler);
        return current;
    }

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
        return 0;
    }

    public int setLogFileSize(int fileSizeInKBytes) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        localCanvas = local;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        remoteCanvases.put(remote.uid, remote);
        return 0;
    }

    /** A uid of 0 lets the engine assign one; getUid() then returns it. */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : nextUid++;
        return 0;
    }

    public synchronized int leaveChannel() {
        channel = null;
        uid = 0;
        remoteCanvases.clear();
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    public int setBeautyEffectOptions(boolean enabled, BeautyOptions options) {
        beautyEnabled = enabled;
        return 0;
    }

    public int switchCamera() {
        frontCamera = !frontCamera;
        return 0;
    }

    public int enableLastmileTest() {
        lastmileTestEnabled = true;
        return 0;
    }

    public int disableLastmileTest() {
        lastmileTestEnabled = false;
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
}
