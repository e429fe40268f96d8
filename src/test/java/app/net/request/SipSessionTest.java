/*
 * Drives a SipSession against the inherited server: one account logs in, sends a text to a second
 * client that is already logged in, and logs out, with the server's online state checked at each
 * step. It also covers a wrong password and the blocking socket's raw reply to a register that
 * carries no credentials.
 */
package app.net.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.event.AppEvent;
import app.net.sip.socket.RequestFactory;
import app.net.sip.socket.SipSocket;
import app.sms.FetionClient;
import cn.edu.renreza.ghl.fetion.StandIn;

public class SipSessionTest extends StandIn {

    @Test
    public void logsInThroughTheTunnelSendsATextAndLogsOut() throws Exception {
        FetionClient bob = new FetionClient("13800000002", "secret2");
        final BlockingQueue<AppEvent> events = new LinkedBlockingQueue<AppEvent>();
        bob.addAppEventListener(e -> {
            if ("ReceiveMessage".equals(e.getName())) {
                events.add(e);
            }
        });
        // The receiver has to be logged in before the text is sent, or the message event never
        // reaches its listener.
        bob.sipLogin();

        SipSession session = new SipSession("13800000001", "secret1");
        session.login();
        // The session's phone number 13800000001 is account 100000001 on the server.
        assertTrue(server.isOnline("100000001"));
        session.sendSms("100000002", "through the tunnel");
        // poll returns null after ten seconds with no event, which then fails the next assertion.
        AppEvent received = events.poll(10, TimeUnit.SECONDS);
        assertEquals("through the tunnel", received.getAttribute("message"));
        // The sender uri on the event must be the one the server holds for the sending account.
        assertEquals(server.getUser("100000001").uri(), received.getAttribute("senderUri"));
        session.logout();
        assertFalse(server.isOnline("100000001"));
        bob.logout();
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // A login with a bad password must not leave the account online.
        new SipSession("13800000003", "wrong").login();
        assertFalse(server.isOnline("100000003"));
    }

    @Test
    public void theBlockingSocketReturnsTheReply() {
        SipSocket socket = new SipSocket("127.0.0.1", 18080);
        // A register with no credentials is answered with a 401 challenge carrying a nonce, the
        // value that RequestFactory.login answers.
        String reply = socket.send(RequestFactory.registerWithCaps("100000003").toString());
        assertTrue(reply, reply.startsWith("SIP-C/2.0 401 Unauthoried"));
        assertTrue(reply, reply.contains("nonce=\""));
        // send returns null for a null request.
        assertNull(socket.send(null));
        socket.close();
    }
}
