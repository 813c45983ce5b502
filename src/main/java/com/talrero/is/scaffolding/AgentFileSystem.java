/*
 * Contract for storing agent manifests and package scaffolding models as YAML. Two implementations
 * are reachable through the static factories. The default variant keeps everything on local disk.
 * The edge variant keeps only its own manifests locally and routes scaffolding and default-agent
 * manifests through cloud requests. Operations a variant cannot serve throw
 * UnsupportedOperationException, so callers must pick the factory that matches the agent kind.
 */
package com.talrero.is.scaffolding;

import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

/**
 * Filesystem paths and file name formating.
 */
public interface AgentFileSystem {

    /**
     * Folder name reused both for the agent manifest directory and for each package's scaffolding
     * folder.
     */
    String SCAFFOLDING_DIR_NAME = "scaffolding";
    String FILE_EXTENSION_YML = "yml";

    Path getAgentDir();

    CloudProperties getCloudProperties();

    static AgentFileSystem defaultAgentFilesystem() {
        return new AgentFileSystemDefault();
    }

    static AgentFileSystem edgeAgentFilesystem() {
        return new AgentFileSystemEdge();
    }

    /**
     * Only this factory supplies cloud settings, and the edge variant's remote operations read
     * their URL and token from them.
     */
    static AgentFileSystem edgeAgentFilesystem(CloudProperties cloudProperties) {
        return new AgentFileSystemEdge(cloudProperties);
    }

    Path getAgentManifestFile(final String agentId);

    Path getScaffoldingFile(String packageName);

    ScaffoldingModel loadScaffolding(String packageName) throws IOException;

    Collection<String> resolvePackageNames();

    void saveScaffolding(ScaffoldingData scaffoldingData) throws IOException;

    ManifestModel loadDefaultAgentManifest(String agentId) throws IOException;

    ManifestModel loadEdgeAgentManifest(String agentId) throws IOException;

    Collection<String> resolveAgentIds() throws IOException;

    void saveDefaultAgentManifest(final ManifestData manifestData) throws IOException;

    void saveEdgeAgentManifest(final ManifestData manifestData) throws IOException;

    void removeAgentManifest(final String agentId) throws IOException;
}
