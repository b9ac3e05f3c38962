// Stand-in for the phone's SMS API (WMA, javax.wireless.messaging), which the host lacks: every send fails with an IOException.
package javax.wireless.messaging;

import java.io.IOException;
import java.util.Vector;

public class MessageConnection {

    public static final String TEXT_MESSAGE = "text";
    // Test hook, never set by the game: when not null, send() succeeds and adds "address text" here.
    public static Vector sent;
    final String address;

    public MessageConnection(String address) {
        this.address = address;
    }

    public TextMessage newMessage(String type) {
        return new TextMessage();
    }

    public void send(TextMessage message) throws IOException {
        if (sent == null)
            throw new IOException("no SMS service on this host");
        sent.addElement(address + " " + message.text);
    }

    public void close() {
    }
}
