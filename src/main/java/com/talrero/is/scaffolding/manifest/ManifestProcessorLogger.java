package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.resources.ManifestProcessingMsgBundle;
import com.talrero.is.util.DebugLogger;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.app.log.impl.common.log4j.ISServerLoggerHandler;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Multi-destination logging for the manifest processor.
 *
 * Behavior:
 * <ul>
 * <li>While the startup file logger exists, every event is kept in an early
 * buffer and INFO and above are written to the startup log (or console).</li>
 * <li>Once JournalLog is available, the early buffer is flushed to the journal,
 * the startup file logger is dropped and further events go to the journal.</li>
 * </ul>
 */
public class ManifestProcessorLogger {
        // Log file name
        private static final String LOG_FILENAME = "serverstartup.log";
        /**
         * Message keys are built as "178." plus the code, so code 9 looks up "178.9" in this
         * bundle.
         */
        private static final ResourceBundle bundle = new ManifestProcessingMsgBundle();

        /**
         * This constant is not read here. The code padding in log builds its four digits on its
         * own.
         */
        private static final int CODE_LENGTH = 4;

        // Severity suffixes, indexed by severity level
        private static final String[] LEVEL_SUFFIX = { "C", "E", "W", "I", "D", "V" };

        private enum LoggingDestination {
                FILE_ONLY, CONSOLE_ONLY, FILE_AND_CONSOLE
        }

        /**
         * This stays null until init runs. A null value is not CONSOLE_ONLY, so log then writes
         * only through fileLogger.
         */
        private static LoggingDestination logDestination;
        private static DebugLogger fileLogger;

        /**
         * This map is passed to the JSON console handler, and its "file" entry is set in init.
         */
        private static final Map<String, Object> dynamicVariables = new HashMap<>();
        private static boolean logJSONtoConsole;

        // ignore multiple call
        private static final AtomicBoolean HANDED_OFF = new AtomicBoolean(false);

        // Early buffer entries
        private static final class EarlyLogEntry {
                final long seq;
                final int code;
                final int severity;
                final Object[] args;

                EarlyLogEntry(final long seq, final int code, final int severity,
                                final Object[] args) {
                        this.seq = seq;
                        this.code = code;
                        this.severity = severity;
                        this.args = args;
                }
        }

        /**
         * Entries are ordered by this sequence when flushed, so the journal receives them in the
         * order they were logged.
         */
        private static final AtomicLong EARLY_LOG_SEQ = new AtomicLong(0L);
        private static final CopyOnWriteArrayList<EarlyLogEntry> EARLY_LOG_BUFFER =
                        new CopyOnWriteArrayList<>();

        /*-------------------------------------------------------------
         |  Initialization & Startup
         *------------------------------------------------------------*/

        public static void init(String[] args) throws IOException, SecurityException {
                // Destinations are set before any early return, so each failure path below can
                // downgrade them to console output.
                final File logDir = Server.getLogDir();
                logDestination = LoggingDestination.FILE_AND_CONSOLE;
                dynamicVariables.put("file", LOG_FILENAME);

                logJSONtoConsole = Config.logToConsole(args) && Config.isLogFormatJSON(args);

                // If the log directory cannot be created, the method reports the failure and
                // returns. fileLogger stays null, so later events go straight to the journal.
                if (!logDir.exists() && !logDir.mkdirs()) {
                        fileLogger = null;
                        logDestination = LoggingDestination.CONSOLE_ONLY;
                        final String msg = getMessage(1, new Object[] {null});
                        System.out.println(msg);
                        return;
                }

                final File logFile = new File(logDir, LOG_FILENAME);
                try {
                        // If the file cannot be created, the method returns quietly with no
                        // message printed and without throwing.
                        if (!logFile.exists() && !logFile.createNewFile()) {
                                fileLogger = null;
                                logDestination = LoggingDestination.CONSOLE_ONLY;
                                return;
                        }

                        fileLogger = new DebugLogger(logFile);
                        fileLogger.setUseThread(false);
                        fileLogger.setUseTimestamp(false);
                        // Echoing to System.out is what produces the FILE_AND_CONSOLE output. The
                        // file logger itself does not prefix timestamps, because log inserts its
                        // own.
                        fileLogger.setEcho(System.out);
                } catch (final IOException | SecurityException e) {
                        fileLogger = null;
                        logDestination = LoggingDestination.CONSOLE_ONLY;
                        final String msg = getMessage(1, new Object[] {null});
                        System.out.println(msg);
                        // The destination is downgraded before rethrowing, so a caller that
                        // catches the exception is still left in a consistent console-only state.
                        throw e;
                }
        }

