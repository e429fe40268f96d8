package cn.edu.renreza.ghl.fetion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FetionLoginTest extends StandIn {

    @Test
    public void logsInShowsTheAccountAndLogsOut() throws Exception {
        Events events = new Events();
        Fetion fetion = login(ALICE, "secret1", events);
        events.await("LoginOk");
        assertTrue(fetion.isLogined());
        assertEquals("100000001", fetion.getFetionNum());
        assertEquals(server.getUser("100000001").uri(), fetion.getFetionSip());
        assertEquals(ALICE, fetion.getPhoneNum());
        assertEquals("Alice", fetion.getPersonalInfo().get("nickname"));
        assertTrue(server.isOnline("100000001"));

        fetion.logout();
        // The logout reaches the server after logout returns, so the check polls up to 50 × 100
        // ms, that is 5 s.
        for (int i = 0; i < 50 && server.isOnline("100000001"); i++) {
            Thread.sleep(100);
        }
        assertFalse(server.isOnline("100000001"));
        assertFalse(fetion.isLogined());

        fetion.login();
        events.await("LoginOk");
        assertTrue(server.isOnline("100000001"));
        fetion.logout();
    }

    @Test
    public void aSecondLoginOfTheAccountLogsTheFirstOut() throws Exception {
        Events first = new Events();
        Fetion one = login(CAROL, "secret3", first);
        Fetion two = login(CAROL, "secret3", new Events());
        first.await("Registration");
        assertFalse(one.isLogined());
        assertTrue(two.isLogined());
        two.logout();
    }
}
