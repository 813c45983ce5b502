/*
 * Log4j pattern converters, registered as plugins under the names scgComp, scgSubComp and
 * scgMsgCode, that print parts of a journal entry's code. Each reads the event's message through
 * entry and, when it is no JournalLogEntry, prints a default: ISS, 0000 or zeros.
 */
package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogEntry;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;
import org.apache.logging.log4j.message.Message;

/**
 * The server log's code in a log4j pattern: %scgComp (product, e.g. ISS), %scgSubComp (facility,
 * four digits) and %scgMsgCode{n} (message id, n digits), so "[ISS.0014.0003I]".
 */
public class SCPatternConverters {

    private SCPatternConverters() {
    }

    /**
     * Null for events whose message is not a JournalLogEntry, such as ordinary log4j calls.
     */
    static JournalLogEntry entry(LogEvent event) {
        Message m = event.getMessage();
        return m instanceof JournalLogEntry ? (JournalLogEntry) m : null;
    }

    @Plugin(name = "scgComp", category = PatternConverter.CATEGORY)
    @ConverterKeys({"scgComp"})
    public static final class Comp extends LogEventPatternConverter {
        private Comp() {
            super("scgComp", "scgComp");
        }

        // The static newInstance(String[]) is the factory log4j calls with the pattern's options;
        // this converter ignores them.
        public static Comp newInstance(String[] options) {
            return new Comp();
        }

        @Override
        public void format(LogEvent event, StringBuilder out) {
            JournalLogEntry e = entry(event);
            out.append(e != null ? e.getProductId() : "ISS");
        }
    }

    @Plugin(name = "scgSubComp", category = PatternConverter.CATEGORY)
    @ConverterKeys({"scgSubComp"})
    public static final class SubComp extends LogEventPatternConverter {
        private SubComp() {
            super("scgSubComp", "scgSubComp");
        }

        public static SubComp newInstance(String[] options) {
            return new SubComp();
        }

        @Override
        public void format(LogEvent event, StringBuilder out) {
            JournalLogEntry e = entry(event);
            // Always four digits: facility 25 prints as 0025, and non-journal events print 0000.
            out.append(String.format("%04d", e != null ? e.getMajor() : 0));
        }
    }

    @Plugin(name = "scgMsgCode", category = PatternConverter.CATEGORY)
    @ConverterKeys({"scgMsgCode"})
    public static final class MsgCode extends LogEventPatternConverter {
        private final int digits;

        private MsgCode(int digits) {
            super("scgMsgCode", "scgMsgCode");
            this.digits = digits;
        }

        public static MsgCode newInstance(String[] options) {
            // Width comes from the first brace option: %scgMsgCode{6} prints message 3 as 000003;
            // no option or a non-number gives four digits.
            int d = 4;
            if (options != null && options.length > 0) {
                try {
                    d = Integer.parseInt(options[0].trim());
                } catch (NumberFormatException e) {
                    d = 4;
                }
            }
            return new MsgCode(d);
        }

        @Override
        public void format(LogEvent event, StringBuilder out) {
            JournalLogEntry e = entry(event);
            // The format is built at each call, e.g. %04d for four digits; a value longer than the
            // width prints in full.
            out.append(String.format("%0" + digits + "d", e != null ? e.getMinor() : 0));
        }
    }
}
