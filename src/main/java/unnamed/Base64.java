package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Utility class for Base-64 encoding and decoding.
 */
public final class Base64 {
    /**
     * Index is the 6-bit value; decodeChar relies on this exact order.
     */
    public static final char[] ENCODE_TABLE =
    {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I',
        'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R',
        'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', 'a',
        'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j',
        'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
        't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1',
        '2', '3', '4', '5', '6', '7', '8', '9', '+',
        '/'
    };

    /**
     * Base64 encode a byte array.
     */
    public static String encode(byte[] in) {
        int ioff = 0;
        int ilen = in.length;

        // Capacity of 1.5x input covers the 4/3 growth plus line breaks, e.g. 300 bytes give 400
        // chars and 12 break chars in a 450 buffer.
        StringBuffer out = new StringBuffer((ilen * 3) / 2);
        out = encodeTo(in, ioff, ilen, out);

        return out.toString();
    }

    /**
     * Base64 encode a portion of a byte array.
     */
    public static StringBuffer encodeTo(byte[] in, int ioff, int ilen, 
                                        StringBuffer out) {
        if (out == null) {
            // Sized from the whole array, not from ilen.
            out = new StringBuffer((in.length * 3) / 2);
        }

        // end is the last index where a full 3-byte group can start, e.g. ioff 0, ilen 7: groups
        // at 0 and 3, then one byte remains at 6.
        int i = ioff, end = ioff + ilen - 3, ocount = 0;

        while (i <= end) { // process a 3 byte sequence
            int d = ((((int) in[i++]) & 0xFF) << 16) |
                ((((int) in[i++]) & 0xFF) << 8) |
                (((int) in[i++]) & 0xFF);
            out.append(ENCODE_TABLE[(d >> 18) & 0x3f]);
            out.append(ENCODE_TABLE[(d >> 12) & 0x3f]);
            out.append(ENCODE_TABLE[(d >> 6) & 0x3f]);
            out.append(ENCODE_TABLE[(d) & 0x3f]);

            // add a new line every 60 chars of output (15x4)
            if (ocount++ >= 14) {
                ocount = 0;
                out.append("\r\n");
            }
        }

        if (i == ioff + ilen - 2) { // encode two remaining bytes
            int d = ((((int) in[i++]) & 0xFF) << 16) |
                ((((int) in[i++]) & 0xFF) << 8);
            out.append(ENCODE_TABLE[(d >> 18) & 0x3f]);
            out.append(ENCODE_TABLE[(d >> 12) & 0x3f]);
            out.append(ENCODE_TABLE[(d >> 6) & 0x3f]);
            out.append("=");
        } else if (i == ioff + ilen - 1) { // encode one remaining byte
            int d = (((int) in[i++]) & 0xFF) << 16;
            out.append(ENCODE_TABLE[(d >> 18) & 0x3f]);
            out.append(ENCODE_TABLE[(d >> 12) & 0x3f]);
            out.append("==");
        }

        return out;
    }

    /**
     * Returns the byte-value of a base64 encoding character.
     * Throws exception if the character is invalid.
     */
    private static int decodeChar(char c) throws Exception {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }

        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }

        if (c >= '0' && c <= '9') {
            return c - '0' + 26 + 26;
        }

        switch (c) {
            case '+':
                return 62;

            case '/':
                return 63;

            case '=': // this is an artificial case
                return 0;

            default:
                throw new Exception("unexpected code: " + c);
        }
    }

    /**
     * Decode a base64-encoded String and return the representation
     * as a byte array.
     *
     * @throws Exception
     */
    public static byte[] decode(String str) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        decodeTo(str, os);

        return os.toByteArray();
    }

    /**
     * Decode a base64-encoded String and write the representation
     * to an OutputStream
     *
     * @throws Exception
     */
    private static void decodeTo(String str, OutputStream os) 
        throws Exception {
        int i = 0, len = str.length();

        while (true) {
            // Whitespace and control characters are skipped only between 4-char groups; inside a
            // group they throw, as does a trailing group shorter than 4 chars.
            while (i < len && str.charAt(i) <= ' ') {
                i++;
            }

            if (i == len) {
                break;
            }

            int tri = (decodeChar(str.charAt(i)) << 18) +
                (decodeChar(str.charAt(i + 1)) << 12) +
                (decodeChar(str.charAt(i + 2)) << 6) +
                (decodeChar(str.charAt(i + 3)));

            os.write((tri >> 16) & 255);

            // Padding ends decoding; anything after the first padded group is ignored.
            if (str.charAt(i + 2) == '=') {
                break;
            }

            os.write((tri >> 8) & 255);

            if (str.charAt(i + 3) == '=') {
                break;
            }

            os.write(tri & 255);

            i += 4;
        }
    }
}
