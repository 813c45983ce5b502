/*
 * Writes timestamped lines to an append-mode log file as bytes produced by EncUtil.getLogBytes.
 * Each message line is the date stamp, a space, the message and the platform line separator, and
 * the stream is flushed right away. A start marker is written each time the file is opened. The
 * rotate methods close the file, rename it and reopen the original path through the same setup.
 * close writes an end marker, unregisters the stream from LogManager and closes the file.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.xform.DateTimeDT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * LogOutputStream
 *
 */
public class LogOutputStream extends OutputStream
{
    /*============================================*
     *             Instance Data Members          *
     *============================================*/

    OutputStream os;

    /**
     * Holds the canonical file path from LogManager. The rotate methods leave it untouched when it
     * is null.
     */
    String path;
    /**
     * The timestamp pattern is read once from configuration. When it is null, dateStamp falls back
     * to epoch milliseconds.
     */
    String gDateFormat;

    /*============================================*
     *            Constructor Methods             *
     *============================================*/

    LogOutputStream( String path ) throws IOException {

        this.path = path;
        // Cache the date format once in the constructor.
        this.gDateFormat = Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt");
        // The file is opened here, so a failure to open surfaces as an IOException from the
        // constructor.
        setup();
    }

    /*============================================*
     *                 Public Methods             *
     *============================================*/

    private void setup() throws IOException {
        // Append mode keeps what the file already holds. Buffering is paired with a flush after
        // every write, so lines reach disk at once.
        os = new BufferedOutputStream(new FileOutputStream(path, true));
        // The marker goes through write(String), so it carries a timestamp like any other line.
        write("---( Start )---");
    }

    /**
     * Moves the file into directory dest under its current name, then reopens a fresh file at the
     * original path.
     */
    synchronized void rotate(File dest) throws IOException {
        if (path != null) {
            os.close();
            File current = new File(path);
            // The result of renameTo is not checked. If the rename does not happen, setup reopens
            // the existing file in append mode.
            current.renameTo(new File(dest, current.getName()));
            setup();
        }
    }    

    /**
     * Inserts id before the last extension, so "server.log" with id "_X" becomes "server_X.log". A
     * name with no dot, or whose only dot is at position 0, gets id appended at the end.
     */
    synchronized void rotate(String id) throws IOException {
        if (path != null) {
            os.close();
            File current = new File(path);
            String fname = current.getName();
            int inx = fname.lastIndexOf (".");
            if (inx > 0) {
                String nam = fname.substring (0, inx);
                String ext = fname.substring (inx + 1);
                current.renameTo(new File(new File(current.getParent()),
                    nam + id + "." + ext));
            } else {
                current.renameTo(new File(new File(current.getParent()),
                    fname + id));
            }
            setup();
        }
    }      

    /**
     * Raw writes bypass the timestamp and the line separator, but each is still flushed
     * immediately.
     */
    public synchronized void write(int b) throws IOException {
        os.write(b);
        os.flush();
    }

    public synchronized void write(byte b[]) throws IOException {
        os.write(b);
        os.flush();
    }

    public void write(String msg) {
        writeBytes(EncUtil.getLogBytes(msg));
    }

    /**
     * The stamp, the message and the newline are written under one lock, so concurrent lines do
     * not interleave. Errors are reported through Server.logError and are not passed to the
     * caller.
     */
    public synchronized void writeBytes(byte msg[]) {
        try {
            os.write(dateStamp());
            os.write(EncUtil.getLogBytes(" "));
            os.write(msg);
            os.write(nl);
            os.flush();
        } catch (Exception e) {
            Server.logError(e);
        }
    }

    public void close() {
        // The end marker is written before the stream unregisters and closes, so it is the last
        // timestamped line in the file.
        write("---( End )---");
        // Unregistering here makes a direct close equivalent to LogManager.closeLogFile.
        LogManager.removeLogFile(this);
        try {
            os.close();
        } catch (Exception e) {
            JournalLogger.log(9998, 48, e);
        }
    }

    public void flush() throws IOException {
        os.flush();
    }

    /*============================================*
     *             LogOutputStream Methods        *
     *============================================*/

    private byte[] dateStamp() {
        // With a configured pattern, the stamp is that formatted current date. Otherwise it is the
        // current time in milliseconds written in decimal.
        if (gDateFormat != null)
            return EncUtil.getLogBytes(DateTimeDT.currentDate(gDateFormat, null));
        else
            return EncUtil.getLogBytes(Long.toString(System.currentTimeMillis()));
    }

    /**
     * The platform line separator is converted to bytes once and shared by all instances.
     */
    static byte nl[] = EncUtil.getLogBytes(System.getProperty("line.separator"));

    final static byte chars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Produces exactly 16 lower-case hex digits, zero-padded on the left, so 255 becomes
     * "00000000000000ff". The unsigned shift makes negative values terminate and fill all 16
     * digits.
     */
    public final static byte[] longToBytes(long l)
    {
        byte[] b = new byte[16];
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

    /**
     * Produces 8 zero-padded hex digits, so 4096 becomes "00001000".
     */
    public final static byte[] intToBytes(int i)
    {
        byte[] b = new byte[8];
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

    public final static byte[] shortToBytes(short s)
    {
        // Masking to 16 bits treats the short as unsigned, so -1 becomes "ffff" and not a
        // sign-extended value.
        int i = s & 0xffff;
        byte[] b = new byte[4];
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

}   // LogOutputStream
