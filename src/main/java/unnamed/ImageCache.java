package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Static cache with two parts: a four-slot in-memory ring of CacheEntry objects, and up to 40
 * image files in private storage. The files are mapped from key to file name in fileIndex, which
 * saveIndex persists as hash.sic.
 */
public class ImageCache
{
   private static String filePrefix;
   private static boolean persistent;
   private static Hashtable fileIndex;
   private static CacheEntry[] responses;
   
   private static int nextResponseSlot;
   private static int filePointer;
   private static ImageCache instance;
   
   static {
         // Files are only stored when the device offers a private file directory
         
         if (System.getProperty("fileconn.dir.private") != null)
         {                     
            filePrefix = System.getProperty("fileconn.dir.private") + "image_";                     
            persistent = true;                
        }                     
         else                   
         {                                     
            // With a null prefix, saveFile and loadFile return at once, and fileIndex is never
            // created, so saveIndex also does nothing.
            filePrefix = null;              
        persistent = false;                  
        }

        // Four slots. Once all are full, storeEntry overwrites them in round-robin order, starting
        // again at slot 0.
        responses = new CacheEntry[4];
        nextResponseSlot = 0;
        filePointer = 0;
      instance = new ImageCache();
   }

   public static boolean isPersistent() {
      return persistent;
   }

   public static Object getEntry(final String key) {
      
      for (int i = 0; i < responses.length; i++) {
         if ((responses[i] != null) && (responses[i].key.equals(key))) {
            return responses[i].value;
         }
      }                                             
                                                          
      // Entry not found                                
      return null;                                      
   }

   public static Object getResults(final String key) {
      CacheEntry entry = findEntry(key);
      if (entry != null) {
         return entry.results;
      }
      else {
         return null;
      }
   }

   public static Object getSnapshot(final String key) {
      CacheEntry entry = findEntry(key);
      if (entry != null) {
         return entry.snapshot;
      }
      else {
         return null;
      }
   }

   /**
    * Results attach only to an entry that storeEntry has already created. An unknown key, a null
    * key or null results is silently ignored. The snapshot may be null.
    */
   public static void setResults(final String key, final Object results, final Object snapshot) {
      if ((key == null) || (results == null)) {
         return;               
      }
                               
      CacheEntry entry = findEntry(key);  
      if (entry != null) {       
         entry.results = results;            
         entry.snapshot = snapshot;            
      }                        

   }

   /**
    * Slots that are empty or have a null key are skipped. A null key argument never matches,
    * because equals(null) is false.
    */
   private static CacheEntry findEntry(final String key) {
      
      for (int i = 0; i < responses.length; i++) {
         if ((responses[i] != null) &&
             (responses[i].key != null) &&
             (responses[i].key.equals(key))) {
            return responses[i];
         }
      }                                     
                                                           
      // Entry not found                                 
      return null;                                       
   }

   /**
    * A null value is not stored. Storing the same key twice fills a second slot, and lookups
    * return the matching slot with the lowest index.
    */
   public static void storeEntry(final String keyName, final Object value) {
      if (value != null) {
            responses[nextResponseSlot] = new CacheEntry(instance, keyName, value);
            // Wraps around: after slot 3 the next entry goes to slot 0.
            nextResponseSlot = (nextResponseSlot + 1) % responses.length;
      }
   }

