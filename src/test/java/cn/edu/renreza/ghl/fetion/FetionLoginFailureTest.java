package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FetionLoginFailureTest extends StandIn {

    @Test
    public void aWrongPasswordDispatchesLoginFaileAndLoginReturns() throws Exception {
        Events events = new Events();
        final Fetion fetion = new Fetion(BOB, "wrong");
        fetion.addAppLitener(events);
        Thread login = new Thread(fetion::login);
        login.setDaemon(true);
        login.start();
        events.await("LoginFaile");
        login.join(10000);
        assertFalse(login.isAlive());
        assertFalse(fetion.isLogined());
        assertFalse(server.isOnline("100000002"));

        // the login lock is free again for another account
        Fetion carol = login(CAROL, "secret3", new Events());
        assertTrue(carol.isLogined());
        carol.logout();
    }
}
