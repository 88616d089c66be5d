/* Stand-in for JSR-120 WMA: javax.wireless.messaging.BinaryMessage (only the members the MIDlet uses). */
package javax.wireless.messaging;

public interface BinaryMessage extends Message {
    void setPayloadData(byte[] data);
}
