/* Stand-in for JSR-205 WMA 2.0: javax.wireless.messaging.MultipartMessage (only the members the MIDlet uses). */
package javax.wireless.messaging;

public interface MultipartMessage extends Message {
    void addMessagePart(MessagePart part) throws SizeExceededException;

    void setSubject(String subject);
}
