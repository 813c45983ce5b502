package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.model.BasicAuthProperties;
import com.talrero.is.scaffolding.model.CTPAuthProperties;
import com.talrero.is.scaffolding.wpm.WpmHandler;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.MessageType;
import com.talrero.is.wpm.api.OperationType;
import com.talrero.is.wpm.api.Status;
import com.talrero.is.wpm.api.WpmException;
import com.talrero.is.wpm.config.TokenConfig;
import com.talrero.is.wpm.impl.Messages;
import com.talrero.is.wpm.repo.OperationState;
import com.talrero.is.wpm.repo.RepoResponse;
import com.talrero.is.wpm.repo.git.GitRemoteRepository;
import com.talrero.is.wpm.utils.LogUtils;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.NSNodeUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.referenceData.util.RefDataFileUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.merge.MergeStrategy;

/**
 * Static helpers that map Integration Server assets to the package-relative files that hold them,
 * and that run git save, pull, list, reset and status on a package directory through WpmHandler.
 */
public final class AssetUtils {
    public static final String INTERNAL_GIT_END_POINT = "/integration/rest/external/hybrid/vcs/git/projects/";
    private static final String PACKAGE_NOT_FOUND_MSG = "Package %s not found";
    private static final String REPO_NOT_FOUND_ERRCODE = "404";
    private static final String REPO_NOT_FOUND_ERRMSG = "Failed to save project %s. ";
    private static final int MIN_POSSIBLE_PARTS_NS_ASSET = 4;
    private static final int PUB_PREFIX_LENGTH = 4;
    private static final String FLOW_FILE = "flow.xml";
    private static final String NODE_FILE = "node.ndf";
    private static final String CONFIG_FOLDER = "config";

    private AssetUtils() {
    }

    /**
     * Calculates all files related to a given asset in a package.
     *
     * @param assetName   the name of the asset
     * @param packageName the name of the package
     * @return a set of file paths related to the asset
     */
    public static Set<String> calculateAssetFiles(String assetName, String packageName) {
        NSNode sourceNode = Namespace.current().getNode(assetName);
        if (sourceNode != null) {
            try {
                Map<String, String> files = NSNodeUtil.getPersistenceEntities(sourceNode,
                        PackageManager.getPackage(packageName));
                Set<String> detectedFiles = new HashSet<>();
                if (files != null && !files.isEmpty()) {
                    for (String entry : files.keySet()) {
                        // Strips the canonical package dir, then the separator plus package name,
                        // and then the leading separator. For example
                        // "/is/packages/Pkg/ns/a/b/flow.xml" becomes "ns/a/b/flow.xml". This
                        // assumes every entry starts with that canonical path. If an entry does
                        // not, the result keeps a wrong prefix.
                        String cleanEntry = entry.replace(
                                PackageManager.getPackage(packageName).getPackageDir().getCanonicalPath(),
                                "").replace(File.separator + packageName, "")
                                .substring(1);
                        detectedFiles.add(cleanEntry);
                    }
                }

                // Every ancestor interface folder contributes its own node.idf. For "a.b:svc" this
                // adds "ns/a/node.idf" and "ns/a/b/node.idf".
                Name[] interfacePath = sourceNode.getNSName().getInterfacePath();
                if (interfacePath.length > 0) {
                    StringBuilder currentPath = new StringBuilder("ns" + File.separator);
                    for (Name name : interfacePath) {
                        currentPath.append(name.toString()).append(File.separator);
                        detectedFiles.add(currentPath + "node.idf");
                    }
                }

                // Add default files like the manifest
                if (!detectedFiles.isEmpty()) {
                    detectedFiles.add("manifest.v3");
                }
                return detectedFiles;
            } catch (IOException e) {
                throw new AssetFileCalculationException(e);
            }
        }
        // An asset with no node in the current namespace yields an empty set. This return uses the
        // immutable Collections.emptySet().
        return Collections.emptySet();
    }


    /**
     * <p>
     * Calculate all files related to a given asset in package
     * </p>
     *
     * @param assetName             the name of the asset
     * @param packageName           the name of the package
     * @param includePackageConfig whether to also include the files of the package config directory
     * @return set of relative paths of the files
     */

