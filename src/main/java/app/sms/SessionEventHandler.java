/*
 * Writes the text of each received message, after a separator line, to a diagnostic logger of its
 * own whose name includes the user id.
 */
package app.sms;

import app.config.DiagLog;
import app.config.DiagLogger;
import app.event.AppEventWrapper;
import app.event.RequestWriter;
import app.net.sip.socket.SipMessage;

class SessionEventHandler implements RequestWriter
{
    private FetionClient client = null;
    private DiagLogger logger = null;
    
    public SessionEventHandler(FetionClient fetionClient)
    {
        this.logger = new DiagLogger(DiagLog.getName(), "Fetion_received_" + fetionClient.getUserId(),
                DiagLog.getLevel());
        logger.start();
        // The logger is started and then disabled, so it is in the disabled state before any
        // message is logged.
        logger.setEnabled(false);
        this.client = fetionClient;
        logger.log(5, "##############" + client.getUserId() + "###################");
    }
    
    @Override
    public void onEvent(AppEventWrapper d)
    {
        SipMessage msg = (SipMessage) d.getSource();
        logger.log(3, "\r\n-----------------\u2606-------------------- \r\n" + msg.toString());
    }
    
}
