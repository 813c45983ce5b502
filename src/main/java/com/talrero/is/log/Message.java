/*
 * Pairs a parsed MessageID with a MessageFormat-style pattern, formats it with arguments, and logs
 * it as a journal warning, preferring the server's text for the same codes.
 */
package com.talrero.is.log;

import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

/**
 * A message of a bundle: its id and its text (a MessageFormat pattern).
 */
public class Message {

    private final MessageID id;
    private final String text;

    public Message(String id, String text) {
        // The id is parsed once here, so an id that is not three dot-separated parts, or whose
        // last two parts are not numbers, throws when the message is created rather than when it
        // is logged.
        this.id = new MessageID(id);
        this.text = text;
    }

    public MessageID getID() {
        return id;
    }

    public String getText() {
        return text;
    }

    /** The key of the message in "major.minor" bundles, e.g. "138.50". */
    public String getMajorMinor() {
        return id.getMajor() + "." + id.getMinor();
    }

    public String format(Object... args) {
        return MessageFormatter.format(text, args);
    }

    /** Logs the message as a warning; its own text is logged where the server bundles lack it. */
    public void logAsWarn(Object[] args) {
        if (JournalLogger.getText(id.getMajor(), id.getMinor()) != null) {
            JournalLogger.logWarning(id.getMinor(), id.getMajor(), args);
        } else {
            JournalLogger.logWarning(id.getMinor(), id.getMajor(), format(args));
        }
    }
}
