/*
 * File-based agent file system for the default agent. Manifests live under the server config dir
 * in integrationlive/scaffolding. Each package's scaffolding YAML lives in a scaffolding folder
 * inside that package's config dir, looked up from the server Resources on each call. Saving
 * scaffolding writes the YAML, then commits it to the package repository only when the file
 * already existed. Edge-manifest operations throw UnsupportedOperationException.
 */
package com.talrero.is.scaffolding;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.manifest.ScaffoldingUtils;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class AgentFileSystemDefault extends AgentFileSystemBase {

    AgentFileSystemDefault() {
        super(Server.getResources().getConfigDir().toPath().resolve("integrationlive").resolve(SCAFFOLDING_DIR_NAME));
    }

    @Override
    public Path getScaffoldingFile(String packageName) {
        // Colons become double dashes before the extension is added, so a:b maps to a--b.yml in
        // the scaffolding folder of package a:b. A null name reaches getYamlFileName and throws
        // IllegalArgumentException.
        var scaffoldingFileName = getYamlFileName(serviceNameToFileName(packageName));
        return getScaffoldingDir(packageName).resolve(scaffoldingFileName);
    }

    @Override
    public ScaffoldingModel loadScaffolding(final String packageName) throws IOException {
        var scaffoldingFile = getScaffoldingFile(packageName).toFile();
        // An absent file gives a fresh empty model from Model.createScaffoldingModel instead of an
        // error.
        if (scaffoldingFile.exists()) {
            try (var fis = new FileInputStream(scaffoldingFile)) {
                return Model.loadScaffoldingModel(fis);
            }
        } else {
            return Model.createScaffoldingModel();
        }
    }

    @Override
    public Collection<String> resolvePackageNames() {
        // Looks for <package>.yml without the colon replacement done by getScaffoldingFile. Keeps
        // only packages whose scaffolding folder and that file both exist.
        return getScaffoldingDirs().entrySet().stream()
                .filter(it ->
                            it.getValue().toFile().exists() &&
                                    it.getValue().resolve(getYamlFileName(it.getKey())).toFile().exists()
                ).map(Map.Entry::getKey).toList();
    }

    @Override
    public void saveScaffolding(ScaffoldingData scaffoldingData) throws IOException {
        var pkgName = scaffoldingData.getPackageName();
        var scaffoldingPath = getScaffoldingFile(pkgName);
        var isNewProject = false;
        // Create directory if it doesn't exist
        if (!getScaffoldingDir(pkgName).toFile().exists()) {
            Files.createDirectory(getScaffoldingDir(pkgName));
        }

        // Create file if it doesn't exist
        if (!scaffoldingPath.toFile().exists()) {
            isNewProject = true;

            Files.createFile(scaffoldingPath);
        }

        var model = scaffoldingData.getScaffoldingModel();
        final String yaml = model.dumpYaml();
        Files.writeString(scaffoldingPath, yaml);

        if (!isNewProject) {
            // The commit takes the file's path relative to the package directory, obtained by
            // relativizing the file URI against the package directory URI.
            String relativeFilePath = Server.getResources().getPackageDir(pkgName).toURI()
                    .relativize(scaffoldingPath.toUri()).getPath();
            try {
                ScaffoldingUtils.commitToRepo(scaffoldingData.getGitAcountDetails(), pkgName, "Scaffolding Updated",
                        relativeFilePath);
            } catch (ServiceException e) {
                // A failed commit is logged as a warning and swallowed, so the YAML stays written
                // and the method returns normally.
                ManifestProcessorLogger.logWarning(199, pkgName, e.getMessage());

            }
        }

        ManifestProcessorLogger.logDebug(9999, String.format("Persisting scaffolding on disk to %s", scaffoldingPath));
    }

    @Override
    public ManifestModel loadDefaultAgentManifest(String agentId) throws IOException {
        return loadLocalAgentManifest(agentId);
    }

    @Override
    public ManifestModel loadEdgeAgentManifest(String agentId) {
        throw new UnsupportedOperationException("Default agent to edge agent routing is not supported for this operation.");
    }

    @Override
    public void saveDefaultAgentManifest(final ManifestData manifestData) throws IOException {
        super.saveLocalAgentManifest(manifestData);
    }

    @Override
    public void saveEdgeAgentManifest(final ManifestData manifestData) {
        throw new UnsupportedOperationException("Default agent to edge agent routing is not supported for this operation.");
    }

    public static boolean doesPackageExistInPackagesFolder(String packageName) {
        // Resolved against the process working directory, not the package directory from the
        // server Resources.
        return Files.exists(Paths.get("./packages", packageName));
    }

    public Map<String, Path> getScaffoldingDirs() {
        Resources resources = Server.getResources();
        String[] pkgNames = resources.getPackageList();
        // Collectors.toMap throws IllegalStateException if the package list repeats a name.
        return Arrays.stream(pkgNames)
                .collect(
                        Collectors.toMap(
                                Function.identity(),
                                name -> resources.getPackageConfigDir(name).toPath().resolve(SCAFFOLDING_DIR_NAME)
                        )
                );
    }

    private Path getScaffoldingDir(String packageName) {
        Resources resources = Server.getResources();
        return resources.getPackageConfigDir(packageName).toPath().resolve(SCAFFOLDING_DIR_NAME);
    }

    private static String serviceNameToFileName(String serviceName) {
        // Null passes through unchanged as null.
        if (serviceName != null) {
            return serviceName.replace(":", "--");
        }

        return null;
    }
}
