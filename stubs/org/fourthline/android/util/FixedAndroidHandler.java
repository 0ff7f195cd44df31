// Stand-in for org.fourthline.android.util.FixedAndroidHandler of the Cling Android support
// library (not served by a registry): a java.util.logging handler that writes each record to
// android.util.Log.
package org.fourthline.android.util;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class FixedAndroidHandler extends Handler {

    /**
     * android.util.Log refuses tags longer than this on older platforms.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private static final Formatter FORMATTER = new SimpleFormatter() {
        @Override
        public String format(LogRecord record) {
            String message = formatMessage(record);
            Throwable thrown = record.getThrown();
            if (thrown != null) {
                message = message + "\n" + Log.getStackTraceString(thrown);
            }
            return message;
        }
    };

    public FixedAndroidHandler() {
        setFormatter(FORMATTER);
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || !isLoggable(record)) {
            return;
        }
        int priority = getAndroidLevel(record.getLevel());
        String tag = loggerNameToTag(record.getLoggerName());
        try {
            Log.println(priority, tag, getFormatter().format(record));
        } catch (RuntimeException e) {
            Log.e("FixedAndroidHandler", "Error logging message.", e);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    static int getAndroidLevel(Level level) {
        int value = level.intValue();
        if (value >= Level.SEVERE.intValue()) {
            return Log.ERROR;
        } else if (value >= Level.WARNING.intValue()) {
            return Log.WARN;
        } else if (value >= Level.INFO.intValue()) {
            return Log.INFO;
        } else if (value >= Level.FINE.intValue()) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    /**
     * The last part of the logger name, e.g. "org.example.Foo" gives "Foo", cut to the longest
     * tag android.util.Log takes.
     */
    static String loggerNameToTag(String loggerName) {
        // Cling's own version keeps a name of up to 23 characters whole, and otherwise keeps its
        // last segment or last 23 characters; this stub always drops the package.
        if (loggerName == null) {
            return "null";
        }
        String tag = loggerName;
        int lastDot = tag.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < tag.length() - 1) {
            tag = tag.substring(lastDot + 1);
        }
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH);
        }
        return tag.isEmpty() ? "null" : tag;
    }
}
