/*
 * Serves as the edge-side admin entry point. It reads and writes scaffolds and agent manifests
 * directly through an AgentFileSystem, delegates scaffold and manifest creation to an
 * AdminController, and sends manifest refreshes to a cloud endpoint. The AdminController is built
 * over the same file system, so a scaffold saved by createScaffold is what getScaffold and
 * createAgentManifest later load.
 */
package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentException;
import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.model.ScaffoldingModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class providing operation implementation for admin users at edge.
 */
public class DefaultControllerAdmin implements DefaultController, OperationAdminEdge {
	
	final AgentFileSystem fileSystem;
	/**
	 * Created in the constructor over the same fileSystem, so both objects work on the same files.
	 */
	final AdminController adminController;

	public DefaultControllerAdmin(AgentFileSystem fileSystem) {
		this.fileSystem = fileSystem;
		this.adminController = new AdminController(fileSystem);
	}
	
	@Override
	public ScaffoldingModel getScaffold(String packageName) throws IOException {
		var file = fileSystem.getScaffoldingFile(packageName).toFile();
		// A missing scaffold file is not an error: message 67 is logged and a new empty model from
		// Model.createScaffoldingModel is returned without writing anything.
		if(!file.exists()) {
			ManifestProcessorLogger.logInfo(67, packageName);
			return Model.createScaffoldingModel();
		}
		return fileSystem.loadScaffolding(packageName);	
	}

	@Override
	public void saveScaffold(ScaffoldingData scaffoldingData) throws IOException {
		fileSystem.saveScaffolding(scaffoldingData);
	}

	@Override
	public void createScaffold(String packageName, List<String> services,
			List<PackageDependency> packageDependencies,
			Set<SecurityConfig> securityConfigs,
			boolean forceRecreate, GitAcountDetails gitAcountDetails) throws IOException {
		adminController.createScaffold(packageName, services, packageDependencies, securityConfigs, forceRecreate,gitAcountDetails);
		// Logged after delegation, so the message appears only when the scaffold was saved without
		// throwing.
		ManifestProcessorLogger.logDebug(9999,String.format("Persisting scaffolding on disk to %s", fileSystem.getScaffoldingFile(packageName)));
	}

	@Override
	public ManifestModel getAgentManifest(String agentId) throws IOException {
		return fileSystem.loadDefaultAgentManifest(agentId);	
	}
	
	@Override 
	public void saveAgentManifest(ManifestData manifestData) throws IOException {
		fileSystem.saveDefaultAgentManifest(manifestData);
	}
	
	@Override
	public ManifestModel createAgentManifest(String agentId, String[] tags, Set<String> packageNames,GitAcountDetails gitAcountDetails) throws IOException {
		var manifestModel = adminController.createAgentManifest(agentId, tags, packageNames,gitAcountDetails);
		// Logged after the manifest has been built and saved by the delegate.
		ManifestProcessorLogger.logDebug(9999,String.format("Persisting agent manifest on disk to %s", fileSystem.getAgentManifestFile(agentId)));
		return manifestModel;
	}
	
	@Override
	public List<String> refreshManifest(String agentId, ManifestModel agentManifest, List<String> packages, boolean enableConnections, Map<String, Boolean> connections) throws Exception {
		// Refreshing requires cloud properties. When none are present,
		// AgentException.illegalState(20) is thrown before any request is made.
		var cloudProperties = CloudProperties.instance(new String[0]);
		if(cloudProperties.isEmpty())
			throw AgentException.illegalState(20);
		// Authenticates with the cloud URL and access token, then forwards the agent id, manifest,
		// package list and connections map, and returns the handler's list.
		return RequestHandler.oauthTokenRequest(cloudProperties.get().getCloudUrl(), cloudProperties.get().getAccessToken())
			.refreshManifest(agentId, agentManifest, packages, connections);
	}
	
	@Override
	public void removeAgentManifest(String agentId) throws IOException {
	    fileSystem.removeAgentManifest(agentId);
	}
}
