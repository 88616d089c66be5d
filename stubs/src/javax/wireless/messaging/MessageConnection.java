/* Stand-in for JSR-120 WMA: javax.wireless.messaging.MessageConnection (only the members the MIDlet uses).
 * Connector.open("sms://..."/"mms://...") returns one through org.microemu.cldc.sms/mms.Connection. */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";
    String BINARY_MESSAGE = "binary";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
