/*
 * Turns incoming SIP message requests into application events for the client. onEvent checks the
 * request's first line, then dispatches either a system-message event or a regular message event
 * carrying the sender URI, the matching contact, that contact's attributes and the body. Each
 * handled request is afterwards written to a per-user diagnostic logger. Both lookup helpers scan
 * the client's contact list linearly by URI.
 */
package app.sms;

import app.config.DiagLog;
import app.config.DiagLogger;
import app.event.AppEvent;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import app.net.sip.socket.SipMessage;
import fetion.model.FetionContact;

import java.util.HashMap;
import java.util.Map;

class SmsReceiver implements RequestWriter {

    private DiagLogger logger = null;
    private FetionClient client = null;
    private boolean recode = false;

    /**
     * The logger is named after the client's user id, and a RecodeSms system property of true
     * replaces the configured level with 0; the logger is started and then disabled.
     */
    public SmsReceiver(FetionClient fetionClient) {
        client = fetionClient;
        int level = DiagLog.getLevel();
        if (Boolean.parseBoolean(System.getProperty("RecodeSms", "false"))) {
            level = 0;
        }
        logger = new DiagLogger(
                DiagLog.getName(),
                "SMS_" + fetionClient.getUserId(),
                level);
        logger.start();
        logger.setEnabled(false);
    }

    public void onEvent(AppEventWrapper wrapper) {
        SipMessage evt = (SipMessage) wrapper.getSource();
        // only incoming message requests are handled
        if (evt.getFirstLine().startsWith("M")) {
            String fromUri = evt.getHeader("F");
            String sender = null;
            if ("system-message".equals(evt.getHeader("N"))) {
                sender = "system-message";
                AppEvent e2 = new AppEvent(AppEvent.SourceType.PACKET, "ReceiveSystemMessage", evt);
                e2.setDescription("接收到系统消息.....");
                client.dispatchEvent(e2);
            } else {
                // resolveName returns the URI itself when no contact matches, so sender stays null
                // only when the F header is absent.
                String senderCard = resolveName(fromUri);
                sender = fromUri;
                if (senderCard != null && !senderCard.isEmpty()) {
                    sender = senderCard;
                }
                AppEvent e2 = new AppEvent(AppEvent.SourceType.PACKET, "ReceiveMessage", evt);
                e2.setAttribute("senderUri", evt.getHeader("F"));
                FetionContact contact = findContact(evt.getHeader("F"));
                // Contact attributes are merged after senderUri and sender are set, so same-named
                // keys overwrite those two, while message is set afterwards and always wins.
                Map additional = new HashMap<>();
                if (contact != null && contact.getAttributes() != null) {
                    additional.putAll(contact.getAttributes());
                }
                e2.setAttribute("sender", contact);
                e2.getAttributes().putAll(additional);
                e2.setAttribute("message", evt.getBody());
                e2.setDescription("接收到消息.....");
                client.dispatchEvent(e2);
            }
            logger.log(5,
                    "\r\n"
                    + "---------------\u2606-[" + sender + "]-\u2606------------------"
                    + "\r\n"
                    + evt.toString());
        }

    }

    /**
     * Returns nickname(userId) of the first contact with an equal URI, e.g. nick and 42 give
     * nick(42); an unknown URI is returned unchanged.
     */
    private String resolveName(String uri) {
        if (uri == null) {
            return null;
        }
        String nameCard = uri;
        for (FetionContact contact : client.getContacts()) {
            if (uri.equals(contact.getUri())) {
                nameCard = contact.getNickname() + "(" + contact.getUserId() + ")";
                break;
            }
        }
        return nameCard;
    }

    /**
     * Returns the first contact whose URI equals uri, or null when none matches.
     */
    private FetionContact findContact(String uri) {
        if (uri == null) {
            return null;
        }
        FetionContact contact = null;
        for (FetionContact c2 : client.getContacts()) {
            if (uri.equals(c2.getUri())) {
                contact = c2;
                break;
            }
        }
        return contact;
    }
}
