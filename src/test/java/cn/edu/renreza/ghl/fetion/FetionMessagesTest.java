/*
 * Exercises logged-in sessions over the three clients ThreeClients keeps open: group and contact
 * lists, messages by number, sip uri and mobile, a refused message, a note to one's own phone, and
 * adding and removing listeners. Each await takes one matching event off a queue that all tests of
 * the class share.
 */
package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import fetion.model.FetionContact;

public class FetionMessagesTest extends ThreeClients {

    @Test
    public void listsTheBuddiesAndAsksAgainWithoutDuplicates() throws Exception {
        Map<?, ?> groups = (Map<?, ?>) aliceEvents.await("GetGroupListFinish").getAttribute("groups");
        assertTrue(groups.containsValue("我的好友"));
        aliceEvents.await("GetContactListFinish");
        // Waiting for ContactInfoUpdate too lets the nickname and mobile arrive before they are
        // read below.
        aliceEvents.await("ContactInfoUpdate");
        List<Contact> contacts = alice.getContacts();
        assertEquals(1, contacts.size());
        Contact b = contacts.get(0);
        assertEquals("100000002", b.getFetionNum());
        assertEquals(server.getUser("100000002").uri(), b.getUri());
        assertEquals("Bob", b.getNickName());
        assertEquals(BOB, b.getPhoneNum());
        assertEquals("我的好友", b.getGroupName());

        // A second fetch must update Bob's entry, not add another, so the size stays 1.
        alice.updateContacts();
        aliceEvents.await("GetContactListFinish");
        assertEquals(1, alice.getContacts().size());
    }

    /**
     * Checks both ends of one message: the receiver's event carries the text and the sender's uri,
     * and the sender's reply event carries result true and the id that sendSms returned.
     */
    private FetionAppEvent sendsTo(Fetion from, Events fromEvents, String to, Events toEvents) throws Exception {
        String id = from.sendSms(to, "hi " + to);
        FetionAppEvent received = toEvents.await("ReceiveMessage");
        assertEquals("hi " + to, received.getAttribute("message"));
        assertEquals(from.getFetionSip(), received.getAttribute("senderUri"));
        FetionAppEvent response = fromEvents.await("SendSmsResponse");
        assertEquals("true", response.getAttribute("result"));
        assertEquals(id, response.getAttribute("RequestId"));
        return response;
    }

    @Test
    public void sendsToABuddyByNumberUriAndMobileAndToANonBuddy() throws Exception {
        FetionContact receiver = (FetionContact) sendsTo(alice, aliceEvents, "100000002", bobEvents).getAttribute("receiver");
        assertEquals(server.getUser("100000002").uri(), receiver.getUri());
        sendsTo(alice, aliceEvents, server.getUser("100000002").uri(), bobEvents);
        sendsTo(alice, aliceEvents, BOB, bobEvents);
        sendsTo(alice, aliceEvents, CAROL, carolEvents);
    }

    @Test
    public void aReplyThatIsNotOkReportsFalse() throws Exception {
        alice.sendSms("sip:999@fetion.com.cn", "nobody");
        assertEquals("false", aliceEvents.await("SendSmsResponse").getAttribute("result"));
    }

    @Test
    public void sendsToOwnPhone() throws Exception {
        carol.sendSms2SelfPhone("note");
        assertEquals("true", carolEvents.await("SendSms2SelfResponse").getAttribute("result"));
    }

    @Test
    public void listenersSeeMessagesUntilRemoved() throws Exception {
        final List<FetionEvent> packets = new CopyOnWriteArrayList<FetionEvent>();
        IFetionPacketEventListener packetListener = packets::add;
        carol.addFetionPacketListener(packetListener);
        carol.addFetionPacketListener(null);
        carol.addListener(null);
        carol.setPresence("100");
        for (int i = 0; i < 50 && packets.isEmpty(); i++) {
            Thread.sleep(100);
        }
        FetionEvent packet = packets.get(0);
        assertEquals("SIP-C/2.0 200 OK", packet.getFirstLine());
        assertNotNull(packet.getHeader("I"));

        assertTrue(carol.removeFetionPacketListener(packetListener));
        Events removed = new Events();
        carol.addAppLitener(removed);
        assertTrue(carol.removeAppLitener(removed));
        packets.clear();
        carol.setPresence("400");
        carol.sendSms2SelfPhone("after");
        // Waiting for this reply on the still-registered queue shows the later traffic was
        // processed, so the empty lists below prove the removed listeners got none of it.
        carolEvents.await("SendSms2SelfResponse");
        assertTrue(packets.isEmpty());
        assertTrue(removed.events.isEmpty());
    }
}
