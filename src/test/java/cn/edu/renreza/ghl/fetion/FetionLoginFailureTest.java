package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertFalse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.FetionStandIn;

/**
 * A refused sign-in leaves login() waiting, so this class has a JVM of its own.
 */
public class FetionLoginFailureTest {
    private static FetionStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandIn.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void aWrongPasswordDispatchesLoginFaile() throws Exception {
        StandIn.Events events = new StandIn.Events();
        final Fetion fetion = new Fetion(StandIn.BOB, "wrong");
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
