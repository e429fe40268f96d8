/*
 * Checks logging in two ways. The shared DiagLog is tested as a FetionClient sets it up from the
 * logLevel system property. A DiagLogger's level, detail, stack trace and enabled rules are
 * checked by reading back the file it writes.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import app.sms.FetionClient;

public class DiagLogTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void theClientLogsWhereTheSettingsSay() throws Exception {
        // Set before the client is built so that the level turns out as 1; the property stays set
        // for the rest of the JVM.
        System.setProperty("logLevel", "1");
        new FetionClient("13800000009", "x");
        assertEquals("../log/", DiagLog.getName());
        assertEquals(1, DiagLog.getLevel());
        DiagLog.log(0, "below the level");
        DiagLog.log(1, "at the level");
        String text = read(new File("../log/Fetion.log"));
        assertTrue(text.contains("at the level"));
        assertFalse(text.contains("below the level"));
    }

    @Test
    public void aLoggerWritesAtOrAboveItsLevelWhileEnabled() throws Exception {
        File dir = Files.createTempDirectory("logs").toFile();
        DiagLogger logger = new DiagLogger(dir.getPath(), "t", 3);
        logger.start();
        // Below the level 3 given above, so it is dropped.
        logger.log(2, "two");
        logger.log(3, "three", "detail");
        logger.log(5, "five", new IllegalStateException("boom"));
        logger.setEnabled(false);
        logger.log(5, "disabled");
        logger.close();
        String text = read(new File(dir, "t.log"));
        assertFalse(text.contains("two"));
        assertTrue(text.contains("three detail"));
        // The first line of the stack trace is the exception's toString.
        assertTrue(text.contains("java.lang.IllegalStateException: boom"));
        assertFalse(text.contains("disabled"));
    }
}
