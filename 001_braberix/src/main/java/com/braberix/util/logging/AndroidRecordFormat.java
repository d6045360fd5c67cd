package com.braberix.util.logging;

import com.braberix.util.StringTools;

/**
 * Renders a LogRecord as text. The first line holds the source class and method, each after a
 * space. A new line holds the level and a colon, followed by the message. If there is a throwable,
 * its toString goes on a last line.
 */
public class AndroidRecordFormat implements LogRecordFormat {
    public String format(LogRecord record) {
        final StringBuffer builder = new StringBuffer();
        appendSource(record.getSourceClassName(), builder);
        appendSource(record.getSourceMethodName(), builder);
        appendLevel(record.getLevel(), builder);
        appendSource(record.getMessage(), builder);
        appendThrown(record.getThrown(), builder);
        return builder.toString();
    }

    private void appendLevel(Level level, StringBuffer builder) {
        builder.append('\n').append(level).append(':');
    }

    private void appendSource(String string, StringBuffer builder) {
        // A string that StringTools.isValidString rejects is left out along with its leading
        // space.
        if (StringTools.isValidString(string)) {
            builder.append(' ').append(string);
        }
    }

    private void appendThrown(Throwable thrown, StringBuffer builder) {
        if (thrown != null) {
            builder.append('\n').append(thrown);
        }
    }
}
