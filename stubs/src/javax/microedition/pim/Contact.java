/* Stand-in for JSR-75 PIM: javax.microedition.pim.Contact, with the JSR-75 values of the constants the MIDlet uses. */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int ADDR = 100;
    int EMAIL = 103;
    int FORMATTED_ADDR = 104;
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int ORG = 109;
    int TEL = 115;
    int TITLE = 116;
    int URL = 118;

    int ATTR_FAX = 4;
    int ATTR_HOME = 8;
    int ATTR_MOBILE = 16;

    int ADDR_POBOX = 0;
    int ADDR_STREET = 2;
    int ADDR_LOCALITY = 3;
    int ADDR_REGION = 4;
    int ADDR_POSTALCODE = 5;
    int ADDR_COUNTRY = 6;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int NAME_PREFIX = 3;

    void addString(int field, int attributes, String value);

    void addStringArray(int field, int attributes, String[] value);

    void commit() throws PIMException;
}
