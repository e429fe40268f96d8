package cn.edu.renreza.ghl.fetion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.FetionStandIn;

/**
 * Base of the tests that talk to the stand-in server, on the ports config.ini names; collects
 * app events.
 */
public abstract class StandIn {
    static final String ALICE = "13800000001", BOB = "13800000002", CAROL = "13800000003";
    protected static FetionStandIn server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The users file path is relative, so tests must run from a directory beside stubs.
        server = new FetionStandIn(new File("../stubs/users.txt"), 18443, 18080);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    static Fetion login(String mobile, String password, Events events) {
        Fetion fetion = new Fetion(mobile, password);
        // The listener goes on before login so that no event of the login is missed.
        fetion.addAppLitener(events);
        fetion.login();
        return fetion;
    }

    static class Events implements IFetionAppEventListener {
        final List<FetionAppEvent> events = new ArrayList<FetionAppEvent>();

        public synchronized void process(FetionAppEvent event) {
            events.add(event);
            notifyAll();
        }

        FetionAppEvent await(String name) throws InterruptedException {
            return await(name, null, null);
        }

        /** Takes the first event of that name (and attribute value) that came, waiting up to 20 s. */
        synchronized FetionAppEvent await(String name, String key, Object value) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                for (FetionAppEvent e : events) {
                    // When a key is given, value must not be null, since value.equals is called on
                    // it.
                    if (name.equals(e.getName()) && (key == null || value.equals(e.getAttribute(key)))) {
                        // Removing inside the loop works only because the method returns at once;
                        // a second await for the same name needs a new event.
                        events.remove(e);
                        return e;
                    }
                }
                // At least 1 ms, since wait(0) would wait with no time limit.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            throw new AssertionError("no " + name + " event");
        }
    }
}
