/*
 * Checks the helpers that read server addresses from the system configuration XML and the user's
 * address and number from a sign-in reply, including a refused reply.
 */
package app.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class RequestUtilTest {

    @Test
    public void readsTheSystemConfigAndTheSignIn() {
        String config = "<config><servers><ssi-app-sign-in>https://h/s</ssi-app-sign-in>"
                + "<sipc-proxy>h:8080</sipc-proxy><http-tunnel>https://h/t</http-tunnel></servers></config>";
        assertEquals("https://h/s", RequestUtil.getHost(config));
        assertEquals("h:8080", RequestUtil.getHostPort(config));
        String signIn = "<results><user uri=\"sip:123@fetion.com.cn;p=1\"/></results>";
        assertEquals("sip:123@fetion.com.cn;p=1", RequestUtil.getAddress(signIn));
        // The user name is the digits between sip: and @ in that uri.
        assertEquals("123", RequestUtil.getUserName(signIn));
    }

    @Test
    public void aRefusedSignInHasNoUser() {
        assertEquals("", RequestUtil.getAddress("<results status-code=\"401\"/>"));
        // A reply with no user element gives an empty address but a null name; null input also
        // gives null.
        assertNull(RequestUtil.getUserName("<results status-code=\"401\"/>"));
        assertNull(RequestUtil.getUserName(null));
    }
}
