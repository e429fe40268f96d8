/*
 * Tests the embedded database start-up and its connection pool, the network server's lifecycle,
 * and that start-up stops waiting when the network port is unusable. writesAndReadsBack is the
 * shared probe: it creates a uniquely named table, inserts two rows, reads one back by id and
 * drops the table, so any connection that works passes it.
 */
package app.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import app.config.IniConfig;

public class DatabaseTest {

    private static void writesAndReadsBack(Connection c, String name) throws Exception {
        // The millisecond suffix keeps the name from clashing with a table left behind by an
        // earlier run that failed before its DROP.
        String table = name + System.currentTimeMillis();
        c.createStatement().execute("CREATE TABLE " + table + " (id INT, name VARCHAR(20))");
        PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
        for (int i = 1; i <= 2; i++) {
            insert.setInt(1, i);
            insert.setString(2, "name" + i);
            insert.executeUpdate();
        }
        // Selecting id 2 checks the second insert specifically, not whichever row happens to come
        // first.
        PreparedStatement select = c.prepareStatement("SELECT name FROM " + table + " WHERE id = ?");
        select.setInt(1, 2);
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        assertEquals("name2", rs.getString(1));
        rs.close();
        c.createStatement().execute("DROP TABLE " + table);
    }

    @Test
    public void startsTheEmbeddedDatabaseAndPoolsItsConnection() throws Exception {
        DatabaseStarter.start();
        // Comparing canonical files makes ../database and the property's own spelling of that
        // directory compare equal.
        assertEquals(new File("../database/").getCanonicalFile(),
                new File(System.getProperty("derby.system.home")).getCanonicalFile());
        ConnectionPool pool = ConnectionPool.getInstance();
        assertEquals(1, pool.size());
        // the pool's timer does not keep the JVM alive
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            assertTrue(t.getName(), !t.getName().startsWith("Timer-") || t.isDaemon());
        }
        Connection c = pool.getConnection();
        writesAndReadsBack(c, "embedded_rows");

        // a connection closed by its user is replaced when it comes back
        c.close();
        pool.releaseConnection(c);
        // The size stays at 1, so the closed connection is swapped for a new one rather than added
        // beside it.
        assertEquals(1, pool.size());
        Connection replaced = pool.getConnection();
        assertFalse(replaced.isClosed());
        pool.releaseConnection(replaced);
    }

    @Test
    public void theNetworkServerAnswersUntilShutDown() throws Exception {
        // Uses the same database directory as the embedded test, on port 15270.
        DerbyNetworkServer server = new DerbyNetworkServer(new File("../database/").getPath(), "localhost", 15270, false);
        server.start();
        // Polls every 100 ms, up to 100 times (ten seconds), because the server may not answer as
        // soon as start returns.
        for (int i = 0; i < 100 && !server.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.isAlive());
        // A separate pool of one connection that reaches the server through the client driver;
        // create=true in the URL creates the data database if it is absent.
        ConnectionPool pool = ConnectionPool.createPool("org.apache.derby.jdbc.ClientDriver",
                "jdbc:derby://localhost:15270/data;create=true", "app", "app", 1);
        writesAndReadsBack(pool.getConnection(), "net_rows");
        pool.closeAll();
        server.shutdown();
        assertFalse(server.isAlive());
    }

    @Test
    public void aNetworkServerThatCannotStartEndsTheWait() throws Exception {
        Map<String, String> derby = new HashMap<String, String>();
        derby.put("netmode", "true");
        derby.put("ip", "127.0.0.1");
        derby.put("port", "15271");
        IniConfig.getInstance().getSections().put("derby", derby);
        // Holding the port with a plain socket means the network server cannot bind to it.
        try (final ServerSocket taken = new ServerSocket(15271, 50, InetAddress.getByName("127.0.0.1"))) {
            // Accepts and immediately closes every connection so nothing on the port ever answers
            // like a database; accept throws once the socket closes at the end of the try, which
            // ends the loop.
            Thread other = new Thread(() -> {
                while (true) {
                    try {
                        taken.accept().close();
                    } catch (Exception e) {
                        return;
                    }
                }
            });
            other.setDaemon(true);
            other.start();
            // start runs on its own daemon thread so that, if it hangs, the JVM can still exit.
            Thread start = new Thread(DatabaseStarter::start);
            start.setDaemon(true);
            start.start();
            // start must return within 40 seconds instead of waiting forever on a server that
            // cannot start.
            start.join(40000);
            assertFalse(start.isAlive());
        } finally {
            IniConfig.getInstance().getSections().remove("derby");
        }
    }
}
