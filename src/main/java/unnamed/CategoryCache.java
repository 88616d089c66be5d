/*
 * Keeps plug-in XML items in record stores, indexed by category, together with each category's
 * default service and the icons each item carries. A store named "gategories" holds one record per
 * category: the category name as UTF, optionally followed by a default service id. Each category
 * has its own store of raw item XML, matched by the uid that PluginXmlParser extracts, and icons
 * go to a store named after the item key. storeEntry fills the stores, findCategoryOf and findItem
 * read them, and removeItem and clearAll empty them, while loadImage puts an in-memory cache in
 * front of them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class CategoryCache
{
	  /**
	   * Fixed table of 38 categories. The two numbers come back as nameId and descriptionId, and
	   * the array index decides getCategoryOffset, so reordering entries changes those offsets.
	   */
	  public static final CategoryInfo[] categories = {
	          new CategoryInfo("Maps", 78, 79), new CategoryInfo("Local", 76, 77), 
	          new CategoryInfo("Web", 108, 109), new CategoryInfo("Images", 70, 71), 
	          new CategoryInfo("Answers", 34, 35), new CategoryInfo("Blog", 36, 37), 
	          new CategoryInfo("Business search", 38, 39), new CategoryInfo("Buy and sell", 40, 41), 
	          new CategoryInfo("Operator", 88, 89), new CategoryInfo("Cars", 42, 43), 
	          new CategoryInfo("Catalogue", 44, 45), new CategoryInfo("Classifieds", 46, 47), 
	          new CategoryInfo("Content", 48, 49), new CategoryInfo("Dating", 50, 51), 
	          new CategoryInfo("Directory", 52, 53), new CategoryInfo("Education", 54, 55), 
	          new CategoryInfo("Entertainment", 56, 57), new CategoryInfo("Events", 58, 59), 
	          new CategoryInfo("Fashion", 60, 61), new CategoryInfo("Food", 64, 65), 
	          new CategoryInfo("Gambling", 66, 67), new CategoryInfo("Games", 68, 69), 
	          new CategoryInfo("My content", 84, 85), new CategoryInfo("Information", 72, 73), 
	          new CategoryInfo("Jobs", 74, 75), new CategoryInfo("Movies", 80, 81), 
	          new CategoryInfo("Music", 82, 83), new CategoryInfo("News", 86, 87), 
	          new CategoryInfo("Person", 90, 91), new CategoryInfo("Radio", 92, 93), 
	          new CategoryInfo("Rentals", 94, 95), new CategoryInfo("Ringtones", 96, 97), 
	          new CategoryInfo("Shopping", 98, 99), new CategoryInfo("Sports", 100, 101), 
	          new CategoryInfo("Travel", 102, 103), new CategoryInfo("TV", 104, 105), 
	          new CategoryInfo("Video", 106, 107), new CategoryInfo("Finance", 62, 63) };

  /**
   * Searches from the end of the table and returns -1 for an unknown or null name; if a name
   * appeared twice, the later entry would win.
   */
  public static int getCategoryNameId(String category)
  {
    for (int i = categories.length - 1; i > -1; i--) {
      if (categories[i].name.equals(category))
        return categories[i].nameId;
    }
    return -1;
  }

  /**
   * Returns 100 times the number of entries after the match. With 38 entries the base is 3800, so
   * "Maps" at index 0 gives 3700 and "Finance" at index 37 gives 0.
   */
  public static int getCategoryOffset(String category)
  {
    int offset = categories.length * 100;
    for (int i = categories.length - 1; i > -1; i--) {
      if (categories[i].name.equals(category))
        return offset - (i + 1) * 100;
    }
    return -1;
  }

  public static int getCategoryDescriptionId(String category)
  {
    for (int i = categories.length - 1; i > -1; i--) {
      if (categories[i].name.equals(category))
        return categories[i].descriptionId;
    }
    return -1;
  }

  /**
   * Static, so every new CategoryCache, including the ones clearAll creates, resets it to 0.
   */
  private static int updateCount = 0;
  private RecordStoreHelper recordStore;
  private static CategoryCache instance = null;
  static String currentImageName;
  static Image currentImage;
  /**
   * Maps a storage name to its decoded image for the life of the class. It is keyed by name alone,
   * not by store.
   */
  static Hashtable imageCache = new Hashtable();

  private CategoryCache() {
    updateCount = 0;
    this.recordStore = new RecordStoreHelper();
  }
  /**
   * Checks only the static table, not the record stores; hasRecords checks those.
   */
  public static boolean hasCategory(String name) {
    boolean has = false;
    for (int i = categories.length - 1; i > -1; i--) {
      if (categories[i].name.equals(name)) {
        has = true;
        break;
      }
    }
    return has; }

  public static CategoryCache getInstance() {
    if (instance == null) {
      instance = new CategoryCache();
    }
    return instance;
  }

  /**
   * Reads each category name from the index, then scans that category's store for an item whose
   * uid equals storageName, ignoring case. Returns the first category that holds it, or null when
   * there is no index or no match.
   */
  public String findCategoryOf(String storageName) { if ((storageName == null) || (storageName == "")) return null;

    Vector categoryRecords = this.recordStore.getAllRecords("gategories");
    if (categoryRecords == null) {
      return null;
    }
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;

    Enumeration en = categoryRecords.elements();

    String result = null;
    while (en.hasMoreElements()) {
      result = null;
      try {
        bais = new ByteArrayInputStream((byte[])en.nextElement());
        dis = new DataInputStream(bais);
        result = dis.readUTF();
      } catch (IOException e) {
    	  e.printStackTrace();

       
        // A record whose name cannot be read is skipped. The finally block still closes both
        // streams before the next record.
        continue;
      }
      finally
      {
        if (dis != null)
          try {
            dis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        if (bais != null) {
          try {
            bais.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      // A category listed in the index but lacking its own store is skipped.
      Vector items = this.recordStore.getAllRecords(result);
      if (items == null) {
        continue;
      }
      Enumeration itemEnum = items.elements();
      while (itemEnum.hasMoreElements()) {
        byte[] item = (byte[])itemEnum.nextElement();
        String uid = PluginXmlParser.extractUid(item);
        if (uid.equalsIgnoreCase(storageName)) {
          return result;
        }
      }
    }
    return null; }

  /**
   * When the stored default equals removedName, rewrites the index record with only the category
   * name, which drops the default; any other default stays.
   */
  private void clearDefaultService(String category, String removedName)
  {
    Vector data = this.recordStore.getRecords("gategories", category);

    if ((data == null) || (data.size() < 1)) return;
    byte[] buffer = (byte[])data.elementAt(0);

    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      bais = new ByteArrayInputStream(buffer);
      dis = new DataInputStream(bais);

      // The first UTF is the category name; the default id is read only if bytes remain after it.
      String defaultService = dis.readUTF();
      if (dis.available() > 0) {
        defaultService = dis.readUTF();
        if ((defaultService != null) && 
          (defaultService.equals(removedName))) {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(baos);
          String dataStr = "";
          try {
            dos.writeUTF(category);

            dos.flush();
            baos.flush();

            dataStr = baos.toString();
          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            if (dos != null) {
              try {
                dos.close();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            if (baos != null) {
              try {
                baos.close();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            updateCategory(category, dataStr);
          }
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (bais != null)
        try {
          bais.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
  }

  /**
   * Encodes the name and id as two UTF strings, passes them as a String to updateCategory, which
   * turns them back into bytes; nothing is stored for a category without an index record.
   */
  public static void storeDefaultService(String category, String serviceId)
  {
    String dataStr = "";
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      dos.writeUTF(category);
      dos.writeUTF(serviceId);

      dos.flush();
      baos.flush();

      dataStr = baos.toString();
    } catch (Exception e) {
    }
    finally {
      if (dos != null) {
        try {
          dos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (baos != null) {
        try {
          baos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    getInstance().updateCategory(category, dataStr);
  }

  /**
   * Returns the stored default if it is non-empty and its XML still passes
   * PluginLoader.matchesFilter. Otherwise, if exactly one item in the category passes, that item's
   * uid is saved as the default and returned. Every other case gives null.
   */
  public String getDefaultService(String category)
  {
    if (category == null) {
      return null;
    }

    Vector data = this.recordStore.getRecords("gategories", category);
    if ((data == null) || (data.size() < 1)) {
      return null;
    }

    // Starts empty so that, if the first record cannot be taken, readUTF throws an EOFException,
    // which is caught and leads on to the scan.
    byte[] record = new byte[0];
    try {
      record = (byte[])data.elementAt(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      bais = new ByteArrayInputStream(record);
      dis = new DataInputStream(bais);

      String defaultService = dis.readUTF();
      if (dis.available() > 0) {
        defaultService = dis.readUTF();
        if ((defaultService != null) && (defaultService.length() > 0) && 
          (PluginLoader.matchesFilter(getItemXml(defaultService))))
        {
          return defaultService;
        }
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (bais != null) {
        try {
          bais.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    // Scans from the last record and stops at the second match. With items [a, b, c] where only b
    // passes, b becomes the default; if a and c both pass, the result is null.
    Vector contents = this.recordStore.getAllRecords(category);
    if (contents != null) {
      int size = contents.size();
      int validCount = 0;
      int i = 0;
      byte[] item = null;
      byte[] matchingItem = null;
      for (i = size - 1; i >= 0; i--) {
        item = (byte[])contents.elementAt(i);
        if (PluginLoader.matchesFilter(new String(item))) {
          validCount++;
          matchingItem = item;
        }
        if (validCount > 1)
          break;
      }
      if ((validCount == 1) && (item != null)) {
        String serviceId = PluginXmlParser.extractUid(matchingItem);

        storeDefaultService(category, serviceId);
        return serviceId;
      }
    }
    return null;
  }

  /**
   * Replaces the bytes of an existing index record; it never creates one.
   */
  public void updateCategory(String key, String data) {
    Vector records = this.recordStore.getRecords("gategories", key);

    if ((records == null) || (records.size() < 1)) {
      return;
    }

    this.recordStore.updateRecord("gategories", key, data.getBytes());
  }

  /**
   * Finds the category holding key, deletes the matching record from its store and, if
   * clearDefault is set, drops the category default when it was key. Exceptions are printed and
   * swallowed.
   */
  public void removeItem(String key, boolean clearDefault) {
    try {
      String category = findCategoryOf(key);
      if (category == null) {
        return;
      }
      this.recordStore.deleteRecordMatching(category, key);
      if (clearDefault)
        clearDefaultService(category, key); 
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Calls on this instance are serialized across the find, compare and remove steps. An item that
   * is not stored gives false. Versions are compared as decimals, so stored "1.2" against
   * reference "1.10" counts as up to date, because 1.10 parses as 1.1. A newer reference removes
   * the item but keeps the category default. A non-numeric version throws NumberFormatException.
   */
  public boolean isUpToDate(String storageName, String refVersion) {
    boolean upToDate = false;
    synchronized (this)
    {
      String category = findCategoryOf(storageName);
      if (category == null) {
        return upToDate;
      }
      String xml = getInstance().getItemXml(storageName);

      String version = PluginXmlParser.extractVersion(xml.getBytes());

      if (Double.parseDouble(refVersion) <= Double.parseDouble(version)) {
        upToDate = true;
      }
      else {
        getInstance().removeItem(storageName, false);
      }
    }
    return upToDate; }

  /**
   * Checks the index store, whereas hasCategory checks only the static table.
   */
  public boolean hasRecords(String category) {
    Vector data = this.recordStore.getRecords("gategories", category);

    return (data != null) && (data.size() > 0);
  }

  /**
   * A null key makes storeEntry use the item's own uid as its key.
   */
  public void addRecord(byte[] data) {
    if ((data == null) || (data.length == 0)) {
      return;
    }
    storeEntry(null, data);
  }

  /**
   * Adds an index record holding only the name. Returns false for null, empty or already indexed
   * names.
   */
  public boolean addCategory(String category) {
    if ((category == null) || (category.equals(""))) {
      return false;
    }
    if (!hasRecords(category))
    {
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;
      try {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        dos.writeUTF(category);
        dos.flush();
        baos.flush();
        this.recordStore.addRecord("gategories", baos.toByteArray(), true);
      }
      catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (dos != null) {
          try {
            dos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (baos != null) {
          try {
            baos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      return true;
    }

    return false;
  }

  /**
   * Files an item under the category named in its XML. When the XML names none, the key becomes
   * the category, so the item gets a store of its own; findItem relies on the same fallback. The
   * category is indexed first. If adding the item fails, nothing more happens. Icons go to a store
   * named after the key; if that throws, the item is removed again. updateCount grows only when no
   * exception reaches this method.
   */
  public void storeEntry(String key, byte[] data)
  {
    String category = PluginXmlParser.extractCategory(data);

    if (key == null) {
      key = PluginXmlParser.extractUid(data);
    }
    if ((category == null) || (category.equals(""))) {
      category = key;
    }

    addCategory(category);

    boolean added = this.recordStore.addRecord(category, data, true);

    if (!added) {
      return;
    }
    try
    {
      Hashtable icons = PluginXmlParser.fetchIcons(data);
      if (icons.size() > 0) {
        storeAll(key, icons);
      }

      updateCount += 1;
    } catch (Exception e) {
      removeItem(key, false);
    }
  }

  /**
   * Writes one record per entry: the key as UTF, then the raw value bytes, which is the layout
   * loadImage reads. If the store refuses a record, the item named storeName is removed and the
   * remaining entries are dropped. Other exceptions are printed and the loop continues.
   */
  private void storeAll(String storeName, Hashtable entries)
  {
    DataOutputStream dos = null;
    ByteArrayOutputStream baos = null;
    String key = null;
    byte[] result = null;
    byte[] data = null;
    Enumeration en = entries.keys();
    while (en.hasMoreElements())
    {
      try {
        key = (String)en.nextElement();
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        dos.writeUTF(key);
        data = (byte[])entries.get(key);
        dos.write(data, 0, data.length);

        result = baos.toByteArray();
        if (!this.recordStore.addRecord(storeName, result, true)) {
          removeItem(storeName, false);
          return;
        }
        dos.flush();
        baos.flush();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (baos != null) {
          try {
            baos.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (dos != null)
          try {
            dos.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    }
  }

  /**
   * Takes the first record for storageName, skips its leading UTF and returns the second; null if
   * there is no record or the read fails.
   */
  public String readRecordString(String storeName, String storageName) {
    Vector data = this.recordStore.getRecords(storeName, storageName);

    if ((data == null) || (data.size() < 1)) {
      return null;
    }
    byte[] buffer = (byte[])data.elementAt(0);

    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    try {
      bais = new ByteArrayInputStream(buffer);
      dis = new DataInputStream(bais);

      dis.readUTF();
      return dis.readUTF();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (bais != null) {
        try {
          bais.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return null;
  }

  /**
   * Serves from the cache first. Otherwise decodes from a bundled resource, from a storeAll record
   * in storeName, or from bytes fetched by ImageFetcher, which are saved so later loads are local.
   * Decoded images are cached; failures give null. An empty storageName throws from charAt.
   */
  public Image loadImage(String storeName, String storageName)
  {
    currentImage = (Image) imageCache.get(storageName);

    if (currentImage != null) {
      return currentImage;
    }
    currentImageName = storageName;
    currentImage = null;
    // Names starting with '/' are loaded as bundled resources
    if (storageName.charAt(0) == '/') {
      try {
        currentImage = Image.createImage(storageName);
      }
      catch (Exception e)
      {
      }

      if (currentImage != null) {
        imageCache.put(storageName, currentImage);
      }
      return currentImage;
    }
    Vector data = this.recordStore.getRecords(storeName, storageName);
    if ((data != null) && (data.size() > 0))
    {
      byte[] buffer = (byte[])data.elementAt(0);

      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      try
      {
        bais = new ByteArrayInputStream(buffer);
        dis = new DataInputStream(bais);
        // Skips the UTF name that storeAll wrote ahead of the image bytes.
        dis.readUTF();

        byte[] imgBytes = new byte[buffer.length];

        dis.read(imgBytes);
        try
        {
          currentImage = Image.createImage(imgBytes, 0, imgBytes.length);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (bais != null)
          try {
            bais.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }
    }
    else
    {
      try {
        byte[] imgBytes = ImageFetcher.fetchBytes(storageName);
        currentImage = Image.createImage(imgBytes, 0, imgBytes.length);

        if (currentImage != null) {
          Hashtable t = new Hashtable();
          t.put(storageName, imgBytes);
          // Saved in the name-plus-bytes layout that the record branch above reads.
          storeAll(storeName, t);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    if (currentImage != null) {
      imageCache.put(storageName, currentImage);
    }
    return currentImage;
  }

  /**
   * Removes every item of every indexed category, deletes each category store, then deletes the
   * index and calls UpdateManager.clearActions. Uses its own RecordStoreHelper and fresh instances
   * rather than getInstance.
   */
  public static void clearAll()
  {
    RecordStoreHelper recordStore = new RecordStoreHelper();
    Vector categoryRecords = recordStore.getAllRecords("gategories");
    if ((categoryRecords == null) || (categoryRecords.size() == 0)) {
      return;
    }
    Enumeration en = categoryRecords.elements();
    String category = null;
    while (en.hasMoreElements()) {
      // Reset for each record, so a failed read does not reuse the previous category's name.
      category = "";
      byte[] data = (byte[])en.nextElement();

      ByteArrayInputStream bais = null;
      DataInputStream dis = null;
      try
      {
        bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);

        category = dis.readUTF();
      }
      catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (bais != null) {
          try {
            bais.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      Vector items = recordStore.getAllRecords(category);

      int size = items == null ? 0 : items.size();
      CategoryCache cache = new CategoryCache();
      for (int i = 0; i < size; i++) {
        data = (byte[])items.elementAt(i);
        String storageName = PluginXmlParser.extractUid(data);

        // removeItem finds the category through the index, which is deleted only after the loop.
        cache.removeItem(storageName, false);
      }

      recordStore.deleteStore(category);
    }
    recordStore.deleteStore("gategories");
    UpdateManager.clearActions();
  }

  /**
   * Returns the "PluginStore" entry decoded with the default charset, or null when it is missing
   * or empty.
   */
  public static String readPluginStore(String storageName)
  {
    RecordStoreReader rs = new RecordStoreReader("PluginStore");

    byte[] data = rs.read(storageName);

    if ((data == null) || (data.length < 1)) {
      return null;
    }
    return new String(data, 0, data.length);
  }

  /**
   * Keeps index order. An unreadable record leaves a null slot, and a missing index gives null,
   * not an empty array.
   */
  public String[] getCategoryNames()
  {
    Vector categoryRecords = this.recordStore.getAllRecords("gategories");
    String[] result = null;
    if (categoryRecords == null) {
      return result;
    }
    int size = categoryRecords.size();
    result = new String[size];
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    for (int i = size - 1; i >= 0; i--) {
      byte[] item = (byte[])categoryRecords.elementAt(i);

      bais = new ByteArrayInputStream(item);
      dis = new DataInputStream(bais);

      try {
        result[i] = dis.readUTF();
      } catch (Exception e) {
        e.printStackTrace();
      }
      finally
      {
        if (dis != null)
          try {
            dis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        if (bais != null)
          try {
            bais.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }
    }
    return result;
  }

  /**
   * Sized by countItems, so its counts must agree with getAllRecords. With null, walks the index
   * from the end and copies each category in reverse: [A, B] with A = [a1, a2] and B = [b1] gives
   * [b1, a2, a1].
   */
  public String[] getItemXmls(String category) {
    String[] items = new String[countItems(category)];
    if (category != null) {
      Vector itemsIn = this.recordStore.getAllRecords(category);
      if (itemsIn == null) {
        return null;
      }
      for (int i = itemsIn.size() - 1; i >= 0; i--) {
        items[i] = new String((byte[])itemsIn.elementAt(i));
      }
    }
    else
    {
      int index = 0;
      Vector categoryRecords = this.recordStore.getAllRecords("gategories");
      if (categoryRecords == null) {
        return null;
      }
      String cat = null;
      for (int i = categoryRecords.size() - 1; i >= 0; i--) {
        ByteArrayInputStream bais = new ByteArrayInputStream((byte[])categoryRecords.elementAt(i));

        DataInputStream dis = new DataInputStream(bais);
        cat = category;
        try {
          cat = dis.readUTF();
        } catch (Exception ignored) {
        }
        finally {
          if (dis != null) {
            try {
              dis.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (bais != null) {
            try {
              bais.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
        String[] itemsIn = getItemXmls(cat);
        if (itemsIn == null) {
          continue;
        }

        for (int j = itemsIn.length - 1; j >= 0; j--) {
          items[index] = itemsIn[j];

          index++;
        }
      }
    }

    return items;
  }

  /**
   * Returns "" rather than null when nothing is stored.
   */
  public String getItemXml(String itemName) {
    return findItem(null, itemName);
  }

  /**
   * Without a category, uses findCategoryOf; if no category holds the item, the name itself serves
   * as the store name, as in storeEntry. Returns the first record whose uid matches ignoring case,
   * or "".
   */
  public String findItem(String category, String storageName)
  {
    if (category == null) {
      category = findCategoryOf(storageName);
      if ((category == null) || (category.equals(""))) {
        category = storageName;
      }

    }

    Vector items = this.recordStore.getAllRecords(category);
    if (items == null) {
      return "";
    }
    Enumeration en = items.elements();
    byte[] item = null;
    while (en.hasMoreElements()) {
      item = (byte[])en.nextElement();
      String uid = PluginXmlParser.extractUid(item);
      if (uid.equalsIgnoreCase(storageName)) {
        return new String(item, 0, item.length);
      }
    }
    return "";
  }

  /**
   * For null, sums the record counts of every indexed category; with no index, returns 0.
   */
  public int countItems(String category) {
    if (category != null) {
      return this.recordStore.getRecordCount(category);
    }
    int sum = 0;
    Vector categoryRecords = this.recordStore.getAllRecords("gategories");
    if (categoryRecords == null) {
      return sum;
    }
    String cat = null;
    for (int i = categoryRecords.size() - 1; i >= 0; i--) {
      ByteArrayInputStream bais = new ByteArrayInputStream((byte[])categoryRecords.elementAt(i));

      DataInputStream dis = new DataInputStream(bais);
      cat = category;
      try {
        cat = dis.readUTF();
      } catch (Exception ignored) {
      }
      finally {
        if (dis != null) {
          try {
            dis.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
        if (bais != null) {
          try {
            bais.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
      sum += this.recordStore.getRecordCount(cat);
    }
    return sum;
  }
}
