/*
 * Logs the three accounts in once per class, after StandIn's @BeforeClass has started the server,
 * and logs them out after all tests; the static queues carry leftover events from test to test.
 */
package cn.edu.renreza.ghl.fetion;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Alice and Bob, buddies of each other, and Carol, logged in to the stand-in.
 */
abstract class ThreeClients extends StandIn {
    static Events aliceEvents = new Events(), bobEvents = new Events(), carolEvents = new Events();
    static Fetion alice, bob, carol;

    @BeforeClass
    public static void logIn() {
        alice = login(ALICE, "secret1", aliceEvents);
        bob = login(BOB, "secret2", bobEvents);
        carol = login(CAROL, "secret3", carolEvents);
    }

    @AfterClass
    public static void logOut() {
        alice.logout();
        bob.logout();
        carol.logout();
    }
}
