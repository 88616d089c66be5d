/* Stand-in for JSR-75 PIM: javax.microedition.pim.PIMException. */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
