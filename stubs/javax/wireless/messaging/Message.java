// Stand-in for the phone's SMS API (WMA): a message, as MessageConnection makes and sends it.
package javax.wireless.messaging;

/**
 * Empty here, unlike WMA's Message, which declares getAddress, setAddress and getTimestamp.
 */
public interface Message {
}
