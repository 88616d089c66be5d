/*
 * Computes an MD5 digest of a byte array. update feeds the bytes through a 64-byte buffer into
 * processBlock, which mixes each block into the four-word state using the four round helpers.
 * padMessage then appends the padding and the bit length and writes the state out as 16
 * little-endian bytes. getDigestAndReset copies those bytes out and restores the initial state.
 * digestToString runs this sequence on a fresh instance, and toHex separately turns bytes into
 * uppercase hex characters.
 */
package unnamed;

public class Md5 {
    /**
     * Receives the 16 output bytes in padMessage; reset replaces it with a new zeroed array.
     */
    private byte[] digest;
    /**
     * The four chaining words a, b, c and d, updated once per 64-byte block.
     */
    private int[] state;
    /**
     * Despite its name, this counts bits: each byte adds 8, so (byteCount >>> 3) & 0x3F is the
     * byte position in the current block.
     */
    private long byteCount;
    /**
     * Holds a partial block until its 64th byte arrives.
     */
    private byte[] buffer;
    /**
     * Scratch space for the 16 words decoded from each block, reused for every block.
     */
    private int[] words;

    /**
     * Takes c's bits where b is set and d's elsewhere, adds a, the input word and the constant,
     * rotates left by s and adds b; s stays between 1 and 31, so both shifts are valid.
     */
    private final int roundF(int a, int b, int c, int d, int x, int s, int t) {
        int tmp = a + ((b & c) | (~b & d)) + x + t;
        return ((tmp << s) | (tmp >>> (32 - s))) + b;
    }

    /**
     * Takes b's bits where d is set and c's elsewhere, then mixes like roundF.
     */
    private final int roundG(int a, int b, int c, int d, int x, int s, int t) {
        int tmp = a + ((b & d) | (c & ~d)) + x + t;
        return ((tmp << s) | (tmp >>> (32 - s))) + b;
    }

    /**
     * Uses the bitwise parity of b, c and d.
     */
    private final int roundH(int a, int b, int c, int d, int x, int s, int t) {
        int tmp = a + (b ^ c ^ d) + x + t;
        return ((tmp << s) | (tmp >>> (32 - s))) + b;
    }

    /**
     * Mixes c with b or the complement of d.
     */
    private final int roundI(int a, int b, int c, int d, int x, int s, int t) {
        int tmp = a + (c ^ (b | ~d)) + x + t;
        return ((tmp << s) | (tmp >>> (32 - s))) + b;
    }

    /**
     * Mixes one 64-byte block, starting at inPos in data, into state.
     */
    private void processBlock(byte[] data, int inPos) {
        int[] input = this.words;
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];

        for (int i = 0; i < 16; i++) {
            // The four bytes of each word are read little-endian, so bytes 01 02 03 04 give
            // 0x04030201. The mask stops sign extension, so byte -1 counts as 255.
            input[i] = data[i * 4 + 0 + inPos] & 0xFF;
            for (int j = 1; j < 4; j++) {
                input[i] += (data[i * 4 + j + inPos] & 0xFF) << (j * 8);
            }
        }

        // Each step updates one of a, d, c, b in turn, and the three others are passed rotated to
        // match.
        a = roundF(a, b, c, d, input[0], 7, 0xd76aa478); // 1
        d = roundF(d, a, b, c, input[1], 12, 0xe8c7b756); // 2
        c = roundF(c, d, a, b, input[2], 17, 0x242070db); // 3
        b = roundF(b, c, d, a, input[3], 22, 0xc1bdceee); // 4

        a = roundF(a, b, c, d, input[4], 7, 0xf57c0faf); // 5
        d = roundF(d, a, b, c, input[5], 12, 0x4787c62a); // 6
        c = roundF(c, d, a, b, input[6], 17, 0xa8304613); // 7
        b = roundF(b, c, d, a, input[7], 22, 0xfd469501); // 8

        a = roundF(a, b, c, d, input[8], 7, 0x698098d8); // 9
        d = roundF(d, a, b, c, input[9], 12, 0x8b44f7af); // 10
        c = roundF(c, d, a, b, input[10], 17, 0xffff5bb1); // 11
        b = roundF(b, c, d, a, input[11], 22, 0x895cd7be); // 12

