/*
 * Holds one journal log entry and renders it: as a log4j Message for appenders, as a plain log
 * line through getMessage, and as a logger name and code built from product, facility and message
 * id. The time is taken when the entry is built, and the text with arguments filled in is built on
 * first use and cached in a transient field, so a deserialised entry rebuilds it.
 */
package com.wm.app.log;

import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.message.Message;

/**
 * One entry of the journal log: product, facility (major), message id (minor), level, the
 * message text from the facility's bundle and its arguments.
 */
public class JournalLogEntry implements Message {

    private static final long serialVersionUID = 1L;

    private final String productId;
    private final int major;
    private final int minor;
    private final int level;
    private final String pattern;
    private final Object[] args;
    private final long time;
    private transient String text;

    public JournalLogEntry(String productId, int major, int minor, int level, String pattern, Object[] args) {
        this.productId = productId;
        this.major = major;
        this.minor = minor;
        this.level = level;
        this.pattern = pattern;
        // A null argument array becomes empty, so text building and getParameters need no null
        // checks.
        this.args = args == null ? new Object[0] : args;
        this.time = System.currentTimeMillis();
    }

    public String getProductId() {
        return productId;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The logger the entry goes to: SERVER.ISS.0025 for the server's facility 25, else
     * product.facility.
     */
    public String getLoggerName() {
        // The facility is zero-padded to four digits: product ISS, facility 25 gives
        // SERVER.ISS.0025; product ABC, facility 3 gives ABC.0003.
        String fac = String.format("%04d", major);
        return "ISS".equals(productId) ? "SERVER." + productId + "." + fac : productId + "." + fac;
    }

    /**
     * The code shown in the log, e.g. ISS.0025.0001.
     */
    public String getCode() {
        // Facility 14, message 3 of ISS gives ISS.0014.0003; numbers wider than four digits are
        // printed in full.
        return String.format("%s.%04d.%04d", productId, major, minor);
    }

    /**
     * The message text with its arguments filled in.
     */
    public String getDefaultText() {
        if (text == null) {
            Object[] shown = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Object a = args[i];
                // Throwable arguments are replaced by their toString text, so the text shows the
                // exception's class and message but no stack trace.
                shown[i] = a instanceof Throwable ? a.toString() : a;
            }
            String t;
            if (pattern != null) {
                try {
                    // MessageFormat fills {0}, {1}, ... from the arguments; a pattern it cannot
                    // parse throws IllegalArgumentException, and the pattern is then shown as it
                    // stands.
                    t = MessageFormat.format(pattern, shown);
                } catch (IllegalArgumentException e) {
                    t = pattern;
                }
            } else {
                // Without a pattern the arguments are joined by single spaces: {"disk", 5} gives
                // "disk 5"; a null argument shows as null.
                StringBuilder sb = new StringBuilder();
                for (Object a : shown) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(a);
                }
                t = sb.toString();
            }
            text = t;
        }
        return text;
    }

    /**
     * The line written to a plain log file: date, code with level letter, text.
     */
    public String getMessage(ClassLoader loader, String dateFormat) {
        // A fresh SimpleDateFormat per call means no formatter is shared between threads, which
        // SimpleDateFormat does not support.
        String date = new SimpleDateFormat(dateFormat).format(new Date(time));
        return date + " [" + getCode() + levelLetter() + "] " + getDefaultText();
    }

    private char levelLetter() {
        switch (level) {
            case JournalLogger.CRITICAL: return 'C';
            case JournalLogger.ERROR: return 'E';
            case JournalLogger.WARNING: return 'W';
            case JournalLogger.INFO: return 'I';
            case JournalLogger.DEBUG:
            case JournalLogger.DEBUG_PLUS: return 'D';
            // Levels outside the named ones: a negative level gives C, like critical; any larger
            // value gives T.
            default: return level < 0 ? 'C' : 'T';
        }
    }

    @Override
    public String getFormattedMessage() {
        return getDefaultText();
    }

    @Override
    public String getFormat() {
        return pattern;
    }

    @Override
    public Object[] getParameters() {
        return args;
    }

    @Override
    public Throwable getThrowable() {
        // An exception argument is shown by its text only, as in the plain log file.
        return null;
    }

    @Override
    public String toString() {
        return "[" + getCode() + "] " + getDefaultText();
    }
}
