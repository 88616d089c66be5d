/*
 * Stores application settings with RecordStoreHelper, one named store per value; each write
 * deletes that store and then adds a fresh record. The level, keyword and label live in a
 * singleton that getInstance fills once through load and that save writes back. The other values
 * are read from and written to their stores on each call, except location, which setLocation also
 * keeps in a static field. The "settings" store holds the level as decimal text, and the "keyword"
 * store holds two records tagged with a leading 'K' or 'L'.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public class AppSettings {

    /**
     * Created and loaded by the first getInstance call.
     */
    private static AppSettings instance = null;

    /**
     * Filled by setLocation; getLocation reads the store only while this is null.
     */
    private static String location = null;

    private String keyword = null;

    private String label = null;

    /**
     * Parsed from the "settings" store by load; stays 0 when that store has no records.
     */
    private int level = 0;

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    private AppSettings() {
    }

    /**
     * Returns the first "appVersion" record decoded with the platform default charset, or the
     * fixed text "could not be read" when there is no record.
     */
    public static String getAppVersion() {
        String value = "could not be read";
        RecordStoreHelper rsh = new RecordStoreHelper();
        Vector records = rsh.getAllRecords("appVersion");
        if (records != null && records.size() > 0) {
            byte[] data = (byte[]) records.elementAt(0);
            value = new String(data);
        }
        return value;
    }

    public static void setAppVersion(String value) {
        RecordStoreHelper rsh = new RecordStoreHelper();
        // Deleting first leaves a single record, so getAppVersion's first-record read sees this
        // value.
        rsh.deleteStore("appVersion");
        rsh.addRecord("appVersion", value.getBytes(), true);
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
            // load runs only here, so later calls return the same object without rereading the
            // stores.
            instance.load();
        }
        return instance;
    }

    public void load() {
        byte[] data = null;
        RecordStoreHelper rsh = new RecordStoreHelper();
        Vector levelRecords = rsh.getAllRecords("settings");

        // With no level record, load returns before the "keyword" store is read, so keyword and
        // label keep their values (null on a fresh instance).
        if (levelRecords == null || levelRecords.size() < 1) {
            return;
        }
        // The loop keeps only the last record, so the last-added level wins if several exist.
        Enumeration e = levelRecords.elements();
        while (e.hasMoreElements()) {
            data = (byte[]) e.nextElement();
        }
        level = Integer.parseInt(new String(data));
        Vector keywordRecords = rsh.getAllRecords("keyword");

        if (keywordRecords == null || keywordRecords.size() < 1) {
            return;
        }
        e = keywordRecords.elements();
        while (e.hasMoreElements()) {
            byte[] dataK = (byte[]) e.nextElement();
            // The first byte tags the record and the rest is the value: bytes "Khello" set keyword
            // to "hello". Records with other tags are ignored.
            if (dataK[0] == 'L') {
                label = new String(dataK, 1, dataK.length - 1);
            } else if (dataK[0] == 'K') {
                keyword = new String(dataK, 1, dataK.length - 1);
            }
        }
        // Absent tags become empty strings, but only on this path where both stores had records.
        if (label == null) {
            label = "";
        }
        if (keyword == null) {
            keyword = "";
        }
    }

    public void save() {
        // Stops at the first failed addRecord, so a failed level write leaves the old "keyword"
        // store in place.
        byte[] dataLev = Integer.toString(level).getBytes();

        RecordStoreHelper rsh = new RecordStoreHelper();
        rsh.deleteStore("settings");
        if (!rsh.addRecord("settings", dataLev, true)) {
            return;
        }

        // Tags match the ones load checks: keyword "abc" is stored as "Kabc". The K record is
        // added before the L record.
        byte[] dataK = ("K" + keyword).getBytes();
        byte[] dataL = ("L" + label).getBytes();
        rsh.deleteStore("keyword");
        if (!rsh.addRecord("keyword", dataK, true)) {
            return;
        }
        if (!rsh.addRecord("keyword", dataL, true)) {
            return;
        }

    }

    /**
     * Returns 1001 when "log" has no records; otherwise parses the first record as a decimal int.
     */
    public int getLogLevel() {
        RecordStoreHelper rsh = new RecordStoreHelper();
        Vector records = rsh.getAllRecords("log");
        if (records == null || records.size() < 1) {
            return 1001;
        } else {
            byte[] record = (byte[]) records.elementAt(0);
            return Integer.parseInt(new String(record));
        }
    }

    public void setLogLevel(int level) {
        RecordStoreHelper rsh = new RecordStoreHelper();
        rsh.deleteStore("log");
        if (!rsh.addRecord("log", Integer.toString(level).getBytes(), true)) {
            return;
        }
    }

    public static void setDefaultSp(String sp) {
        RecordStoreHelper rsh = new RecordStoreHelper();
        rsh.deleteStore("defaultSp");
        // A null sp clears the stored value without writing a new one.
        if (sp != null) {
            rsh.addRecord("defaultSp", sp.getBytes(), true);
        }
    }

    /**
     * Returns null only when getAllRecords returns null; otherwise the first record as a string.
     */
    public static String getDefaultSp() {
        RecordStoreHelper rsh = new RecordStoreHelper();
        Vector records = rsh.getAllRecords("defaultSp");
        if (records == null) {
            return null;
        }
        byte[] record = (byte[]) records.elementAt(0);
        return new String(record);
    }

    public static void setDefaultSpCategory(String spCategory) {
        RecordStoreHelper rsh = new RecordStoreHelper();
        rsh.deleteStore("defaultSpCategory");
        if (spCategory != null) {
            rsh.addRecord("defaultSpCategory", spCategory.getBytes(), true);
        }
    }

    public static String getDefaultSpCategory() {
        RecordStoreHelper rsh = new RecordStoreHelper();
        Vector records = rsh.getAllRecords("defaultSpCategory");
        if (records == null) {
            return null;
        }
        byte[] record = (byte[]) records.elementAt(0);
        return new String(record);
    }

    public static void setLocation(String location) {
        // The cache is set before the store is written, so getLocation returns this value even
        // though addRecord's result is ignored. A null clears both.
        AppSettings.location = location;
        RecordStoreHelper rsh = new RecordStoreHelper();
        rsh.deleteStore("location");
        if (location == null) {
            return;
        }
        rsh.addRecord("location", location.getBytes(), true);
    }

    public static String getLocation() {
        // Without a cached value, the first record is read on each call and is not cached.
        if (location != null) {
            return location;
        }
        RecordStoreHelper rsh = new RecordStoreHelper();
        Vector records = rsh.getAllRecords("location");
        if (records == null) {
            return null;
        }
        byte[] record = (byte[]) records.elementAt(0);
        return new String(record);
    }

    public static String getDeviceModel() {
        return "NSP_S40";
    }

    public static String getBuildId() {
        return "0x20009b78";
    }

}