        a = roundF(a, b, c, d, input[12], 7, 0x6b901122); // 13
        d = roundF(d, a, b, c, input[13], 12, 0xfd987193); // 14
        c = roundF(c, d, a, b, input[14], 17, 0xa679438e); // 15
        b = roundF(b, c, d, a, input[15], 22, 0x49b40821); // 16

        a = roundG(a, b, c, d, input[1], 5, 0xf61e2562); // 17
        d = roundG(d, a, b, c, input[6], 9, 0xc040b340); // 18
        c = roundG(c, d, a, b, input[11], 14, 0x265e5a51); // 19
        b = roundG(b, c, d, a, input[0], 20, 0xe9b6c7aa); // 20
        a = roundG(a, b, c, d, input[5], 5, 0xd62f105d); // 21
        d = roundG(d, a, b, c, input[10], 9, 0x02441453); // 22
        c = roundG(c, d, a, b, input[15], 14, 0xd8a1e681); // 23
        b = roundG(b, c, d, a, input[4], 20, 0xe7d3fbc8); // 24
        a = roundG(a, b, c, d, input[9], 5, 0x21e1cde6); // 25
        d = roundG(d, a, b, c, input[14], 9, 0xc33707d6); // 26
        c = roundG(c, d, a, b, input[3], 14, 0xf4d50d87); // 27
        b = roundG(b, c, d, a, input[8], 20, 0x455a14ed); // 28
        a = roundG(a, b, c, d, input[13], 5, 0xa9e3e905); // 29
        d = roundG(d, a, b, c, input[2], 9, 0xfcefa3f8); // 30
        c = roundG(c, d, a, b, input[7], 14, 0x676f02d9); // 31
        b = roundG(b, c, d, a, input[12], 20, 0x8d2a4c8a); // 32

        a = roundH(a, b, c, d, input[5], 4, 0xfffa3942); // 33
        d = roundH(d, a, b, c, input[8], 11, 0x8771f681); // 34
        c = roundH(c, d, a, b, input[11], 16, 0x6d9d6122); // 35
        b = roundH(b, c, d, a, input[14], 23, 0xfde5380c); // 36
        a = roundH(a, b, c, d, input[1], 4, 0xa4beea44); // 37
        d = roundH(d, a, b, c, input[4], 11, 0x4bdecfa9); // 38
        c = roundH(c, d, a, b, input[7], 16, 0xf6bb4b60); // 39
        b = roundH(b, c, d, a, input[10], 23, 0xbebfbc70); // 40
        a = roundH(a, b, c, d, input[13], 4, 0x289b7ec6); // 41
        d = roundH(d, a, b, c, input[0], 11, 0xeaa127fa); // 42
        c = roundH(c, d, a, b, input[3], 16, 0xd4ef3085); // 43
        b = roundH(b, c, d, a, input[6], 23, 0x04881d05); // 44
        a = roundH(a, b, c, d, input[9], 4, 0xd9d4d039); // 45
        d = roundH(d, a, b, c, input[12], 11, 0xe6db99e5); // 46
        c = roundH(c, d, a, b, input[15], 16, 0x1fa27cf8); // 47
        b = roundH(b, c, d, a, input[2], 23, 0xc4ac5665); // 48

        a = roundI(a, b, c, d, input[0], 6, 0xf4292244); // 49
        d = roundI(d, a, b, c, input[7], 10, 0x432aff97); // 50
        c = roundI(c, d, a, b, input[14], 15, 0xab9423a7); // 51
        b = roundI(b, c, d, a, input[5], 21, 0xfc93a039); // 52
        a = roundI(a, b, c, d, input[12], 6, 0x655b59c3); // 53
        d = roundI(d, a, b, c, input[3], 10, 0x8f0ccc92); // 54
        c = roundI(c, d, a, b, input[10], 15, 0xffeff47d); // 55
        b = roundI(b, c, d, a, input[1], 21, 0x85845dd1); // 56
        a = roundI(a, b, c, d, input[8], 6, 0x6fa87e4f); // 57
        d = roundI(d, a, b, c, input[15], 10, 0xfe2ce6e0); // 58
        c = roundI(c, d, a, b, input[6], 15, 0xa3014314); // 59
        b = roundI(b, c, d, a, input[13], 21, 0x4e0811a1); // 60
        a = roundI(a, b, c, d, input[4], 6, 0xf7537e82); // 61
        d = roundI(d, a, b, c, input[11], 10, 0xbd3af235); // 62
        c = roundI(c, d, a, b, input[2], 15, 0x2ad7d2bb); // 63
        b = roundI(b, c, d, a, input[9], 21, 0xeb86d391); // 64

