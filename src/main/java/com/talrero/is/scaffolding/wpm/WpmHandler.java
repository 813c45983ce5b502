/*
 * Installs and updates packages from a Git remote or a package registry, and runs Git operations
 * (commit and push, pull, new version, commit listing, reset, status) on a local repository, by
 * delegating to the shared CoreManager fetched in the constructor. Most public methods build a
 * fresh GitRemoteRepository or RemoteRegistry, attach one authentication strategy taken from their
 * arguments (user name and password, OAuth token, SSH key file, or the CTP strategy), apply the
 * configurable timeout, and pass it to the core. Most operations then call enableJournalLogger,
 * which enables the journal facility and level, before logResult walks the response messages and
 * forwards each line through emit with a mapped severity. Install and update calls also pass the
 * response to clean as their last step.
 */
package com.talrero.is.scaffolding.wpm;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.model.CTPAuthProperties;
import com.talrero.is.wpm.CoreManager;
import com.talrero.is.wpm.api.API;
import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.IPackage;
import com.talrero.is.wpm.api.IRegistryPackage;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.MessageRecord;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.config.PrivateKeyConfig;
import com.talrero.is.wpm.config.TokenConfig;
import com.talrero.is.wpm.impl.ISPackage;
import com.talrero.is.wpm.impl.Messages;
import com.talrero.is.wpm.registry.RemoteRegistry;
import com.talrero.is.wpm.repo.git.GitRemoteRepository;
import com.talrero.is.wpm.repo.git.GitRepository;
import com.talrero.is.wpm.security.git.GitAuthStrategyBasic;
import com.talrero.is.wpm.security.git.GitAuthStrategyCTP;
import com.talrero.is.wpm.security.git.GitAuthStrategyOAuth;
import com.talrero.is.wpm.security.git.GitAuthStrategySsh;
import com.talrero.is.wpm.utils.LogUtils;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.util.Strings;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.merge.MergeStrategy;

/**
 * The core manager is the only state kept; every operation builds its own repository or registry
 * object, so nothing carries over between calls here except what CoreManager itself keeps.
 */
public class WpmHandler {

	/**
	 * Name given to every GitRemoteRepository built in this class, whether the call sets a remote
	 * location or only a working directory.
	 */
	public static final String CLOUD_REPO_NAME = "cloudrepo";
	
	/**
	 * Passed to the log by updatePackageFromWpm where the Git variants pass the requested version.
	 */
	private static final String VERSION_KEY = "version"; // just for logging
	/**
	 * Obtained once in the constructor and used by every operation.
	 */
	private final CoreManager coreManager;

	/**
	 * Configures the core returned by API.get() with the server root path before any operation can
	 * use it.
	 */
	public WpmHandler() {
		// API.get() is cast directly, so a runtime object that is not a CoreManager fails here
		// with ClassCastException.
		this.coreManager = (CoreManager) API.get();
		// The path is made absolute from the server's resource root directory.
		coreManager.getCoreConfig().setServerPath(Server.getResources().getRootDir().getAbsolutePath());
	}

