/*
 * Wraps a byte array in a DataInputStream that open returns and close shuts again.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a byte array through a DataInputStream.
 */
public class ByteReader {
   private DataInputStream input;

   public DataInputStream open(byte[] data) {
      input = new DataInputStream(new ByteArrayInputStream(data));
      return input;
   }

   public void close() {
      try {
         if (input != null) {
            input.close();
         }
      } catch(IOException e) {
         e.printStackTrace();
      }
      // Cleared even when closing fails, so a second close does nothing.
      input = null;
   }
}
