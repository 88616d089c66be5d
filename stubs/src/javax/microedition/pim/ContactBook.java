/* Stand-in for JSR-75 PIM: the phone's contact list. It keeps the fields ADDR (7 elements), NAME (5 elements),
 * FORMATTED_ADDR, FORMATTED_NAME, TEL (home, mobile, fax), ORG, TITLE, URL and EMAIL; committed contacts are
 * appended as vCard 2.1 text to contacts.vcf in the directory of system property "pim.dir" (default: working dir). */
package javax.microedition.pim;

class ContactBook implements ContactList {
    boolean closed;

    public Contact createContact() {
        return new VCardContact(this);
    }

    public void close() throws PIMException {
        if (closed) {
            throw new PIMException("list already closed");
        }
        closed = true;
    }

    public boolean isSupportedField(int field) {
        return VCardContact.propertyName(field) != null;
    }

    public int stringArraySize(int stringArrayField) {
        if (stringArrayField == Contact.ADDR) {
            return 7;
        }
        if (stringArrayField == Contact.NAME) {
            return 5;
        }
        throw new IllegalArgumentException("not a string array field: " + stringArrayField);
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return arrayElement >= 0 && (stringArrayField == Contact.ADDR && arrayElement < 7
                || stringArrayField == Contact.NAME && arrayElement < 5);
    }

    public boolean isSupportedAttribute(int field, int attribute) {
        return attribute == PIMItem.ATTR_NONE || field == Contact.TEL
                && (attribute == Contact.ATTR_HOME || attribute == Contact.ATTR_MOBILE || attribute == Contact.ATTR_FAX);
    }
}
