package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Reads the records of one record store that start with a UTF key followed
 * by their data (the layout RecordKeyFilter matches).
 */
class RecordStoreReader {

    private final String storeName;

    RecordStoreReader(String storeName) {
        this.storeName = storeName;
    }

    /** Returns the data stored under the given key, or null if there is none. */
    byte[] read(String key) {
        Vector records = new RecordStoreHelper().getRecords(storeName, key);
        if (records == null || records.size() < 1) {
            return null;
        }
        ByteReader reader = new ByteReader();
        try {
            DataInputStream in = reader.open((byte[]) records.elementAt(0));
            in.readUTF();
            byte[] data = new byte[in.available()];
            in.readFully(data);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            reader.close();
        }
    }
}