        public static String getLogFileName() {
                return LOG_FILENAME;
        }

        /*-------------------------------------------------------------
         |  Message Utilities
         *------------------------------------------------------------*/

        public static String getMessage(final int code, final Object... args) {
                // The bundle throws MissingResourceException if the code has no "178." entry.
                String message = bundle.getString("178." + Integer.toString(code));

                // When args is null, the raw pattern is returned without substituting any
                // placeholders.
                if (args != null) {
                        final MessageFormat mf = new MessageFormat(message);
                        message = mf.format(args);
                }

                return message;
        }

        /*-------------------------------------------------------------
         |  Teardown
         *------------------------------------------------------------*/

        public static void stop() {
                // This flushes unconditionally and does not check journal readiness or set
                // HANDED_OFF.
                flushEarlyLogToJournal();
                fileLogger = null;
        }

        private static void flushEarlyLogToJournal() {
                if (EARLY_LOG_BUFFER.isEmpty()) {
                        return;
                }
                // Sorting by seq restores the logging order, since concurrent adds to the buffer
                // can interleave.
                EARLY_LOG_BUFFER.sort(Comparator.comparingLong(e -> e.seq));
                for (final EarlyLogEntry e : EARLY_LOG_BUFFER) {
                        JournalLogger.log(e.code, 178, e.severity, e.args);
                }
                // The buffer is cleared after the loop. If a journal call throws partway through,
                // every entry stays buffered, and the next flush writes the already-sent entries
                // again.
                EARLY_LOG_BUFFER.clear();
        }

        /*-------------------------------------------------------------
         |  JournalLog Readiness Detection
         *------------------------------------------------------------*/

        private static boolean isJournalReady() {
                try {
                        // Any failure, including class-loading errors while the server is still
                        // starting, is treated as "not ready".
                        return JournalLog.getHandler() != null;
                } catch (final Throwable t) {
                        return false;
                }
        }

        /**
         * Call this when JournalLog becomes fully available: - Flush early buffered
         * entries to journal. - Drop the custom file logger to prevent further file
         * writes.
         */
        public static void handoffToJournalIfReady() {
                if (!isJournalReady()) {
                        return;
                }
                // Only the first caller to see the journal ready performs the flush. Later calls
                // return here.
                if (!HANDED_OFF.compareAndSet(false, true)) {
                        return;
                }

                flushEarlyLogToJournal();
                fileLogger = null;
        }

        /*-------------------------------------------------------------
         |  Log Functions
         |----------------------------------------------*/

        // Critical
        public static void logCritical(final int code) {
                // The single-null array keeps args non-null, so the message is still formatted and
                // its placeholders render as "null".
                log(code, 0, new Object[] {null});
        }

        public static void logCritical(final int code, final Object... args) {
                log(code, 0, args);
        }

        public static void logCritical(final int code, final Object arg1) {
                log(code, 0, arg1);
        }

        // Error
        public static void logError(final int code) {
                log(code, 1, new Object[] {null});
        }

        public static void logError(final int code, final Object... args) {
                log(code, 1, args);
        }

        public static void logError(final int code, final Object arg1) {
                log(code, 1, arg1);
        }

        // Warning
        public static void logWarning(final int code) {
                log(code, 2, new Object[] {null});
        }

        public static void logWarning(final int code, final Object... args) {
                log(code, 2, args);
        }

        public static void logWarning(final int code, final Object arg1) {
                log(code, 2, arg1);
        }

        // Info
        public static void logInfo(final int code) {
                log(code, 3, new Object[] {null});
        }

        public static void logInfo(final int code, final Object... args) {
                log(code, 3, args);
        }

