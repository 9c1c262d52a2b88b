// Stand-in for the Agora RTM SDK's RtmClient: logs in to an in-process registry and sends peer messages to clients logged in there.
package io.agora.rtm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmClient {
    private static final Map<String, RtmClient> loggedIn = new HashMap<>();
    private static final Map<String, List<RtmMessage>> offlineMessages = new HashMap<>();

    private final RtmClientListener listener;
    private String userId;

    private RtmClient(RtmClientListener listener) {
        this.listener = listener;
    }

    public static RtmClient createInstance(Context context, String appId, RtmClientListener listener) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        return new RtmClient(listener);
    }

    /** Results come later on the main looper, not inside the call, as from the service. */
    static void answer(ResultCallback<Void> callback, ErrorInfo error, Runnable afterSuccess) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (error != null) {
                if (callback != null) callback.onFailure(error);
                return;
            }
            if (callback != null) callback.onSuccess(null);
            if (afterSuccess != null) afterSuccess.run();
        });
    }

    public void login(String token, String userId, ResultCallback<Void> callback) {
        if (userId == null || userId.isEmpty()) {
            answer(callback, new ErrorInfo(3, "invalid user id"), null);
            return;
        }
        List<RtmMessage> pending;
        synchronized (RtmClient.class) {
            if (this.userId != null) loggedIn.remove(this.userId, this);
            this.userId = userId;
            loggedIn.put(userId, this);
            pending = offlineMessages.remove(userId);
        }
        answer(callback, null, () -> {
            if (pending == null) return;
            for (RtmMessage message : pending) {
                listener.onMessageReceived(message, message.senderId);
            }
        });
    }

    /** Logging out also leaves the channels this client joined. */
    public void logout(ResultCallback<Void> callback) {
        synchronized (RtmClient.class) {
            if (userId != null) loggedIn.remove(userId, this);
            userId = null;
        }
        for (RtmChannel channel : RtmChannel.joinedBy(this)) {
            channel.leave(null);
        }
        answer(callback, null, null);
    }

    public RtmMessage createMessage() {
        return new RtmMessage();
    }

    public RtmChannel createChannel(String channelId, RtmChannelListener channelListener) {
        if (channelId == null || channelId.isEmpty()) return null;
        return new RtmChannel(this, channelId, channelListener);
    }

    /** Delivers to the client logged in as peerId; with offline messaging on, an absent peer gets it at its next login. */
    public void sendMessageToPeer(String peerId, RtmMessage message, SendMessageOptions options, ResultCallback<Void> callback) {
        RtmClient peer;
        RtmMessage copy;
        synchronized (RtmClient.class) {
            if (userId == null) {
                answer(callback, new ErrorInfo(102, "not logged in"), null);
                return;
            }
            copy = message.copyFrom(userId);
            peer = loggedIn.get(peerId);
            if (peer == null) {
                if (options == null || !options.enableOfflineMessaging) {
                    answer(callback, new ErrorInfo(3, "peer unreachable"), null);
                    return;
                }
                offlineMessages.computeIfAbsent(peerId, k -> new ArrayList<>()).add(copy);
            }
        }
        if (peer != null) peer.listener.onMessageReceived(copy, copy.senderId);
        answer(callback, null, null);
    }

    /** The user id this client is logged in as, or null. */
    public String getUserId() {
        synchronized (RtmClient.class) {
            return userId;
        }
    }
}
