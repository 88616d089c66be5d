/* Stand-in for JSR-120 WMA: javax.wireless.messaging.Message (only the members the MIDlet uses). */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String addr);
}
