/*
 * Character-based counterpart to LogOutputStream that writes lines through an OutputStreamWriter
 * in a chosen encoding. The constructor stores the options and calls setup, which opens the file
 * in append mode, optionally writes a header line and optionally a start marker. Every line runs
 * through write(char[], char, int, int), which can add a timestamp and separator, then adds the
 * platform newline and flushes. rotate closes the file, moves it aside and calls setup again. The
 * prune flag tells LogManager.rotateDaily whether old archives may be deleted.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * LogWriter
 *
 */
public class LogWriter extends Writer
{
    /*============================================*
     *             Instance Data Members          *
     *============================================*/

    Writer writer;

    String path;
    String encoding;

    String gDateFormat;

    /**
     * When true, setup writes a start marker and close writes an end marker.
     */
    boolean addStartEnd = true;
    boolean includeTimestamp = true;
    
    /**
     * This is a one-shot flag: true skips the header on the first setup only, and setup then
     * clears it.
     */
    boolean append = false;    
    /**
     * A null header means no header line is ever written.
     */
    String header;

    /**
     * LogManager.rotateDaily reads this through canBePruned before deleting archives of this file.
     */
    boolean prune = true;

    /*============================================*
     *            Constructor Methods             *
     *============================================*/

    LogWriter( String path, boolean addStartEnd, boolean includeTimestamp, String header, boolean append ) throws IOException {
        // This constructor fixes the encoding to "UTF8" and never passes null.
        this(path, "UTF8", addStartEnd, includeTimestamp, header, append);
    }

    LogWriter( String path, String encoding, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) throws IOException {

        this.path = path;
        this.encoding = encoding;
        // Cache the date format once in the constructor.
        this.gDateFormat = Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt");
        
        this.addStartEnd = addStartEnd;
        this.includeTimestamp = includeTimestamp;
        
        this.header = header;
        this.append = append;
        // The file is opened in the constructor, so an unwritable path or an unsupported encoding
        // throws here.
        setup();
    }
    
    /**
     * prune defaults to "true"
     * Returns "true" if old log files can be pruned
     */
    public boolean canBePruned() {
        return prune;
    }
    
    public void setPruning(boolean prune) {
        this.prune = prune;
    }

    /*============================================*
     *                 Public Methods             *
     *============================================*/

    private void setup() throws IOException {
        FileOutputStream fos = new FileOutputStream(path, true);
        // A null encoding, reachable only through the six-argument constructor, uses the platform
        // default charset.
        if (encoding == null) {
            writer = new OutputStreamWriter(fos);
        } else {
            writer = new OutputStreamWriter(fos, encoding);
        }

        // The header is written on every setup, including after each rotation, unless the one-shot
        // append flag is set. So a writer opened with append set skips the header in the existing
        // file, but the freshly rotated file gets one.
        if (header != null) {
            if (!append) {
                writeHeader(header);
            } else
                append = false;
        }
        
        // The start marker comes after the header, so a header always stays the first line.
        if (addStartEnd)
            write("---( Start )---");
    }

    /**
     * Moves the file into directory dest under its own name and reopens the original path, without
     * checking whether the rename happened.
     */
    synchronized void rotate(File dest) throws IOException {
        if (path != null) {
            writer.close();
            File current = new File(path);
            current.renameTo(new File(dest, current.getName()));
            setup();
        }
    }

    /**
     * Builds the archive name as in LogOutputStream, so "stats.csv" with the stamp id becomes
     * "stats" + id + ".csv".
     */
    synchronized void rotate(String id) throws IOException {
        if (this.path != null) {
            writer.close();
            File current = new File(this.path);
            String fname = current.getName();
            int inx = fname.lastIndexOf (".");
            String rotatedFileNm;
            if (inx > 0) {
                String nam = fname.substring (0, inx);
                String ext = fname.substring (inx + 1);
                rotatedFileNm = new File(current.getParent(), nam + id + "." + ext).getAbsolutePath();
            } else {
                rotatedFileNm = new File(current.getParent(), fname + id).getAbsolutePath();
            }

            FileSystem fileSystem = FileSystems.getDefault();
            Path source = fileSystem.getPath(current.getAbsolutePath());
            Path target = fileSystem.getPath(rotatedFileNm);
            // REPLACE_EXISTING overwrites an archive that already has the target name. If the move
            // throws, the exception leaves the method before setup runs, so this writer remains
            // closed.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);

            // Reopening applies the header and start-marker rules again for the new file.
            setup();
        }
    }

