package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class Md5Test {

    @Test
    public void knownDigests() {
        // the code keeps the digest in a String of the platform's 8-bit encoding, as a phone does
        assertEquals("900150983CD24FB0D6963F7D28E17F72",
                new String(Md5.toHex(Md5.digestToString("abc".getBytes()).getBytes())));
        // Even the empty input gives a full digest of 32 hex digits.
        assertEquals("D41D8CD98F00B204E9800998ECF8427E",
                new String(Md5.toHex(Md5.digestToString(new byte[0]).getBytes())));
    }
}
