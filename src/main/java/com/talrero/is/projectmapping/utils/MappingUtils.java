/*
 * Reads and writes a package's project mapping YAML file, kept as projectmapping.yml in a
 * scaffolding folder under the package's config directory as reported by the Server resources.
 * getProjectMappingModel parses that file, or starts a fresh model when it is absent.
 * saveProjectMapping creates the folder and file as needed, writes the model's YAML, then commits
 * the file to Git using its path relative to the package directory.
 */
package com.talrero.is.projectmapping.utils;

import com.talrero.is.projectmapping.model.ProjectMappingModel;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.manifest.ScaffoldingUtils;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MappingUtils {

    private static final String MAPPING_DIR_NAME = "scaffolding";

    private static final CharSequence FILE_EXTENSION_YML = "yml";
    
    private MappingUtils() {
        // Hide constructor
    }

    /**
     * When the file is absent, logs message 193 with the project name and returns a new model
     * without touching disk; otherwise try-with-resources closes the stream even when load throws.
     */
    public static ProjectMappingModel getProjectMappingModel(String projectName) throws IOException {

        File projectMappingFile = getProjectMappingFile(projectName).toFile();
        if (!projectMappingFile.exists()) {
            // File doesn't exist, create a fresh mappings model.
            ManifestProcessorLogger.logInfo(193,projectName);
            return ProjectMappingModel.create(projectName);
        }

        try (FileInputStream fis = new FileInputStream(projectMappingFile)) {
            return ProjectMappingModel.load(fis, projectName);
        }
    }

    public static void saveProjectMapping(ProjectMappingModel projectMappingModel, GitAcountDetails gitDetails) throws IOException {
        String pkgName = projectMappingModel.getProjectName();
        Path projectMappingPath = getProjectMappingFile(pkgName);
        // Files.createDirectory makes one level only, so the package config directory must already
        // exist or this throws an IOException.
        if (!getProjectMappingDir(pkgName).toFile().exists()) {
            // Project Mapping directory doesn't exist, create it.
            Files.createDirectory(getProjectMappingDir(pkgName));
        }
        if (!projectMappingPath.toFile().exists()) {
            // File doesn't exist, create an empty file on disk.
            Files.createFile(projectMappingPath);
        }
        String yaml = projectMappingModel.dumpYaml();
        // Writes UTF-8 and truncates any earlier contents, so the file always holds just the
        // current dump.
        Files.writeString(projectMappingPath, yaml);

        // URI.relativize drops the package directory prefix; if the mapping file did not lie under
        // that directory it would return the file URI unchanged, and getPath would then give an
        // absolute path.
        String relativeFilePath =
                Server.getResources()
                        .getPackageDir(pkgName)
                        .toURI()
                        .relativize(projectMappingPath.toUri())
                        .getPath();

        // A failed commit is only logged, so the method still returns normally with the file
        // already written; IOExceptions from the earlier steps propagate to the caller.
        try {
            ScaffoldingUtils.commitToRepo(
                    gitDetails,
                    pkgName,
                    "Project Mapping file Updated.",
                    relativeFilePath);
        } catch (ServiceException e) { // -- NOSONAR
            Server.logError(e);
        }
    }
    
    public static Path getProjectMappingFile(final String packageName) {
        String projectMappingFile = "projectmapping.yml";
        return getProjectMappingDir(packageName).resolve(projectMappingFile);
    }

    private static Path getProjectMappingDir(final String packageName) {
        return Server.getResources()
                .getPackageConfigDir(packageName)
                .toPath()
                .resolve(MAPPING_DIR_NAME);
    }

    /**
     * Checks for yml anywhere in the name, not just at the end, so "orders" becomes "orders.yml"
     * while "ymlorders" is returned unchanged; null is rejected.
     */
    static String getYamlFileName(final String name) {
        if (name == null) throw new IllegalArgumentException("Manifest name cannot be null");

        return name.contains(FILE_EXTENSION_YML)
                ? name
                : String.format("%s.%s", name, FILE_EXTENSION_YML);
    }

}
