/*
 * Walks folders recursively with File.listFiles, treating a null listing (not a folder, or
 * unreadable) as empty. copyTo and rmDir work on disk directly, and getDirectoryContents builds a
 * map of the tree. createZipStream writes a filtered zip into a TemporaryOutputStream, which the
 * caller then reads back through getInputStream or getFile.
 */
package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.wm.util.io.Files;

/**
 * Folder helpers: listing a tree, copying, removing and zipping folders.
 */
public class FileUtil {

    /** Whether names differing only in case are different files here. */
    public static final boolean isFileSystemCaseSensitive = !new File("a").equals(new File("A"));

    /** Copies a file or folder to the target path. */
    public static void copyTo(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // Missing parents are made too, so the target need not exist beforehand.
            to.mkdirs();
            File[] kids = from.listFiles();
            if (kids != null) {
                for (File k : kids) {
                    copyTo(k, new File(to, k.getName()));
                }
            }
        } else {
            Files.copy(from, to);
        }
    }

    /** Removes a folder with all it holds. True when it is gone; IOException when it stays. */
    public static boolean rmDir(File dir) throws IOException {
        // Files.rmrf reports failure by returning false. That is turned into an exception, so true
        // is the only normal result.
        if (!Files.rmrf(dir)) {
            throw new IOException("Cannot remove " + dir);
        }
        return true;
    }

    /**
     * Every folder below root, by its path relative to root with '/' separators, mapped to the
     * files it holds directly. Null when root is not a folder.
     */
    public Hashtable getDirectoryContents(File root) {
        if (!root.isDirectory()) {
            return null;
        }
        Hashtable<String, File[]> h = new Hashtable<String, File[]>();
        // Starting with an empty relative path keeps root itself out of the map. E.g. root holding
        // x.txt and sub/y.txt gives only "sub" mapped to [y.txt].
        collect(root, "", h);
        return h;
    }

    private void collect(File dir, String rel, Hashtable<String, File[]> h) {
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        List<File> files = new ArrayList<File>();
        for (File k : kids) {
            if (k.isDirectory()) {
                // A child folder is recorded before its parent, because the recursion runs first;
                // paths grow as "a", then "a/b".
                collect(k, rel.length() == 0 ? k.getName() : rel + "/" + k.getName(), h);
            } else {
                files.add(k);
            }
        }
        if (rel.length() > 0) {
            h.put(rel, files.toArray(new File[0]));
        }
    }

    /**
     * Zips the content of dir into a temporary file in workDir. With filterType "include" only
     * entries named by filter (relative paths or names, '*' as wildcard) go in; with "exclude"
     * those are left out; excludeDirs names folders left out in any case.
     */
    public TemporaryOutputStream createZipStream(File dir, String filterType, String[] filter, String[] excludeDirs,
            File workDir) throws IOException {
        // Closing the zip also closes tos, so the file is complete on return but can no longer be
        // written.
        TemporaryOutputStream tos = TemporaryOutputStream.create(workDir);
        try (ZipOutputStream zip = new ZipOutputStream(tos)) {
            addToZip(zip, dir, "", filterType, filter, excludeDirs);
        }
        return tos;
    }

    private static boolean matches(String rel, String name, String[] patterns) {
        if (patterns == null) {
            return false;
        }
        for (String p : patterns) {
            // Quoting makes '*' the only special character. "*.log" becomes \Q\E.*\Q.log\E, which
            // matches any text ending in ".log", while '?' and other regex characters match only
            // themselves.
            Pattern re = Pattern.compile(Pattern.quote(p).replace("*", "\\E.*\\Q"));
            // Trying both the relative path and the bare name means "x.txt" matches in every
            // folder, but "sub/x.txt" matches only in one.
            if (re.matcher(rel).matches() || re.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    private void addToZip(ZipOutputStream zip, File dir, String rel, String filterType, String[] filter,
            String[] excludeDirs) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (File k : kids) {
            String path = rel + k.getName();
            if (k.isDirectory()) {
                // filterType never applies to folders; only excludeDirs skips them, and a folder
                // adds no entry of its own.
                if (!matches(path, k.getName(), excludeDirs)) {
                    addToZip(zip, k, path + "/", filterType, filter, excludeDirs);
                }
                continue;
            }
            boolean listed = matches(path, k.getName(), filter);
            // Any other filterType, null included, lets every file in.
            if (("include".equals(filterType) && !listed) || ("exclude".equals(filterType) && listed)) {
                continue;
            }
            // Entry names are relative to dir and use '/', e.g. "sub/y.txt".
            zip.putNextEntry(new ZipEntry(path));
            try (InputStream in = new FileInputStream(k)) {
                Streams.pipe(in, zip, 8192, -1, false);
            }
            zip.closeEntry();
        }
    }

    /**
     * An output stream into a temporary file, read back once written.
     */
    public static class TemporaryOutputStream extends FileOutputStream {

        private final File file;

        private TemporaryOutputStream(File file) throws IOException {
            super(file);
            this.file = file;
        }

        /** A new temporary file in dir (the JVM's temporary folder when null). */
        public static TemporaryOutputStream create(File dir) throws IOException {
            if (dir != null) {
                dir.mkdirs();
            }
            // With a null dir the file goes to java.io.tmpdir. deleteOnExit removes it only when
            // the JVM ends, unless it is deleted earlier through getFile.
            File f = File.createTempFile("wmtmp", ".tmp", dir);
            f.deleteOnExit();
            return new TemporaryOutputStream(f);
        }

        public File getFile() {
            return file;
        }

        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        public long length() {
            return file.length();
        }
    }
}
