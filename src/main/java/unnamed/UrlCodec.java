package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * URL-encoding by hand (CLDC has no URLEncoder).
 */
public class UrlCodec {
   private static final String HEX = "0123456789ABCDEF";

   /**
    * Encodes the UTF-8 bytes of s: A-Z a-z 0-9 - _ . ~ stay, every other byte becomes %XX
    * (a space becomes %20, which servers read as a space in the path, the query and a form body alike).
    */
   public static String encode(String s) {
      byte[] bytes;
      try {
         bytes = s.getBytes("UTF-8");
      } catch(UnsupportedEncodingException e) {
         bytes = s.getBytes();
      }
      StringBuffer sb = new StringBuffer(bytes.length * 3);
      for (int i = 0; i < bytes.length; i++) {
         int b = bytes[i] & 0xff;
         if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
               || b == '-' || b == '_' || b == '.' || b == '~') {
            sb.append((char) b);
         } else {
            sb.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
         }
      }
      return sb.toString();
   }

   /**
    * For plugins that take ISO-8859-1: only spaces become %20, all other characters stay as they are
    * and go out as the phone sends the URL.
    */
   public static String encodeSpaces(String s) {
      StringBuffer sb = new StringBuffer(s.length() + 16);
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == ' ') {
            sb.append("%20");
         } else {
            sb.append(c);
         }
      }
      return sb.toString();
   }
}