    public static Set<String> calculateAssetFiles(String assetName, String packageName,
                                                  boolean includePackageConfig) {
        // When the node is missing, this set is immutable, so the addAll below would throw if
        // includePackageConfig is true.
        Set<String> detectedFiles = calculateAssetFiles(assetName, packageName);

        if (includePackageConfig) {
            // Every path under the package config dir is added, directories included, and the
            // config dir itself is added too. Paths are made relative to the package dir, not to
            // the config dir.
            try (Stream<Path> filesStream = Files.walk(Server.getResources().getPackageConfigDir(packageName).toPath())) {
                Path absolutePath = Server.getResources().getPackageDir(packageName).toPath();
                detectedFiles.addAll(filesStream
                        .map(pth -> absolutePath.relativize(pth))
                        .map(Path::toString)
                        .toList());
            } catch (IOException e) {
                throw new AssetFileCalculationException(e);
            }
        }

        return detectedFiles;
    }


    /**
     * Calculates all files related to a potentially missing node asset by its name.
     *
     * @param assetName the name of the asset
     * @return a set of file paths related to the asset
     */
    public static Set<String> calculateAssetFilesForMissingNode(String assetName) {
        // Splits "iface:asset" at the first colon. With no colon the whole name is the asset, and
        // the interface part is empty.
        String interfacePart = assetName.indexOf(':') != -1
                ? assetName.substring(0, assetName.indexOf(':'))
                : "";
        String assetPart = assetName.indexOf(':') != -1
                ? assetName.substring(assetName.indexOf(':') + 1)
                : assetName;

        Set<String> detectedFiles = new HashSet<>();
        StringBuilder currentPath = new StringBuilder("ns" + File.separator);
        // An empty interface part still splits into one empty chunk. That gives "ns//node.idf",
        // and the asset path then has a doubled separator.
        for (String interfaceChunk : interfacePart.split("\\.")) {
            currentPath.append(interfaceChunk).append(File.separator);
            detectedFiles.add(currentPath + "node.idf");
        }
        // The node is gone, so its files cannot be read. Paths are built from the name alone:
        // flow.xml, node.ndf and the reference-data file, whether or not the asset has them.
        detectedFiles.add(currentPath + assetPart + File.separator + FLOW_FILE);
        detectedFiles.add(currentPath + assetPart + File.separator + NODE_FILE);
        detectedFiles.add(CONFIG_FOLDER + File.separator + RefDataFileUtil.REF_DATA_FOLDER
                + File.separator
                + RefDataFileUtil.generateFileName(assetName));

        return detectedFiles;
    }


    /**
     * Converts a set of files to an array of IData objects.
     *
     * @param files the set of file paths
     * @return an array of IData objects representing the files
     */
    public static IData[] filesSetToArray(Set<String> files) {
        // Each path becomes an IData with the single key "relativePath". The order follows the
        // set's iteration order.
        return files.stream()
                .map(file -> IDataFactory.create("relativePath", file)).collect(Collectors.toList())
                .toArray(new IData[files.size()]);
    }


