/*
 * Static helpers for package replication: init calls the replicate folder getters, and
 * deleteDirectory removes a folder tree bottom up, logging and returning false on the first I/O
 * error.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Package replication: the replicate folders that packages are released to (outbound) and
 * received in (inbound), and removal of package folders.
 */
public final class PackageReplicator {

    private PackageReplicator() {
    }

    /**
     * Makes the replicate folders ready.
     */
    public static void init() {
        Resources r = Server.getResources();
        // The getters' results are discarded; whatever readying happens is done inside the getters
        // themselves.
        r.getReplicateInDir();
        r.getReplicateOutDir();
        r.getReplicateSaveDir();
        r.getReplicateArchiveDir();
    }

    /**
     * Deletes the folder with all it holds; true when it is gone.
     */
    public static boolean deleteDirectory(File dir) {
        if (dir == null || !dir.exists()) {
            return true;
        }
        try (Stream<Path> walk = Files.walk(dir.toPath())) {
            // Reverse path order puts children before parents, e.g. d/a/f, then d/a, then d, so
            // every folder is already empty when it is deleted.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
            return true;
        } catch (IOException e) {
            // Deletion stops at the first failure, so when false is returned the tree may be left
            // partly removed.
            JournalLogger.logError(9999, 25, e.toString());
            return false;
        }
    }
}
