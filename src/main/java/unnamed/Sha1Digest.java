/*
 * Computes the SHA-1 of a string as 40 lowercase hex characters. digest encodes the text as UTF-8
 * and packs it big-endian into 16-word blocks with the padding marker and bit length. computeSha1
 * then runs the 80-step compression over each block and hex-formats the five state words. The
 * single shared instance holds no fields.
 */
package unnamed;

public final class Sha1Digest{

    private static Sha1Digest instance = new Sha1Digest();

    // INSTANCE OF CLASS SHA1 ***************************************************

    public static Sha1Digest getInstance() {
        return instance;
    }

    private Sha1Digest() { }

    /**
     * Computes the SHA1 hash on the given string.
     * @param  message java.lang.String SHA1 input
     * @return  SHA1 output
     */
    public final String digest(String message) {


        // The string is encoded as UTF-8, so one string hashes the same on every device.
        byte[] message_bytes;
        try {
            message_bytes = message.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // This fallback runs only if UTF-8 is unsupported; it uses the platform default
            // charset, so hashes of non-ASCII text can then differ between devices.
            message_bytes = message.getBytes();
        }

        //  big blocks of 512 bits (= 64 bytes)
        int blockCount = (message_bytes.length +8>>6) + 1;
        int [] words = new int[blockCount*16];

        int i;
        for (i = 0; i < message_bytes.length; i++)
            words[i>>2] |= (message_bytes[i] & 0xff)<<(24-i%4*8);
        // i now equals the length, so the marker goes right after the last byte; for length 3 it
        // fills the low byte of word 0.
        words[i>>2] |= 128<<(24-i%4*8);
        // The last word holds the bit count as an int, and the word before it stays zero.
        words[words.length-1] = message_bytes.length*8;

        return computeSha1(words);
    }


    // UTILITY METHODS

    // Rotate left method
    private static int rotateLeft(int n,int s) { return (n<<s)|(n>>>(32-s)); }


    private static String computeSha1(int [] x) {

        int a = 0x67452301,b = 0xefcdab89,c = 0x98badcfe,ddd = 0x10325476,e = 0xc3d2e1f0;

        int [] w = new int[80];

        for (int i = 0; i < x.length; i += 16) {


            for (int j = 0; j < 16; j++) w[j] = x[i+j];

            for (int j = 16; j < 80; j++)
                w[j] = rotateLeft(w[j-3]^w[j-8]^w[j-14]^w[j-16],1);


            int olda = a;
            int oldb = b;
            int oldc = c;
            int oldd = ddd;
            int olde = e;


            for (int j = 0; j < 20; j++) {
                int t = rotateLeft(a,5)+((b&c)|(~b&ddd))+e+w[j]+0x5a827999;
                e = ddd;
                ddd = c;
                c = rotateLeft(b,30);
                b = a;
                a = t;

            }
            for (int j = 20; j < 40; j++) {
                int t = rotateLeft(a,5)+(b^c^ddd)+e+w[j]+0x6ed9eba1;
                e = ddd;
                ddd = c;
                c = rotateLeft(b,30);
                b = a;
                a = t;

            }
            for (int j = 40; j < 60; j++) {
                // The last two round constants are written as negative ints.
                int t = rotateLeft(a,5)+((b&c)|(b&ddd)|(c&ddd))+e+w[j]-0x70e44324;
                e = ddd;
                ddd = c;
                c = rotateLeft(b,30);
                b = a;
                a = t;

            }
            for (int j = 60; j < 80; j++) {
                int t = rotateLeft(a,5)+(b^c^ddd)+e+w[j]-0x359d3e2a;
                e = ddd;
                ddd = c;
                c = rotateLeft(b,30);
                b = a;
                a = t;

            }


            a += olda;
            b += oldb;
            c += oldc;
            ddd += oldd;
            e += olde;

        }

        StringBuffer buf = new StringBuffer(8*5);

        appendHex(a,buf);
        appendHex(b,buf);
        appendHex(c,buf);
        appendHex(ddd,buf);
        appendHex(e,buf);

        return buf.toString();
    }

    private static char toHexDigit(int i) {
        return (i <= 9 ? (i >= 0         ? (char)(i+'0'):0):
                (i < 36? (char)(i-10+'a'):0));
    }

    private static void appendHex(int i,StringBuffer buf) {
        // Nibbles are taken from the top down, so each word gives eight digits with leading zeros,
        // and the mask keeps toHexDigit within 0 to 15.
        for (int j = 0; j < 8; j++) buf.append(toHexDigit((i>>>28-j*4)&0xf));
    }
}
