package unnamed;

import java.util.Hashtable;

public class QueryParser {

  static String pairSeparator = "&";
  static char pairSeparatorChar = '&';

  /**
   * Extracts the C2Aid value from a query string, if it
   * exists, otherwise null.
   */
  public static String extractAid(String query) {
    if (query==null) {return null;}

    //search for the "C2Aid="
    String searchString = "C2Aid=";
    int start = query.indexOf(searchString);

    // not found -> exit
    if (start == -1) { return null;}

    start += searchString.length();
    int end = query.indexOf(pairSeparator, start);
    // the value may be the last pair of the query
    if (end == -1) { end = query.length(); }
    return query.substring(start, end);
  }

  /*
   * Converts from a query string ("var=value&foo=bar") to a Hashtable
   * containing these elements. Every key is the variable name and
   * the value is its String value. Only known service codes are kept.
   */
  public static Hashtable parseQuery(String query) {

    if (query==null) {return null;}

    Hashtable result = new Hashtable();

    String[] pairs = TextUtils.split(query, pairSeparatorChar );

    //format: k=v&k2=v2&...
    for (int j = 0;j<pairs.length;j++) {
      String[] keyValue = TextUtils.split(pairs[j], '=');
      if (keyValue.length <= 1) continue;
      if (!ServiceCodes.isKnownCode(keyValue[0])) continue;
      String value = keyValue[1];

      //if the value contains the separator again
      if (keyValue.length > 2) {
        // Rejoins a value that held '=' and was split on it, so "k=a=b" gives "a=b".
        for (int i=2; i<keyValue.length;i++)
          value += "=" + keyValue[i];
      }
      // these parameter needs to be found within the query string later on.
      // they're special as they (or their value) can contain the separator
      // string ("&")
      if (keyValue[0].equals("3150") || keyValue[0].equals("5150") || keyValue[0].equals("257"))  {
        //search for the value by searching the service code as a whole
        String keyPrefix = pairSeparatorChar +"" + keyValue[0] + "=";
        // A separator is put in front of the query so that a key at the very start also matches,
        // and so that a longer code such as "13150=" is not taken for "3150=". qstart is an index
        // into that longer string, which is why one is taken off below. For example, "3150=a&b"
        // becomes "&3150=a&b", qstart is 0, and substring(0-1+6) gives "a&b".
        int qstart = (pairSeparatorChar + query).indexOf(keyPrefix);
        if (qstart == -1) return null;
        //simple: from start of serv code to the end of query is the value,
        //even if it includes "&" eg, in HTML IMG tags as src="cc.jpg&scale=1", etc.
        String rest = query.substring(qstart - 1 + keyPrefix.length());

        result.put(keyValue[0],rest);
        // Everything after this key belongs to its value, so parsing stops here. Only pairs before
        // it stay in the result.
        return result;
      }

      //default rule: k=v, key-value-pair
      result.put(keyValue[0], value);
    }
    return result;
  }

}
