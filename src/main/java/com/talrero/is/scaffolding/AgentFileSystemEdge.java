/*
 * Agent file system for the edge agent. Its own manifests are local YAML files under the
 * scaffolding folder of the server config dir. Scaffolding and default-agent manifests are fetched
 * and saved remotely through RequestHandler, using the cloud URL and access token from
 * cloudProperties. Each remote method builds a new request through oauthTokenRequest.
 * Package-based file lookups throw UnsupportedOperationException.
 */
package com.talrero.is.scaffolding;

import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.wm.app.b2b.server.Server;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;

public class AgentFileSystemEdge extends AgentFileSystemBase {

    /**
     * Leaves cloudProperties null, so the remote methods throw NullPointerException unless the
     * one-argument constructor was used.
     */
    AgentFileSystemEdge() {
        super(Server.getResources().getConfigDir().toPath().resolve(SCAFFOLDING_DIR_NAME));
    }

    AgentFileSystemEdge(final CloudProperties cloudProperties) {
        this();
        this.cloudProperties = cloudProperties;
    }

    @Override
    public Path getScaffoldingFile(final String packageName) {
        throw new UnsupportedOperationException("Edge agent to default agent routing is not supported for this operation.");
    }

    @Override
    public ScaffoldingModel loadScaffolding(final String packageName) {
        // Both the URL and the token are read from cloudProperties at call time rather than at
        // construction.
        return RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(),
                cloudProperties.getAccessToken()).getScaffolding(packageName);
    }

    @Override
    public Collection<String> resolvePackageNames() {
        throw new UnsupportedOperationException(
                "Edge agent to default agent routing is not supported for this operation.");
    }

    @Override
    public void saveScaffolding(final ScaffoldingData scaffoldingData) throws IOException {
        RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(),
                cloudProperties.getAccessToken()).saveScaffolding(scaffoldingData);
    }


    @Override
    public ManifestModel loadDefaultAgentManifest(final String agentId) {
        return RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(),
                cloudProperties.getAccessToken()).getDefaultAgentManifest(agentId);
    }

    @Override
    public ManifestModel loadEdgeAgentManifest(final String agentId) throws IOException {
        // Read from the local agentDir, whereas the default variant rejects edge manifests
        // outright.
        return loadLocalAgentManifest(agentId);
    }

    @Override
    public void saveDefaultAgentManifest(final ManifestData manifestData) throws IOException {
        RequestHandler.oauthTokenRequest(cloudProperties.getCloudUrl(),
                cloudProperties.getAccessToken()).saveDefaultAgentManifest(manifestData);
    }

    @Override
    public void saveEdgeAgentManifest(final ManifestData manifestData) throws IOException {
        // Goes through the base helper, so package Git and WPM tokens are blanked before the file
        // is written.
        super.saveLocalAgentManifest(manifestData);
    }
}
