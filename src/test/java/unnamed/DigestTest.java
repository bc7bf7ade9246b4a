package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import org.junit.Test;

public class DigestTest {

    private static String sha1Hex(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void sha1MatchesTheStandardDigestForAsciiAndNonAsciiInput() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Sha1Digest.getInstance().digest("abc"));
        // SOCKS5 bytestream address: SHA1(sid + requester JID + target JID), JIDs may hold any character.
        String address = "s1d" + "j\u00fcrgen@localhost/im" + "bob@localhost/\u00e9t\u00e9";
        assertEquals(sha1Hex(address.getBytes("UTF-8")), Sha1Digest.getInstance().digest(address));
        String block = "0123456789012345678901234567890123456789012345678901234\u00ff";
        assertEquals(sha1Hex(block.getBytes("UTF-8")), Sha1Digest.getInstance().digest(block));
    }

    @Test
    public void base64RoundTripsBinaryDataOfEveryLength() throws Exception {
        for (int length = 0; length < 200; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (i * 37 + length);
            }
            String text = Base64.encode(data);
            assertEquals(java.util.Base64.getMimeEncoder(60, "\r\n".getBytes()).encodeToString(data), text.trim());
            assertArrayEquals(Base64.decode(text), data);
        }
    }
}
