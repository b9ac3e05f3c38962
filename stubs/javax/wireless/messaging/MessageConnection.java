// Stand-in for the phone's SMS API (WMA, javax.wireless.messaging), which the host lacks: the interface alone, with
// the members the game calls. MicroEmulator has no "sms" protocol, so Connector.open fails and no SMS is sent.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

/**
 * WMA's interface also declares receive, numberOfSegments and more.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
