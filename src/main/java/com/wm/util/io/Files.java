/*
 * Works on whole files in memory: readFully and write load or store all the bytes at once, and
 * copy and backup are built on them, so a file costs its full size in heap.
 */
package com.wm.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: whole-file read and write, copy, backup, recursive delete and file-name checks.
 */
public class Files {

    public static byte[] readFully(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            return Streams.readFully(in);
        }
    }

    /** Writes data as the whole content of f, making its folder when needed. */
    public static void write(File f, byte[] data) throws IOException {
        // The absolute form gives a parent folder even for a bare name like "a.txt".
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // An existing file is truncated and overwritten.
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    public static void copy(File from, File to) throws IOException {
        write(to, readFully(from));
    }

    /** Copies f to f.bak, if f exists. */
    public static void backup(File f) throws IOException {
        if (f.isFile()) {
            // An existing f.bak is overwritten; a missing f or a folder is skipped.
            copy(f, new File(f.getPath() + ".bak"));
        }
    }

    /** Deletes f and, for a folder, all it holds. True when nothing is left. */
    public static boolean rmrf(File f) {
        if (f == null || !f.exists()) {
            return true;
        }
        // listFiles gives null on an I/O error, and then only the delete below is tried.
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids != null) {
            for (File k : kids) {
                // The children's results are not checked; a folder that still holds anything fails
                // the delete below, so the return value still tells.
                rmrf(k);
            }
        }
        return f.delete();
    }

    /**
     * Checks that name can name a file on any system: not empty, not "." or "..", and free of
     * path separators, control characters and the characters \ / : * ? " < > |.
     */
    public static void validateFileName(String name) {
        if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // For example, "a:b" fails on ':' and a tab fails as a control character, while "a..b"
            // passes.
            if (c < 0x20 || "\\/:*?\"<>|".indexOf(c) >= 0) {
                throw new IllegalArgumentException("Invalid character '" + c + "' in file name: " + name);
            }
        }
    }
}