    /**
     * Saves changes to the specified project in the repository using default authentication.
     * <p>
     *
     * @param projectName   the name of the project
     * @param message       the commit message
     * @param version       the version of the project
     * @param force         whether to force the commit
     * @param files         the set of files to be committed
     * @param saveAllFiles  whether to save all files in the project
     * @return the response from the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static IResponse saveChanges(String projectName, String message, String version,
                                        boolean force, Set<String> files, boolean saveAllFiles)
            throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        // Cloud properties must exist to supply the access token, otherwise this fails with
        // WpmException 54.
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        File repo = null;
        if (pkg != null) {
            repo = pkg.getPackageDir();
            // The version and build number are bumped and the manifest is saved before committing.
            // The manifest is then added to the commit set, so the bump is pushed with the
            // caller's files. The caller's set is mutated and must be modifiable.
            message = updateVersionAndBuild(pkg, version, message);
            files.add("manifest.v3");
        }

        // "config.dir" targets the server config dir instead of a package. This check runs after
        // the package lookup, so it wins if a package with that name also exists.
        if (projectName.equals("config.dir")) {
            repo = Server.getResources().getConfigDir();
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.commitAndPushFiles(repo, files, saveAllFiles, "wmio",
                new TokenConfig(cloudProperties.get().getAccessToken()), message, version, force);
    }


    /**
     * Saves changes to the specified project in the repository.
     *
     * @param projectName   the name of the project
     * @param gitUsername   the name of the git username
     * @param gitToken      the token of the git username
     * @param message       the commit message
     * @param version       the version of the project
     * @param force         whether to force the commit
     * @param files         the set of files to be committed
     * @param saveAllFiles  whether to save all files in the project
     * @return the response from the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static IResponse saveChanges(String projectName, String gitUsername, String gitToken, String message,
                                        String version, boolean force, Set<String> files, boolean saveAllFiles)
            throws WpmException {
        BasicAuthProperties basicAuthProperties = new BasicAuthProperties(gitUsername, gitToken);
        return saveChanges(projectName, basicAuthProperties, message, version, force, files, saveAllFiles);
    }

    /**
     * Save using basic git credentials. A target that cannot be resolved returns a 404 failure
     * response instead of throwing.
     */
    private static IResponse saveChanges(String projectName, BasicAuthProperties authProperties, String message, String version,
                                         boolean force, Set<String> files, boolean saveAllFiles)
            throws WpmException {
        Package pkg = PackageManager.getPackage(projectName);
        File repo = null;
        if (pkg != null) {
            repo = pkg.getPackageDir();
            message = updateVersionAndBuild(pkg, version, message);
            files.add("manifest.v3");
        }

        if (projectName.equals("config.dir")) {
            repo = Server.getResources().getConfigDir();
        }

        if (repo == null) {
            Messages result = new Messages(MessageType.OUT);
            result.addText(String.format(REPO_NOT_FOUND_ERRMSG, projectName));
            // The format has one %s for the text, so the username and project name passed after it
            // are ignored by String.format.
            result.addText(String.format("[%s] %s",
                                         REPO_NOT_FOUND_ERRCODE,
                    LogUtils.getString(82), authProperties.getUsername(), projectName));
            return new RepoResponse(new GitRemoteRepository("cloudrepo"),
                                    new OperationState(OperationType.SAVE, Collections.singletonList(result), Status.FAILURE, REPO_NOT_FOUND_ERRCODE));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.commitAndPushFiles(repo, files, saveAllFiles, authProperties.getUsername(),
                                             authProperties.getToken(), message, version, force);
    }

    /**
     * Save that authenticates with both CTP properties and the cloud access token. The commit is
     * attributed to commitUserName.
     */
    public static IResponse saveChanges(String projectName, CTPAuthProperties ctpAuthProperties, String message, String version,
                                         boolean force, Set<String> files, boolean saveAllFiles, String commitUserName) throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        File repo = null;
        if (pkg != null) {
            repo = pkg.getPackageDir();
            message = updateVersionAndBuild(pkg, version, message);
            files.add("manifest.v3");
        }

        if (projectName.equals("config.dir")) {
            repo = Server.getResources().getConfigDir();
        }

        if (repo == null) {
            Messages result = new Messages(MessageType.OUT);
            result.addText(String.format(REPO_NOT_FOUND_ERRMSG, projectName));
            result.addText(String.format("[%s] %s",
                    REPO_NOT_FOUND_ERRCODE,
                    LogUtils.getString(82), commitUserName, projectName));
            return new RepoResponse(new GitRemoteRepository("cloudrepo"),
                    new OperationState(OperationType.SAVE, Collections.singletonList(result), Status.FAILURE, REPO_NOT_FOUND_ERRCODE));
        }

        WpmHandler wpmHandler = new WpmHandler();

        return wpmHandler.commitAndPushFiles(repo, files, saveAllFiles, commitUserName,
                ctpAuthProperties, new TokenConfig(cloudProperties.get().getAccessToken()), message, version, force);
    }