   // Generate a filename based on the file pointer and write the data to there 
   // The filename in this case is filePrefix followed by the filePointer, 0 to 39.        
   public static void saveFile(final String keyName, final byte[] data) {

      // See if this is a phone without private file storage
      // In that case, do nothing

      if (filePrefix == null) {
            return;
      }

      if(fileIndex == null)
      {
         // hash.sic is not read here. It is only loaded into the index when loadFile runs first.
         fileIndex = new Hashtable();
      }else
      {
         if(fileIndex.get(keyName) != null)
         {
            // A key that is already indexed is never rewritten, so new data for that key is
            // dropped.
            return;
         }
      }
      
      if ((data != null) && (keyName != null)) {

            FileConnection filecon = null;
            DataOutputStream os = null;
                                           
            try {
            
               // Names run from filePrefix + "0.sic" to filePrefix + "39.sic".
               String fileName = filePrefix + filePointer + ".sic"; 
            
               // If there are already files saved with this number
               // delete the hashtable entry
               if (fileIndex.contains(fileName)) {
                  // This file number is being reused, so every key that points at it is removed
                  // before the file is overwritten.
                  Enumeration keys = fileIndex.keys();
                  while (keys.hasMoreElements()) {

                     String key = (String)keys.nextElement();
                     if (fileIndex.get(key).equals(fileName)) {                        
                        fileIndex.remove(key);
                     }
                  }
               }
               
               filecon = (FileConnection) Connector.open(fileName, Connector.READ_WRITE);
               
               // If the file already exists, delete it
               if (filecon.exists())
               {
                  filecon.delete();
               }
         
               // Check if there is enough space for this file plus a margin
               long available = filecon.availableSize();
               
               // The file needs its own size plus 1024 bytes. For example, 20000 bytes of data
               // need 21024 bytes available.
               if (available < (data.length + 1024))
               {
                  // Not enough space, restart at file 0 and try again
                  // unless the pointer is already there
                  
                  if (filePointer != 0)
                  {
                     filePointer = 0;
                     // The retry starts at pointer 0 and cannot recurse again. If the pointer is
                     // already 0 and space is short, nothing is written and no error is reported.
                     saveFile(keyName,data);
                  }                  
               }
               else
               {
                  // Create a new file and save content in binary
                  filecon.create();
                  filecon.setHidden(true);
                  os = new DataOutputStream(filecon.openOutputStream());
                  os.write(data);            
                  
                  // The index is updated only after the write. The pointer wraps modulo 40, so the
                  // 41st save reuses 0.sic.
                  fileIndex.put(keyName, fileName);
                  filePointer = (filePointer + 1) % 40;
               }
                   
               }
               catch (Exception e) {
                  // Failures are only printed. If the failure comes before put, the index and the
                  // pointer keep their old values.
                  e.printStackTrace();
               }
            finally {
               try {
                  if (os != null) {
                        os.close();
                  }
                  if (filecon != null) {
                        filecon.close();
                  }
                  }
               catch (Exception exc) {
                  }
            }
   }
   }

