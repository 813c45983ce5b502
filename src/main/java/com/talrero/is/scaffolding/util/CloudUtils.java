/*
 * Static helpers that put package dependencies onto the running server and keep the project
 * package's manifest in step with them. provisionPackage records the version in use, fetches the
 * package from one of three sources (a Git repository, a package registry, or the cloud project
 * list), then pullDependentPackages installs or updates whatever the new package requires and,
 * when asked, updatePackage reloads it and swaps the project's requires entry from the old version
 * to the new one. removePackage reverses this, deleting the package only when no other scaffolding
 * project lists it. Other helpers read cloud settings from arguments, environment and system
 * properties, forward service calls to an edge agent and merge properties into an agent manifest.
 * No mutable state is shared: only constants, a relative temp folder and key files written to the
 * working directory.
 */
package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.AgentFileSystemDefault;
import com.talrero.is.scaffolding.ServiceExceptionFactory;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.cloud.RequestHandler;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.manifest.DefaultController;
import com.talrero.is.scaffolding.manifest.EdgeSwitchDefinition;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.is.scaffolding.wpm.WpmHandler;
import com.talrero.is.util.IDataMap;
import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.IPackage;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.MessageType;
import com.talrero.is.wpm.api.OperationType;
import com.talrero.is.wpm.api.Status;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.config.PrivateKeyConfig;
import com.talrero.is.wpm.config.TokenConfig;
import com.talrero.is.wpm.config.WprRepoConfig;
import com.talrero.is.wpm.impl.Messages;
import com.talrero.is.wpm.repo.OperationState;
import com.talrero.is.wpm.repo.RepoResponse;
import com.talrero.is.wpm.repo.git.GitLocalRepository;
import com.talrero.is.wpm.utils.LogUtils;
import com.talrero.is.wpm.utils.WpmUtils;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReplicator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.JSONCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CloudUtils {

    /**
     * Relative to the process working directory; every WpmHandler update call in this class gets
     * it as its working folder.
     */
    private static final String TEMP_FOLDER = "./temp";
    /**
     * Only names the GitLocalRepository placed in each RepoResponse that removePackage builds.
     */
    private static final String TEMP_DELETE_REPO_NAME = "deleteRepo";
    /**
     * Caps the numeric suffix savePrivateKeyToFile appends while looking for a key file name that
     * is not taken.
     */
    private static final int MAX_PRIVATE_KEY_FILE_RETRIES = 100;
    private static final String DEFAULT_REPO_ALIAS = "default";
    private static final String DEFAULT_REPO_NAME = "defaultLocalRepo";
    public static final String TENANT_ID_KEY = "tenantId";
    public static final String TIME_TO_LIVE_KEY = "timeToLive";
    /**
     * Used only when the execution-control header JSON is present but has no timeToLive entry;
     * without that header the time to live sent is 0.
     */
    public static final int DEFAULT_TIME_TO_LIVE = 10000;

    private CloudUtils() {
    }

    /**
     * An unset variable and an empty one both yield defaultValue.
     */
    public static String getEnvironmentVariable(String key, String defaultValue) {
        return Strings.isEmpty(System.getenv(key)) ? defaultValue : System.getenv(key);
    }

    /**
     * Precedence is environment variable, then system property, then true. Boolean.parseBoolean
     * treats any value other than a case-insensitive "true" as false, so a value such as "yes"
     * disables synchronization and is logged as an error.
     */
    public static boolean isSynchronizationAllowed() {
        String allowSynchronization = System.getenv("SAG_IS_CLOUD_ALLOW_SYNC");
        if (allowSynchronization != null) {
            // Strips one leading and one trailing double quote, so a value given as "\"false\"" is
            // read as false.
            allowSynchronization = allowSynchronization.replaceAll("^\"|\"$", "");
        }
        String allowSynchronizationWattProperty = System.getProperty("watt.edge.allowSync");
        if (allowSynchronization != null) {
            // Copies the environment value into the server config, so later reads of that property
            // agree with the environment.
            Config.setProperty("watt.edge.allowSync", allowSynchronization);

            // Log when synchronization is disabled
            if (Boolean.FALSE.equals(Boolean.valueOf(allowSynchronization))) {
                ManifestProcessorLogger.logError(80);
            }

            return Boolean.parseBoolean(allowSynchronization);
        } else if (allowSynchronizationWattProperty != null) {

            // Log when synchronization is disabled
            if (Boolean.FALSE.equals(Boolean.valueOf(allowSynchronizationWattProperty))) {
                ManifestProcessorLogger.logError(80);
            }

            return Boolean.parseBoolean(allowSynchronizationWattProperty);
        } else {
            // Neither source is set, so synchronization stays allowed by default.
            return true;
        }
    }

    /**
     * The source is chosen by which field is set: a Git server name wins over a registry server,
     * and the cloud project list is the fallback. Only a non-null successful response leads on to
     * dependency resolution and the optional reload; failures are returned as they are.
     */
    public static IResponse provisionPackage(String projectPackageName, PackageDependency packageDependency, boolean newPackage,
            boolean reloadPackage, String pw, IData[] tokenEntries) throws WpmException {
        String packageName = packageDependency.getName();
        // The version is read before provisioning replaces the package, because updatePackage must
        // delete the requires entry that carries this old version.
        String oldVersion = readPackageVersion(packageName);
        if (Strings.isEmpty(oldVersion)) {
            // The package is not loaded, so the version recorded in the project manifest's
            // requires list is used instead; it may still be "".
            oldVersion = readDependencyVersion(projectPackageName, packageName);
        }
        IResponse response;

        if (packageDependency.getGitServerName() != null) {
            response = provisionWithGit(packageName, packageDependency, newPackage, pw, tokenEntries);
        } else if (packageDependency.getWpmServer() != null) {
            response = provisionWithWpr(packageName, packageDependency);
        } else {
            response = provisionWithCTP(packageName, newPackage);
        }
        if (response != null && Status.SUCCESS.equals(response.getStatus())) {
            Optional<IMessage> message = response.getMessages().stream().findFirst();
            // The first message can carry a changed package name, and from here on the dependency
            // check and the reload use that name.
            if (message.isPresent()) {
                packageName = message.get().getUpdatedPackageName();
            }
            pullDependentPackages(projectPackageName, packageName, reloadPackage, oldVersion);
        }
        return response;
    }

    /**
     * verifyPackageDependencies fills the two maps as output: dependencies that are absent and
     * dependencies that need a newer version. Nothing is fetched when both maps stay empty. The
     * reload at the end runs even when installation was skipped or failed.
     */
    public static void pullDependentPackages(String projectPackageName, String packageName, boolean reloadPackage, String oldVersion)
            throws WpmException {
        HashMap<String, String> missingPkgsInstall = new HashMap<>();
        HashMap<String, String> missingPkgsUpdate = new HashMap<>();
        List<String> packageList = new ArrayList<>();
        packageList.add(packageName);
        File targetInstallation = new File(new WpmHandler().getServerPath());
        WpmUtils.verifyPackageDependencies(WpmUtils.readPackages(packageList), targetInstallation, missingPkgsInstall, missingPkgsUpdate,
                Build.getVersion());
        if (!missingPkgsInstall.isEmpty() || !missingPkgsUpdate.isEmpty()) {
            String wpmToken = ScaffoldingSecurityUtils.retrieveWPMTokenFromCloud();
            // Without a registry token the dependencies cannot be fetched, so the package just
            // provisioned is deleted from disk before the exception, leaving no package whose
            // requirements are unmet.
            if (wpmToken == null) {
                File pkgDir = new File(PackageManager.getPackageDir(), packageName);
                PackageReplicator.deleteDirectory(pkgDir);
                throw new WpmException(79);
            }
            Optional<CloudProperties> cloudPropertiesOptional = CloudProperties.instance();

            // With no cloud properties instance the missing dependencies are left uninstalled and
            // no error is raised.
            cloudPropertiesOptional.ifPresent(cloudProperties -> {
                String wpmServer = cloudProperties.getWpmServer();
                try {
                    WprRepoConfig wprRepoConfig = new WprRepoConfig(DEFAULT_REPO_ALIAS, wpmServer, createDefaultLocalRepo().toString(),
                            DEFAULT_REPO_ALIAS, wpmToken);
                    // Packages about to be updated are quiesced and flushed before installation;
                    // only ones currently known to the package manager are touched.
                    missingPkgsUpdate.entrySet().forEach(entry -> {
                        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(entry.getKey());
                        if (pkg != null) {
                            PackageManager.quiescePackage(entry.getKey());
                            PackageManager.flushPackage(pkg);
                        }
                    });
                    List<IPackage> affectedPackages = new ArrayList<>();
                    WpmUtils.installMissingPackageDependencies(targetInstallation, missingPkgsInstall, missingPkgsUpdate, affectedPackages,
                            wprRepoConfig, wpmToken, Build.getVersion());
                    // Newly installed or updated packages are loaded only on a running server;
                    // otherwise they stay on disk.
                    if (Server.isRunning()) {
                        affectedPackages.forEach(pkg -> PackageManager.loadPackage(pkg.getName(), true));
                    }
                } catch (WpmException e) {
                    ManifestProcessorLogger.logError(162, packageName, e.getMessage());
                }
            });
        }
        if (reloadPackage) {
            updatePackage(packageName, projectPackageName, oldVersion);
        }
    }

    public static void removePackageIfLastOccurence() {
    }

    /**
     * Finds every scaffolding project whose scaffold lists packageName, ignoring case. With
     * projects A and B both listing P, removing P from A gives two matches, the reply names "B",
     * and P stays installed. With one match or none, P is quiesced, flushed and deleted. Any
     * successful outcome, including the shared case, then drops P's requires entry from the
     * project manifest.
     */
    public static IResponse removePackage(AgentFileSystem fileSystem, String projectPackageName, String packageName) throws WpmException {
        // The returned version is not used here.
        readPackageVersion(packageName);
        IResponse response;
        try {
            Collection<String> scaffoldingPackageNames = fileSystem.resolvePackageNames();
            // Keys are wrapped with Optional.of, so only the value test actually filters.
            // Duplicate names would make toMap throw IllegalStateException, and the
            // RuntimeException catch below turns that into a FAILURE response.
            Map<Optional<String>, Optional<PackageDependency>> matches = scaffoldingPackageNames.stream()
                    .map(scaffoldingPackageName -> new AbstractMap.SimpleEntry<>(Optional.of(scaffoldingPackageName),
                            readPackageDependency(packageName, scaffoldingPackageName)))
                    .filter(entry -> entry.getKey().isPresent() && entry.getValue().isPresent())
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
            // The calling project counts as a match when its own scaffold lists the package, so
            // more than one match means another project still depends on it.
            if (matches.size() > 1) {
                // Leaves out the calling project, case-insensitively, so the message lists only
                // the other projects, joined by commas.
                String references = matches.keySet().stream().filter(key -> !projectPackageName.equalsIgnoreCase(key.get()))
                        .map(Optional::get).collect(Collectors.joining(","));
                List<IMessage> messages = List.of(new Messages(MessageType.OUT, LogUtils.getString(46, references)));
                response = new RepoResponse(new GitLocalRepository(TEMP_DELETE_REPO_NAME),
                        new OperationState(OperationType.REMOVE, messages, Status.SUCCESS));

            } else {
                List<IMessage> messages = List.of(new Messages(MessageType.OUT, LogUtils.getString(47, packageName)));

                // First quiesce, then flush, and then delete the package
                PackageManager.quiescePackage(packageName);
                com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);
                PackageManager.flushPackage(pkg, true);
                File pkgDir = new File(PackageManager.getPackageDir(), packageName);
                PackageReplicator.deleteDirectory(pkgDir);

                response = new RepoResponse(new GitLocalRepository(TEMP_DELETE_REPO_NAME),
                        new OperationState(OperationType.REMOVE, messages, Status.SUCCESS));
            }
        } catch (RuntimeException e) {
            // Runtime failures during lookup or deletion become a FAILURE response rather than an
            // exception, which also skips the manifest cleanup below.
            List<IMessage> messages = List.of(new Messages(MessageType.OUT, LogUtils.getString(48, e.getMessage())));
            response = new RepoResponse(new GitLocalRepository(TEMP_DELETE_REPO_NAME),
                    new OperationState(OperationType.REMOVE, messages, Status.FAILURE));
        }
        if (response.getStatus().equals(Status.SUCCESS)) {
            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(projectPackageName);
            Manifest manifest = pkg.getManifest();

            // Clean up the dependency entry of the deleted package from the entry point package
            Vector<Manifest.Requires> requires = manifest.getRequires();
            if (requires != null && requires.size() > 0) {
                for (int i = 0; i < requires.size(); i++) {
                    Manifest.Requires req = requires.elementAt(i);
                    // Unlike the scaffold lookup, this match is case-sensitive. Only the first
                    // matching entry is handled, since the method returns right after it.
                    if (req.getPackage().equals(packageName)) {
                        String nVersion = req.toPrettyString();
                        String message = manifest.delDependency(nVersion);
                        // Only this exact reply (ignoring case) counts as removal; any other reply
                        // is raised as an exception and the manifest is not saved.
                        if (message.equalsIgnoreCase("Removed dependency")) {
                            PackageManager.savePackageConfiguration(pkg);
                            return response;
                        } else {
                            throw new WpmException(49, message);
                        }
                    }
                }
            }
        }
        return response;
    }

    /**
     * Each message's text parts are joined by commas and the messages by ". ", so messages with
     * texts ["a","b"] and ["c"] give "a,b. c"; an empty list gives "".
     */
    public static String getErrorMessages(IResponse response) {
        return (String) response.getMessages().stream().map(message -> String.join(",", message.getText()))
                .collect(Collectors.joining(". "));
    }

    /**
     * Packages already in the packages folder are skipped with a debug log. The rest are
     * provisioned as new and reloaded, one at a time. A failure is logged per package and the loop
     * goes on, while a scaffold that cannot be loaded ends the call with only a log entry.
     */
    public static void provisionDependentPackages(String projectName, String pw, IData[] tokenEntries) {

        AgentFileSystem fileSystem = AgentFileSystem.defaultAgentFilesystem();
        ScaffoldingModel scaffoldingModel;

        try {
            scaffoldingModel = fileSystem.loadScaffolding(projectName);
            if (scaffoldingModel != null && scaffoldingModel.getPackages() != null) {
                scaffoldingModel.getPackages().stream().forEach(pkgDependency -> {
                    if (AgentFileSystemDefault.doesPackageExistInPackagesFolder(pkgDependency.getName())) {
                        ManifestProcessorLogger.logDebug(97, pkgDependency.getName());
                        return;
                    }
                    try {
                        // The dependency's own name is passed as the project package name, so in
                        // updatePackage the two names match and no manifest dependency is
                        // rewritten.
                        IResponse response = provisionPackage(pkgDependency.getName(), pkgDependency, true, true, pw, tokenEntries);
                        if (!Status.SUCCESS.equals(response.getStatus())) {
                            String errorMessages = getErrorMessages(response);
                            ManifestProcessorLogger.logError(27, pkgDependency.getName(), errorMessages);
                        } else {
                            ManifestProcessorLogger.logInfo(29, pkgDependency.getName());
                        }
                    } catch (WpmException e1) {
                        ManifestProcessorLogger.logError(96, projectName, e1.getMessage());
                    }

                });
            }
        } catch (IOException e) {
            ManifestProcessorLogger.logError(44, projectName, e.getMessage());
        }

    }

    public static final String WM_IS_CLOUD_REGISTER_URLSwitch = EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_URL.getSwitchName();

    /**
     * Returns the argument that directly follows the first occurrence of key. For args {"K","v"}
     * and key "K" the result is "v". A key given as the last argument has no value, so the loop
     * goes on and then falls back to a system property for four known keys; any other key yields
     * null.
     */
    public static String getCloudPropertyFor(String[] args, String key) {
        int max = args.length;
        for (int i = 0; i < max; i++) {
            if (key.equals(args[i])) { // is switch key ?
                int j = i + 1;
                if (j < max) { // is argument present ?
                    return args[j];
                }
            }
        }
        if (EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_URL.getSwitchName().equals(key)) {
            return System.getProperty("watt.cloudSync.url");
        } else if (EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_TOKEN.getSwitchName().equals(key)) {
            return System.getProperty("watt.cloudSync.token");
        } else if ("WPM_SAG_SERVER".equals(key)) {
            return System.getProperty("watt.wpm.sag.server");
        } else if ("WM_WPM_LICENSED_REGISTRY".equals(key)) {
            return System.getProperty("watt.wpm.registry.licensed");
        } else {
            return null;
        }
    }

    /**
     * Reloads packageName and then moves the project's requires entry to the new version. With old
     * version 1.0 and new 1.1 for package P, "P;1.0" is deleted and "P;1.1" added; an empty
     * version leaves the bare name "P". The delete's reply is ignored, so a missing old entry does
     * not stop the add.
     */
    private static void updatePackage(String packageName, String projectPackageName, String oldVersion) throws WpmException {
        com.wm.app.b2b.server.Package existingPackage = PackageManager.getPackage(packageName);

        if (existingPackage != null) {
            // Quiescing and flushing come first, so the load below starts from a fresh copy of the
            // package files.
            PackageManager.quiescePackage(packageName);
            PackageManager.flushPackage(existingPackage, true);
        }

        // Loading and startup services run only on a running server; otherwise the new files are
        // just left on disk.
        if (Server.isRunning()) {
            PackageManager.loadPackage(packageName);
            PackageManager.runStartupServices(PackageManager.getPackage(packageName));
        }

        // Read after the reload, so it reflects the manifest of the newly provisioned files.
        String version = readPackageVersion(packageName);

        if (!packageName.equals(projectPackageName)) {
            com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(projectPackageName);

            Manifest manifest = pkg.getManifest();
            if (manifest == null) {
                throw new WpmException(44, projectPackageName);
            }

            StringBuffer message = new StringBuffer();
            String nVersion = packageName + (Strings.isEmpty(version) ? "" : ";" + version);
            String delVersion = packageName + (Strings.isEmpty(oldVersion) ? "" : ";" + oldVersion);
            manifest.delDependency(delVersion);
            if (!manifest.addDependency(projectPackageName, nVersion, message)) {
                // addDependency reports its reason through the buffer, which becomes the exception
                // argument; the manifest is not saved in that case.
                throw new WpmException(45, new Object[] { message });
            }

            PackageManager.savePackageConfiguration(pkg);
        }
    }

    /**
     * Credentials are tried in order: an explicit username and token; a username plus Git server
     * name, with the token looked up in the cloud; a deploy token written to a key file. With no
     * usable combination the call fails.
     */
    private static IResponse provisionWithGit(String packageName, PackageDependency packageDependency, boolean newPackage, String password,
            IData[] tokenEntries) throws WpmException {
        WpmHandler wpmHandler = new WpmHandler();
        String repoUrl = packageDependency.getGitUrl();
        if (repoUrl == null || repoUrl.isEmpty()) {
            throw new WpmException(50);
        }
        String packageGitVersion = packageDependency.getGitVersion();
        if (packageDependency.getGitUsername() != null && packageDependency.getGitToken() != null) {
            return wpmHandler.updatePackage(repoUrl, packageName, packageGitVersion, packageDependency.getGitUsername(),
                    packageDependency.getGitToken(), new File(TEMP_FOLDER));
        } else if (packageDependency.getGitUsername() != null && packageDependency.getGitServerName() != null) {
            String pw = ScaffoldingSecurityUtils.retrieveGitTokenFromCloud(packageDependency.getGitServerName());
            // The two fallbacks exclude each other: when tokenEntries is non-empty but no entry's
            // serverName matches, the password argument is not used and pw stays empty. Matching
            // is exact, and the first matching entry wins.
            if (Strings.isEmpty(pw) && tokenEntries != null && tokenEntries.length > 0) {
                String gitServerName = packageDependency.getGitServerName();
                for (IData entry : tokenEntries) {
                    IDataMap entryMap = new IDataMap(entry);
                    String key = entryMap.getAsString("serverName");
                    if (gitServerName.equals(key)) {
                        pw = entryMap.getAsString("token");
                        break;
                    }
                }
            } else if (Strings.isEmpty(pw) && !Strings.isEmpty(password)) {
                pw = password;
            }
            return wpmHandler.updatePackage(repoUrl, packageName, packageGitVersion, packageDependency.getGitUsername(), pw,
                    new File(TEMP_FOLDER));
        } else if (packageDependency.getGitDeployToken() != null) {
            try {
                // The deploy token is resolved and written to a new key file in the working
                // directory; an IOException is rethrown as a WpmException carrying only its
                // message.
                File deployTokenFile = savePrivateKeyToFile(
                        ScaffoldingSecurityUtils.retrieveToken(packageDependency.getGitDeployToken()), packageName);
                return installOrUpdatePackage(wpmHandler, packageName, packageGitVersion, repoUrl, deployTokenFile, newPackage);
            } catch (IOException e) {
                throw new WpmException(e.getMessage());
            }
        } else {
            throw new WpmException(52);
        }
    }

    /**
     * A null key file is rejected before any repository access; otherwise the key file's absolute
     * path goes into a PrivateKeyConfig for the update.
     */
    private static IResponse installOrUpdatePackage(WpmHandler wpmHandler, String packageName, String packageGitVersion, String repoUrl,
            File deployTokenFile, boolean newPackage) throws WpmException {
        if (deployTokenFile == null) {
            throw new WpmException(51);
        }
        if (newPackage) {
            return wpmHandler.updatePackage(repoUrl, packageName, packageGitVersion,
                    new PrivateKeyConfig(deployTokenFile.getAbsolutePath(), ""), new File(TEMP_FOLDER));
        } else {
            return wpmHandler.updatePackage(repoUrl, packageName, packageGitVersion,
                    new PrivateKeyConfig(deployTokenFile.getAbsolutePath(), ""), new File(TEMP_FOLDER));
        }
    }

    /**
     * The registry token is fetched from the cloud on every call; the registry server is required,
     * and the registry and version come from the dependency.
     */
    private static IResponse provisionWithWpr(String packageName, PackageDependency packageDependency) throws WpmException {
        WpmHandler wpmHandler = new WpmHandler();
        String wpmServer = packageDependency.getWpmServer();
        if (wpmServer == null || wpmServer.isEmpty()) {
            throw new WpmException(53);
        }
        String packageVersion = packageDependency.getWpmVersion();

        // We will check if it is a built-in package, and if so, set the package version the same as build version
        if (packageName != null && packageName.toLowerCase().startsWith("wm")) {
            packageVersion = Build.getVersion();
        }

        return wpmHandler.updatePackageFromWpm(wpmServer, packageDependency.getWpmRegistry(),
                ScaffoldingSecurityUtils.retrieveWPMTokenFromCloud(), packageName, packageVersion);
    }

    /**
     * Requires cloud properties, then fetches the cloud project list with the stored access token
     * and updates from each project whose name matches packageName, ignoring case. With no match
     * the result is null, which provisionPackage treats as not successful; with several matches
     * the last response is kept.
     */
    private static IResponse provisionWithCTP(String packageName, boolean newPackage) throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        String ctpUrl;
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }
        IData projectList = RequestHandler.oauthTokenRequest(cloudProperties.get().getCloudUrl(), cloudProperties.get().getAccessToken())
                .getProjects();
        IDataCursor projectListCursor = projectList.getCursor();
        IResponse response = null;
        WpmHandler wpmHandler = new WpmHandler();

        while (projectListCursor.next()) {
            String projectName = projectListCursor.getKey();
            if (packageName.equalsIgnoreCase(projectName)) {
                IDataMap repositoryMap = IDataMap.of((IData) projectListCursor.getValue());
                ctpUrl = repositoryMap.getAsString("url");
                // Drops the last path segment, so a project url of "a/b/pkg" gives the repository
                // base "a/b".
                String repoUrl = ctpUrl.substring(0, ctpUrl.lastIndexOf('/'));
                if (newPackage) {
                    response = wpmHandler.updatePackage(repoUrl, packageName, null, new TokenConfig(cloudProperties.get().getAccessToken()),
                            new File(TEMP_FOLDER));
                } else {
                    response = wpmHandler.updatePackage(repoUrl, packageName, null, new TokenConfig(cloudProperties.get().getAccessToken()),
                            new File(TEMP_FOLDER));
                }
            }
        }
        projectListCursor.destroy();
        return response;
    }

    /**
     * Returns "" when the package is not loaded or has no manifest; callers test for that with
     * Strings.isEmpty.
     */
    private static String readPackageVersion(String packageName) {
        String result = "";
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(packageName);

        if (pkg != null) {
            Manifest manifest = pkg.getManifest();
            if (manifest != null) {
                result = manifest.getVersion();
            }
        }

        return result;
    }

    /**
     * Reads the manifest file of packageName from disk rather than from a loaded package, so it
     * works for packages that are not loaded. It returns the version required for
     * dependentPackageName (exact name match), or "" when the file is missing, nothing matches, or
     * reading fails, in which case the error is logged.
     */
    private static String readDependencyVersion(String packageName, String dependentPackageName) {

        try {
            Resources resources = new com.wm.app.b2b.server.Resources(Server.getHomeDir(), false);
            File manFile = resources.getPackageManifest(packageName);
            if (manFile.exists()) {
                XMLCoder coder = new XMLCoder(true);
                Values manVals = coder.readFromFile(manFile);
                Manifest manifest = new Manifest(manVals);
                Vector<Manifest.Requires> requires = manifest.getRequires();
                if (requires != null && requires.size() > 0) {
                    for (int i = 0; i < requires.size(); i++) {
                        Manifest.Requires req = requires.elementAt(i);
                        if (req.getPackage().equals(dependentPackageName)) {
                            return req.getVersion();
                        }
                    }
                }
            }
            return "";
        } catch (IOException e) {
            Server.logError(e);
            return "";
        }
    }

    /**
     * Tries "./<package>.key", then ".key1", ".key2" and so on, and writes the key to the first
     * name not taken, using the platform default charset. With pkg.key and pkg.key1 present,
     * pkg.key2 is written.
     */
    private static File savePrivateKeyToFile(String key, String packageName) throws IOException {
        String proposedName = "./" + packageName + ".key";
        boolean nameSelected = false;
        int index = 0;
        File deployTokenFile = null;

        while (!nameSelected) {
            deployTokenFile = new File(proposedName + ((index != 0) ? String.valueOf(index) : ""));
            if (!deployTokenFile.exists()) {
                nameSelected = true;
                FileUtils.writeStringToFile(deployTokenFile, key, Charset.defaultCharset());
            } else {
                index++;
            }
            if (index > MAX_PRIVATE_KEY_FILE_RETRIES) {
                break;
            }
        }
        return deployTokenFile;
    }

    /**
     * Looks up the first dependency in the given project's scaffold whose name equals packageName,
     * ignoring case. A scaffold that cannot be read is logged against packageName and treated as
     * no match.
     */
    private static Optional<PackageDependency> readPackageDependency(String packageName, String scaffoldingPackageName) {
        try {
            ScaffoldingModel model = DefaultController.adminController().getScaffold(scaffoldingPackageName);

            return model.getPackages().stream().filter(dependency -> (dependency.getName().equalsIgnoreCase(packageName))).findFirst();
        } catch (IOException e) {
            ManifestProcessorLogger.logError(44, packageName, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Lives under the JVM temp directory; an existing directory is reused, and the mkdirs result
     * is not checked.
     */
    private static File createDefaultLocalRepo() {
        File defaultLocalRepo = new File(System.getProperty("java.io.tmpdir") + "/" + DEFAULT_REPO_NAME);
        defaultLocalRepo.mkdirs();
        return defaultLocalRepo;
    }

    /**
     * The tenant id defaults to an environment variable and the time to live to 0. When the
     * current call came over HTTP with an execution-control JSON header, both are taken from that
     * JSON, with 10000 as the time to live it lacks. The header field is removed after it is read,
     * and everything is forwarded in one payload to the integration service. ServiceExceptions
     * pass through unchanged; other exceptions are wrapped.
     */
    public static IData invokeServiceOnEdge(String serviceName, String agentId, String instanceId, String agentGroup, IData input)
            throws ServiceException {
        IData response = null;
        try {
            HTTPState state = (HTTPState) InvokeState.getCurrentState().getProtocolInfoIf();
            String tenantId = System.getenv().get("SAG_IS_CLOUD_TENANT_ID");
            int timeToLive = 0;
            if (state != null) {
                HttpHeader header = state.getReqHdr();
                if (header != null) {
                    IData paramsData = new JSONCoder().decode(header.getFieldValue("X-Wmic-Execution-Control-Parameters-As-Json"));
                    if (paramsData != null) {
                        tenantId = IDataUtil.getString(paramsData.getCursor(), TENANT_ID_KEY);
                        timeToLive = IDataUtil.getInt(paramsData.getCursor(), TIME_TO_LIVE_KEY, DEFAULT_TIME_TO_LIVE);
                    }
                    header.clearField("X-Wmic-Execution-Control-Parameters-As-Json");
                }
            }
            IDataMap payload = IDataMap.of(TENANT_ID_KEY, tenantId, "agentID", agentId, "agentGroup", agentGroup, "instanceID", instanceId,
                    "serviceName", serviceName, TIME_TO_LIVE_KEY, timeToLive, "input", input);
            response = Service.doInvoke(NSName.create("wm.server.integrationlive.services:executeService"), payload.getIData());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
        return response;
    }

    /**
     * Entries of properties overwrite configuration variables with the same key. The manifest is
     * saved even when it has no configuration variables and nothing was merged. A read or save
     * failure becomes a ServiceException carrying the agent id and cause.
     */
    public static void updateAssetInManifest(String type, String agentId, Map<String, String> properties) throws ServiceException {
        try {
            ManifestModel manifestModel = DefaultController.adminController().getAgentManifest(agentId);
            Properties configurations = manifestModel.getConfigurationVariables();
            if (configurations != null) {
                JournalLogger.logDebugPlus(9999, 178, "Updating asset properties in AgentManifest." + properties);
                configurations.putAll(properties);
            }
            JournalLogger.logInfo(9999, 178, "Updating asset properties in AgentManifest.");
            DefaultController.adminController().saveAgentManifest(new ManifestData(agentId, manifestModel));
        } catch (IOException e) {
            throw ServiceExceptionFactory.create(65, new Object[] { agentId, e });
        }
    }
}
