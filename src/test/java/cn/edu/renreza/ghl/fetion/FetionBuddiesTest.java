/*
 * Runs buddy-list and presence operations among three logged-in clients provided by ThreeClients:
 * adding, accepting, refusing and removing buddies, and setting presence and signature. Results
 * are checked through events awaited per client, through the server's stored buddy lists, and
 * through each client's contact list, which listed polls because it updates asynchronously.
 */
package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.xml.xpath.XPathConstants;

import org.junit.Test;

import app.config.XmlHelper;
import app.net.sip.socket.SipMessage;

public class FetionBuddiesTest extends ThreeClients {

    private static String uri(String number) {
        return server.getUser(number).uri();
    }

    /** The AddBuddyResponse for that uri that says "true" (a No Subscription reply comes first). */
    private static FetionAppEvent added(Events events, String buddyUri) throws Exception {
        FetionAppEvent e = events.await("AddBuddyResponse", "buddyUri", buddyUri);
        // Recursion skips each AddBuddyResponse for that uri whose result is not true until one
        // says true.
        return "true".equals(e.getAttribute("result")) ? e : added(events, buddyUri);
    }

    /** Waits until the client's buddy list holds that uri or, when wanted is false, no longer does. */
    private static boolean listed(Fetion fetion, String uri, boolean wanted) throws Exception {
        // Starting from the opposite of wanted makes the loop check at least once.
        boolean holds = !wanted;
        for (int i = 0; i < 100 && holds != wanted; i++) {
            holds = false;
            for (Contact c : fetion.getContacts()) {
                holds |= uri.equals(c.getUri());
            }
            // No sleep once the wanted state is reached; after 100 tries, about ten seconds, the
            // loop gives up and returns what it last saw.
            Thread.sleep(holds == wanted ? 0 : 100);
        }
        return holds;
    }

    @Test
    public void addingARegisteredMobileAsksTheOtherWhoAgrees() throws Exception {
        // The description holds quotes and angle brackets, which must reach the other client
        // unchanged.
        alice.addBuddy(CAROL, "say \"hello\" <3");
        added(aliceEvents, uri("100000003"));
        assertTrue(listed(alice, uri("100000003"), true));

        FetionAppEvent asked = carolEvents.await("OtherAddMe", "otherUri", uri("100000001"));
        assertEquals("say \"hello\" <3", asked.getAttribute("desc"));
        // Agreeing must add alice to carol's contact list and to carol's buddies on the server.
        carol.agreeAdded((String) asked.getAttribute("otherUri"));
        assertTrue(listed(carol, uri("100000001"), true));
        assertTrue(server.getUser("100000003").getBuddies().contains(uri("100000001")));
    }

    @Test
    public void refusingLeavesThemApart() throws Exception {
        bob.addBuddy(CAROL, "hi");
        carolEvents.await("OtherAddMe", "otherUri", uri("100000002"));
        carol.denyAdded(uri("100000002"));
        // No event is awaited for a refusal, so a fixed pause gives the server time to handle it.
        Thread.sleep(500);
        assertFalse(server.getUser("100000003").getBuddies().contains(uri("100000002")));
        assertFalse(server.getUser("100000002").getBuddies().contains(uri("100000003")));
    }

    @Test
    public void addsAndRemovesAMobileBuddy() throws Exception {
        // A number with no account behind it is stored as a tel: uri.
        bob.addBuddy("13900000000", "");
        added(bobEvents, "tel:13900000000");
        assertTrue(listed(bob, "tel:13900000000", true));
        assertTrue(server.getUser("100000002").getBuddies().contains("tel:13900000000"));
        bob.removeBuddy("13900000000");
        FetionAppEvent removed = bobEvents.await("DeleteBuddyResponse");
        assertEquals("true", removed.getAttribute("result"));
        assertFalse(server.getUser("100000002").getBuddies().contains("tel:13900000000"));
    }

    @Test
    public void removesABuddyAndNothingForAnUnknownOrEmptyAccount() throws Exception {
        // An empty or unknown account sends nothing and returns null.
        assertNull(alice.removeBuddy(""));
        assertNull(alice.removeBuddy("100000999"));
        alice.removeBuddy("100000002");
        FetionAppEvent removed = aliceEvents.await("DeleteBuddyResponse");
        assertEquals("true", removed.getAttribute("result"));
        assertEquals(uri("100000002"), removed.getAttribute("buddyUri"));
        assertFalse(server.getUser("100000001").getBuddies().contains(uri("100000002")));
        // listed with wanted false returns the last state it saw, so false means the uri has left
        // alice's contacts.
        assertFalse(listed(alice, uri("100000002"), false));
    }

    @Test
    public void setsPresenceAndSignature() throws Exception {
        // Both calls return the request text they sent, so its body can be checked directly.
        assertTrue(bob.setPresence("100").contains("<basic value=\"100\" />"));
        assertTrue(bob.updateImpresa("busy today").contains("impresa=\"busy today\""));
        // The pause lets the server apply both updates before its stored state is read.
        Thread.sleep(500);
        assertEquals("100", server.getUser("100000002").getPresence());
        assertEquals("busy today", server.getUser("100000002").getImpresa());
        String sent = bob.updateImpresa("\"off\" <b>");
        // Reading the attribute back with XPath shows that quotes and markup in the signature
        // arrive intact once the body is parsed.
        assertEquals("\"off\" <b>", XmlHelper.evaluate(SipMessage.parse(sent).getBody(), "UTF-8", "//personal/@impresa", XPathConstants.STRING));
    }
}
