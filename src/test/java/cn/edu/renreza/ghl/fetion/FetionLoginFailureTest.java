package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * A refused sign-in leaves login() waiting, so this class has a JVM of its own.
 */
public class FetionLoginFailureTest extends StandIn {

    @Test
    public void aWrongPasswordDispatchesLoginFaile() throws Exception {
        Events events = new Events();
        final Fetion fetion = new Fetion(BOB, "wrong");
        fetion.addAppLitener(events);
        Thread login = new Thread(fetion::login);
        login.setDaemon(true);
        login.start();
        events.await("LoginFaile");
        Thread.sleep(1000);
        assertFalse(fetion.isLogined());
        assertFalse(server.isOnline("100000002"));
    }
}
