/*
 * Tests IniConfig against temporary INI files. It covers typed reads with defaults, what happens
 * when the file is missing, and in-place rewriting of one key by setValue and replaceValue. It
 * also covers the helpers that turn strings into URLs and find files on the class path. Each test
 * writes its own file, so the tests do not depend on one another.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class IniConfigTest {

    private static File ini(String text) throws Exception {
        File file = File.createTempFile("test", ".ini");
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void readsTypedValuesBySectionAndKey() throws Exception {
        // Mixed \r\n and \n line ends, a line of blanks and a blank value are all part of what is
        // read.
        IniConfig config = IniConfig.open(ini("[Main]\r\nName=fetion\n  \t\nport=80\nbad=x1\nFlag=TRUE\nblank=  \n[END]\n"
                + "[LOCALE]\nLanguage=fr\n").getPath());
        // Section and key names match whatever their case.
        assertEquals("fetion", config.getString("main", "NAME"));
        assertEquals("fetion", config.getStringOrDefault("Main", "name", "d"));
        // A value of only blanks counts as missing, so the default comes back.
        assertEquals("d", config.getString("Main", "blank", "d"));
        assertEquals("d", config.getString("Main", "none", "d"));
        assertNull(config.getString("Other", "name"));
        assertEquals(80L, config.getLong("Main", "port", 1L));
        // "x1" is not a number, so the default 1 comes back.
        assertEquals(1, config.getInt("Main", "bad", 1));
        assertTrue(config.getBoolean("Main", "flag", false));
        // A missing key in an existing section gives false here, even though the default is true.
        assertFalse(config.getBoolean("Main", "none", true));
        assertEquals("fr", config.getLocale().getLanguage());
        // Five keys: Name, port, bad, Flag and blank; the line of blanks adds none.
        assertEquals(5, config.getSection("MAIN").size());
        // Three headers appear, but the empty [END] section is not one of the two counted.
        assertEquals(2, config.getSections().size());
    }

    @Test
    public void aMissingFileGivesTheDefaults() throws Exception {
        IniConfig config = IniConfig.open("no/such/config.ini");
        assertEquals("d", config.getString("Main", "name", "d"));
        assertEquals(7, config.getInt("Main", "port", 7));
        assertTrue(config.getBoolean("Main", "flag", true));
    }

    @Test(expected = Exception.class)
    public void aMissingFileHasNoSections() throws Exception {
        // Unlike the reads that take a default, the two-argument getString throws when no file was
        // read.
        IniConfig.open("no/such/config.ini").getString("Main", "name");
    }

    @Test
    public void setValueRewritesAnExistingKeyOnly() throws Exception {
        File file = ini("top=1\r\n[a]\r\nk=v\r\n[b]\r\nk=old\r\n");
        assertTrue(IniConfig.setValue(file.getPath(), "B", "K", "new"));
        IniConfig config = IniConfig.open(file.getPath());
        assertEquals("new", config.getString("b", "k"));
        assertEquals("v", config.getString("a", "k"));
        // A key that is not already present is not added.
        assertFalse(IniConfig.setValue(file.getPath(), "b", "absent", "x"));
        assertFalse(IniConfig.setValue("no/such.ini", "b", "k", "x"));
        // setValue writes the platform's line ends: a second rewrite must find its key again
        assertTrue(IniConfig.setValue(file.getPath(), "a", "k", "w"));
        assertEquals("w", IniConfig.open(file.getPath()).getString("a", "k"));
        // A null section means the lines before any header.
        assertEquals("top=2\nx", IniConfig.replaceValue(new StringBuffer("top=1\nx"), null, "top", "2"));
        // a key only in a later section is not the wanted one's; a line of blanks is passed over
        assertNull(IniConfig.replaceValue(new StringBuffer("[a]\nk=v\n[b]\nn=1\n"), "a", "n", "2"));
        assertNull(IniConfig.replaceValue(new StringBuffer("[a]\nk=v\n"), null, "k", "w"));
        assertEquals("[a]\n  \nk=w\n", IniConfig.replaceValue(new StringBuffer("[a]\n  \nk=v\n"), "a", "k", "w"));
    }

    @Test
    public void toUrlTakesAUrlOrAPath() throws Exception {
        assertEquals("http://h/p", IniConfig.toUrl("http://h/p").toString());
        // A string without a scheme is taken as a file path and made absolute against the working
        // directory.
        assertEquals(new File("a/b").getAbsoluteFile().toURI().getPath(), IniConfig.toUrl("a/b").getPath());
    }

    @Test
    public void findsTheDatabaseListsOnTheClassPath() {
        assertTrue(IniConfig.findDatabases().toString().contains("database/test.list"));
    }
}