    /**
     * Writes the optional version, then increments "build", and stamps "lastUpdated" with the UTC
     * ISO time. It persists the package config and returns the message with " version (x)"
     * appended when a version is given. A missing or empty build becomes 1. A non-numeric build is
     * reset to -1 and then incremented to 0. A build of 41 becomes 42. With no manifest, nothing
     * changes.
     */
    private static String updateVersionAndBuild(Package pkg, String version, String message) {
        Manifest manifest = pkg.getManifest();
        if (manifest != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
            ZonedDateTime date = ZonedDateTime.now(ZoneOffset.UTC);
            if (!Strings.isEmpty(version)) {
                manifest.setProperty("version", version);
                message += " version (" + version + ")";
            }
            int buildNumber = 0;
            if (!Strings.isEmpty((String) manifest.getProperty("build"))) {
                try {
                    buildNumber = Integer.parseInt(manifest.getProperty("build").toString());
                } catch (NumberFormatException e) {
                    buildNumber = -1;
                }
            }
            buildNumber++;
            manifest.setBuildNum(Integer.toString(buildNumber));
            manifest.setProperty("lastUpdated", formatter.format(date));
            PackageManager.savePackageConfiguration(pkg);
        }
        return message;
    }


    /**
     * Pull changes from the repository using default authentication.
     * <p>
     *
     * @param projectName   the name of the project
     * @param mergeStrategy the strategy to merge changes
     * @param rebase        whether to rebase the changes
     * @return the response from the repository
     * @throws WpmException          if an error occurs during the operation
     */
    public static IResponse pullChanges(String projectName, MergeStrategy mergeStrategy, boolean rebase)
            throws WpmException {
        // Pull, list, reset and status need an existing package. An unknown name throws
        // IllegalArgumentException. Unlike save, "config.dir" is not handled here.
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.pull(pkg.getPackageDir(), new TokenConfig(cloudProperties.get().getAccessToken()),
                               mergeStrategy, rebase);
    }


    /**
     * Pull changes from the repository.
     *
     * @param projectName   the name of the project
     * @param gitUsername   the name of the git username
     * @param gitToken      the token of the git username
     * @param mergeStrategy the strategy to merge changes
     * @param rebase        whether to rebase the changes
     * @return the response from the repository
     * @throws WpmException          if an error occurs during the operation
     */
    public static IResponse pullChanges(String projectName, String gitUsername, String gitToken,
                                        MergeStrategy mergeStrategy, boolean rebase)
            throws WpmException {
        BasicAuthProperties basicAuthProperties = new BasicAuthProperties(gitUsername, gitToken);
        return pullChanges(projectName, basicAuthProperties, mergeStrategy, rebase);
    }

