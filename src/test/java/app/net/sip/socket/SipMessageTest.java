/*
 * Checks that SipMessage parses a first line, headers and body, that its toString output reparses
 * to the same headers and body, and that it handles bodies containing blank lines as well as
 * header-only and empty input.
 */
package app.net.sip.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SipMessageTest {

    @Test
    public void parsesAndWritesBackAMessage() {
        // The body is non-ASCII, so the round trip below also checks that the text survives
        // encoding.
        SipMessage msg = SipMessage.parse("SIP-C/2.0 200 OK\r\nI: 3\r\nQ: 2 S\r\nL: 6\r\n\r\n你好");
        assertEquals("SIP-C/2.0 200 OK", msg.getFirstLine());
        assertEquals("3", msg.getHeader("I"));
        assertEquals("2 S", msg.getHeader("Q"));
        assertEquals("你好", msg.getBody());

        SipMessage again = SipMessage.parse(msg.toString());
        assertEquals(msg.getHeaders(), again.getHeaders());
        assertEquals("你好", again.getBody());
        assertEquals("3" + "2 S", SipMessage.dialogKey(again));

        SipMessage twoParagraphs = SipMessage.parse("M 1 SIP-C/2.0\r\nI: 4\r\n\r\nfirst\r\n\r\nsecond: part");
        // Only the first blank line ends the headers; later blank lines and lines with a colon
        // stay in the body.
        assertEquals("first\r\n\r\nsecond: part", twoParagraphs.getBody());
        assertNull(twoParagraphs.getHeader("second"));
    }

    @Test
    public void headerOnlyMessageHasNoBody() {
        SipMessage msg = SipMessage.parse(new SipRequest("R").toString());
        assertEquals("R fetion.com.cn SIP-C/2.0", msg.getFirstLine());
        // A message with no body part gives a null body, not an empty string.
        assertNull(msg.getBody());
        // Empty input gives null rather than an empty message.
        assertNull(SipMessage.parse(""));
    }
}
