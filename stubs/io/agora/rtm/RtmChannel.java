// Stand-in for the Agora RTM SDK's RtmChannel: joined channels of one process share an in-process member list and pass messages to each other.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtmChannel {
    private static final Map<String, List<RtmChannel>> members = new HashMap<>();

    private final RtmClient client;
    private final String channelId;
    private final RtmChannelListener listener;
    private String memberId;

    RtmChannel(RtmClient client, String channelId, RtmChannelListener listener) {
        this.client = client;
        this.channelId = channelId;
        this.listener = listener;
    }

    public String getId() {
        return channelId;
    }

    /**
     * Other members learn of a join only through onMemberJoined. This stub never calls
     * onMemberCountUpdated, which the Agora RTM SDK fires whenever a channel's member count
     * changes.
     */
    public void join(ResultCallback<Void> callback) {
        List<RtmChannel> others;
        synchronized (RtmClient.class) {
            String userId = client.getUserId();
            if (userId == null) {
                RtmClient.answer(callback, new ErrorInfo(102, "not logged in"), null);
                return;
            }
            List<RtmChannel> list = members.computeIfAbsent(channelId, k -> new ArrayList<>());
            others = new ArrayList<>(list);
            if (!list.contains(this)) list.add(this);
            memberId = userId;
        }
        RtmClient.answer(callback, null, null);
        RtmChannelMember member = new RtmChannelMember(memberId, channelId);
        for (RtmChannel other : others) {
            if (other != this) other.listener.onMemberJoined(member);
        }
    }

    public void leave(ResultCallback<Void> callback) {
        List<RtmChannel> others = null;
        synchronized (RtmClient.class) {
            List<RtmChannel> list = members.get(channelId);
            if (list != null && list.remove(this)) {
                others = new ArrayList<>(list);
                if (list.isEmpty()) members.remove(channelId);
            }
        }
        RtmClient.answer(callback, null, null);
        if (others != null) {
            RtmChannelMember member = new RtmChannelMember(memberId, channelId);
            for (RtmChannel other : others) {
                other.listener.onMemberLeft(member);
            }
        }
    }

    static List<RtmChannel> joinedBy(RtmClient client) {
        List<RtmChannel> joined = new ArrayList<>();
        synchronized (RtmClient.class) {
            for (List<RtmChannel> list : members.values()) {
                for (RtmChannel channel : list) {
                    if (channel.client == client) joined.add(channel);
                }
            }
        }
        return joined;
    }

    public void release() {
        leave(null);
    }

    /** Delivers to every other joined member of this channel, not to the sender. */
    public void sendMessage(RtmMessage message, ResultCallback<Void> callback) {
        List<RtmChannel> others;
        synchronized (RtmClient.class) {
            List<RtmChannel> list = members.get(channelId);
            if (list == null || !list.contains(this)) {
                RtmClient.answer(callback, new ErrorInfo(1, "not in channel"), null);
                return;
            }
            others = new ArrayList<>(list);
        }
        RtmChannelMember from = new RtmChannelMember(memberId, channelId);
        for (RtmChannel other : others) {
            if (other != this) other.listener.onMessageReceived(message.copyFrom(memberId), from);
        }
        RtmClient.answer(callback, null, null);
    }
}
