// Stand-in for the Agora RTM SDK's SendMessageOptions: options for a peer message.
package io.agora.rtm;

public class SendMessageOptions {
    public boolean enableOfflineMessaging;
}
