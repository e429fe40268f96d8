package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import app.sms.FetionClient;
import standin.FetionStandIn;

public class ListenerLoaderTest {

    @Test
    public void loadsTheListenersNamedOnTheClassPathIntoTheClient() throws Exception {
        FetionStandIn server = new FetionStandIn(new File("../stubs/users.txt"), 18443, 18080);
        server.start();
        try {
            FetionClient client = new FetionClient("13800000003", "secret3");
            new ListenerLoader(client).start();
            for (int i = 0; i < 100 && RecordingWriter.CREATED.size() < 2; i++) {
                Thread.sleep(100);
            }
            client.sipLogin();
            client.setPresence("400");
            Thread.sleep(1000);
            // both entries named "recorder" are created, but only the first is added to the client
            assertEquals(2, RecordingWriter.CREATED.size());
            assertFalse(RecordingWriter.CREATED.get(0).seen.isEmpty());
            assertTrue(RecordingWriter.CREATED.get(1).seen.isEmpty());
            client.logout();
        } finally {
            server.stop();
        }
    }

    @Test
    public void onlyXmlWhoseRootIsAskedForIsFound() throws Exception {
        File dir = Files.createTempDirectory("conf").toFile();
        Files.write(new File(dir, "a.xml").toPath(), "<Listeners/>".getBytes());
        Files.write(new File(dir, "b.xml").toPath(), "<Other><Listeners/></Other>".getBytes());
        Files.write(new File(dir, "c.txt").toPath(), "<Listeners/>".getBytes());
        Map<String, Collection<URL>> found = IniConfig.findConfigures(dir, "Listeners");
        assertEquals(1, found.get("Listeners").size());
        assertTrue(found.get("Listeners").iterator().next().toString().endsWith("a.xml"));
        assertTrue(IniConfig.findConfigures(new File(dir, "none"), "Listeners").isEmpty());
    }

    @Test
    public void theBaseDirOfAJarIsItsFolderAndOfAFolderTheClassPathRoot() throws Exception {
        URL inFolder = IniConfig.class.getClassLoader().getResource("META-INF/listeners.xml");
        assertEquals(new File(inFolder.toURI()).getParentFile().getParentFile(),
                IniConfig.getBaseDir(inFolder, "META-INF").getAbsoluteFile());
        URL inJar = new URL("jar:file:/opt/lib/x.jar!/META-INF/listeners.xml");
        assertEquals(new File("/opt/lib"), IniConfig.getBaseDir(inJar, "META-INF"));
    }

    @Test
    public void listenerConfigsAreEqualByNameAndClass() throws Exception {
        ListenerConfig a = config("<Listener name=\"n\" className=\"C\" reloadable=\"TRUE\"/>");
        ListenerConfig b = config("<Listener name=\"n\" className=\"C\"/>");
        assertTrue(a.isReloadable());
        assertFalse(b.isReloadable());
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertFalse(a.equals(config("<Listener name=\"n\" className=\"D\"/>")));
    }

    private static ListenerConfig config(String xml) throws Exception {
        return new ListenerConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes())).getDocumentElement());
    }

    @Test
    public void mainPrintsTheQQListenerFiles() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            IniConfig.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().trim().endsWith("META-INF/qq.xml"));
    }
}
