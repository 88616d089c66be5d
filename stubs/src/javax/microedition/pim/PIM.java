/* Stand-in for JSR-75 PIM: javax.microedition.pim.PIM, the entry point to the phone's contact book.
 * Only the contact list exists; it keeps contacts as vCard text in a file (see ContactBook). */
package javax.microedition.pim;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int WRITE_ONLY = 2;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM();
        }
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST) {
            throw new PIMException("list type not supported: " + pimListType);
        }
        return new ContactBook();
    }

    public String[] supportedSerialFormats(int pimListType) {
        return new String[] { "VCARD/2.1" };
    }

    public void toSerialFormat(PIMItem item, OutputStream os, String enc, String dataFormat)
            throws PIMException, UnsupportedEncodingException {
        if (!"VCARD/2.1".equals(dataFormat)) {
            throw new IllegalArgumentException("unsupported format: " + dataFormat);
        }
        byte[] bytes = ((VCardContact) item).toVCard().getBytes(enc == null ? "UTF-8" : enc);
        try {
            os.write(bytes);
            os.flush();
        } catch (IOException e) {
            throw new PIMException(e.toString());
        }
    }
}
