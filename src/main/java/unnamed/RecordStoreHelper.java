/*
 * Wraps MIDP record store access: operations open the named store for that call and release it
 * with closeStore in a finally block. Failures are mostly reported through return values such as
 * false, 0, null or an empty Vector, with stack traces printed. Key matching goes through a
 * RecordKeyFilter set up with the key, while deleteRecordMatching instead reads each record's uid
 * with PluginXmlParser.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Utility class for managing RecordStores.
 * Provides helper methods for adding, updating, deleting,
 * filtering, and retrieving records.
 */
public class RecordStoreHelper {

    /** Attempts to open a RecordStore by name. */
    private RecordStore openStore(String storeName, boolean createIfNotExists) {
        // Returns null when the store is absent and creation was not requested; other
        // RecordStoreExceptions are printed and also give null.
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore(storeName, createIfNotExists);
        }
        catch (RecordStoreNotFoundException e) {
            return null;
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return rs;
    }

    /** Adds a new record to the given store. */
    public boolean addRecord(String storeName, byte[] data, boolean createIfMissing) {
        RecordStore rs = null;
        boolean success = false;

        if (storeName == null || storeName.equals("")) {
            return false;
        }

        try {
            rs = openStore(storeName, createIfMissing);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        if (rs == null) {
            return false;
        }

        // Compares the store's free bytes with the data length before writing.
        if (!hasSpaceFor(rs, data)) {
            return false;
        }

        try {
            // The store assigns the new record ID; success reflects only whether addRecord threw.
            rs.addRecord(data, 0, data.length);
            success = true;
        }
        catch (Exception e) {
            success = false;
        }
        finally {
            closeStore(rs);
        }

        return success;
    }

    /** Safely closes a RecordStore. */
    private static void closeStore(RecordStore rs) {
        if (rs == null) {
            return;
        }

        try {
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Replaces the single record matching the given key. */
    public boolean updateRecord(String storeName, String key, byte[] data) {
        RecordEnumeration recordEnum = null;
        RecordKeyFilter filter = null;

        // A null or empty key leaves the filter null, so every record is enumerated and the update
        // goes ahead only when the store holds exactly one record.
        if (key != null && !key.equals("")) {
            filter = new RecordKeyFilter(this);
            filter.setKey(key);
        }

        boolean success = false;
        RecordStore rs = openStore(storeName, false);

        try {
            recordEnum = rs.enumerateRecords(filter, null, false);

            if (recordEnum == null) {
                return false;
            }

            // Zero or several matches return false and change nothing.
            if (recordEnum.numRecords() != 1) {
                return false;
            }

            int recordId = recordEnum.nextRecordId();
            // The record is deleted and added again, so the replacement gets a new, higher ID and
            // getAllRecordsByIndex lists it last.
            recordEnum.destroy();
            rs.deleteRecord(recordId);
            rs.addRecord(data, 0, data.length);
            success = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeStore(rs);
        }

        return success;
    }

    /**
     * Deletes the record whose key equals the given value,
     * then deletes the store of that name.
     */
    public boolean deleteRecordMatching(String storeName, String key) {
        boolean success = false;
        RecordStore rs = openStore(storeName, false);

        if (rs == null) {
            // A store that does not exist counts as success.
            return true;
        }

        try {
            RecordEnumeration recordEnum =
                rs.enumerateRecords(null, null, false);

            while (recordEnum.hasNextElement()) {
                int recordId = recordEnum.nextRecordId();
                byte[] data = rs.getRecord(recordId);

                // The first record whose uid equals key is deleted; then deleteStore removes the
                // store named by key itself, not storeName, and the loop stops.
                String recordKey =
                    PluginXmlParser.extractUid(data);

                if (recordKey.equals(key)) {
                    rs.deleteRecord(recordId);
                    deleteStore(key);
                    success = true;
                    break;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeStore(rs);
        }

        return success;
    }

    /** Deletes the records whose leading UTF key equals the given key. */
    public boolean removeRecord(String storeName, String key) {
        boolean success = false;
        RecordStore rs = openStore(storeName, false);

        if (rs == null) {
            return false;
        }

        RecordKeyFilter filter = new RecordKeyFilter(this);
        filter.setKey(key);
        RecordEnumeration recordEnum = null;

        try {
            recordEnum = rs.enumerateRecords(filter, null, false);

            // Deletes every record the filter accepts; true means at least one was removed.
            while (recordEnum.hasNextElement()) {
                rs.deleteRecord(recordEnum.nextRecordId());
                success = true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (recordEnum != null) {
                recordEnum.destroy();
            }

            closeStore(rs);
        }

        return success;
    }

    /** Checks whether there is enough space to add data. */
    private boolean hasSpaceFor(RecordStore rs, byte[] data) {
        try {
            // Any exception while reading the free space is treated as no room.
            if (rs.getSizeAvailable() >= data.length) {
                return true;
            }
        }
        catch (Exception e) {
            return false;
        }

        return false;
    }

    /** Deletes an entire RecordStore. */
    public boolean deleteStore(String storeName) {
        try {
            // true only when the store was actually deleted; a store that does not exist and other
            // errors both give false.
            RecordStore.deleteRecordStore(storeName);
            return true;
        }
        catch (RecordStoreNotFoundException e) {
            // ignored
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /** Returns the number of records in the store. */
    public int getRecordCount(String storeName) {
        // For a missing store, rs is null, getNumRecords throws, the catch returns 0, and
        // closeStore ignores the null.
        RecordStore rs = openStore(storeName, false);

        try {
            return rs.getNumRecords();
        }
        catch (Exception e) {
            return 0;
        }
        finally {
            closeStore(rs);
        }
    }

    /** Returns records filtered by key. */
    public Vector getRecords(String storeName, String key) {
        // Returns null when the store is missing but an empty Vector when nothing matches; a null
        // or empty key returns every record, in the enumeration's order.
        Vector result = new Vector();
        RecordStore rs = openStore(storeName, false);

        if (rs == null) {
            return null;
        }

        RecordKeyFilter filter = null;

        if (key != null && !key.equals("")) {
            filter = new RecordKeyFilter(this);
            filter.setKey(key);
        }

        RecordEnumeration recordEnum = null;

        try {
            recordEnum = rs.enumerateRecords(filter, null, false);

            while (recordEnum.hasNextElement()) {
                result.addElement(recordEnum.nextRecord());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (recordEnum != null) {
                recordEnum.destroy();
            }

            closeStore(rs);
        }

        return result;
    }

    /** Returns all records from the store. */
    public Vector getAllRecords(String storeName) {
        return getRecords(storeName, null);
    }

    /** Checks if a RecordStore exists. */
    public static boolean storeExists(String storeName) {
        String[] storeNames = RecordStore.listRecordStores();
        boolean exists = false;

        // null when the MIDlet suite owns no record stores
        if (storeNames == null) {
            return false;
        }

        // Names must match exactly, including case.
        for (int i = 0; i < storeNames.length; i++) {
            if (storeNames[i].equals(storeName)) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    /** Returns all records ordered by numeric index. */
    public Vector getAllRecordsByIndex(String storeName) {
        Vector result = new Vector();
        RecordStore rs = openStore(storeName, false);

        if (rs == null) {
            return null;
        }

        try {
            // Record IDs start at 1 and increase, so this returns records in ID order; IDs of
            // deleted records throw and are skipped, so with IDs 1, 2 and 3 and 2 deleted, it
            // returns records 1 and 3.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    result.addElement(rs.getRecord(id));
                }
                catch (InvalidRecordIDException e) {
                    // a deleted record
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            closeStore(rs);
        }

        return result;
    }
}
