/* Stand-in for JSR-120 WMA: javax.wireless.messaging.TextMessage (only the members the MIDlet uses). */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
