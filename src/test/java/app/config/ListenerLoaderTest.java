/*
 * Tests how listener plug-ins named in XML are found and loaded into a FetionClient. The main test
 * runs a local server, rewrites a jar on the class path and runs ListenerLoader twice. It then
 * drives the client so that only the RecordingWriters added to it get traffic. The static
 * RecordingWriter.CREATED list records every instance in the order it was created.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import app.sms.FetionClient;
import standin.FetionStandIn;

public class ListenerLoaderTest {

    /** Writes the plug-in jar on the class path anew, naming RecordingWriters under these ids. */
    private static void writeListenerJar(String... ids) throws Exception {
        // The jar's path comes from the listenerJar system property, so the test throws when that
        // property is not set.
        File jar = new File(System.getProperty("listenerJar")), written = new File(jar + ".new");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(written))) {
            out.putNextEntry(new JarEntry("META-INF/"));
            out.putNextEntry(new JarEntry("META-INF/listeners.xml"));
            out.write("<Listeners>".getBytes());
            for (String id : ids) {
                out.write(("<Listener name=\"" + id + "\" className=\"app.config.RecordingWriter\"/>").getBytes());
            }
            out.write("</Listeners>".getBytes());
        }
        // Written beside the jar and then moved over it, so the loader never reads a half-written
        // jar.
        Files.move(written.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void awaitCreated(int count) throws InterruptedException {
        // Polls for up to about ten seconds and never fails by itself; the assertions that follow
        // do.
        for (int i = 0; i < 100 && RecordingWriter.CREATED.size() < count; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void loadsTheListenersNamedOnTheClassPathIntoTheClient() throws Exception {
        FetionStandIn server = new FetionStandIn(new File("../stubs/users.txt"), 18443, 18080);
        // Started before anything connects, and stopped in finally so that a failing assertion
        // leaves no server running.
        server.start();
        try {
            writeListenerJar("inJar");
            FetionClient client = new FetionClient("13800000003", "secret3");
            new ListenerLoader(client).start();
            // Three writers come from one jar entry, so the other two come from listener files
            // elsewhere on the class path.
            awaitCreated(3);
            // a changed jar is read again: its new id is added, the known one is not added twice
            writeListenerJar("inJar", "newInJar");
            new ListenerLoader(client).start();
            awaitCreated(5);
            // Login and a presence change give the added writers something to record, and the
            // pause lets it reach them.
            client.sipLogin();
            client.setPresence("400");
            Thread.sleep(1000);
            // both entries named "recorder" are created, but only the first is added to the client
            assertEquals(5, RecordingWriter.CREATED.size());
            // Even indexes are the writers added to the client; odd ones are the duplicates that
            // were created but not added.
            assertFalse(RecordingWriter.CREATED.get(0).seen.isEmpty());
            assertTrue(RecordingWriter.CREATED.get(1).seen.isEmpty());
            assertFalse(RecordingWriter.CREATED.get(2).seen.isEmpty());
            assertTrue(RecordingWriter.CREATED.get(3).seen.isEmpty());
            assertFalse(RecordingWriter.CREATED.get(4).seen.isEmpty());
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
        // b.xml only nests Listeners and c.txt is not an .xml file, so only a.xml is found.
        assertEquals(1, found.get("Listeners").size());
        assertTrue(found.get("Listeners").iterator().next().toString().endsWith("a.xml"));
        // A folder that does not exist gives an empty map rather than an error.
        assertTrue(IniConfig.findConfigures(new File(dir, "none"), "Listeners").isEmpty());
    }

    @Test
    public void theBaseDirOfAJarIsItsFolderAndOfAFolderTheClassPathRoot() throws Exception {
        URL inFolder = IniConfig.class.getClassLoader().getResource("META-INF/listeners.xml");
        assertEquals(new File(inFolder.toURI()).getParentFile().getParentFile(),
                IniConfig.getBaseDir(inFolder, "META-INF").getAbsoluteFile());
        URL inJar = new URL("jar:file:/opt/lib/x.jar!/META-INF/listeners.xml");
        // For a jar: URL, the base is the folder holding the jar, taken from the path before "!/".
        assertEquals(new File("/opt/lib"), IniConfig.getBaseDir(inJar, "META-INF"));
    }

    @Test
    public void listenerConfigsAreEqualByNameAndClass() throws Exception {
        ListenerConfig a = config("<Listener name=\"n\" className=\"C\" reloadable=\"TRUE\"/>");
        ListenerConfig b = config("<Listener name=\"n\" className=\"C\"/>");
        // "TRUE" counts as true, so case is ignored; without the attribute the value is false.
        assertTrue(a.isReloadable());
        assertFalse(b.isReloadable());
        // Equal even though reloadable differs, because only name and class count.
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
        // The captured text is passed as the message, so a failure shows what was printed.
        assertTrue(buf.toString(), buf.toString().trim().endsWith("META-INF/qq.xml"));
    }
}
