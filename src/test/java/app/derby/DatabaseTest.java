package app.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class DatabaseTest {

    private static void writesAndReadsBack(Connection c, String name) throws Exception {
        String table = name + System.currentTimeMillis();
        c.createStatement().execute("CREATE TABLE " + table + " (id INT, name VARCHAR(20))");
        PreparedStatement insert = c.prepareStatement("INSERT INTO " + table + " VALUES (?, ?)");
        for (int i = 1; i <= 2; i++) {
            insert.setInt(1, i);
            insert.setString(2, "name" + i);
            insert.executeUpdate();
        }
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
        assertEquals(new File("../database/").getCanonicalFile(),
                new File(System.getProperty("derby.system.home")).getCanonicalFile());
        ConnectionPool pool = ConnectionPool.getInstance();
        assertEquals(1, pool.size());
        Connection c = pool.getConnection();
        writesAndReadsBack(c, "embedded_rows");

        // a connection closed by its user is replaced when it comes back
        c.close();
        pool.releaseConnection(c);
        assertEquals(1, pool.size());
        Connection replaced = pool.getConnection();
        assertFalse(replaced.isClosed());
        pool.releaseConnection(replaced);
    }

    @Test
    public void theNetworkServerAnswersUntilShutDown() throws Exception {
        DerbyNetworkServer server = new DerbyNetworkServer(new File("../database/").getPath(), "localhost", 15270, false);
        server.start();
        for (int i = 0; i < 100 && !server.isAlive(); i++) {
            Thread.sleep(100);
        }
        assertTrue(server.isAlive());
        ConnectionPool pool = ConnectionPool.createPool("org.apache.derby.jdbc.ClientDriver",
                "jdbc:derby://localhost:15270/data;create=true", "app", "app", 1);
        writesAndReadsBack(pool.getConnection(), "net_rows");
        pool.closeAll();
        server.shutdown();
        assertFalse(server.isAlive());
    }
}
