package app.net.sip.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RequestFactoryTest {

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Two upper-case hex digits per byte, matching the [0-9A-F] pattern used to parse the
            // digest.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void loginAnswersTheNonceWithTheSha1SessDigest() throws Exception {
        String nonce = "0123456789ABCDEF0123456789ABCDEF";
        SipRequest login = RequestFactory.login("100", "pw", nonce);
        // The factory picks the cnonce itself, so it is taken from the A header along with the
        // response and used to rebuild the expected digest.
        Matcher m = Pattern.compile("response=\"([0-9A-F]+)\",cnonce=\"([0-9A-F]+)\"").matcher(login.getHeader("A"));
        assertTrue(login.getHeader("A"), m.find());

        ByteArrayOutputStream ha1 = new ByteArrayOutputStream();
        // The first hash is binary: the raw SHA-1 of user:realm:password with ":nonce:cnonce"
        // appended as text, and that whole byte string is hashed again.
        ha1.write(MessageDigest.getInstance("SHA-1").digest("100:fetion.com.cn:pw".getBytes("UTF-8")));
        ha1.write((":" + nonce + ":" + m.group(2)).getBytes("UTF-8"));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // h2 hashes the method and user as REGISTER:100; the final response hashes the hex text
        // h1:nonce:h2.
        String h1 = hex(sha1.digest(ha1.toByteArray())), h2 = hex(sha1.digest("REGISTER:100".getBytes("UTF-8")));
        String expected = hex(sha1.digest((h1 + ":" + nonce + ":" + h2).getBytes("UTF-8")));
        assertEquals(expected, m.group(1));
        assertEquals("100", login.getHeader("F"));
    }

    @Test
    public void theKeepAliveRegisterSharesTheLoginsCallId() {
        SipRequest first = RequestFactory.registerWithCaps("100");
        SipRequest keepAlive = RequestFactory.register("100");
        assertEquals(first.getHeader("I"), keepAlive.getHeader("I"));
        assertEquals("0", RequestFactory.registerWithXHeader("100").getHeader("X"));
    }
}
