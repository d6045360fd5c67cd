/*
 * Checks that a LoggerManagerAndroid built with a file, a layout pattern and a level sends records
 * at or above that level to both the file and logcat, and drops records below it from both. The
 * @After method builds one with the no-argument constructor to put the default setup back for
 * later tests.
 */
package com.braberix.headstart.spi.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerManagerAndroidTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void restoreDefaultConfiguration() {
        // The new manager is discarded; only the effect of its constructor on the logging setup is
        // wanted.
        new LoggerManagerAndroid();
    }

    private static boolean inLogCat(String text) {
        // Robolectric's ShadowLog captures what would reach logcat.
        return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void writesToFileAndLogCatAtTheConfiguredLevel() throws Exception {
        File file = new File(folder.getRoot(), "braberix.log");
        // The log4j pattern "%p %c %m%n" writes the level, the logger name, the message and a line
        // break, so the INFO record becomes "INFO LoggingJob card inserted".
        Logger logger = new LoggerManagerAndroid(file.getPath(), 64 * 1024, 1, "%p %c %m%n", Level.INFO)
                .getLogger("LoggingJob");
        logger.log(Level.INFO, "card inserted");
        // FINE is below the configured INFO, so this record must reach neither output.
        logger.log(Level.FINE, "hidden detail");

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("INFO LoggingJob card inserted"));
        assertTrue(inLogCat("card inserted"));
        assertFalse(text.contains("hidden detail"));
        assertFalse(inLogCat("hidden detail"));
    }
}
