/* Stand-in for JSR-205 WMA 2.0: javax.wireless.messaging.MessagePart, one part of a multipart (MMS) message. */
package javax.wireless.messaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;

    /**
     * contentLocation and enc are dropped and the size is never checked, unlike WMA 2.0, which
     * throws SizeExceededException for content over its limit.
     */
    public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc)
            throws SizeExceededException {
        this.content = contents;
        this.mimeType = mimeType;
        this.contentId = contentId;
    }

    public MessagePart(InputStream is, String mimeType, String contentId, String contentLocation, String enc)
            throws IOException, SizeExceededException {
        this(readAll(is), mimeType, contentId, contentLocation, enc);
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public int getLength() {
        return content == null ? 0 : content.length;
    }
}
