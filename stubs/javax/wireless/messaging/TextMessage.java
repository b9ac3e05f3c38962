// Stand-in for the phone's SMS API (WMA): a text message.
package javax.wireless.messaging;

/**
 * WMA's TextMessage also declares getPayloadText.
 */
public interface TextMessage extends Message {

    void setPayloadText(String text);
}
