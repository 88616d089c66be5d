/*
 * Checks a query string against the parameter names ServiceCodes lists for the query's aid,
 * returning true only when every parsed key appears in that list.
 */
package unnamed;

import java.util.Enumeration;

public class PropertyKeysChecker {

    /**
     * Validates that the query string contains only the params listed for its aid.
     * 
     * @param query
     *            the query string
     */
    public static boolean allKeysListed(String query) {
        // A null query, a missing member list or a null key enumeration gives false; a query
        // without an aid gives true.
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
        Enumeration queryKeys = QueryParser.parseQuery(query).keys();
        if (queryKeys == null) {
            return false;
        }
        // Keys are matched with exact equals. With members {"a","b"} and query keys a and c, c
        // finds no match, so the method returns false.
        while (queryKeys.hasMoreElements()) {
            String queryKey = queryKeys.nextElement().toString();
            boolean found = false;
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(queryKey)) {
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
