/* Stand-in for the phone's JSR-120/205 messaging: MicroEmulator's Connector loads this class for "sms://..." URLs
 * (and its subclass for "mms://..."). It opens a MessageConnection whose send() refuses an address that names no
 * recipient, as a phone does, and records each other message in an outbox: one line appended to outbox.txt in the
 * directory of system property "messaging.dir" (default: working dir) and printed to System.out. */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type) {
        Msg msg;
        if (TEXT_MESSAGE.equals(type)) {
            msg = new Text();
        } else if (BINARY_MESSAGE.equals(type)) {
            msg = new Binary();
        } else if ("multipart".equals(type)) {
            msg = new Multipart();
        } else {
            throw new IllegalArgumentException("message type not supported: " + type);
        }
        msg.address = url;
        return msg;
    }

    public void send(Message message) throws IOException {
        String address = ((Msg) message).address;
        String recipient = address == null ? "" : address.substring(address.indexOf("://") + 3);
        // Only an empty recipient or one that starts with a port colon is refused; the message is
        // then recorded to a file instead of sent.
        if (recipient.length() == 0 || recipient.startsWith(":")) {
            throw new IllegalArgumentException("no recipient in the address " + address);
        }
        String line = ((Msg) message).describe();
        File file = new File(System.getProperty("messaging.dir", System.getProperty("user.dir")), "outbox.txt");
        FileOutputStream out = new FileOutputStream(file, true);
        try {
            out.write((line + "\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
        System.out.println("outbox: " + line);
    }

    /**
     * Does nothing, so send() still works after close(), whereas WMA throws IOException for a
     * closed connection.
     */
    public void close() throws IOException {
    }

    private abstract static class Msg implements Message {
        String address;

        public void setAddress(String addr) {
            address = addr;
        }

        abstract String describe();
    }

    private static class Text extends Msg implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }

        String describe() {
            return "to " + address + " text: " + (text == null ? "" : text.replace("\r", "\\r").replace("\n", "\\n"));
        }
    }

    private static class Binary extends Msg implements BinaryMessage {
        private byte[] data = new byte[0];

        public void setPayloadData(byte[] data) {
            this.data = data;
        }

        String describe() {
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                hex.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
            }
            return "to " + address + " binary " + data.length + " bytes hex: " + hex;
        }
    }

    private static class Multipart extends Msg implements MultipartMessage {
        private final Vector parts = new Vector();
        private String subject;

        /**
         * No check is made here, unlike WMA 2.0, which rejects a part whose Content-ID is already
         * present with IllegalArgumentException.
         */
        public void addMessagePart(MessagePart part) {
            parts.addElement(part);
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        String describe() {
            StringBuilder sb = new StringBuilder("to " + address + " multipart subject: " + subject + " parts:");
            for (int i = 0; i < parts.size(); i++) {
                MessagePart part = (MessagePart) parts.elementAt(i);
                sb.append(" [").append(part.getMIMEType()).append(" id=").append(part.getContentID())
                        .append(' ').append(part.getLength()).append(" bytes]");
            }
            return sb.toString();
        }
    }
}
