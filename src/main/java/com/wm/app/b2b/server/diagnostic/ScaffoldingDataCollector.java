package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.PackageManager;
import com.wm.util.JournalLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ScaffoldingDataCollector {
    
    private static final int DEBUG_VERBOSE_UPGRADE = 3;

    private ScaffoldingDataCollector() {            
    }
    
    /**
     * helper method to get the scaffolding files data
     *
     * @param out OutputStream where the scaffolding data are written
     * @param maxSize  the maximum size
     * @throws IOException if file cannot be accessed or an errors occurs while compressing
     */
    public static synchronized void getScaffoldingData(OutputStream out, long maxSize) throws IOException {
        List<String> filesNotAdded = new ArrayList<>();
        
        //get all packages scaffolding
        for (com.wm.app.b2b.server.Package p : PackageManager.getAllPackages()) {
            // Each package contributes its config/scaffolding folder, stored under a zip folder
            // named after the package.
            File scaffoldingFolder = Paths.get(p.getPackageDir().getPath(), "config", "scaffolding").toFile();
            addFiles(scaffoldingFolder, out, maxSize,"scaffolding/" + p.getName() + "/", filesNotAdded);
        }
        //get all "generated integration.live" manifest
        File generatedManifestFolder = Paths.get(DataCollector.RESOURCES.getConfigDir().getPath(), "integrationlive", "scaffolding").toFile();
        addFiles(generatedManifestFolder, out, maxSize,"manifest/", filesNotAdded);
        //get all "to be applied" manifest
        File appliedManifestFolder = Paths.get(DataCollector.RESOURCES.getConfigDir().getPath(), "scaffolding").toFile();
        addFiles(appliedManifestFolder, out, maxSize,"appliedmanifest/", filesNotAdded);
    }
    
    private static void addFiles(File folderToScan, OutputStream out, long maxSize, String zipFolderName, List<String> filesNotAdded) throws IOException {
        if (folderToScan.exists()) {
            // Only files directly in the folder are added; subfolders are not descended into.
            File[] files = folderToScan.listFiles();
            for (File file : files) {
                 if (file.isFile()) {
                     if (!addFile((ZipOutputStream)out, file, maxSize, zipFolderName)) {
                         // Skipped file names are gathered here but not returned to the caller.
                         filesNotAdded.add(file.getName());
                     }
                 }
            }
        }
    }
    
    private static boolean addFile(ZipOutputStream zipout, File file, long maxSize, String zipFolderName) throws IOException {
        // A file larger than maxSize is logged and left out; a positive limit is what enforces
        // this check.
        if (file.length() > maxSize && maxSize != 0) {
            JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0, "File " + file.getAbsolutePath() + " size " + file.length() +
                    " is > maxSize defined " + maxSize);
            return false;
        } 
        
        JournalLogger.logDebugPlus(DEBUG_VERBOSE_UPGRADE, 9999, 0, "File " + file.getAbsolutePath() + " size " + file.length() +
                " is added in the archive file.");
        
        // build zip entry name
        StringBuilder entryName = new StringBuilder(zipFolderName);
        // Entry names must be unique in one archive, so two packages cannot share the same prefix
        // here.
        entryName.append(file.getName());

        // create entry
        zipout.putNextEntry(new ZipEntry(entryName.toString()));

        // copy, one chunk at the time, to output stream
        // buffer at least 40 Ko of data
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 40000);
        // Copies in 40000-byte chunks through a buffer of the same size.
        DiagUtil.pipeStreams(bis, zipout, 40000);

        // done with entry
        zipout.closeEntry();
        // Closed only after a successful copy; an exception from the copy leaves the file stream
        // open.
        bis.close();

        return true;
        
    }

}
