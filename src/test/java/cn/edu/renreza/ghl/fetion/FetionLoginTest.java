package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.FetionStandIn;

public class FetionLoginTest {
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
    public void logsInShowsTheAccountAndLogsOut() throws Exception {
        StandIn.Events events = new StandIn.Events();
        Fetion fetion = StandIn.login(StandIn.ALICE, "secret1", events);
        events.await("LoginOk");
        assertTrue(fetion.isLogined());
        assertEquals("100000001", fetion.getFetionNum());
        assertEquals(server.getUser("100000001").uri(), fetion.getFetionSip());
        assertEquals(StandIn.ALICE, fetion.getPhoneNum());
        assertEquals("Alice", fetion.getPersonalInfo().get("nickname"));
        assertTrue(server.isOnline("100000001"));

        fetion.logout();
        for (int i = 0; i < 50 && server.isOnline("100000001"); i++) {
            Thread.sleep(100);
        }
        assertFalse(server.isOnline("100000001"));
    }

    @Test
    public void aSecondLoginOfTheAccountLogsTheFirstOut() throws Exception {
        StandIn.Events first = new StandIn.Events();
        Fetion one = StandIn.login(StandIn.CAROL, "secret3", first);
        Fetion two = StandIn.login(StandIn.CAROL, "secret3", new StandIn.Events());
        first.await("Registration");
        assertFalse(one.isLogined());
        assertTrue(two.isLogined());
        two.logout();
    }
}
