// Stand-in for the phone's SMS API (WMA): a text message's body.
package javax.wireless.messaging;

public class TextMessage {

    String text;

    public void setPayloadText(String text) {
        this.text = text;
    }
}
