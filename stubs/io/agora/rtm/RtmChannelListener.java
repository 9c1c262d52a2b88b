// Stand-in for the Agora RTM SDK's RtmChannelListener: the channel events the app receives.
package io.agora.rtm;

import java.util.List;

public interface RtmChannelListener {
    void onAttributesUpdated(List<RtmChannelAttribute> attributes);

    void onMemberCountUpdated(int memberCount);

    void onMessageReceived(RtmMessage message, RtmChannelMember fromMember);

    void onMemberJoined(RtmChannelMember member);

    void onMemberLeft(RtmChannelMember member);
}