    public static IResponse pullChanges(String projectName, CTPAuthProperties ctpAuthProperties, MergeStrategy mergeStrategy, boolean rebase) throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }
        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.pull(pkg.getPackageDir(), ctpAuthProperties,
                new TokenConfig(cloudProperties.get().getAccessToken()),
                mergeStrategy, rebase);
    }

    /**
     * Lists commits in the repository using default authentication.
     * <p>
     *
     * @param projectName the name of the project
     * @return the response from the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static IResponse listCommits(String projectName) throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.listCommits(pkg.getPackageDir(), new TokenConfig(cloudProperties.get().getAccessToken()));
    }


    /**
     * Lists commits in the repository.
     *
     * @param projectName the name of the project
     * @param gitUsername   the name of the git username
     * @param gitToken      the token of the git username
     * @return the response from the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static IResponse listCommits(String projectName, String gitUsername, String gitToken) throws WpmException {
        BasicAuthProperties basicAuthProperties = new BasicAuthProperties(gitUsername, gitToken);
        return listCommits(projectName, basicAuthProperties);
    }


    public static IResponse listCommits(String projectName, CTPAuthProperties ctpAuthProperties) throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }
        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.listCommits(pkg.getPackageDir(), ctpAuthProperties,
                new TokenConfig(cloudProperties.get().getAccessToken()));
    }

    /**
     * The basic-auth path skips the cloud-properties check because the credentials come from the
     * caller.
     */
    private static IResponse pullChanges(String projectName, BasicAuthProperties authProperties,
                                         MergeStrategy mergeStrategy,
                                         boolean rebase) throws WpmException {
        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.pull(pkg.getPackageDir(), authProperties.getUsername(),authProperties.getToken(), mergeStrategy,
                               rebase);
    }

    private static IResponse listCommits(String projectName, BasicAuthProperties authProperties)
            throws WpmException {
        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.listCommits(pkg.getPackageDir(), authProperties.getUsername(), authProperties.getToken());
    }


    /**
     * Resets the repository to a specific state using default authentication.
     * <p>
     *
     * @param projectName   the name of the project
     * @param resetType     the type of reset to perform
     * @param commitHash    the commit hash to reset to
     * @param resetToRemote whether to reset to the remote state
     * @return the response from the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static IResponse resetRepository(String projectName, ResetCommand.ResetType resetType, String commitHash,
                                            boolean resetToRemote)
            throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.reset(pkg.getPackageDir(), new TokenConfig(cloudProperties.get().getAccessToken()), resetType, commitHash, resetToRemote);
    }


    /**
     * Resets the repository to a specific state.
     *
     * @param projectName   the name of the project
     * @param gitUsername   the name of the git username
     * @param gitToken      the token of the git username
     * @param resetType     the type of reset to perform
     * @param commitHash    the commit hash to reset to
     * @param resetToRemote whether to reset to the remote state
     * @return the response from the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static IResponse resetRepository(String projectName, String gitUsername, String gitToken, ResetCommand.ResetType resetType,
                                            String commitHash,
                                            boolean resetToRemote) throws WpmException {
        BasicAuthProperties basicAuthProperties = new BasicAuthProperties(gitUsername, gitToken);
        return resetRepository(projectName, basicAuthProperties, resetType, commitHash, resetToRemote);
    }

    public static IResponse resetRepository(String projectName, CTPAuthProperties ctpAuthProperties, ResetCommand.ResetType resetType, String commitHash, boolean resetToRemote) throws WpmException {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        if (cloudProperties.isEmpty()) {
            throw new WpmException(54);
        }

        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.reset(pkg.getPackageDir(), ctpAuthProperties,
                new TokenConfig(cloudProperties.get().getAccessToken()),
                resetType, commitHash, resetToRemote);
    }

    private static IResponse resetRepository(String projectName, BasicAuthProperties authProperties, ResetCommand.ResetType resetType,
                                             String commitHash, boolean resetToRemote)
            throws WpmException {
        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.reset(pkg.getPackageDir(), authProperties.getUsername(), authProperties.getToken(),
                resetType, commitHash, resetToRemote);
    }


    /**
     * Lists local changes in the repository.
     *
     * @param projectName the name of the project
     * @return the status of the repository
     * @throws WpmException if an error occurs during the operation
     */
    public static org.eclipse.jgit.api.Status listLocalChanges(String projectName) throws WpmException {
        Package pkg = PackageManager.getPackage(projectName);
        if (pkg == null) {
            throw new IllegalArgumentException(String.format(PACKAGE_NOT_FOUND_MSG, projectName));
        }

        WpmHandler wpmHandler = new WpmHandler();
        return wpmHandler.listLocalChanges(pkg.getPackageDir());
    }


    /**
     * Returns true only when the registry reports a non-empty source URL for that version. A
     * WpmException counts as unavailable.
     */
    public static boolean isPackageAvailableInRegistry(String wpmServer, String wpmRegistry, String wpmToken, String packageName, String packageVersion) {
        WpmHandler wpmHandler = new WpmHandler();
        boolean packageAvailablility = false;
        try {
            packageAvailablility = !Strings.isEmpty(
                    wpmHandler.getRegistryPackage(wpmServer,
                            wpmRegistry, wpmToken,
                            packageName, packageVersion).getPackageLocation().getSourceURL());
        } catch (WpmException e) {
            //eat the exception to allow the calling flow continue.
            packageAvailablility = false;
        }
        return packageAvailablility;
    }

    /**
     * Returns wpmLicRegistry only when it is a key of the registries returned for the type.
     * Otherwise it returns "licensed", and it does the same when the lookup throws.
     */
    public static String getSagRegistry(String wpmServer, String type, String wpmLicRegistry, String wpmToken) {
        WpmHandler wpmHandler = new WpmHandler();
        Map<String, String> registry = null;
        String sagRegistry = null;
        try {
            registry = wpmHandler.getRegistryByType(wpmServer, type, wpmToken);

            if (wpmLicRegistry != null && !"".equals(wpmLicRegistry)) {
                Optional<Map.Entry<String, String>> result = registry.entrySet().stream()
                        .filter(x -> x.getKey().equals(wpmLicRegistry)).findFirst();

                if (result.isPresent()) {
                    sagRegistry = result.get().getKey();
                } else {
                    sagRegistry = "licensed";
                }
            } else {
                sagRegistry = "licensed";
            }

        } catch (WpmException e) {
            //eat the exception to allow the calling flow continue.
            sagRegistry = "licensed";
        }
        return sagRegistry;
    }

    /**
     * Looks for INTERNAL_GIT_END_POINT in the package's .git/config. An unreadable or missing
     * config counts as internal.
     */
    public static boolean isInternalGitRepo(String packageName) {
        try (Stream<String> stream = Files.lines(
                Paths.get(Server.getResources().getPackageDir(packageName).getAbsolutePath(), ".git",
                        "config"))) {
            Optional<String> internalUrlLine = stream.filter(l -> l.contains(INTERNAL_GIT_END_POINT))
                    .findFirst();
            return internalUrlLine.isPresent();
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads a list of maps of lists of string maps under inputKey and converts each level to
     * IData. It writes the result as "outputIDataArray" in the same pipeline. A null or empty
     * input throws ServiceException.
     */
    public static final void convertToIDataArray(IData pipeline, String inputKey) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        List<Map<String, List<Map<String, String>>>> inputList = (List<Map<String, List<Map<String, String>>>>) IDataUtil.get(cursor, inputKey);
        cursor.destroy();
        if (inputList == null || inputList.isEmpty()) {
            throw new ServiceException("Input List cannot be null or empty.");
        }

        List<IData> iDataList = new ArrayList<>();
        for (Map<String, List<Map<String, String>>> outerMap : inputList) {
            IData outerIData = IDataFactory.create();
            IDataCursor outerCursor = outerIData.getCursor();
            for (Map.Entry<String, List<Map<String, String>>> entry : outerMap.entrySet()) {
                String key = entry.getKey();
                List<Map<String, String>> innerList = entry.getValue();
                List<IData> innerIDataList = new ArrayList<>();
                // A null inner list would throw NullPointerException here.
                for (Map<String, String> innerMap : innerList) {
                    IData innerIData = IDataFactory.create();
                    IDataCursor innerCursor = innerIData.getCursor();
                    for (Map.Entry<String, String> innerEntry : innerMap.entrySet()) {
                        IDataUtil.put(innerCursor, innerEntry.getKey(), innerEntry.getValue());
                    }
                    innerCursor.destroy();
                    innerIDataList.add(innerIData);
                }
                IData[] innerIDataArray = innerIDataList.toArray(new IData[0]);
                IDataUtil.put(outerCursor, key, innerIDataArray);
            }
            outerCursor.destroy();
            iDataList.add(outerIData);
        }
        IData[] resultArray = iDataList.toArray(new IData[0]);
        IDataCursor resultCursor = pipeline.getCursor();
        IDataUtil.put(resultCursor, "outputIDataArray", resultArray);
        resultCursor.destroy();
    }

    /**
     * Turns package-relative paths into "a.b:asset" names. Separators are normalised and an
     * optional "pub/" prefix is dropped first. Only paths under "ns/" with at least 4 segments
     * that end in flow.xml or node.ndf count. For example "ns/a/b/svc/flow.xml" gives "a.b:svc".
     */
    public static Set<String> extractAssetNames(Set<String> files) {
        Set<String> assetNames = new HashSet<>();

        for (String path : files) {
            String normalizedPath = path.replace("\\", "/");
            if(normalizedPath.startsWith("pub/")) {
                normalizedPath = normalizedPath.substring(PUB_PREFIX_LENGTH);
            }
            String[] parts = normalizedPath.split("/");

            // Check if path contains at least ns, package, asset, and filename
            if (normalizedPath.startsWith("ns/") && parts.length >= MIN_POSSIBLE_PARTS_NS_ASSET) {
                String filename = parts[parts.length - 1];

                // Only process if it's one of the files that clearly identifies an asset
                if (filename.endsWith(FLOW_FILE) || filename.endsWith(NODE_FILE)) {
                    StringBuilder packageName = new StringBuilder();
                    // Segments between "ns" and the asset folder form the dotted interface. The
                    // last two segments are the asset and the file.
                    for (int i = 1; i < parts.length - 2; i++) {
                        if (packageName.length() > 0) {
                            packageName.append(".");
                        }
                        packageName.append(parts[i]);
                    }

                    String assetName = parts[parts.length - 2];
                    assetNames.add(packageName + ":" + assetName);
                }
            }
        }

        return assetNames;
    }

}
