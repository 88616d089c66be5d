package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public class PropertyKeysChecker {

    /**
     * Validates that the query string contains only the params listed for its aid.
     * 
     * @param query
     *            the query string
     */
    public static boolean allKeysListed(String query) {
        if (query == null) {
            return false;
        }
        String aid = QueryParser.extractAid(query);
        if (aid == null) {
            return true;
        }
        String[] keys = ServiceCodes.getGroupMembers(aid);
        if (keys == null) {
            return false;
        }
        Hashtable queryKeysTable = QueryParser.parseQuery(query);
        Enumeration enumx = queryKeysTable.keys();
        if (enumx == null) {
            return false;
        }
        while (enumx.hasMoreElements()) {
            String queryKey = enumx.nextElement().toString();
            boolean found = false;
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                if (key.equals(queryKey)) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
