/*
 * Refreshes an edge agent from a manifest. refreshManifest chooses the supplied manifest or the
 * default one from the file system, loads the stored edge manifest, and cleans keystore secrets.
 * processManifestData then syncs the filtered packages through WpmHandler, from a WPM registry or
 * a Git repository, and loads them in PackageManager. Last, save writes the configuration
 * variables and the manifest, and the allowed services are reloaded. configurationVariables is the
 * state shared along this path: processManifestData fills it and save applies environment
 * overrides before writing it. processManifestConfigurations, preProcessConfigVariables and
 * postProcessConfigVariables do nothing here and are left for subclasses.
 */
package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.cloud.RepositoryData;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.config.ConfigDependency;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.talrero.is.scaffolding.util.MessageFactory;
import com.talrero.is.scaffolding.util.ScaffoldingKeystoreUtils;
import com.talrero.is.scaffolding.wpm.WpmHandler;
import com.talrero.is.util.IDataMap;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.MessageType;
import com.talrero.is.wpm.api.Status;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.config.TokenConfig;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.RestrictedServicesManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.CipherUtil;
import com.wm.util.ServerException;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;

import javax.validation.constraints.NotNull;

import org.apache.commons.io.FileUtils;

abstract class EdgeControllerBase implements EdgeController {
	
	/**
	 * Relative folder passed as the File argument to both WpmHandler.updatePackage calls in
	 * updatePackage.
	 */
	private static final String TEMP_FOLDER_PATH = "../temp";
	/**
	 * Registry name that compareAndProcessPackage replaces with "licensed" before calling WPM.
	 */
	private static final String OLD_DEFAULT_WPR_REGISTRY = "softwareag";

	/**
	 * When true, processManifestData syncs packages but skips the later loadPackage and
	 * startup-service passes.
	 */
	final boolean offline;
	final AgentFileSystem fileSystem;
	/**
	 * Filled from every configuration property in processManifestData and written by save. Nothing
	 * in this class clears it, so keys from an earlier refresh on the same instance stay and are
	 * saved again.
	 */
	final Properties configurationVariables;

	public EdgeControllerBase(boolean offline, AgentFileSystem fileSystem) {
		this.offline = offline;
		this.fileSystem = fileSystem;
		this.configurationVariables = new Properties();
	}

