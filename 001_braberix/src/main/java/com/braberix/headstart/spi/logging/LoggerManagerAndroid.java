/*
 * Sets up log4j on Android through LogConfigurator and hands out AndroidLogger wrappers. The
 * constructors store the file name, rolling limits, layout pattern, root level and appender
 * switches, then apply them at once. Each setter changes one setting and applies the whole
 * configuration again. Returned loggers read their effective level from log4j, so a new root level
 * also reaches existing loggers that have no level of their own.
 */
package com.braberix.headstart.spi.logging;

import com.braberix.headstart.spi.LoggerManager;
import com.braberix.util.logging.AndroidLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import de.mindpipe.android.logging.log4j.LogConfigurator;

/**
 * Logger Manager for Android
 *
 <b>Setting FilePattern?</b>
**
 %c: logger/category name
 %C: class name
 %d: date
 %F: source file name
 %L: line number
 %M: method name
 %m: log message
 %n: newline
 %p: priority/level
 %r: milliseconds elapsed from the construction of the layout
 %t: thread name
*/

public class LoggerManagerAndroid implements LoggerManager {
    /**
     * The no-argument constructor uses these defaults and turns the file appender off, so only
     * LogCat output is on.
     */
    public static final Level DEFAULT_LEVEL = Level.INFO;
    public static final int DEFAULT_MAX_BACKUP_SIZE = 1;
    /**
     * 1024*64 gives 65536, the size at which the log file rolls over; DEFAULT_MAX_BACKUP_SIZE
     * keeps one rolled copy.
     */
    public static final long DEFAULT_MAX_FILE_SIZE = 1024*64;
    /**
     * Prints the date, the level padded to five characters, the last segment of the logger name,
     * the line number, the message and a newline.
     */
    public static final String DEFAULT_FILE_PATTERN = "%d %-5p %c{1}:%L %m%n";
    public static final String DEFAULT_LOG_FILE_NAME = "braberix.log";

    private Level level;
    private String fileName;
    private long maxFileSize;
    private int maxBackupSize;
    private String filePattern;
    private boolean useFileAppender = true;
    private boolean useLogCatAppender = true;

    public LoggerManagerAndroid() {
        this(DEFAULT_LOG_FILE_NAME,DEFAULT_MAX_FILE_SIZE,DEFAULT_MAX_BACKUP_SIZE,DEFAULT_FILE_PATTERN,DEFAULT_LEVEL,false,true);
    }

    /**
     * Writes both to the log file and to LogCat.
     */
    public LoggerManagerAndroid(String fileName, long maxFileSize, int maxBackupSize, String filePattern, Level level) {
        this(fileName, maxFileSize, maxBackupSize, filePattern, level,true,true);
    }

    /**
     * The file appender is always on here and only LogCat is optional; the level comes last in
     * this form.
     */
    public LoggerManagerAndroid(String fileName, long maxFileSize, int maxBackupSize, String filePattern, boolean useLogCatAppender, Level level) {
        this(fileName, maxFileSize, maxBackupSize, filePattern, level,true,useLogCatAppender);
    }

    private LoggerManagerAndroid(String fileName, long maxFileSize, int maxBackupSize, String filePattern, Level level,boolean useFileAppender,boolean useLogCatAppender) {
        this.level = level;
        this.fileName = fileName;
        this.maxFileSize = maxFileSize;
        this.maxBackupSize = maxBackupSize;
        this.filePattern = filePattern;
        this.useFileAppender = useFileAppender;
        this.useLogCatAppender = useLogCatAppender;
        // Every field is set before configure runs, because it reads all of them.
        configure();
    }

    /**
     * Builds a new LogConfigurator from the current fields on each call, so it replaces the
     * previous setup; a null level becomes INFO in toLog4jLevel.
     */
    private void configure() {
        final LogConfigurator logConfigurator = new LogConfigurator();
        logConfigurator.setFileName(fileName);
        logConfigurator.setMaxBackupSize(maxBackupSize);
        logConfigurator.setMaxFileSize(maxFileSize);
        logConfigurator.setRootLevel(AndroidLogger.toLog4jLevel(level));
        logConfigurator.setFilePattern(filePattern);
        logConfigurator.setUseFileAppender(useFileAppender);
        logConfigurator.setUseLogCatAppender(useLogCatAppender);
        logConfigurator.configure();
    }

    public Logger getLogger(String name) {
        return new AndroidLogger(name);
    }

    public Logger getLogger(Class clazz) {
        // Only the simple name is used, so classes with the same simple name in different packages
        // share one log4j logger.
        return getLogger(clazz.getSimpleName());
    }

    public Level getLevel() {
        return level;
    }

    /**
     * Changes the root level; loggers that have an explicit level keep it.
     */
    public void setLevel(Level level) {
        this.level = level;
        configure();
    }

    public String getFilePattern() {
        return filePattern;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
        configure();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        configure();
    }

    public boolean isUseFileAppender() {
        return useFileAppender;
    }

    public void setUseFileAppender(boolean useFileAppender) {
        this.useFileAppender = useFileAppender;
        configure();
    }

    public boolean isUseLogCatAppender() {
        return useLogCatAppender;
    }

    public void setUseLogCatAppender(boolean useLogCatAppender) {
        this.useLogCatAppender = useLogCatAppender;
        configure();
    }

}