        // The block's result is added to the previous state, not stored over it, which chains each
        // block onto the ones before it.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
    }

    /**
     * Starts every instance in the initial state, so update can be called at once.
     */
    public Md5() {
        reset();
    }

    /**
     * Allocates fresh arrays and loads the standard MD5 initial chaining values, discarding any
     * data hashed so far.
     */
    public void reset() {
        this.state = new int[4];
        this.words = new int[16];
        this.buffer = new byte[64];
        this.digest = new byte[16];
        this.byteCount = 0;
        this.state[0] = 0x67452301;
        this.state[1] = 0xefcdab89;
        this.state[2] = 0x98badcfe;
        this.state[3] = 0x10325476;
        for (int i = 0; i < this.digest.length; i++) {
            this.digest[i] = 0;
        }
    }

    /**
     * Adds length bytes starting at pos. When the buffer is empty and more than 64 bytes remain, a
     * whole block is hashed straight from data; otherwise bytes are buffered one at a time. For
     * example, 130 bytes on a fresh instance give two direct blocks, then 2 buffered bytes.
     */
    private final synchronized void update(byte[] data, int pos, int length) {
        int i;
        while (length > 0) {
            i = (int) ((this.byteCount >>> 3) & 0x3F);
            if (i == 0 && length > 64) {
                this.byteCount += (64 << 3);
                processBlock(data, pos);
                length -= 64;
                pos += 64;
            } else {
                this.byteCount += 8;
                this.buffer[i] = data[pos];
                // Storing at position 63 completes the buffer, which is hashed; the next byte's
                // position wraps to 0 through byteCount.
                if (i >= 64 - 1) {
                    processBlock(this.buffer, 0);
                }
                pos++;
                length--;
            }
        }
    }

    /**
     * Must run only once per message, after all data; it feeds padding back through update, so
     * byteCount and state change.
     */
    private void padMessage() {
        byte[] lengthBytes = new byte[8];
        int i;
        byte[] padding;

        for (i = 0; i < 8; i++) {
            // The bit length is captured before padding, because the padding updates byteCount; it
            // is stored little-endian.
            lengthBytes[i] = (byte) ((this.byteCount >>> (8 * i)) & 0xFF);
        }

        i = (int) ((this.byteCount >> 3) & 0x3F);
        // Pads so that the message ends at byte 56 of a block, leaving 8 bytes for the length. For
        // example, a position of 3 takes 53 bytes to reach 56, while 60 takes 60 bytes to reach 56
        // of the next block.
        padding = new byte[i >= 56 ? 120 - i : 56 - i];
        // The first padding byte carries a single 1 bit; the rest stay zero from the new array.
        padding[0] = (byte) 0x80;
        update(padding, 0, padding.length);
        update(lengthBytes, 0, lengthBytes.length);

        // Each state word is written low byte first, giving the 16 digest bytes.
        for (i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                this.digest[i * 4 + j] = (byte) ((this.state[i] >>> (j * 8)) & 0xFF);
            }
        }
    }

    /**
     * Returns a copy of the finished digest and resets, so the instance can hash a new message.
     */
    private byte[] getDigestAndReset() {
        // MD-5 pad message now.
        this.padMessage();
        byte[] digestCopy = new byte[16];
        System.arraycopy(this.digest, 0, digestCopy, 0, 16);
        this.reset();
        return digestCopy;
    }

    /**
     * The 16 raw digest bytes become a String through the platform default encoding; toHex is not
     * applied, so the characters are not hex digits.
     */
    public static String digestToString(byte[] data) {
        Md5 md5Instance = new Md5();
        md5Instance.update(data, 0, data.length);
        return new String(md5Instance.getDigestAndReset());
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first, so 0xAF becomes 'A' then
     * 'F'. Masking with 0xF cancels the sign extension of a negative b >> 4.
     */
    public static byte[] toHex(byte[] data) {
        byte[] result = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            result[(i * 2) + 0] = hexDigits[(b >> 4) & 0xF];
            result[(i * 2) + 1] = hexDigits[b & 0xF];
        }
        return result;
    }

    /**
     * Although declared after toHex, this static field is set when the class initializes, before
     * any static method can run.
     */
    private static final byte[] hexDigits = "0123456789ABCDEF".getBytes();
}
