/* Stand-in for JSR-75 PIM: a contact of the stand-in contact list; it holds its fields in the order they were
 * added and writes them as vCard 2.1 text. commit() appends that text to <pim.dir>/contacts.vcf. */
package javax.microedition.pim;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

class VCardContact implements Contact {
    private final Vector lines = new Vector();
    private final ContactBook list;

    VCardContact(ContactBook list) {
        this.list = list;
    }

    public PIMList getPIMList() {
        return list;
    }

    static String propertyName(int field) {
        switch (field) {
        case ADDR: return "ADR";
        case EMAIL: return "EMAIL;INTERNET";
        case FORMATTED_ADDR: return "LABEL";
        case FORMATTED_NAME: return "FN";
        case NAME: return "N";
        case ORG: return "ORG";
        case TEL: return "TEL";
        case TITLE: return "TITLE";
        case URL: return "URL";
        default: return null;
        }
    }

    public void addString(int field, int attributes, String value) {
        add(field, attributes, value);
    }

    /**
     * Any array length is accepted here, whereas JSR-75 throws IllegalArgumentException when the
     * array's length differs from the field's string array size.
     */
    public void addStringArray(int field, int attributes, String[] value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            sb.append(i > 0 ? ";" : "").append(value[i] == null ? "" : value[i].replace(";", "\\;"));
        }
        add(field, attributes, sb.toString());
    }

    private void add(int field, int attributes, String value) {
        String name = propertyName(field);
        if (name == null) {
            // An unsupported field gives IllegalArgumentException in this stub, unlike JSR-75,
            // which throws UnsupportedFieldException.
            throw new IllegalArgumentException("field not supported: " + field);
        }
        if ((attributes & ATTR_HOME) != 0) name += ";HOME";
        if ((attributes & ATTR_MOBILE) != 0) name += ";CELL";
        if ((attributes & ATTR_FAX) != 0) name += ";FAX";
        if (!value.matches("\\p{ASCII}*")) name += ";CHARSET=UTF-8";
        lines.addElement(name + ":" + value);
    }

    String toVCard() {
        StringBuilder sb = new StringBuilder("BEGIN:VCARD\r\nVERSION:2.1\r\n");
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.elementAt(i)).append("\r\n");
        }
        return sb.append("END:VCARD\r\n").toString();
    }

    /**
     * Each commit appends the whole vCard again, so committing twice stores the contact twice,
     * while JSR-75 updates the one stored item.
     */
    public void commit() throws PIMException {
        if (list.closed) {
            throw new PIMException("list is closed");
        }
        File file = new File(System.getProperty("pim.dir", System.getProperty("user.dir")), "contacts.vcf");
        try {
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(toVCard().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
        System.out.println("PIM: contact saved to " + file + ": " + lines);
    }
}
