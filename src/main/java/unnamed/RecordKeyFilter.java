/*
 * Matches record store records by key. Each candidate is read as starting with a readUTF string,
 * and it matches when that string equals the key given to setKey. A record that cannot be read
 * that way returns false, and so does a null key, because its equals call throws and is caught.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordFilter;

class RecordKeyFilter implements RecordFilter {
    private String key;
    private final RecordStoreHelper owner;

    public void setKey(String key) {
        this.key = key;
    }

    public boolean matches(byte[] candidate) {
        ByteArrayInputStream bais = new ByteArrayInputStream(candidate);
        DataInputStream dis = new DataInputStream(bais);
        try {
            String recordKey = dis.readUTF();
            dis.close();
            bais.close();
            return this.key.equals(recordKey);
        } catch (Exception ex) {
            return false;
        } finally {
            try {
                dis.close();
                bais.close();
            } catch (Exception ex) {
            }
        }
    }

    RecordKeyFilter(RecordStoreHelper owner) {
        this.owner = owner;
    }
}