	/**
	 * Orchestrates full manifest refresh cycle including packages, configs, and security.
	 * Processes in order: configurations → keystores → packages → save → security reload
	 */
	@Override
	public List<String> refreshManifest(
		String agentId,
		ManifestModel agentManifest,
		List<String> packageFilter,
		boolean enableConnections,
		Map<String, Boolean> connectionStates) throws Exception {
		
		long startTime = System.currentTimeMillis();
		// When synchronization is not allowed, nothing is loaded or saved and an empty list is
		// returned.
		if (!CloudUtils.isSynchronizationAllowed()) {
			return Collections.emptyList();
		}
		// A null or empty agentId falls back to the id in the cloud properties.
		if (Strings.isEmpty(agentId)) {
			agentId = fileSystem.getCloudProperties().getAgentId();
		}
		ManifestModel manifestModelDefault;
		// A supplied manifest is used only if it has packages. A null or package-less manifest
		// falls back to the default one on disk.
		if (agentManifest != null && !agentManifest.getPackages().isEmpty())  {
			manifestModelDefault = agentManifest;
		} else {
			manifestModelDefault = loadDefaultAgentManifest(agentId);
		}
		if (manifestModelDefault == null) {
			return Collections.emptyList();
		}
		// May be null. processManifestData then installs packages as new instead of comparing them
		// with stored ones.
		ManifestModel manifestModelEdge = loadEdgeAgentManifest(agentId);

		processManifestConfigurations(manifestModelDefault);
		// Keystore secrets are removed or encrypted here, before save persists this same manifest
		// model.
		processManifestKeystores(manifestModelDefault);
		// Connections are prepared before their packages load, enabled as the caller asks.
		Map<String, Boolean> states = connectionStates == null ? Map.of() : connectionStates;
		// Entries whose value is TRUE go to the enable set, and all others, including null values,
		// go to the disable set. For example, {a=true, b=false, c=null} gives {a} and {b, c}.
		preProcessConfigVariables(enableConnections,
				states.entrySet().stream().filter(e -> Boolean.TRUE.equals(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet()),
				states.entrySet().stream().filter(e -> !Boolean.TRUE.equals(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet()));


		List<PackageDependency> packages = manifestModelDefault.getPackages();
		// A null or empty filter becomes every package name in the manifest. It is built before
		// processManifestData adds artConnection packages, so those added packages fall outside
		// this filter. With no manifest packages it stays empty, and the predicate then accepts
		// everything.
		packageFilter = (packageFilter != null && !packageFilter.isEmpty()) ? packageFilter
				: packages.stream().map(PackageDependency::getName).toList();

		var errorMessages = processManifestData(
				manifestModelDefault,
				manifestModelEdge,
				fileSystem.getCloudProperties().getAccessToken(),
				packageFilter
		);

		// Runs after all packages are processed and before the variables are saved.
		postProcessConfigVariables(packageFilter);
		//Persisting package, artifact, and configurations to disk.
		save(new ManifestData(agentId, manifestModelDefault));

		// Allowed services are reloaded only for a non-empty security set, and only after the
		// manifest is saved.
		if(manifestModelDefault.getSecurity() != null && !manifestModelDefault.getSecurity().isEmpty()) {
			RestrictedServicesManager.instance().reloadAllowedServices(manifestModelDefault.getSecurityConfigAsMap());
		}
		logDebugTime("refreshing edge server", startTime);

		return errorMessages;
	}

	void logDebugTime(String action, long then) {
		// toSeconds truncates, so a step that takes 1.9 s is logged as 1.
		var diff = Duration.between(Instant.ofEpochMilli(then), Instant.now());
		var message = String.format("Time spent %s (s): %s", action, diff.toSeconds());
		ManifestProcessorLogger.logDebug(9999, message);
	}

	/**
	 * Does nothing here. It runs before keystores and connections are handled.
	 */
	void processManifestConfigurations(ManifestModel manifestModel) {}

	/**
	 * Saves and loads the keystores listed in the manifest's security configurations, then removes
	 * or encrypts their secrets in the manifest.
	 */
	void processManifestKeystores(@NotNull ManifestModel manifestModel) {
		// The @NotNull annotation does not check anything at runtime by itself, so null is
		// rejected explicitly.
		if (manifestModel == null) {
			throw new IllegalArgumentException("manifestModel cannot be null");
		}

		if (manifestModel.getSecurity() != null && !manifestModel.getSecurity().isEmpty()) {
			Set<SecurityConfig> configs = manifestModel.getSecurity();

			configs.stream()
					.filter(config -> config.getKeystores() != null && !config.getKeystores().isEmpty())
					.forEach(config -> config.getKeystores().forEach(keystore -> {
						// A failed save-and-load is ignored so that the secret-cleaning step below
						// still runs for this keystore.
						try {
							ScaffoldingKeystoreUtils.saveAndLoadStore(keystore);
						} catch (ServerException | IllegalArgumentException ignored) {}
						try {
							// the manifest is saved without the store's contents and passwords in clear, saved or not
							ScaffoldingKeystoreUtils.removeOrEncryptSecrets(keystore);
						} catch (ServerException | IllegalArgumentException e) {
							// a store that cannot be cleaned (e.g. no type) is kept without its contents and passwords
							keystore.setContents(null);
							keystore.setConfigContents(null);
							keystore.setPassword("");
							if (keystore.getKeyAliases() != null) keystore.getKeyAliases().forEach(a -> a.setPassword(""));
						}
					}));
		}
	}

	/**
	 * Does nothing here. It receives the enable and disable sets built from connectionStates in
	 * refreshManifest.
	 */
	void preProcessConfigVariables(boolean enableConnections, Set<String> connectionsToEnable, Set<String> connectionsToDisable) {}

	/**
	 * Does nothing here. It receives the effective filter, which is never empty when the manifest
	 * has packages.
	 */
	void postProcessConfigVariables(List<String> packageFilters) {}

	ManifestModel loadDefaultAgentManifest(String agentId) throws IOException {
		long startTime = System.currentTimeMillis();
		var manifestModel = fileSystem.loadDefaultAgentManifest(agentId);
		logDebugTime("obtaining default agent manifest", startTime);
		return manifestModel;
	}

	ManifestModel loadEdgeAgentManifest(String agentId) throws IOException {
		long startTime = System.currentTimeMillis();
		var manifestModel = fileSystem.loadEdgeAgentManifest(agentId);
		logDebugTime("obtaining edge agent manifest", startTime);
		return manifestModel;
	}

	void save(ManifestData manifestData) throws IOException {
		long startTime = System.currentTimeMillis();
		// Overrides are written into configurationVariables itself, so the in-memory values change
		// as well as the saved ones.
		resolveEnvironmentVariables(configurationVariables);
		ScaffoldingUtils.saveProperties(configurationVariables);
		fileSystem.saveEdgeAgentManifest(manifestData);
		logDebugTime("saving manifest and configuration variables", startTime);
	}

	/**
	 * Synchronizes packages from manifest to target server.
	 * 
	 * @return list of package names that failed to sync, or a message about filter packages missing from the manifest
	 */
	List<String> processManifestData(ManifestModel newManifestModel, ManifestModel storedManifestModel, String accessToken, List<String> packageFilter) {
		long startTime = System.currentTimeMillis();
		// A single handler serves every package in this call.
		WpmHandler wpmHandler = new WpmHandler();
		List<PackageDependency> packages = newManifestModel.getPackages();
		List<ConfigDependency> configurations = newManifestModel.getConfigurations();
		// Filter names missing from the manifest abort the whole sync. Only one formatted message
		// is returned, no package is touched, and configurationVariables is not filled. Packages
		// referenced only by configurations are added later, so a filter naming one of them is
		// rejected.
		List<String> invalidPackages = new ArrayList<>(validateFilterPackages(packages, packageFilter));
		List<String> errorMessages = new ArrayList<>();
		if (!invalidPackages.isEmpty()) {
			errorMessages.add(MessageFactory.formatMessage(57,  invalidPackages));
			return errorMessages;
		}
		ManifestProcessorLogger.logInfo(9999, "EdgeController: Refreshing packages : " + packageFilter);
		// Repository details are fetched once for the whole filter. The result may be null, and
		// the per-package lookups then find nothing.
		IData repositoryList = getProjectRepoDetails(packageFilter);
		long collectPackagesFromConfigStart = System.currentTimeMillis();
		// Every property is copied into configurationVariables. A key such as
		// "artConnection.Pkg.db.url" splits into [artConnection, Pkg, db, url] and adds package
		// "Pkg" if no package has that name.
		configurations.forEach(configuration -> {
			Properties properties = configuration.getProperties();
			properties.forEach((key, value) -> {
				configurationVariables.put(key, value);
				String propertyName = (String)key;
				if (propertyName != null) {
					List<String> parts = new ArrayList<>(Arrays.asList(propertyName.split("[.]")));
					String assetType = parts.remove(0);
					if ("artConnection".equals(assetType)) {
						String packageName = parts.remove(0);
						if (packages.stream().noneMatch(it -> it.getName().equals(packageName))) {
							packages.add(new PackageDependency(packageName, null));
						}
					}
				}
			});
		});
		logDebugTime("collecting package names from config", collectPackagesFromConfigStart);

		// With a stored manifest, each filtered package is compared with the stored entries.
		// Without one, only packages whose names do not start with "Wm" are installed as new.
		if (storedManifestModel != null) {
			long collectOldPackagesFromConfigStart = System.currentTimeMillis();
			List<PackageDependency> existingPackages = collectPackagesFromManifest(storedManifestModel);
			logDebugTime("collecting old package names from config", collectOldPackagesFromConfigStart);
			long processPackagesStart = System.currentTimeMillis();
			packages.stream()
					.filter(predicatePackageDependency(packageFilter))
					.forEach((pkg) -> {
						// An exception is only logged, so that package is not named in the
						// returned list. Only packages that return error messages are named.
						try {
							List<String> errors = compareAndProcessPackage(existingPackages, pkg, wpmHandler, repositoryList, accessToken);
							if (!errors.isEmpty()) {
								errorMessages.add(pkg.getName());
								ManifestProcessorLogger.logError(27, pkg.getName(), String.join(",", errors));
							}
						} catch (Exception e) {
							ManifestProcessorLogger.logError(27, pkg.getName(), e.getLocalizedMessage());
						}

						String pkgName = pkg.getName();
						var p = PackageManager.getPackage(pkgName);

						// Load manifest
						if (p == null) {
							PackageManager.getManifest(pkgName, true);
						}
					});

			// Online only. "Wm" packages are loaded only if their directory exists and they are
			// absent or disabled, while every other package is always loaded. p is read before
			// loadPackage, so runStartupServices gets the pre-load reference, which is null for a
			// first load.
			if (!offline) {
				packages.stream()
						.filter(predicatePackageDependency(packageFilter))
						.forEach((pkg) -> {
							String pkgName = pkg.getName();
							var p = PackageManager.getPackage(pkgName);

							if (pkgName.startsWith("Wm")) {
								File pfile = FileUtils.getFile(PackageManager.getPackageDir(), pkgName);
								if (pfile.exists() && (p == null || !p.getState().isEnabled())) {
									PackageManager.loadPackage(pkgName, true);
									PackageManager.runStartupServices(p);
								}
							} else {
								PackageManager.loadPackage(pkgName, true);
								PackageManager.runStartupServices(p);
							}
						});
			}
			logDebugTime("processing packages", processPackagesStart);
		} else {
			long processPackagesStart = System.currentTimeMillis();
			// Packages starting with "Wm" are skipped entirely when no stored manifest exists.
			// processNewPackage catches its own WpmException.
			packages.stream()
					.filter(predicatePackageDependency(packageFilter))
					.filter(pkg -> !pkg.getName().startsWith("Wm"))
					.forEach((pkg) -> {
						List<String> errors = processNewPackage(pkg, repositoryList, wpmHandler, accessToken);
						if (!errors.isEmpty()) {
							errorMessages.add(pkg.getName());
							ManifestProcessorLogger.logError(27, pkg.getName(), String.join(",", errors));
						}

						String pkgName = pkg.getName();
						var p = PackageManager.getPackage(pkgName);

						// Load manifest
						if (p == null) {
							PackageManager.getManifest(pkgName, true);
						}
					});

			// This path loads packages but does not run their startup services.
			if (!offline) {
				packages.stream()
						.filter(predicatePackageDependency(packageFilter))
						.filter(pkg -> !pkg.getName().startsWith("Wm"))
						.forEach((pkg) -> {
							String pkgName = pkg.getName();
							PackageManager.loadPackage(pkgName, true);
						});
			}
			logDebugTime("processing packages", processPackagesStart);
		}
		logDebugTime("processing manifest", startTime);
		return errorMessages;
	}

	void resolveEnvironmentVariables(Properties configurationVariables) {
		long startTime = System.currentTimeMillis();
		// Each key is looked up as an environment variable named SAG_IS_ plus the key. For
		// example, "db.url" reads SAG_IS_db.url, and a value that is set replaces the configured
		// one.
		configurationVariables.keySet().forEach(key -> {
			String envVarValue = System.getenv("SAG_IS_" + key);
			if (envVarValue != null) {
				configurationVariables.put(key, envVarValue);
			}
		});
		logDebugTime("resolving environment variables", startTime);
	}

	/**
	 * Retrieves Git repository details (URL, credentials) for packages from CTP.
	 * @implNote Empty package list logs info and returns null; a null response from CTP is logged as well
	 */
	IData getProjectRepoDetails(List<String> packageNames) {
		// A null or empty list makes no remote call and returns null, the same value as a failed
		// lookup.
		if (packageNames == null || packageNames.isEmpty()) {
			ManifestProcessorLogger.logInfo(9999, "EdgeController : No packages to sync. Skipping call to CTP for repository details.");
			return null;
		}
		long startTime = System.currentTimeMillis();
		// A fresh token request is built from the cloud URL and access token for each call.
		IData projectList = RequestHandler.oauthTokenRequest(
				fileSystem.getCloudProperties().getCloudUrl(),
				fileSystem.getCloudProperties().getAccessToken()
		).getPackageRepoDetails(packageNames);
		logDebugTime("getting repo details for packages " + packageNames, startTime);
		// A null response is logged but still returned. getPackageRepository then logs each
		// package, and those packages are skipped without error messages.
		if (projectList == null) {
			ManifestProcessorLogger.logInfo(54, fileSystem.getCloudProperties().getCloudUrl());
		}
		return projectList;
	}


	// Check if there are packages that are required in filter but not available in Configuration.
	static List<String> validateFilterPackages(List<PackageDependency> packages, List<String>  packagesFilter) {
		// Returns filter names absent from the package list, logging each one. For example,
		// packages [A, B] and filter [A, C] give [C]. A null or empty list on either side gives an
		// empty result, so any filter passes for a manifest without packages.
		List<String> result = new ArrayList<>();
		if (packages != null && !packages.isEmpty() && packagesFilter != null && !packagesFilter.isEmpty()) {
			List<String> packageNames = packages.stream().map(PackageDependency::getName).toList();
			List<String> remainingPackages = new ArrayList<>(packagesFilter);
			remainingPackages.removeAll(packageNames);

			remainingPackages.forEach(pkg -> {
				result.add(pkg);
				ManifestProcessorLogger.logError(57, pkg);
			});
		}
		return result;
	}

	private Predicate<PackageDependency> predicatePackageDependency(List<String> packagesFilter) {
		// A null or empty filter accepts every package.
		return pkg -> packagesFilter == null || packagesFilter.isEmpty() ||
				packagesFilter.contains(pkg.getName());
	}

	private List<PackageDependency> collectPackagesFromManifest(ManifestModel storedManifestContent) {
		// Packages referenced by artConnection keys are appended to the stored package list.
		// Entries already listed come first, so a name lookup with findFirst prefers their
		// version.
		List<PackageDependency> detectedPackages = storedManifestContent.getPackages();
		List<ConfigDependency> configurations = storedManifestContent.getConfigurations();
		configurations.forEach(configuration -> {
			Properties properties = configuration.getProperties();
			Set<PackageDependency> distinctPackages = new HashSet<>();
			properties.forEach((key, value) -> {
				String propertyName = (String)key;
				if (propertyName != null) {
					// For "artConnection.Pkg.conn", assetType is "artConnection", assetKey is
					// "Pkg.conn" and the package is "Pkg".
					int dotIndex = propertyName.indexOf('.');
					String assetType = propertyName.substring(0, dotIndex);
					String assetKey = propertyName.substring(dotIndex + 1);
					if ("artConnection".equals(assetType)) {
						String packageName = assetKey.substring(0, assetKey.indexOf('.'));
						distinctPackages.add(new PackageDependency(packageName, null));
					}
				}
			});
			detectedPackages.addAll(distinctPackages);
		});
		return detectedPackages;
	}

	private List<String> updatePackage(String pkgName, String pkgVersion, String existingVersion, RepositoryData repositoryData, WpmHandler wpmHandler, String accessToken) throws WpmException {
		List<String> messages = new ArrayList<>();

		// Without repository data, an error message is returned and WPM is not called.
		if (repositoryData == null) {
			ManifestProcessorLogger.logError(31, pkgName, pkgVersion);
			messages.add(MessageFactory.formatMessage(31, pkgName, pkgVersion));
		}	 else {
			var username = repositoryData.getUsername();
			var password = repositoryData.getPassword();
			var url = repositoryData.getUrl();
			IResponse response;
			// Basic credentials are used only when both username and password are present.
			// Otherwise the access token is sent through TokenConfig.
			if (!Strings.isEmpty(username) && !Strings.isEmpty(password)) {
				response = wpmHandler.updatePackage(
						url.substring(0, url.lastIndexOf('/')),
						pkgName,
						pkgVersion,
						username,
						password,
						new File(TEMP_FOLDER_PATH)
				);
			} else {
				response = wpmHandler.updatePackage(
						url.substring(0, url.lastIndexOf('/')),
						pkgName,
						pkgVersion,
						new TokenConfig(accessToken),
						new File(TEMP_FOLDER_PATH)
				);
			}
			// A non-success status adds each message's text lines joined with ". ". If the message
			// list is null, nothing is added and the caller sees no error.
			if (!response.getStatus().equals(Status.SUCCESS) && response.getMessages() != null) {
				response.getMessages().forEach(responseMessage -> messages.add(String.join(". ", responseMessage.getText())));
			}
			// Dependent packages are pulled only on success with a non-null message list. Those
			// messages are then logged at debug level.
			if (response.getStatus().equals(Status.SUCCESS) && response.getMessages() != null) {
				CloudUtils.pullDependentPackages(null, pkgName, false, null);
				response.getMessages().forEach(responseMessage -> ManifestProcessorLogger.logDebug(9999, String.join(". ", responseMessage.getText())));
			}
		}

		return messages;
	}

	private List<String> compareAndProcessPackage(
			List<PackageDependency> existingPackages,
			PackageDependency incomingPackage,
			WpmHandler wpmHandler,
			IData repositoryList,
			String accessToken
	) throws WpmException {

		List<String> messages = new ArrayList<>();
		String pkgName = incomingPackage.getName();
		ManifestProcessorLogger.logDebug(9999, "EdgeController: invoking compareAndProcessPackage");
		// A package without a name gives no work and no errors.
		if (Strings.isEmpty(pkgName)) {
			return Collections.emptyList();
		}

		// A WPM registry takes precedence over every Git setting. wpmVersion is preferred over
		// version, and only messages of type ERR count as errors.
		if (incomingPackage.getWpmRegistry() != null) {
			String resolvedRegistry = incomingPackage.getWpmRegistry();
			if (OLD_DEFAULT_WPR_REGISTRY.equals(resolvedRegistry)) {
				resolvedRegistry = "licensed";
			}

			IResponse res = wpmHandler.updatePackageFromWpm(incomingPackage.getWpmServer(), resolvedRegistry, incomingPackage.getWpmToken(), pkgName, (incomingPackage.getWpmVersion() == null) ? incomingPackage.getVersion() : incomingPackage.getWpmVersion());
			res.getMessages().stream().forEach((message -> {
				if (message.getType().equals(MessageType.ERR)) {
					messages.addAll(message.getText());
				}
			}));
			return messages;
		}

		// The Git ref is the tag if set, else the branch, else the version. For example, tag "v2"
		// with branch "main" gives "v2".
		String gitPackageVersion = incomingPackage.getVersion();
		if (incomingPackage.getGitTag() != null) {
			gitPackageVersion = incomingPackage.getGitTag();
		} else if (incomingPackage.getGitBranch() != null) {
			gitPackageVersion = incomingPackage.getGitBranch();
		}
		PackageDependency existingPackage = existingPackages.stream().filter(pkg -> pkgName.equals(pkg.getName())).findFirst().orElse(null);
		long getRepoStart = System.currentTimeMillis();
		String gitUrl = incomingPackage.getGitUrl();
		String gitUsername = incomingPackage.getGitUsername();
		String gitToken = incomingPackage.getGitToken();
		
		// If decryption fails, the error is logged and the still-encrypted token is used.
		if (CipherUtil.isEncrypted(gitToken)) {
			try {
				gitToken = CipherUtil.decrypt(gitToken);
			} catch (Exception e) {
				ManifestProcessorLogger.logError(196, extractExceptionToString(e));
			}
		}
		
		RepositoryData repositoryData;
		// Without an explicit Git URL, the bulk repository lookup is used. A package that is not
		// found returns no messages, so it is not counted as failed.
		if (gitUrl == null || gitUrl.isEmpty()) {
			repositoryData = getPackageRepository(repositoryList, pkgName);
			if (repositoryData == null) {
				return  messages;
			}
		} else {
			if (!gitUrl.endsWith(pkgName)) {
				gitUrl +=  "/" + pkgName;
			}
			repositoryData = new RepositoryData(gitUrl, "https", gitUsername, gitToken);
		}
		logDebugTime(String.format("looking up repository for %s", pkgName), getRepoStart);
		try {
			// Quiesce Package
			var pkg = PackageManager.getPackage(pkgName);

			// An installed package is quiesced and flushed before its content is replaced.
			if(pkg != null) {
				PackageManager.quiescePackage(pkgName);
				PackageManager.flushPackage(pkg);
			}
			// Both branches call updatePackage with the same repository and ref. They differ only
			// in existingVersion and in the timing label.
			if (existingPackage == null) {
				long newPackagesStart = System.currentTimeMillis();
				messages.addAll(updatePackage(pkgName, gitPackageVersion, gitPackageVersion, repositoryData, wpmHandler, accessToken));
				logDebugTime(String.format("adding new package %s", pkgName), newPackagesStart);
			} else {
				String existingVersion = existingPackage.getVersion();
				long oldPackageStart = System.currentTimeMillis();
				messages.addAll(updatePackage(pkgName, gitPackageVersion, existingVersion, repositoryData, wpmHandler, accessToken));
				logDebugTime(String.format("updating package %s", pkgName), oldPackageStart);
			}
		} catch (WpmException e) {
			ManifestProcessorLogger.logError(33, pkgName, gitPackageVersion, extractExceptionToString(e));
			messages.add(MessageFactory.formatMessage(33, pkgName, gitPackageVersion, extractExceptionToString(e)));
		}

		return messages;
	}

	/**
	 * Resolves the ref and repository like compareAndProcessPackage, but without WPM registries,
	 * token decryption or quiescing. Errors come back as messages and are not thrown.
	 */
	private List<String> processNewPackage(PackageDependency packageDependency, IData repositoryList, WpmHandler wpmHandler, String accessToken) {
		List<String> messages = new ArrayList<>();
		String pkgName = packageDependency.getName();
		String gitPackageVersion = packageDependency.getVersion();
		if (packageDependency.getGitTag() != null) {
			gitPackageVersion = packageDependency.getGitTag();
		} else if (packageDependency.getGitBranch() != null) {
			gitPackageVersion = packageDependency.getGitBranch();
		}
		try {
			String gitUrl = packageDependency.getGitUrl();
			RepositoryData repositoryData;
			if (gitUrl == null || gitUrl.isEmpty()) {
				repositoryData = getPackageRepository(repositoryList, pkgName);
				if (repositoryData == null) {
					return  messages;
				}
			} else {
				if (!gitUrl.endsWith(pkgName)) {
					gitUrl +=  "/" + pkgName;
				}
				repositoryData = new RepositoryData(gitUrl, "https", packageDependency.getGitUsername(), packageDependency.getGitToken());
			}
			messages.addAll(updatePackage(pkgName, gitPackageVersion, gitPackageVersion, repositoryData, wpmHandler, accessToken));
		} catch (WpmException e) {
			// The failure is returned as well, so the caller counts the package as failed.
			ManifestProcessorLogger.logError(16, "Error " + e.getMessage(), "Error " + extractExceptionToString(e), "");
			messages.add(MessageFactory.formatMessage(33, pkgName, gitPackageVersion, extractExceptionToString(e)));
		}
		return messages;
	}

	/**
	 * Looks up Git repository credentials from CTP response for a package.
	 * @implNote Null repositoryList indicates CTP unavailability or empty package list
	 */
	private RepositoryData getPackageRepository(IData repositoryList, String packageName) {
		// Each package named in the filter logs its own error when the bulk lookup failed or was
		// skipped.
		if (repositoryList == null) {
			ManifestProcessorLogger.logError(66, packageName);
			return null;
		}
		IDataCursor repositoryCursor = repositoryList.getCursor();
		while (repositoryCursor.next()) {
			String projectName = repositoryCursor.getKey();
			// Project names are matched case-insensitively. The cursor is destroyed on both the
			// found and the not-found path.
			if (packageName.equalsIgnoreCase(projectName)) {
				IDataMap repositoryMap = IDataMap.of((IData) repositoryCursor.getValue());
				repositoryCursor.destroy();
				return new RepositoryData(
						repositoryMap.getAsString("url"),
						repositoryMap.getAsString("type"),
						repositoryMap.getAsString("userName"),
						repositoryMap.getAsString("password")
				);
			}
		}
		repositoryCursor.destroy();
		return null;
	}

	private String extractExceptionToString(Exception e) {
		// The full stack trace is captured as text for the log entries and the returned messages.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

}
