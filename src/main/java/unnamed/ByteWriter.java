/*
 * Everything written through the stream from open lands in one byte buffer, which toByteArray
 * copies out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Collects what is written to its DataOutputStream as a byte array.
 */
public class ByteWriter {
   private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   private DataOutputStream output;

   /**
    * Repeated calls return the same stream until close, so writes from several callers land in
    * order.
    */
   public DataOutputStream open() {
      if (output == null) {
         output = new DataOutputStream(bytes);
      }
      return output;
   }

   public byte[] toByteArray() {
      return bytes.toByteArray();
   }

   public void close() {
      try {
         if (output != null) {
            output.close();
         }
      } catch(IOException e) {
         e.printStackTrace();
      }
      // Closing a ByteArrayOutputStream keeps its bytes, so a later open appends to what is
      // already there.
      output = null;
   }
}
