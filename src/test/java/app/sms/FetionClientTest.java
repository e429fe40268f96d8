/*
 * Checks that a send-to-self request made while another thread is still logging in waits for that
 * login and then succeeds, as reported by a SendSms2SelfResponse event.
 */
package app.sms;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.event.AppEvent;
import cn.edu.renreza.ghl.fetion.StandIn;

public class FetionClientTest extends StandIn {

    @Test
    public void aRequestMadeWhileAnotherThreadLogsInWaitsForTheLogin() throws Exception {
        final FetionClient carol = new FetionClient("13800000003", "secret3");
        final BlockingQueue<AppEvent> results = new LinkedBlockingQueue<AppEvent>();
        carol.addAppEventListener(e -> {
            if ("SendSms2SelfResponse".equals(e.getName())) {
                results.add(e);
            }
        });
        Thread login = new Thread(carol::sipLogin);
        login.start();
        // signed in over HTTPS; the SIP-C login has yet to come
        while (carol.getServerAddress() == null && login.isAlive()) {
            Thread.onSpinWait();
        }
        // Sent in the gap before the SIP-C login completes; it must be held until the login ends
        // rather than fail.
        carol.sendSmsToSelf("note to self");
        AppEvent result = results.poll(20, TimeUnit.SECONDS);
        assertEquals("true", result.getAttribute("result"));
        login.join(10000);
        carol.logout();
    }
}