        public static void logInfo(final int code, final Object arg1) {
                log(code, 3, arg1);
        }

        // Debug
        public static void logDebug(final int code, final Object arg1) {
                log(code, 4, arg1);
        }

        public static void logDebug(final int code, final Object... args) {
                log(code, 4, args);
        }

        /**
         * Glue layer to route between custom file logger and JournalLog. - While the
         * file logger exists: buffer the event and write INFO and above to the
         * startup log. - Once the file logger is gone: write to the journal.
         */
        public static void log(final int code, final int severity, final Object... args) {
                // Will attempt the handoff if possible
                if (isJournalReady()) {
                        handoffToJournalIfReady();
                }

                // No file logger: log straight to the journal
                if (fileLogger == null) {
                        // The facility number 178 must match the bundle prefix used in getMessage.
                        JournalLogger.log(code, 178, severity, args);
                        return;
                }
                // keep a copy for the later journal flush
                EARLY_LOG_BUFFER.add(new EarlyLogEntry(EARLY_LOG_SEQ.incrementAndGet(), code,
                                severity, args == null ? null : Arrays.copyOf(args, args.length)));

                // Debug and verbose events, severity 4 and up, are only buffered for the journal
                // and never reach the startup log or console.
                if (severity > 3) {
                        return;
                }

                final StringBuilder str = new StringBuilder();
                str.append(" [ISS.").append(178).append('.');
                // The code is zero-padded to four digits, so 65 becomes "0065" and the tag reads
                // "[ISS.178.0065E]". Codes above 9999 keep only their last four digits.
                final String msgNum = "0000" + code;
                str.append(msgNum.substring(msgNum.length() - 4)).append(getSeverity(severity))
                                .append("] ");

                String message = bundle.getString("178." + Integer.toString(code));
                message = MessageFormat.format(message, args);
                str.append(message);

                if (logJSONtoConsole) {
                        ISServerLoggerHandler.log(severity, ManifestProcessorLogger.class.getName(),
                                        dynamicVariables, str.toString(), null);
                } else {
                        // The timestamp is prepended only for plain output. The JSON handler
                        // receives the line without it.
                        str.insert(0, LocalDateTime.now());
                        if (logDestination == LoggingDestination.CONSOLE_ONLY) {
                                System.out.println(str);
                        } else if (fileLogger != null) {
                                fileLogger.log(str.toString());
                        }
                }
        }

        /*-------------------------------------------------------------
         |  Logs an exception as a critical event and stops the logger
         *------------------------------------------------------------*/
        public static void logCriticalExceptionAndStopLogger(final Exception e) {
                // The message and the full error text are logged as two separate entries under
                // code 9999, before the logger stops.
                logCritical(9999, e.getMessage());
                logCritical(9999, Strings.getErrorText(e, false));
                stop();
        }

        private static String getSeverity(final int severity) {
                // This throws ArrayIndexOutOfBoundsException for a severity outside 0 to 5.
                return LEVEL_SUFFIX[severity];
        }

        public static void logWithFacility(int messageCode, int facility, int severity,
                        String line) {
                try {
                        // The fallback path (early buffer and startup log) knows only facility 178's
                        // texts, so another facility goes to the journal logger even before the
                        // journal is ready; that logger prints it until the server log opens.
                        if (facility != 178 || JournalLog.getHandler() != null) {
                                // first after fully-ready, do the normal handoff (idempotent)
                                handoffToJournalIfReady();
                                JournalLogger.log(messageCode, facility, severity,
                                                new Object[] {line});
                        } else {
                                // fall back to early buffer + temp
                                log(messageCode, severity, line);
                        }

                        // ALWAYS show that the wrapper sent us a message
                        System.out.println("[logWithFacility WRAP] ready="
                                        + (JournalLog.getHandler() != null) + " fac="
                                        + facility + " sev=" + severity);
                } catch (final Throwable t) {
                        // and show any failure here
                        System.out.println("[logWithFacility] code=" + messageCode + " fac="
                                        + facility + " sev=" + severity + " line=" + line + " err="
                                        + t);
                }
        }
}
