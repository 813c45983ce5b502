/*
 * Shared file-backed manifest handling for both agent file system variants. It holds the agent
 * directory and optional cloud settings, maps an agent id to a YAML file under that directory, and
 * loads, saves, lists and deletes those files. Every id goes through getAgentManifestFile, which
 * rejects ids that resolve outside the directory, before any read, write or delete. Subclasses
 * decide which of their manifest kinds use these local helpers.
 */
package com.talrero.is.scaffolding;

import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Stream;

abstract class AgentFileSystemBase implements AgentFileSystem {
    final Path agentDir;
    /**
     * Not final: it stays null unless the two-argument constructor or a subclass sets it.
     */
    CloudProperties cloudProperties;

    public AgentFileSystemBase(final Path agentDir) {
        this.agentDir = agentDir;
    }

    AgentFileSystemBase(final Path agentDir, final CloudProperties cloudProperties) {
        this(agentDir);
        this.cloudProperties = cloudProperties;
    }

    @Override
    public Path getAgentDir() {
        return agentDir;
    }

    @Override
    public CloudProperties getCloudProperties() {
        return cloudProperties;
    }

    @Override
    public Path getAgentManifestFile(final String agentId) {
        return getAgentManifestFile(agentDir, agentId);
    }

    @Override
    public Collection<String> resolveAgentIds() throws IOException {
        if (!agentDir.toFile().exists()) {
            return Collections.emptyList();
        }

        try (Stream<Path> stream = Files.walk(agentDir)) {
            return stream
                    .filter(n -> n.toString().endsWith(FILE_EXTENSION_YML))
                    .map(it ->
                            it.getFileName().toString().substring(0, it.getFileName().toString().lastIndexOf('.'))
                    )
                    .toList();
        }
    }

    ManifestModel loadLocalAgentManifest(final String agentId) throws IOException {
        return loadLocalAgentManifest(agentDir, agentId);
    }

    void saveLocalAgentManifest(final ManifestData manifestData) throws IOException {
        saveLocalAgentManifest(agentDir, manifestData);
    }

    /**
     * Only the last directory level is created, because Files.createDirectory does not make
     * parents. Git and WPM tokens are blanked on the passed model itself before dumping, so the
     * caller's model has them cleared afterwards.
     */
    static void saveLocalAgentManifest(final Path agentDir, final ManifestData manifestData) throws IOException {
        var manifestFile = getAgentManifestFile(agentDir, manifestData.getAgentId()).toFile();
        if (!agentDir.toFile().exists()) {
            Files.createDirectory(agentDir);
        }

        if (!manifestFile.exists()) {
            Files.createFile(manifestFile.toPath());
        }

        manifestData.getManifestModel().getPackages().forEach(pkg -> {
            if (pkg.getGitToken() != null) {
                pkg.setGitToken("");
            }
            if (pkg.getWpmToken() != null) {
                pkg.setWpmToken("");
            }
        });

        Files.writeString(manifestFile.toPath(), manifestData.getManifestModel().dumpYaml());
    }

    /**
     * A missing file is not an error; an empty model from Model.createManifestModel is returned
     * instead.
     */
    static ManifestModel loadLocalAgentManifest(final Path agentDir, final String agentId) throws IOException {
        var manifestFile = getAgentManifestFile(agentDir, agentId).toFile();
        if (manifestFile.exists()) {
            try (var fis = new FileInputStream(manifestFile)) {
                return Model.loadManifestModel(fis);
            }
        } else {
            return Model.createManifestModel();
        }
    }

    /**
     * Normalizing both paths catches ids such as ../other, which becomes ../other.yml and resolves
     * one level above baseDir, and ids that normalize to the directory itself; both throw
     * IllegalArgumentException. The returned path is built from the unnormalized agentDir.
     */
    public static Path getAgentManifestFile(final Path agentDir, final String agentId) {
        String manifestFileName = getYamlFileName(agentId);
        Path baseDir = agentDir.toAbsolutePath().normalize();
        Path manifestFile = baseDir.resolve(manifestFileName).normalize();
        if (!manifestFile.startsWith(baseDir) || manifestFile.equals(baseDir)) {
            throw new IllegalArgumentException("Invalid manifest name: " + agentId);
        }
        return agentDir.resolve(manifestFileName);
    }

    static String getYamlFileName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("Manifest name cannot be null");
        }
        // Any name that already contains yml anywhere is kept as is; otherwise the extension is
        // appended, so agent1 becomes agent1.yml.
        return name.contains(FILE_EXTENSION_YML) ? name : String.format("%s.%s", name, FILE_EXTENSION_YML);
    }

    @Override
    public void removeAgentManifest(final String agentId) throws IOException {
        // Deleting an absent file does nothing, but an id that escapes the directory still throws.
        var manifestFile = getAgentManifestFile(agentDir, agentId);
        Files.deleteIfExists(manifestFile);
    }
}