    /**
     * The separator is placed between the timestamp and the message, and it is only written when
     * timestamps are on.
     */
    public synchronized void write(String msg, char separator) {
        write(msg.toCharArray(), separator, 0, msg.length());
    }

    public synchronized void write(String msg) {
        write(msg.toCharArray(), 0, msg.length());
    }
    
	/**
	 * The header is written verbatim with a newline, without timestamp or separator.
	 */
	public synchronized void writeHeader(String msg) {
		try {
			writer.write(msg);
			writer.write(nl);
			writer.flush();
		} catch (IOException e) {
			Server.logError(e);
		}
	}

    public synchronized void write(char[] msg, char separator) {
        write(msg, separator, 0, msg.length);
    }

    public synchronized void write(char[] msg) {
        write(msg, 0, msg.length);
    }

    /**
     * This implements the abstract Writer method, so writes made through the plain Writer API get
     * the same timestamp, space and newline framing.
     */
    public synchronized void write(char[] msg, int off, int len) {
        write(msg, ' ', off, len);
    }

    /**
     * Timestamp, separator, message and newline are written and flushed under one lock, so each
     * call produces exactly one complete line. Errors go to Server.logError and are not rethrown.
     */
    public synchronized void write(char[] msg, char separator, int off, int len) {
        try {
            if (includeTimestamp) {
                writer.write(dateStamp());
                writer.write(separator);
            }

            writer.write(msg, off, len);

            writer.write(nl);
            writer.flush();
        } catch (Exception e) {
            Server.logError(e);
        }
    }

    /**
     * The end marker is written before unregistering and closing. Unregistering here makes a
     * direct close equivalent to LogManager.closeLogFile.
     */
    public void close() {
        if (addStartEnd)
            write("---( End )---");
        LogManager.removeLogFile(this);
        try {
            writer.close();
        } catch (Exception e) {
            JournalLogger.log(9998, 48, e);
        }
    }

    public void flush() throws IOException {
        writer.flush();
    }

    /*============================================*
     *             LogWriter Methods              *
     *============================================*/

    protected char[] dateStamp() {
        // With a configured pattern, the stamp is the formatted date copied into a char array.
        // Otherwise it is the current epoch milliseconds as 16 zero-padded hex digits, unlike the
        // decimal fallback in LogOutputStream.
        if (gDateFormat != null) {
            String s = DateTimeDT.currentDate(gDateFormat, null);
            char ca[] = new char[s.length()];
            s.getChars(0, ca.length, ca, 0);
            return ca;
        } else {
            return longToChars(System.currentTimeMillis());
        }
    }

    /**
     * This is the raw platform line separator, written as a String after every line.
     */
    static String nl = System.getProperty("line.separator");

    final static char chars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Char version of LogOutputStream.longToBytes, so 255 becomes "00000000000000ff".
     */
    public final static char[] longToChars(long l)
    {
        char[] b = new char[16];
        int pos = 16;
        int radix = 16;
        long mask = radix - 1;
        do
        {
            b[--pos] = chars[(int)(l & mask)];
            l >>>= 4;
        }
        while (l != 0);
        while (pos > 0)
            b[--pos] = '0';
        return b;
    }

    public final static char[] intToChars(int i)
    {
        char[] b = new char[8];
        int pos = 8;
        int radix = 16;
        int mask = radix - 1;
        do
        {
            b[--pos] = chars[i & mask];
            i >>>= 4;
        }
        while (i != 0);
        while (pos > 0)
            b[--pos] = '0';
        return b;
    }

    public final static char[] shortToChars(short s)
    {
        // The mask makes the short unsigned, so -1 becomes "ffff".
        int i = s & 0xffff;
        char[] b = new char[4];
        int pos = 4;
        int radix = 16;
        int mask = radix - 1;
        do
        {
            b[--pos] = chars[i & mask];
            i >>>= 4;
        }
        while (i != 0);
        while (pos > 0)
            b[--pos] = '0';
        return b;
    }

    /**
     * LogManager matches on this path when it prunes archives and when it looks up log buffers.
     */
    public String getPath() {
        return path;
    }

}   // LogWriter
