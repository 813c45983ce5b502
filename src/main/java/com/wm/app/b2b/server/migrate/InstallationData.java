/*
 * Holds the source and destination server directories of one migration as mutable strings.
 * Migrators read them through the user feedback provider.
 */
package com.wm.app.b2b.server.migrate;

import java.io.File;

/**
 * The source and destination server directories of a migration.
 */
public class InstallationData {

    private String srcDir;
    private String destDir;

    public InstallationData(String srcDir, String destDir) {
        this.srcDir = srcDir;
        this.destDir = destDir;
    }

    /**
     * Copies both paths, so later setter calls on either object leave the other unchanged.
     */
    public InstallationData(InstallationData data) {
        this(data.srcDir, data.destDir);
    }

    public String getSrcDir() {
        return srcDir;
    }

    public void setSrcDir(String srcDir) {
        this.srcDir = srcDir;
    }

    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    /**
     * A migration over the same installation: source and destination are one directory.
     */
    public boolean isOverInstall() {
        // Absolute paths are compared without resolving links, so a link to the same directory
        // counts as a different installation.
        return new File(srcDir).getAbsoluteFile().equals(new File(destDir).getAbsoluteFile());
    }
}
