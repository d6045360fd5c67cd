/*
 * Checks the static level mapping between this package's Level and log4j's, the logcat letter for
 * a level, and how AndroidRecordFormat lays out a record.
 */
package com.braberix.util.logging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    @Test
    public void mapsLevelEdges() {
        // A null level maps to INFO rather than failing.
        assertEquals(org.apache.log4j.Level.INFO, AndroidLogger.toLog4jLevel(null));
        assertEquals(org.apache.log4j.Level.DEBUG, AndroidLogger.toLog4jLevel(Level.FINER));
        assertEquals(org.apache.log4j.Level.TRACE, AndroidLogger.toLog4jLevel(Level.FINEST));
        assertEquals(org.apache.log4j.Level.OFF, AndroidLogger.toLog4jLevel(Level.OFF));
        assertEquals(org.apache.log4j.Level.ERROR, AndroidLogger.toLog4jLevel(Level.SEVERE));
        assertEquals(Level.WARNING, AndroidLogger.fromLog4jLevel(org.apache.log4j.Level.WARN));
        // V and S are logcat's verbose and silent priority letters, the two ends of its range.
        assertEquals("V", AndroidLogger.getLevelAsString(Level.ALL));
        assertEquals("S", AndroidLogger.getLevelAsString(Level.OFF));
    }

    @Test
    public void formatsRecordsSkippingBlankParts() {
        AndroidRecordFormat format = new AndroidRecordFormat();
        // The first line is a space, then the second and third constructor arguments; the next
        // line is the level and the message, and the last is the throwable's toString.
        assertEquals(" Reader connect\nSEVERE: failed\njava.lang.IllegalStateException: no line",
                format.format(new LogRecord(Level.SEVERE, "Reader", "connect", "failed",
                        new IllegalStateException("no line"))));
        // A blank second and third argument add nothing, so the first line is empty, and a null
        // throwable adds no third line.
        assertEquals("\nINFO: ready", format.format(new LogRecord(Level.INFO, " ", "", "ready", null)));
    }
}
