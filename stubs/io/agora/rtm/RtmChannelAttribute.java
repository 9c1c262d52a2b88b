// Stand-in for the Agora RTM SDK's RtmChannelAttribute: the app only names the type.
package io.agora.rtm;

public class RtmChannelAttribute {
}
