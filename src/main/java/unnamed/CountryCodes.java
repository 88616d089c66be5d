/*
 * Loads a list of Country records from a locale-specific resource and can reorder or trim it using
 * a per-locale line of the "/countryOrder" resource. It then answers lookups between dial code,
 * name and ISO value by linear scan. One shared instance is created lazily by getInstance. The
 * field initializer runs loadCountries before the constructor body applies filterByLocale, so the
 * list is final before any lookup. When no list resource is found, loadCountries gives null and
 * the lookups return null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CountryCodes
{
  /**
   * Shared instance, created on the first getInstance call and kept for the life of the class.
   */
  static CountryCodes instance = null;

  /**
   * Field initializers run before the constructor body, so this list already exists when the
   * constructor passes it to filterByLocale.
   */
  private Vector countryList = loadCountries();

  private CountryCodes() {
    countryList = filterByLocale(countryList);
  }

  public static CountryCodes getInstance()
  {
    if (instance == null)
    {
      instance = new CountryCodes();
    }
    return instance;
  }

  public void saveCountryCode(String code)
  {
    AppSettings.setLocation(code);
  }

  /**
   * Scans in list order and returns the first match, so with duplicate codes the earlier entry
   * wins. A null argument never matches because equals is called on the stored code.
   */
  public String getNameByCode(String code)
  {
    if(countryList == null)
      return null;

    Enumeration e = countryList.elements();
    while(e.hasMoreElements()) {
      Country item = (Country)e.nextElement();
      if(item.code.equals(code))
        return item.name;
    }
    return null;
  }


  /**
   * Same first-match scan as getNameByCode, compared on the full trimmed name.
   */
  public String getCodeByName(String name)
  {
    if(countryList == null)
      return null;

    Enumeration e = countryList.elements();
    while(e.hasMoreElements()) {
      Country item = (Country)e.nextElement();
      if(item.name.equals(name))
        return item.code;
    }
    return null;
  }

  /**
   * Same first-match scan by code, returning the two-character ISO column.
   */
  public String getIsoByCode(String code)
  {
    if(countryList == null)
      return null;

    Enumeration e = countryList.elements();
    while(e.hasMoreElements()) {
      Country item = (Country)e.nextElement();
      if(item.code.equals(code))
        return item.iso;
    }
    return null;
  }


  /**
   * Builds a new Vector holding the same Country references in the same order, so callers can add,
   * remove or reorder entries without changing the shared list.
   */
  public Vector copyList()
  {
    Vector ret = new Vector(countryList.size());
    for(int i = 0; i < countryList.size(); i++)
      ret.addElement(countryList.elementAt(i));
    return ret;
  }

  // loads country codes
  private Vector loadCountries()
  {
    String path = DeviceInfo.getLocale();

    if(path == null)
      path = "en-US";

    // For example a locale of "fi-FI" gives "/countryCodes.fi-FI", and a missing locale gives
    // "/countryCodes.en-US".
    path = "/countryCodes." + path;

    InputStream resource = null;
    try {
      resource = getClass().getResourceAsStream(path);
    } catch(Exception e) {
      e.printStackTrace();
    }
    if (resource == null)
    {
      // fall back to the default list
      resource = getClass().getResourceAsStream("/countryCodes.xx");
      // Neither the locale file nor the default list exists, so the caller gets null instead of an
      // empty list.
      if(resource == null)
        return null;
    }
    DataInputStream stream = null;
    Vector list = new Vector(300);
    // read from stream

    try {
      stream = new DataInputStream(resource);

      // Each record is one readUTF string in fixed columns: characters 0-2 code, 4-5 ISO, 7-9
      // flag, 11 to the end name, each trimmed. Reading stops when available() reports nothing
      // left.
      while(stream.available() > 0) {
        String entry = stream.readUTF();
        String code = entry.substring(0, 3).trim();
        String iso = entry.substring(4, 6).trim();
        String flag = entry.substring(7, 10).trim();
        String name = entry.substring(11).trim();
        list.addElement(new Country(code, name, iso, flag));
      }
    } catch(IOException e) {
      e.printStackTrace();
    } finally {
      try {
        if(stream != null)
          stream.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }


    return list;
  }

  /**
   * Reads "/countryOrder" as text and looks for the first CRLF-ended line that starts with the
   * device locale, shaped "locale;n;n;...". The numbers are 1-based positions into the loaded
   * list, and the result holds only those entries, in that order. Positions past the end are
   * skipped, and unparsable or zero positions throw inside the try and are printed. Example:
   * "fi-FI;3;1;" loses its trailing ';', splits into ["fi-FI","3","1"], and yields [list[2],
   * list[0]]. If no line matches, the list is returned unchanged.
   */
  private Vector filterByLocale(Vector list)
  {
    InputStream resource = null;
    try {
      resource = getClass().getResourceAsStream("/countryOrder");
    } catch(Exception e) {
      e.printStackTrace();
    }

    DataInputStream stream = null;

    StringBuffer orderStr = new StringBuffer();
    try {
      stream = new DataInputStream(resource);

      byte[] buffer = new byte[128];
      int read = 0;
      while((read = stream.read(buffer)) != -1) {
        orderStr.append(new String(buffer, 0, read));
      }
    } catch(Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if(stream != null)
          stream.close();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

    String orderText = orderStr.toString();
    int index = 0;
    int lastIndex = 0;
    String locale = System.getProperty("microedition.locale");
    String line;

    // Only text followed by CRLF is examined, so a final line without a line break is never
    // matched.
    while((index = orderText.indexOf("\r\n", lastIndex)) > 0) {
      line = orderText.substring(lastIndex, index).trim();
      if(locale != null && line.startsWith(locale)) {
        Vector ordered = new Vector(list.size());
        if(line.endsWith(";"))  {
          line = line.substring(0, line.length() - 1);
        }

        String[] order = TextUtils.split(line, ';');
        for(int i = 1; i < order.length; i++) {
          try {
            int position = Integer.parseInt(order[i]) - 1;
            if(position < list.size())
              ordered.addElement(list.elementAt(position));
          } catch(Exception e) {
            e.printStackTrace();
          }
        }

        return ordered;
      }

      lastIndex = index + "\r\n".length();
    }
    return list;
  }



}
