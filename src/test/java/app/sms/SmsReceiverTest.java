/*
 * Feeds a parsed system message straight to an SmsReceiver and checks that the client raises
 * ReceiveSystemMessage with the body as its Body attribute, instead of treating it as a buddy's
 * text.
 */
package app.sms;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.event.AppEvent;
import app.event.AppEventWrapper;
import app.net.sip.socket.SipMessage;

public class SmsReceiverTest {

    @Test
    public void aSystemMessageIsNotReadAsABuddysText() throws Exception {
        FetionClient client = new FetionClient("13800000009", "x");
        final BlockingQueue<AppEvent> events = new LinkedBlockingQueue<AppEvent>();
        client.addAppEventListener(events::add);
        // No network is involved: the message is wrapped as the event source, the form in which
        // SipSocketConnection hands messages to its writers.
        new SmsReceiver(client).onEvent(new AppEventWrapper(SipMessage.parse(
                "M sip:1@fetion.com.cn SIP-C/2.0\r\nN: system-message\r\nI: 7\r\nQ: 1 M\r\nL: 2\r\n\r\nhi")));
        AppEvent event = events.poll(5, TimeUnit.SECONDS);
        assertEquals("ReceiveSystemMessage", event.getName());
        assertEquals("hi", event.getAttribute("Body"));
    }
}
