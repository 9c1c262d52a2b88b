// Stand-in for the Agora RTM SDK's RtmMessage: a text message.
package io.agora.rtm;

public class RtmMessage {
    private String text;
    String senderId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    RtmMessage copyFrom(String sender) {
        RtmMessage copy = new RtmMessage();
        copy.text = text;
        copy.senderId = sender;
        return copy;
    }
}
