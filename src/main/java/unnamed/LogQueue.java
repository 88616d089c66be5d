package unnamed;

import java.util.Vector;

/**
 * The analytics log lines not yet sent, kept in a record store so that the
 * lines queued at startup survive until the next send.
 */
public class LogQueue {

    private static final String STORE_NAME = "logQueue";

    private static LogQueue instance = null;

    private final RecordStoreHelper store = new RecordStoreHelper();

    private LogQueue() {
    }

    public static synchronized LogQueue getInstance() {
        if (instance == null) {
            instance = new LogQueue();
        }
        return instance;
    }

    /** Appends a log line (the query string of one request). */
    public synchronized void add(String line) {
        store.addRecord(STORE_NAME, line.getBytes(), true);
    }

    /** Returns the queued lines in the order they were added, or null if there are none. */
    public synchronized String[] getAll() {
        Vector records = store.getAllRecordsByIndex(STORE_NAME);
        if (records == null) {
            return null;
        }
        String[] lines = new String[records.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new String((byte[]) records.elementAt(i));
        }
        return lines;
    }

    /** Empties the queue. */
    public synchronized void clear() {
        store.deleteStore(STORE_NAME);
    }
}