   // Load the file stored under key. Returns null if there is no
   // storage, no index or no file name for the given key
   public static byte[] loadFile(final String key) {

      // See if this is a phone without private file storage

      if (filePrefix == null) {
            return null;
      }

      // If the hashtable not created, copy the file of hashtable entries
      // into the hashtable and try to retrieve the value for key
      // If this fails, return null           
      if(fileIndex == null)
      {
         // Null when hash.sic is missing or unreadable, or when it holds zero entries. fileIndex
         // then stays null, and the next call tries again.
         fileIndex = loadIndex();
         
         if(fileIndex == null)
         {
            return null;
         }
      }

      // Hashtable.get throws NullPointerException for a null key. This call is outside the try, so
      // the key must be non-null.
      String fileName = (String)fileIndex.get(key);

      // Get the filename from hashtable entry key.
      // If no filename found, return null
      if (fileName != null) {

            byte[] imageData = null;
            FileConnection filecon = null;
            DataInputStream ins = null;
                  
            try {
               
               filecon = (FileConnection) Connector.open(fileName, Connector.READ);
               ins = new DataInputStream(filecon.openInputStream());
               
               // Initialize filesize and read it
               long fileLength = filecon.fileSize();

               // Initialize imageData array
               imageData = new byte[(int) fileLength];              
               
               // Fill the imageData array with data from the file           
               ins.readFully(imageData);
              
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            finally {
               try {
                  if (ins != null) {
                        ins.close();
               }
                  if (filecon != null) {
                        filecon.close();
               }
               }
               catch (Exception exc) {
                  }
            }              

            // Null when the file could not be opened or sized.
            return imageData;
      }
      return null;
   }
   
   // Loads a hashtable located in a specific file called hash.sic
   // If the file can not be read, return null
   private static Hashtable loadIndex()
   {
      FileConnection filecon = null;
      DataInputStream ins = null;
      Hashtable table = null;
      
      try
      {
         // The format is an int count followed by that many pairs of writeUTF strings (key, then
         // file name), matching saveIndex.
         filecon = (FileConnection) Connector.open(filePrefix + "hash.sic" , Connector.READ);
         ins = new DataInputStream(filecon.openInputStream());
         
         // Read the entry count followed by the key and value pairs
         // written by saveIndex with DataOutputStream.writeUTF
         
         int hashSize = ins.readInt();       
         String keyItem;
         String valueItem;
         
         // A negative count skips the loop. If reading fails part-way, the pairs read so far are
         // still returned.
         for(int i = 0; i < hashSize; i++)
         {
            keyItem = ins.readUTF();
            valueItem = ins.readUTF();
            
            if(table == null)
            {
               // Created on the first pair, so a count of 0 returns null rather than an empty
               // table.
               table = new Hashtable(hashSize);
            }
            
            table.put(keyItem, valueItem);
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
      finally
      {
         try
         {
            if(ins != null)
            {
               ins.close();
            }
            
            if(filecon != null)
            {
               filecon.close();
            }
         }
         catch (Exception e)
         {
            //Do nothing
         }
      }
      
      return table;
   }
   
   // Saves the index to hash.sic
   // If hashtable is null, that means no files were stored and no index to cache
   public static void saveIndex(){
   
      // If there is no index, do nothing
      // Otherwise replace the file hash.sic
      // and write the entries to it
      
      if(fileIndex == null)
      {
         return;
      }
      
      FileConnection filecon = null;
      DataOutputStream os = null;
      
      try {
         filecon = (FileConnection) Connector.open(filePrefix + "hash.sic", Connector.READ_WRITE);

         if (filecon.exists())
         {
            // Deleted and created again, so no bytes from a longer earlier index remain after the
            // new data.
            filecon.delete();
         }

         filecon.create();
         os = new DataOutputStream(filecon.openOutputStream());
         
         // The count must equal the number of pairs that follow, because loadIndex reads exactly
         // that many.
         os.writeInt(fileIndex.size());
         
         Enumeration e = fileIndex.keys();
         
         while(e.hasMoreElements())
         {
            String key = (String)e.nextElement();
            String value = (String)fileIndex.get(key);
            if(key != null && value != null)
            {
               os.writeUTF(key);
               os.writeUTF(value);                 
            }
         }
      }
      
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         try {
            if (os != null) {
                  os.close();
               }
            if (filecon != null) {
                  filecon.close();
               }
            }
         catch (Exception exc) {
            }
      }
   }
   
   // Iterates through the filepointers and deletes the files
   // filePrefix + 0, + 1 ... + 39 and finally the index file
   
   public static void clearFiles()
   {
      FileConnection filecon = null;
      
      try {
         
         // Pointers 0 to 39 are image files and 40 is the index. The in-memory fileIndex and
         // filePointer are not reset. An exception stops the loop, leaving any later files in
         // place.
         for(int pointer = 0; pointer <= 40; pointer++)
         {
            String name = "";
            
            // Go with the index if at max pointer position
            if(pointer == 40)
            {
                name = filePrefix + "hash.sic";
            }
            else
            {
            
             name = filePrefix + pointer + ".sic";  
            }
            
            
            
            filecon = (FileConnection) Connector.open(name, Connector.READ_WRITE);

            // If the file already exists, delete it
            if (filecon.exists())
            {
               filecon.delete();
            }
            // Closed on every pass because a new connection is opened for each name.
            filecon.close();
         }                 
      }
      
      catch (Exception e) 
      {
         e.printStackTrace();
      }
      finally 
      {
         try{if (filecon != null) {
                  filecon.close();
            }
            }
         catch (Exception exc) {
            }
      }        
   }

   // One slot of the in-memory cache: the request URL, the response text
   // and the parsed results with the search state (snapshot)
   static class CacheEntry
   {
      String key;
      Object value;
      Object results;
      Object snapshot;

      CacheEntry(ImageCache cache, String key, Object value)
      {
         this.key = key;
         this.value = value;
      }
   }
}
