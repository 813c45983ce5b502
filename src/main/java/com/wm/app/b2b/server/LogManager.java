/*
 * Keeps a shared registry of every open server log file, both byte-oriented LogOutputStream and
 * character-based LogWriter instances, so they can be opened, broadcast to, rotated and closed in
 * one place. openLogFile and openLogWriter create a stream, register it and hand it back, or
 * return null after logging the failure. rotateDaily stamps every registered file with one shared
 * date-time suffix and then prunes older archives. The streams' own close methods call
 * removeLogFile to unregister themselves. All changes to the registry are made while holding the
 * openFiles monitor.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public class LogManager {

    /*============================================*
     *            Static Data Members             *
     *============================================*/

    static Vector openFiles = new Vector(5);
    /**
     * Read once when the class loads, so later changes to the property do not reach
     * doStatLogPruning until restart.
     */
    static boolean csvFormat = Config.getBooleanProperty(true, "watt.server.stats.logfile.csv");

    /*============================================*
     *               Static Methods               *
     *============================================*/

    public static LogOutputStream openLogFile(String fname) {
        // Locking openFiles keeps opening and registering atomic with respect to rotateDaily,
        // writeAll and the close methods.
        synchronized (openFiles) {
            try {
                File f = null;
                // Names beginning with "logs" are resolved against the working directory as given,
                // and any other name is placed under the server log directory.
                if (fname.startsWith("logs"))
                    f = new File(fname);
                else
                    f = new File(Server.getLogDir(), fname);
                // The canonical path is what the stream keeps, so later renames and pruning work
                // on an absolute location.
                String path = f.getCanonicalPath();
                LogOutputStream os = new LogOutputStream(path);
                if (!openFiles.contains(os))
                    openFiles.addElement(os);
                return os;
            }
            catch (Exception e) {
                // Any failure to resolve or open the file is logged here and not rethrown, so the
                // method falls through to return null.
                JournalLogger.log(9998, 48, e);
            }

            return null;
        }
    }

    public static LogWriter openLogWriter(String fname) {
        // Uses the platform default charset path with start and end markers, timestamps, no header
        // and no append.
        return openLogWriter(fname, null);
    }

    public static LogWriter openLogWriter(String fname, boolean addStartEnd, String header, boolean append) {
        // Timestamps are always on for this overload, and the encoding stays null.
        return openLogWriter(fname, null, addStartEnd, true, header, append);
    }

    public static LogWriter openLogWriter(String fname, String encoding) {
        return openLogWriter(fname, encoding, true);
    }

    public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd) {
        return openLogWriter(fname, encoding, addStartEnd, true);
    }

    public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd, boolean includeTimestamp) {
        return openLogWriter(fname, encoding, addStartEnd, includeTimestamp, null, false);
    }

    public static LogWriter openLogWriter(String fname, String encoding, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) {
        synchronized (openFiles) {
            try {
                File f = null;
                // Unlike openLogFile, the name is used exactly as given, so a relative name
                // resolves against the working directory and not the log directory.
                f = new File(fname);
                String path = f.getCanonicalPath();
                LogWriter lw;
                // The append flag is passed on only when a header is supplied, because LogWriter
                // uses it solely to skip writing the header once.
                if (encoding == null)
                    lw = new LogBufferWriter(path, addStartEnd, includeTimestamp, header, (header != null && append));
                else
                    lw = new LogBufferWriter(path, encoding, addStartEnd, includeTimestamp, header, (header != null && append));
                if (!openFiles.contains(lw))
                    openFiles.addElement(lw);
                return lw;
            }
            catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }

            return null;
        }
    }

    /**
     * Closes and renames each registered file with the same suffix, reopens it fresh, prunes older
     * archives and returns the suffix. The whole pass runs under the openFiles lock, so no file is
     * opened or closed midway.
     */
    public static String rotateDaily() {
        Object o = null;
        String dtstamp;
        synchronized (openFiles) {
            Calendar cal = Calendar.getInstance();
            // Builds a 15-character yyyyMMdd_HHmmss stamp, where the month comes back zero-based
            // and so gets +1. Month index 2 becomes "03", and 9 seconds becomes "09".
            dtstamp = cal.get(Calendar.YEAR) + getPadNum(cal.get(Calendar.MONTH)+1) + getPadNum(cal.get(Calendar.DAY_OF_MONTH)) + "_"
                        + getPadNum(cal.get(Calendar.HOUR_OF_DAY)) + getPadNum(cal.get(Calendar.MINUTE)) +  getPadNum(cal.get(Calendar.SECOND));
            Enumeration e = openFiles.elements();
            while (e.hasMoreElements()) {
                // Reset for each entry, so a LogWriter that opted out of pruning does not affect
                // the next file.
                boolean allowPruning = true;
                try {
                    o = e.nextElement();
                    if (o instanceof LogWriter) {
                        ((LogWriter)o).rotate(dtstamp);
                        // A LogWriter can opt out of pruning through setPruning(false), while a
                        // LogOutputStream is always pruned.
                        allowPruning = ((LogWriter)o).canBePruned();
                    }
                    else
                        ((LogOutputStream)o).rotate(dtstamp);
                } catch (Exception ex) {
                    // When rotate throws, canBePruned has not been consulted, so allowPruning
                    // stays true and pruning still runs for that file.
                    JournalLogger.log(9998, 48, ex);
                }

                if (allowPruning)
                    doStatLogPruning(o);
            }
            // Runs once, after every registered file has been rotated.
            Statistics.clearSysErrors();
        }
        return dtstamp;
    }

    /**
     * Pads to two digits for the stamp, so 7 becomes "07" and 12 stays "12".
     */
    private static String getPadNum(int num) {
        return num<10 ? "0"+num : Integer.toString(num);
    }

    /**
     * Closes only streams that are registered, so a stream the manager does not know about is left
     * open.
     */
    public static void closeLogFile(OutputStream os) {
        synchronized (openFiles) {
            try {
                if (openFiles.contains(os)) {
                    // Unregistering before close matters because LogOutputStream.close calls
                    // removeLogFile again. The monitor is reentrant for the same thread, so that
                    // call simply finds nothing to remove.
                    openFiles.removeElement(os);
                    os.close();
                }
            }
            catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    public static void closeLogFile(Writer writer) {
        synchronized (openFiles) {
            try {
                if (openFiles.contains(writer)) {
                    openFiles.removeElement(writer);
                    writer.close();
                }
            }
            catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    /**
     * Drops the writer from the registry without closing it. LogWriter.close relies on this method
     * after it has written its end marker.
     */
    public static void removeLogFile(Writer writer) {
        synchronized (openFiles) {
            try {
                if (openFiles.contains(writer))
                    openFiles.removeElement(writer);
            }
            catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    public static void removeLogFile(OutputStream Stream) {
        synchronized (openFiles) {
            try {
                if (openFiles.contains(Stream))
                    openFiles.removeElement(Stream);
            }
            catch (Exception e) {
                JournalLogger.log(9998, 48, e);
            }
        }
    }

    /**
     * Each registered file gets the message on its own line, formatted with that file's own
     * timestamp and separator rules. Entries of any other type are skipped.
     */
    public static void writeAll(String msg) {
        synchronized (openFiles) {
            Enumeration e = openFiles.elements();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                if (o instanceof LogOutputStream)
                    ((LogOutputStream)o).write(msg);
                else if (o instanceof LogWriter)
                    ((LogWriter)o).write(msg);
            }
        }
    }

    /**
     * Returns the buffer of the first LogBufferWriter whose path contains fname anywhere as a
     * substring, or null when none matches. The caller's reverse flag is passed through unchanged.
     */
    public static String[] getLogBuffer(String fname, boolean reverse) {
        Enumeration e = openFiles.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof LogBufferWriter)
                if (((LogBufferWriter)o).getPath().indexOf(fname) > -1) {
                    return ((LogBufferWriter)o).getBuffer(reverse);
                }
        }

        return null;
    }

    /**
     * Deletes the oldest timestamped archives of the given log so that, together with the live
     * file, at most Statistics.getMaxFiles() remain. It also removes a stray live file left in the
     * other stats format.
     */
    static void doStatLogPruning(Object o) {

        // A limit of zero or less turns pruning off entirely.
        if (Statistics.getMaxFiles() <= 0)
            return;

        String path = "";
        if ( o instanceof LogWriter ) {
            path = ((LogWriter)o).getPath();
        }else {
            path = ((LogOutputStream)o).path;
        }
        File statsLog = new File(path);
        File logDir = statsLog.getParentFile();
        String logName = statsLog.getName();
        // Archived copies carry the 15-character stamp added by rotateDaily
        int pruneTargetLength = logName.length() + 15;

        // The extension is stripped because rotate inserts the stamp before it, so "stats.log"
        // archives as "stats" + stamp + ".log". A name whose only dot is at position 0 keeps its
        // full name.
        int inx = logName.lastIndexOf (".");
        if (inx > 0)
            logName = logName.substring (0, inx);
        // The base name is copied into a separate variable because the lambda below needs one that
        // is effectively final, and logName is reassigned above.
        String prefixName = logName;
        // The length test limits the match to archives whose name is exactly the live name plus
        // the stamp, which excludes the live file and files that merely share the prefix.
        File statsLogs[] = logDir.listFiles (file -> file.getName().startsWith(prefixName) && file.getName().length() == pruneTargetLength);
        // File ordering compares path names, and the stamps use fixed-width digits, so the oldest
        // archives sort first.
        Arrays.sort(statsLogs);
        // With a limit of 5, four archives plus the live file already fit, so the method returns
        // early.
        if(Statistics.getMaxFiles() - 1 > statsLogs.length) {
            return;
        }

        // With a limit of 5 and 7 archives, this deletes the 3 oldest, leaving 4 archives plus the
        // live file. With exactly 4 archives, the count is 0 and the loop stops at once.
        int filesToDelete = statsLogs.length - Statistics.getMaxFiles() + 1;
        for (File sLog : statsLogs) {
            if(filesToDelete < 1) {
                break;
            }

            boolean deleted = sLog.delete();
            if(!deleted) {
                JournalLogger.logDebugPlus(9998, 109,
                        new Object[]{"Failed to delete archived stats log files"+sLog.getName()});

            }
            filesToDelete--;
        }

        // Delete the extra current log file left over when the CSV format is changed
        File currentStatsLog[] = logDir.listFiles (file -> {
            String name = file.getName();
            int dot = name.lastIndexOf(".");
            return dot >= 0 && prefixName.equals(name.substring(0, dot));
        });

        // This counts every file whose name before its last dot equals the base name, that is the
        // live file in each extension.
        int currentStatsCount = currentStatsLog.length;

        // When both a .log and a .csv live file exist, the one that does not match the configured
        // format is deleted. At most one file is deleted, and the loop stops after the first
        // attempt even if that delete fails.
        if(currentStatsCount > 1) {
            boolean deleted = true;
            for(File statLog: currentStatsLog) {
                if(csvFormat && statLog.getName().contains(".log")) {
                    deleted = statLog.delete();
                    if(!deleted) {
                        JournalLogger.logDebugPlus(9998, 109,
                                new Object[]{"Failed to delete stats log files"+statLog.getName()});
                    }

                    break;
                }

                if(!csvFormat && statLog.getName().contains(".csv")) {
                    deleted = statLog.delete();
                    if(!deleted) {
                        JournalLogger.logDebugPlus(9998, 109,
                                new Object[]{"Failed to delete stats log files"+statLog.getName()});
                    }

                    break;
                }
            }
        }
    }
}
