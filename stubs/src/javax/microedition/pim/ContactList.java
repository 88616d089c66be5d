/* Stand-in for JSR-75 PIM: javax.microedition.pim.ContactList (only the members the MIDlet calls). */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