	/**
	 * Installs one package from the Git repository at repoUrl with user name and password, logs
	 * every message of the response to the journal, then cleans the response and returns it.
	 */
	public IResponse installPackage(String repoUrl, String packageName, String packageVersion, String username, String password,
			File workingDir, long startTime) throws WpmException {
		// Traces the raw request, before the version is resolved.
		ManifestProcessorLogger.logDebug(9999,
				"WpmHandler.installPackage: repoUrl:" + repoUrl + " packageName:" + packageName + " packageVersion:" + packageVersion);
		// A fresh repository object per call; location, authentication, working directory and
		// timeout are all set before it reaches install.
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setLocation(repoUrl);
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password)); // NOSONAR - it's ok
		gitRepository.setWorkingDir(workingDir);
		// 30s by default
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout")); 
		Set<IPackage> packages = new HashSet<>();
		// Starts as the caller's version and is replaced for names beginning with "wm" in any
		// case: for "WmFoo" the lowercased "wmfoo" matches, so the server's own build version is
		// requested; "MyPkg" keeps packageVersion. A null or empty name skips the check, so
		// toLowerCase is never called on null.
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		// The set holds exactly this one package.
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		// Logs the version as the caller gave it, not the resolved one.
		ManifestProcessorLogger.logInfo(16, packageName, packageVersion, repoUrl);		
		IResponse response = coreManager.install(gitRepository, packages);
		// Runs after the install and before logResult so the facility and level are set when the
		// messages are emitted; its failures are only printed, never thrown.
		enableJournalLogger();
		logResult(response, 9999, 178);
		// Called last, after the response messages have been logged.
		coreManager.clean(response);
		return response;
	}

	/**
	 * Same flow as the user-name variant, authenticating with the OAuth token from tokenConfig,
	 * which must be non-null since its token is read directly; no debug trace is written.
	 */
	public IResponse installPackage(String repoUrl, String packageName, String packageVersion, TokenConfig tokenConfig,
			File workingDir, long startTime) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setLocation(repoUrl);
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		gitRepository.setWorkingDir(workingDir);
		// 30s by default
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		Set<IPackage> packages = new HashSet<>();
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		ManifestProcessorLogger.logInfo(16, packageName, packageVersion,
				repoUrl);
		IResponse response = coreManager.install(gitRepository, packages);
		enableJournalLogger();
		logResult(response, 9999, 178);
		coreManager.clean(response);
		return response;
	}
	
	/**
	 * SSH variant: the key is the file at privateKeyConfig's path, used with its passphrase; this
	 * overload takes no start time.
	 */
	public IResponse installPackage(String repoUrl, String packageName, String packageVersion,
			PrivateKeyConfig privateKeyConfig, File workingDir) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setLocation(repoUrl);
		gitRepository.setAuthStrategy(new GitAuthStrategySsh(new File(privateKeyConfig.getPrivateKeyPath()),
				privateKeyConfig.getPassphrase()));
		gitRepository.setWorkingDir(workingDir);
		// 30s by default
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		Set<IPackage> packages = new HashSet<>();
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		ManifestProcessorLogger.logInfo(16, packageName, packageVersion,
				repoUrl);
		IResponse response = coreManager.install(gitRepository, packages);
		enableJournalLogger();
		logResult(response, 9999, 178);
		coreManager.clean(response);
		return response;
	}

	/**
	 * Updates one package from the Git repository at repoUrl with user name and password; the flow
	 * matches installPackage except that coreManager.update is called.
	 */
	public IResponse updatePackage(String repoUrl, String packageName, String packageVersion, String username, String password,
			File workingDir) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setLocation(repoUrl);
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password)); // NOSONAR - it's ok
		gitRepository.setWorkingDir(workingDir);
		// 30s by default
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout")); 
		Set<IPackage> packages = new HashSet<>();
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		ManifestProcessorLogger.logInfo(16, packageName, packageVersion, repoUrl);		
		// update instead of install; the version rule, logging and clean-up are the same.
		IResponse response = coreManager.update(gitRepository, packages);
		enableJournalLogger();
		logResult(response, 9999, 178);
		coreManager.clean(response);
		return response;
	}

	/**
	 * Token update with ignoreStructure set to false.
	 */
	public IResponse updatePackage(String repoUrl, String packageName, String packageVersion, TokenConfig tokenConfig,
			File workingDir) throws WpmException {
		return updatePackage(repoUrl, packageName, packageVersion, tokenConfig, workingDir, false);
	}

	/**
	 * Token update that also forwards ignoreStructure to the repository before the update runs.
	 */
	public IResponse updatePackage(String repoUrl, String packageName, String packageVersion, TokenConfig tokenConfig,
			File workingDir, boolean ignoreStructure) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setLocation(repoUrl);
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		gitRepository.setWorkingDir(workingDir);
		// 30s by default
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));	
		// The only operation in this class that sets this flag on a repository.
		gitRepository.setIgnoreStructure(ignoreStructure);
		Set<IPackage> packages = new HashSet<>();
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		ManifestProcessorLogger.logInfo(16, packageName, packageVersion, repoUrl);		
		IResponse response = coreManager.update(gitRepository, packages);
		enableJournalLogger();
		logResult(response, 9999, 178);
		coreManager.clean(response);
		return response;
	}

	/**
	 * SSH variant of update, with the same version rule, logging and clean-up as the other
	 * overloads.
	 */
	public IResponse updatePackage(String repoUrl, String packageName, String packageVersion,
			PrivateKeyConfig privateKeyConfig, File workingDir) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setLocation(repoUrl);
		gitRepository.setAuthStrategy(new GitAuthStrategySsh(new File(privateKeyConfig.getPrivateKeyPath()),
				privateKeyConfig.getPassphrase()));
		gitRepository.setWorkingDir(workingDir);
		// 30s by default
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		Set<IPackage> packages = new HashSet<>();
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		ManifestProcessorLogger.logInfo(16, packageName, packageVersion,
				repoUrl);
		IResponse response = coreManager.update(gitRepository, packages);
		enableJournalLogger();
		logResult(response, 9999, 178);
		coreManager.clean(response);
		return response;
	}

	/**
	 * Updates one package from a package registry instead of Git; the registry name, server host
	 * and token select the source, and the same "wm" version rule applies.
	 */
	public IResponse updatePackageFromWpm(String wpmServer, String wpmRegistry, String wpmToken, String packageName,
			String packageVersion) throws WpmException {
		// Port is fixed at 443 for every registry call in this class.
		RemoteRegistry registry = new RemoteRegistry(wpmRegistry, wpmServer, 443);
		registry.setAuthorizationToken(wpmToken);

		Set<IPackage> packages = new HashSet<>();
		String resolvedPackageVersion = packageVersion;
		if (!Strings.isEmpty(packageName) && packageName.toLowerCase().startsWith("wm")) {
			resolvedPackageVersion = Build.getVersion();
		}
		packages.add(new ISPackage(packageName, resolvedPackageVersion));
		// Uses message 82 instead of 16 and passes the VERSION_KEY constant rather than a version
		// value.
		ManifestProcessorLogger.logInfo(82, packageName, VERSION_KEY, wpmRegistry, wpmServer);
		IResponse response = coreManager.update(registry, packages);
		enableJournalLogger();
		logResult(response, 9999, 178);
		coreManager.clean(response);
		return response;
	}

	/**
	 * Commits and pushes files from an existing local repository with user name and password; no
	 * remote URL is set, only the working directory. The username is also handed to commitAndPush
	 * with message, version, file set, saveAllFiles and force, and the response is logged but not
	 * passed to clean.
	 */
	public IResponse commitAndPushFiles(File localRepoLocation, Set<String> files, boolean saveAllFiles, String username, String password, String message, String version, boolean force) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		IResponse response = coreManager.commitAndPush(gitRepository, message, username, version, files, saveAllFiles, force);
		enableJournalLogger();
		logResult(response, 9999, 178);				
		return response;
	}
	
	/**
	 * Same as the user-name variant, authenticating with the OAuth token from tokenConfig.
	 */
	public IResponse commitAndPushFiles(File localRepoLocation, Set<String> files, boolean saveAllFiles, String username,
			TokenConfig tokenConfig, String message, String version, boolean force) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		IResponse response = coreManager.commitAndPush(gitRepository, message, username, version, files, saveAllFiles, force);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}
	
	/**
	 * CTP variant: the strategy is built from the wmio user name and account in ctpAuthProperties
	 * plus the OAuth token, so both objects must be non-null.
	 */
	public IResponse commitAndPushFiles(File localRepoLocation, Set<String> files, boolean saveAllFiles, String username,
			CTPAuthProperties ctpAuthProperties, TokenConfig tokenConfig, String message, String version, boolean force) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyCTP(ctpAuthProperties.getWmioUsername(), ctpAuthProperties.getWmioGithubAccount(), tokenConfig.getToken())); 
		IResponse response = coreManager.commitAndPush(gitRepository, message, username, version, files, saveAllFiles, force);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}
	
	/**
	 * Pulls into the local repository using the given JGit MergeStrategy; mergeStrategy and rebase
	 * are forwarded to the core unchanged.
	 */
	public IResponse pull(File localRepoLocation, TokenConfig tokenConfig, MergeStrategy mergeStrategy, boolean rebase)
			throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		IResponse response = coreManager.pull(gitRepository, mergeStrategy, rebase);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}
	
	/**
	 * CTP variant of pull, built from the same three values as the other CTP overloads.
	 */
	public IResponse pull(File localRepoLocation, CTPAuthProperties ctpAuthProperties, TokenConfig tokenConfig, MergeStrategy mergeStrategy, boolean rebase) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyCTP(ctpAuthProperties.getWmioUsername(), ctpAuthProperties.getWmioGithubAccount(), tokenConfig.getToken())); 
		IResponse response = coreManager.pull(gitRepository, mergeStrategy, rebase);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}
	
	/**
	 * User name and password variant of pull.
	 */
	public IResponse pull(File localRepoLocation, String username, String password, MergeStrategy mergeStrategy, boolean rebase)
			throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
		IResponse response = coreManager.pull(gitRepository, mergeStrategy, rebase);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}

	/**
	 * Creates a new version through the core, using the wmio user name from ctpAuthProperties both
	 * for authentication and as the user passed to createNewVersion. The response is returned
	 * without journal logging or clean.
	 */
	public IResponse createNewVersion(File localRepoLocation, CTPAuthProperties ctpAuthProperties, TokenConfig tokenConfig, String includeLocalChanges, String packageProjectName, String versionNumber, String baseBranch) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyCTP(ctpAuthProperties.getWmioUsername(), ctpAuthProperties.getWmioGithubAccount(), tokenConfig.getToken()));
		IResponse response = coreManager.createNewVersion(gitRepository, includeLocalChanges, packageProjectName, versionNumber, ctpAuthProperties.getWmioUsername(), baseBranch);
		return response;
	}

	/**
	 * User name and password variant; username is both the credential and the user passed to
	 * createNewVersion.
	 */
	public IResponse createNewVersion(File localRepoLocation, String username, String password, String includeLocalChanges, String packageProjectName, String versionNumber, String baseBranch) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		IResponse response = coreManager.createNewVersion(gitRepository, includeLocalChanges, packageProjectName, versionNumber, username, baseBranch);
		return response;
	}

	/**
	 * Token variant; username is used only as the user passed to createNewVersion, while
	 * authentication uses the token.
	 */
	public IResponse createNewVersion(File localRepoLocation, String username, TokenConfig tokenConfig,
			String includeLocalChanges, String packageProjectName, String versionNumber, String baseBranch) throws WpmException {		
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		IResponse response = coreManager.createNewVersion(gitRepository, includeLocalChanges, packageProjectName, versionNumber, username, baseBranch);
		return response;
	}
	
	/**
	 * Lists commits of the local repository and logs the response; the three overloads differ only
	 * in the authentication strategy.
	 */
	public IResponse listCommits(File localRepoLocation, CTPAuthProperties ctpAuthProperties, TokenConfig tokenConfig) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyCTP(ctpAuthProperties.getWmioUsername(), ctpAuthProperties.getWmioGithubAccount(), tokenConfig.getToken()));
		IResponse response = coreManager.listCommits(gitRepository);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}

	public IResponse listCommits(File localRepoLocation, TokenConfig tokenConfig) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		IResponse response = coreManager.listCommits(gitRepository);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}

	public IResponse listCommits(File localRepoLocation, String username, String password) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
		IResponse response = coreManager.listCommits(gitRepository);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}
	
	/**
	 * Resets the local repository through the core; resetType, commitHash and resetToRemote are
	 * forwarded unchanged and the response is logged.
	 */
	public IResponse reset(File localRepoLocation, TokenConfig tokenConfig, ResetCommand.ResetType resetType, String commitHash, boolean resetToRemote) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyOAuth(tokenConfig.getToken()));
		IResponse response = coreManager.reset(gitRepository, resetType, commitHash, resetToRemote);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}

	/**
	 * User name and password variant of reset.
	 */
	public IResponse reset(File localRepoLocation, String username, String password, ResetCommand.ResetType resetType, String commitHash, boolean resetToRemote) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyBasic(username, password));
		IResponse response = coreManager.reset(gitRepository, resetType, commitHash, resetToRemote);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}

	/**
	 * Returns the JGit working-tree status of the local repository; no authentication is set,
	 * since JGit computes status from local data only.
	 */
	public Status listLocalChanges(File localRepoLocation) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		// The core opens the repository under the operation name "list-repo"; if this throws, the
		// try block is never entered and nothing is closed here.
		GitRepository git = coreManager.openGitRepoAndFailIfNotGit(gitRepository, "list-repo");
		try {
			// A GitAPIException from status is wrapped in WpmException so callers handle a single
			// exception type.
			return git.getGit().status().call();
		}
		catch(GitAPIException e) {
			throw new WpmException(e);
		}
		finally {
			// Closes both the wrapper and the underlying JGit Git object on success and on failure
			// alike; the second close is skipped when no Git object exists.
			if(git != null) {
				git.close();
				if(git.getGit() != null) {
					git.getGit().close();
				}
			}
		}
	}

	/**
	 * CTP variant of reset.
	 */
	public IResponse reset(File localRepoLocation, CTPAuthProperties ctpAuthProperties, TokenConfig tokenConfig, ResetCommand.ResetType resetType, String commitHash, boolean resetToRemote) throws WpmException {
		GitRepository gitRepository = new GitRemoteRepository(CLOUD_REPO_NAME);
		gitRepository.setWorkingDir(localRepoLocation);
		gitRepository.setTimeout(Config.getIntProperty(30, "watt.edge.git.timeout"));
		gitRepository.setAuthStrategy(new GitAuthStrategyCTP(ctpAuthProperties.getWmioUsername(), ctpAuthProperties.getWmioGithubAccount(), tokenConfig.getToken()));
		IResponse response = coreManager.reset(gitRepository, resetType, commitHash, resetToRemote);
		enableJournalLogger();
		logResult(response, 9999, 178);
		return response;
	}

	/**
	 * Looks up a package by name in the given registry and returns the core's description of it,
	 * without logging.
	 */
	public IRegistryPackage getRegistryPackage(
		String wpmServer, String wpmRegistry, String wpmToken, String packageName,
		String packageVersion) throws WpmException {
		// The token is attached before the lookup.
		RemoteRegistry registry = new RemoteRegistry(wpmRegistry, wpmServer, 443);
		registry.setAuthorizationToken(wpmToken);
		IRegistryPackage registryPackage = registry.getPackage(packageName);
		return registryPackage;
	}

	/**
	 * Returns the registries that the server lists for the given type, as a map of strings.
	 */
	public Map<String, String> getRegistryByType(String wpmServer, String type, String wpmToken)
		throws WpmException {
		// Built with an empty registry name; only server, token and type are supplied.
		RemoteRegistry remoteRegistry = new RemoteRegistry("", wpmServer, 443);
		remoteRegistry.setAuthorizationToken(wpmToken);
		Map<String, String> registries = remoteRegistry.getRegistries(type);
		return registries;
	}

	/**
	 * Reads the "path" entry of the core's server configuration and casts it to String.
	 */
	public String getServerPath() {
		return (String) coreManager.getCoreConfig().getServerConfigByKey("path");
	}
	
    /**
     * Brings the journal handler's filter level in line with the watt.debug.level system property.
     * Reflection is used because the handler is typed as Object; a handler without getFilterLevel
     * and setFilterLevel, or whose getter does not return an Integer, is left as it is.
     */
    private static void applyLevelToHandlerIfNeeded() {
        Object handler = JournalLog.getHandler();
        if (handler == null) return;
        try {
            Method get = handler.getClass().getMethod("getFilterLevel");
            Method set = handler.getClass().getMethod("setFilterLevel", int.class);
            Object prevObj = get.invoke(handler);
            if (!(prevObj instanceof Integer)) return;
            int prev = (Integer) prevObj;
            // An unset property falls back to the text of Log4j's INFO level, which JournalLogger
            // converts to its own numeric level.
            String optDebug = System.getProperty("watt.debug.level", Level.INFO.toString());
            int initialLevel = JournalLogger.getLogLevel(optDebug);
            // Writes only when the level differs, so a handler already at that level is not
            // touched.
            if (prev != initialLevel) set.invoke(handler, initialLevel);
        } catch (NoSuchMethodException nsme) {
            // Errors are printed to standard output and swallowed, so a logging problem never
            // aborts the operation that triggered it.
            System.out.println("[JL] handler missing get/setFilterLevel; skipping");
        } catch (Throwable t) {
            System.out.println("[JL] failed to apply level via handler:");
            t.printStackTrace(System.out);
        }
    }

    /**
     * With no handler registered this does nothing; otherwise it enables facility 178, the same
     * facility every call site passes to logResult, applies the level, then lets
     * ManifestProcessorLogger hand off to the journal. Any Throwable is printed and swallowed, so
     * logging never turns a finished operation into a failure.
     */
    private static void enableJournalLogger() {
        try {
            Object h = JournalLog.getHandler();
            if (h == null) return;
            // Facilities are enabled by their string form, "178" here.
            JournalLogger.enableFacilities(
                new String[]{ String.valueOf(178) }
            );
            applyLevelToHandlerIfNeeded();
            // Called last, once facility and level are set.
            ManifestProcessorLogger.handoffToJournalIfReady();
        } catch (Throwable t) {
            System.out.println("enableJournalLogger() failed:");
            t.printStackTrace(System.out);
        }
    }
	
	/**
	 * Maps a core log level to a journal severity, ascending from CRITICAL 0, ERROR 1, WARN 2,
	 * INFO 3, DEBUG 5 to TRACE 8. A null or unmatched level is treated as INFO and gives 3.
	 */
	private static int toJournalSeverity(LogUtils.LogLevel lvl) {
	    if (lvl == null) return 3;
	    switch (lvl) {
	        case TRACE:    return 8;
	        case DEBUG:    return 5;
	        case INFO:     return 3;
	        case WARN:     return 2;
	        case ERROR:    return 1;
	        case CRITICAL: return 0;
	        default:       return 3;
	    }
	}
	
    /**
     * Writes every text line of the response to the journal. Messages instances with records are
     * expanded record by record at each record's own level; other messages use their line list at
     * the message's level and fall back to the message's string form only when that list is null
     * or empty. Null messages, null or empty record texts and null or blank lines are skipped.
     */
    private static void logResult(IResponse response, int messageCode, int facility) {
        if (response == null || response.getMessages() == null) return;

        for (IMessage msg : response.getMessages()) {
            if (msg == null) continue;

            // The pattern match binds the Messages instance; a Messages whose records are null
            // falls through to the generic path below.
            if (msg instanceof Messages m && m.getRecords() != null) {
                for (MessageRecord r : m.getRecords()) {
                    String t = r.getText();
                    if (t == null || t.isEmpty()) continue;
                    emit(r.getLevel(), messageCode, facility, t);
                }
                // Skips the generic path so the same message is not logged a second time.
                continue;
            }

            LogUtils.LogLevel lvl = msg.getLogLevel();
            List<String> lines = msg.getText();
            // When the list holds only blank lines nothing is emitted, and the string fallback
            // below is not reached either.
            if (lines != null && !lines.isEmpty()) {
                for (String s : lines) {
                    if (s == null || s.isBlank()) continue;
                    emit(lvl, messageCode, facility, s);
                }
                continue;
            }

            // A message with no lines is logged as String.valueOf(msg), that is its toString()
            // output.
            emit(lvl, messageCode, facility, String.valueOf(msg));
        }
    }
	
    /**
     * True when the journal's current level is at or above its numeric value for "Debug".
     */
    private static boolean isUiAtLeastDebug() {
        return JournalLogger.getLevel() >= JournalLogger.getISLevel("Debug");
    }

    /**
     * Last step before ManifestProcessorLogger: drops null text, and drops DEBUG and TRACE lines
     * unless the journal level is at least Debug; every other level is sent with its mapped
     * severity. Example: a WARN line is always logged with severity 2, whatever the journal level.
     */
    private static void emit(LogUtils.LogLevel level, int code, int facility, String text) {
        if (text == null) return;
        if ((level == LogUtils.LogLevel.DEBUG || level == LogUtils.LogLevel.TRACE) && !isUiAtLeastDebug()) {
            return;
        }
        int sev = toJournalSeverity(level);
        ManifestProcessorLogger.logWithFacility(code, facility, sev, text);
    }
	
}
