/*
 * Implements the admin operations that build package scaffolds and agent manifests, reading and
 * writing both through one AgentFileSystem. createScaffold computes a scaffold model from
 * services, dependencies and security configs. It merges that model with the stored one unless
 * told to recreate, saves the result, and on a cloud runtime reloads the allowed services.
 * createAgentManifest loads the scaffold of every named package and gathers their package
 * dependencies, configuration properties and security configs. It merges them into the agent's
 * default manifest, then saves and returns it. Dependencies are matched by name ignoring case, and
 * a matching dependency may raise the version of the one already listed.
 */
package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.config.GitConfig;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.config.WpmConfig;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.scaffolding.util.MessageFactory;
import com.talrero.is.wpm.utils.VersionUtils;
import com.wm.app.b2b.server.RestrictedServicesManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Class providing operation implementation for admin users.
 */
public class AdminController implements OperationAdmin {

	/**
	 * The only state; every operation loads from and saves to this file system.
	 */
	final AgentFileSystem fileSystem;

	public AdminController(AgentFileSystem fileSystem) {
		this.fileSystem = fileSystem;
	}
	
	@Override
	public void createScaffold(String packageName, List<String> services, 
			List<PackageDependency> packageDependencies,
			Set<SecurityConfig> securityConfigs, boolean forceRecreate,	GitAcountDetails gitAcountDetails) throws IOException {
		var scaffoldingModel = ScaffoldingUtils.calculateScaffoldingForServices(packageName, services, packageDependencies, securityConfigs);
		ManifestProcessorLogger.logDebug(9999, "Finished scaffold generation.");
		// With forceRecreate false, the stored scaffolding is loaded and merged into the freshly
		// computed model, so earlier content is combined rather than overwritten. With true, the
		// saved file holds only the new computation.
		if (!forceRecreate) {
			var existingModel = fileSystem.loadScaffolding(packageName);
			scaffoldingModel.merge(existingModel);
		}
		fileSystem.saveScaffolding(new ScaffoldingData(packageName, scaffoldingModel, gitAcountDetails));
		// Reloads only on a cloud runtime and only when security configs were passed. The reload
		// uses the whole model's security map, including entries that came from the merge.
		if (Server.isCloudRuntime() && securityConfigs != null && !securityConfigs.isEmpty()) {
			RestrictedServicesManager.instance().reloadAllowedServices(scaffoldingModel.getSecurityConfigAsMap());
		}
	}

	@Override
	public ManifestModel createAgentManifest(String agentId, String[] tags, Set<String> packageNames,GitAcountDetails gitAcountDetails) throws IOException {
		// Null tags become an empty set, and repeated tags collapse into one.
		var tagsSerialized = tags == null ? new HashSet<String>() : new HashSet<String>(Arrays.asList(tags));
		List<PackageDependency> manifestPackages = new ArrayList<>();
		// SecurityConfig equality uses only the name. When two packages carry configs with the
		// same name, the first one added stays and later ones are ignored by addAll.
		Set<SecurityConfig> securityConfigList =  new HashSet<>();
		var configurationVariables = new Properties();
		
		JournalLogger.logDebug(9999, 178, MessageFactory.formatMessage(69));
		// The order of packageNames decides the order of manifestPackages and which value wins
		// when property keys repeat.
		for (String packageName : packageNames) {
			ManifestProcessorLogger.logDebug(9999, String.format("Processing project package %s.", packageName));
			var scaffoldingModel = fileSystem.loadScaffolding(packageName);
			ManifestProcessorLogger.logDebug(9999, "Finished reading scaffolding model.");
			// The project package itself is added with an empty version directly, without the name
			// check that dependencies go through.
			manifestPackages.add(new PackageDependency(packageName, ""));
			scaffoldingModel.getServices().forEach(config -> {
				// Aggregate package
				var packages = config.getPackages();
				if (packages != null) packages.forEach(packageDependency -> addPackageDependencyToList(manifestPackages, packageDependency));
				// Aggregate config variables
				var configurations = config.getConfigurations();
				// putAll lets a later configuration overwrite an earlier key of the same name.
				if (configurations != null) configurations.forEach(configDependency -> configurationVariables.putAll(configDependency.getPropertiesAsMap()));
			});
			scaffoldingModel.getPackages().forEach(packageDependency -> addPackageDependencyToList(manifestPackages, packageDependency));
			
			// Aggregate environment properties
			scaffoldingModel.getConfigurationVariables().forEach((key,value) ->{
				// Keys starting with "globalvariable" are skipped, and the other values are turned
				// into strings. This runs after the service configurations of the same package, so
				// scaffold-level variables override service-level ones with the same key.
				if(!key.toString().startsWith("globalvariable"))
					configurationVariables.setProperty(String.valueOf(key), String.valueOf(value));
			});
			securityConfigList.addAll(scaffoldingModel.getSecurity());
		}
		JournalLogger.logDebug(9999, 178, "Scaffoldings are read.");
		// The stored default manifest is loaded, merged with the gathered data and saved. The
		// returned model is the same merged object that was saved.
		var agentManifest = fileSystem.loadDefaultAgentManifest(agentId);
		agentManifest.merge(tagsSerialized, manifestPackages, configurationVariables, securityConfigList);
		// Persist manifest
		fileSystem.saveDefaultAgentManifest(new ManifestData(agentId, agentManifest, gitAcountDetails));
		return agentManifest;
	}
	
	/**
	 * Adds a package dependency to the list of dependencies. If a dependency with the same name is already present in the list,
	 * then the version of the provided dependency is used if it is higher in value than the existing one, and its git and
	 * wpm configs replace the existing ones when set.
	 */
	private static void addPackageDependencyToList(List<PackageDependency> dependencies, PackageDependency newDependency) {
		// The match ignores case, so "Orders" and "orders" are one entry; when an entry matches,
		// it is updated in place.
		PackageDependency foundDependency = dependencies.stream()
				.filter(dep -> dep.getName().equalsIgnoreCase(newDependency.getName()))
				.findFirst()
				.orElse(null);
		if (foundDependency == null) {
			dependencies.add(newDependency);
		} else {
			// The version is replaced only when VersionUtils.isVersionHigher(existing, new)
			// returns 1. A null new version never replaces the existing one.
			if (newDependency.getVersion() != null && VersionUtils.isVersionHigher(foundDependency.getVersion(), newDependency.getVersion()) == 1) {
				foundDependency.setVersion(newDependency.getVersion());
				
			}
			// The git config is copied whenever the new dependency has a git server name, and
			// otherwise the existing one is kept.
			if (newDependency.getGitServerName() != null) {
				GitConfig gitConfig = newDependency.getGitConfig();
				foundDependency.setGitConfig(gitConfig);
			}
			// A non-null wpm config replaces the existing one; a null one leaves it unchanged.
			if (newDependency.getWpmConfig() != null) {
				WpmConfig wpmConfig = newDependency.getWpmConfig();
				foundDependency.setWpmConfig(wpmConfig);
			}
		}
	}
}
