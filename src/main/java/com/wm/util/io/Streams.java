/*
 * Moves bytes between streams through one pipe loop. readFully and readFullyAndClose collect a
 * stream into a byte array with pipe, and pipe itself copies with an optional byte limit.
 */
package com.wm.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: read to the end, and copy one stream into another.
 */
public class Streams {

    public static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Leaves in open for the caller.
        pipe(in, out, 8192, -1, false);
        return out.toByteArray();
    }

    public static byte[] readFullyAndClose(InputStream in) throws IOException {
        try {
            return readFully(in);
        } finally {
            in.close();
        }
    }

    /**
     * Copies in to out through a buffer of bufSize bytes, at most max bytes (-1 for all);
     * with close, both streams are closed afterwards. Returns the number of bytes copied.
     */
    public static long pipe(InputStream in, OutputStream out, int bufSize, long max, boolean close) throws IOException {
        byte[] buf = new byte[bufSize > 0 ? bufSize : 8192];
        long total = 0;
        try {
            while (max < 0 || total < max) {
                // Each read asks for no more than the limit still allows: with max 10000 and an
                // 8192 buffer, the first read asks for 8192 and, if it fills the buffer, the next
                // asks for 1808.
                int want = max < 0 ? buf.length : (int) Math.min(buf.length, max - total);
                int n = in.read(buf, 0, want);
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                total += n;
            }
            // The flush runs only when copying succeeds, but with close the streams are closed
            // either way.
            out.flush();
        } finally {
            if (close) {
                in.close();
                out.close();
            }
        }
        return total;
    }
}
