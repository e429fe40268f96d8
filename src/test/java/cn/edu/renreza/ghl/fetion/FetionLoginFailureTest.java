/*
 * Checks that a failed login ends cleanly. On a wrong password or a broken system-config url, the
 * client must dispatch LoginFaile, return from login and leave the account offline, and
 * SystemConfigClient must answer only under the certificate's host.
 */
package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import app.config.IniConfig;
import app.net.request.SystemConfigClient;

public class FetionLoginFailureTest extends StandIn {

    /** Logs in on another thread, which must dispatch LoginFaile and return. */
    private static Fetion failsToLogIn(String mobile, String password) throws Exception {
        Events events = new Events();
        final Fetion fetion = new Fetion(mobile, password);
        fetion.addAppLitener(events);
        // A daemon thread, so a login that never returns fails at the 10 s join instead of hanging
        // the run or keeping the JVM alive.
        Thread login = new Thread(fetion::login);
        login.setDaemon(true);
        login.start();
        events.await("LoginFaile");
        login.join(10000);
        assertFalse(login.isAlive());
        return fetion;
    }

    @Test
    public void aWrongPasswordDispatchesLoginFaileAndLoginReturns() throws Exception {
        Fetion fetion = failsToLogIn(BOB, "wrong");
        assertFalse(fetion.isLogined());
        assertFalse(server.isOnline("100000002"));

        // the login lock is free again for another account
        Fetion carol = login(CAROL, "secret3", new Events());
        assertTrue(carol.isLogined());
        carol.logout();
    }

    @Test
    public void aSystemConfigErrorEndsTheLoginAndOnlyTheNamedHostIsTrusted() throws Exception {
        Map<String, String> section = IniConfig.getInstance().getSection("SystemConfig");
        String url = section.get("url");
        section.put("url", url.replace("getsystemconfig", "missing"));
        try {
            failsToLogIn(CAROL, "secret3");
        } finally {
            section.put("url", url);
        }

        SystemConfigClient config = new SystemConfigClient(CAROL);
        assertNotNull(config.postData(url, "<config/>"));
        // the stand-in's certificate names 127.0.0.1 alone
        assertNull(config.postData(url.replace("127.0.0.1", "localhost"), "<config/>"));
    }
}
