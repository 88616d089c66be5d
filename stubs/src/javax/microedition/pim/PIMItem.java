/* Stand-in for JSR-75 PIM: javax.microedition.pim.PIMItem (only the members the MIDlet uses). */
package javax.microedition.pim;

public interface PIMItem {
    int ATTR_NONE = 0;

    PIMList getPIMList();
}
