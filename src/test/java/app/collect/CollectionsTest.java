/*
 * Tests three helpers. SoftValueMap is checked against the Map contract and ListUtils for its list
 * operations on small string lists. VersionInfo.main is checked for the first line it prints, read
 * by redirecting System.out.
 */
package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.config.VersionInfo;

public class CollectionsTest {

    @Test
    public void softValueMapActsAsAMap() {
        SoftValueMap map = new SoftValueMap();
        assertNull(map.put("a", "1"));
        // put returns the value it replaced, so the first put of a key gives null.
        assertEquals("1", map.put("a", "2"));
        map.put("b", "3");
        assertEquals("2", map.get("a"));
        assertTrue(map.containsKey("b"));
        assertTrue(map.containsValue("3"));
        assertFalse(map.containsValue("1"));
        assertEquals(2, map.size());
        SoftValueMap same = new SoftValueMap();
        same.putAll(map);
        assertEquals(map, same);
        assertEquals(map, map);
        // values that are not Comparable, one per entry
        map.put("c", new Object());
        map.put("d", "2");
        assertEquals(4, map.values().size());
        map.remove("c");
        map.remove("d");
        assertEquals("3", map.remove("b"));
        // The remaining value is a string literal the class keeps reachable, so expunging must not
        // drop it.
        map.expungeStaleEntries();
        assertEquals(1, map.size());
        map.clear();
        assertTrue(map.isEmpty());
    }

    @Test
    public void listUtilsKeepOrderAndDuplicates() {
        List<String> a = Arrays.asList("a", "a", "b"), b = Arrays.asList("a", "c");
        // One "a" in b meets one of the two in a, so the result holds a single "a".
        assertEquals(Arrays.asList("a"), ListUtils.intersection(a, b));
        // Each element of b cancels one equal element of a, which leaves one "a".
        assertEquals(Arrays.asList("a", "b"), ListUtils.difference(a, b));
        assertEquals(Arrays.asList("a", "a", "b", "a", "c"), ListUtils.concatenate(a, b));
        assertEquals(Arrays.asList("a", "d"), ListUtils.symmetricDifference(Arrays.asList("a", "b", "c"), Arrays.asList("b", "c", "d")));
    }

    @Test
    public void versionInfoPrintsItsVersion() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            VersionInfo.main(new String[0]);
        } finally {
            // Restored in finally, so a main that fails does not leave later output captured.
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("Version: " + VersionInfo.VERSION));
    }
}
