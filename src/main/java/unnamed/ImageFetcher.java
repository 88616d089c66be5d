package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ImageFetcher {

    public static final Logger log = new Logger("ImageFetcher");
    static Image cachedImage = null;
    static String lastUrl = null;

    static byte[] cachedBytes = null;

    public static Image fetchImage(String url) {
	if (url.equals(lastUrl) && cachedImage!=null) {
	    return cachedImage;
	}
	// A new URL invalidates the cached image; if the fetch below fails, cachedImage stays null and
	// null is returned.
	if (!url.equals(lastUrl)) {
	    lastUrl=url;
	    cachedImage=null;
	}

	HttpConnection conn = null;
	InputStream in = null;
	try {
	    conn = (HttpConnection)Connector.open(url.trim());
	    in = conn.openInputStream();
	    cachedImage = Image.createImage(in);
	}
	catch (IOException e) {
	}
	catch (Exception e) {
	} // NOP
	finally {
	    if(conn!=null) {
		try { conn.close(); } catch (IOException e) {}
	    }
	    if(in!=null) {
		try { in.close(); } catch (IOException e) {}
	    }
	}
	return cachedImage;
    }

    public static byte[] fetchBytes(String url) throws IOException {

      if (url.equals(lastUrl) && cachedBytes!=null) {
        return cachedBytes;
      }
      if (!url.equals(lastUrl)) {
        lastUrl=url;
        cachedImage=null;
      }
      // Other schemes are rejected before any connection is opened.
      if(!url.startsWith("http://") && !url.startsWith("https://"))
      {
          throw new IOException();
      }
      
      HttpConnection conn = null;
      DataInputStream in = null;
      byte[] bytes = new byte[0];
      try {
        conn = (HttpConnection)Connector.open(url);
        // A 404 becomes an exception so the catch below rewraps it as an IOException carrying that
        // message.
        if(conn.getResponseCode() == HttpConnection.HTTP_NOT_FOUND)
        {
          throw new RuntimeException("picture not found");
        }
        int count=0;
        in = conn.openDataInputStream();
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
        bytes = new byte[1024];
        // Copies in 1024-byte chunks until end of stream; afterwards the buffer variable is
        // replaced by the full collected array.
        while ((count = in.read(bytes)) != -1) {
            bOut.write(bytes, 0, count);
        }
        bytes = bOut.toByteArray();
        
      }
      catch (Exception e) {
          e.printStackTrace();
          log.log( "Exception in fetching image bytes" );
          throw new IOException(e.toString());
      }
      finally {
            try {
                if(in!=null)  {
                    in.close();
                }
            }
            catch (IOException e) { log.log( e.toString() ); }
            
            try {
                if(conn!=null) {
                    conn.close();
                }
            }
            catch (IOException e) { log.log( e.toString() ); }
            
            try {
            	if(in!=null) {
                	in.close();
            	}
            }
            catch (IOException e) {
            	log.log( e.toString() );
            }
            
      }
      return bytes;
    }
}
