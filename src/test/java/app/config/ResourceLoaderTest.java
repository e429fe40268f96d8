/*
 * Exercises the shared resource loader: string lookup and formatting with key-echo fallbacks,
 * per-service bundles that defer to a parent, path resolution and text reading, null results for
 * absent media, writes under the base directory that then win over class-path copies, locale
 * swapping, and the plugin class loader's directory scanning. Every test uses the one instance
 * from getInstance, so state such as the locale and any written file has to be put back before a
 * test ends.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;

import org.junit.Test;

public class ResourceLoaderTest {
    private final ResourceLoader core = ResourceLoader.getInstance();

    @Test
    public void looksUpAndFormatsTheCoreBundle() {
        assertEquals("OK", core.getString("button.ok"));
        // A missing key comes back as the key itself instead of throwing, unlike the raw bundle in
        // the next test.
        assertEquals("no.such.key", core.getString("no.such.key"));
        assertEquals("File a of b", core.format("format.file", new Object[] { "a", "b" }));
        // Too few arguments makes format return the key rather than a half-filled string: one
        // argument where the pattern above took two gives back format.file.
        assertEquals("format.file", core.format("format.file", new Object[] { "a" }));
        assertEquals(Arrays.asList("a", "b", "c"), core.tokenize("tokens"));
        // Because a missing key resolves to its own text, splitting "no.key" on "." yields no and
        // key.
        assertEquals(Arrays.asList("no", "key"), core.tokenize("no.key", "."));
        assertEquals("OK", ResourceLoader.getBundle().getString("button.ok"));
    }

    @Test(expected = MissingResourceException.class)
    public void theBundleThrowsForAMissingKey() {
        ResourceLoader.getBundle().getString("no.such.key");
    }

    @Test
    public void aServiceHasItsOwnBundleAndFallsBackToItsParent() {
        ResourceLoader abc = ResourceLoader.getService("abc");
        assertEquals("ABC service", abc.getString("service.title"));
        assertEquals("OK", abc.getString("button.ok"));
        // getService caches by name, so a second call returns the very same object.
        assertTrue(abc == ResourceLoader.getService("abc"));
        // A tool built with abc as its parent finds service.title through that parent.
        ResourceLoader none = ResourceLoader.getTool(abc, "none", null, null);
        assertEquals("ABC service", none.getString("service.title"));
    }

    @Test
    public void resolvesPathsWithDotsAndLocaleSuffixes() {
        // The x/.. pair and the ./ segment are collapsed before the lookup, leaving
        // resources/core/default.properties.
        URL url = core.resolvePath("resources/x/../core/./default.properties");
        assertTrue(String.valueOf(url), url.toString().endsWith("resources/core/default.properties"));
        // A path whose .. climbs above the root gives null, as does a file that does not exist.
        assertNull(core.resolvePath("../default.properties"));
        assertNull(core.resolvePath("resources/core/none.properties"));
        assertTrue(core.readCoreText("resources/core/default.properties").contains("button.ok=OK"));
        // tryReadCoreResource takes a name relative to resources/core, while readCoreText takes
        // the full path.
        assertTrue(core.tryReadCoreResource("default.properties").contains("tokens"));
        assertNull(core.readDatabaseText("none.txt"));
        // A blank string gives null instead of an exception.
        assertNull(ResourceLoader.resolveUrl(" "));
    }

    @Test
    public void missingImagesIconsAndFontsGiveNull() {
        assertNull(core.getImage("none.png"));
        // Repeated to show that a second miss on the same name is still null.
        assertNull(core.getImage("none.png"));
        assertNull(core.tryGetIcon("none.png"));
        assertNull(core.getIcon("none.png"));
        assertNull(core.getFont("none.ttf"));
        assertNull(core.tryGetFont("none.ttf"));
    }

    @Test
    public void writesFilesUnderTheBaseDirWhichComeBeforeTheClassPath() throws Exception {
        // Kept only for the cleanup in finally, where note.txt is deleted from it.
        File dir = new File(ResourceLoader.getBaseDir(), "resources/core");
        try {
            URL written = ResourceLoader.getInstance().writeFile("resources/core", "note.txt", "one".getBytes(), ResourceLoader.FLAG_NONE);
            // The file written under the base directory is the one getCoreResourceUrl finds for
            // note.txt.
            assertEquals(written, core.getCoreResourceUrl("note.txt"));
            assertEquals("one", core.tryReadCoreResource("note.txt"));
            // FLAG_APPEND adds to the existing bytes, so the file then reads onetwo.
            core.writeFile("resources/core", "note.txt", "two".getBytes(), ResourceLoader.FLAG_APPEND);
            assertEquals("onetwo", ResourceLoader.readUrl(written));
            try {
                // FLAG_STRICT alone refuses to overwrite an existing file with an IOException;
                // reaching the AssertionError means no exception was thrown.
                core.writeFile("resources/core", "note.txt", "x".getBytes(), ResourceLoader.FLAG_STRICT);
                throw new AssertionError("strict write over an existing file");
            } catch (IOException expected) {
            }
            try {
                // Combined with FLAG_APPEND, FLAG_STRICT requires that the file already exist.
                core.writeFile("resources/core", "none.txt", "x".getBytes(), ResourceLoader.FLAG_APPEND | ResourceLoader.FLAG_STRICT);
                throw new AssertionError("strict append to a missing file");
            } catch (IOException expected) {
            }
        } finally {
            // Deleting the file stops later lookups of note.txt from finding it ahead of the class
            // path.
            new File(dir, "note.txt").delete();
        }
    }

    @Test
    public void setLocaleGivesThePreviousOne() {
        // setLocale returns the locale in force before the call; the next call returning the same
        // value shows that null leaves the locale unchanged.
        Locale before = ResourceLoader.setLocale(null);
        assertEquals(before, ResourceLoader.setLocale(Locale.FRENCH));
        assertEquals("OK", core.getString("button.ok"));
        // Puts the original locale back, since the loader is shared with the other tests.
        assertEquals(Locale.FRENCH, ResourceLoader.setLocale(before));
    }

    @Test
    public void thePluginLoaderTakesADirectorysEntries() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("plugins").toFile();
        new File(dir, "a.jar").createNewFile();
        new File(dir, "b.jar").createNewFile();
        PluginClassLoader loader = new PluginClassLoader(PluginClassLoader.EMPTY_URLS);
        loader.addDirectory(dir.getPath());
        // A directory that does not exist is ignored rather than raising an error.
        loader.addDirectory(new File(dir, "none").getPath());
        // Both .jar files are counted although they are empty.
        assertEquals(2, loader.getLoaderURLs().length);
        // Entries added by addDirectory appear in getLoaderURLs but not in getURLs, which still
        // holds only the constructor's empty array.
        assertEquals(0, loader.getURLs().length);
        assertEquals(int.class, PluginClassLoader.getPrimitiveType("int"));
        // A name that is not a primitive gives null.
        assertNull(PluginClassLoader.getPrimitiveType("java.lang.String"));
    }
}
