package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.config.GitConfig;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.WpmConfig;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingModel;
import com.talrero.is.scaffolding.util.AssetUtils;
import com.talrero.is.scaffolding.util.ScaffoldingSecurityUtils;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Utility class to manage the scaffolding packages within the agents.</br>
 * Handles propagation of scaffolding package updates to the agent manifests.</br>
 * Handles retrieving a target package and its nested dependencies
 * (requirements).
 *
 */
public final class ScaffoldingPackageUtils {

        private ScaffoldingPackageUtils() {}

        public static void propagateScaffoldingPackageUpdates(final AgentFileSystem fileSystem,
                        final String projectPackageName, final ScaffoldingModel scaffoldingModel,
                        final GitAcountDetails gitAcountDetails) throws IOException {

                // A null result means no agents were resolved, and nothing is propagated.
                final Collection<String> agentIds = fileSystem.resolveAgentIds();

                // no agents resolved: nothing to do
                if (agentIds != null) {
                        agentIds.forEach(agentId -> {

                                // empty manifest if loading fails
                                ManifestModel manifestModel = Model.createManifestModel();
                                try {
                                        manifestModel = fileSystem.loadDefaultAgentManifest(agentId);
                                } catch (IOException e) {
                                        ManifestProcessorLogger.logError(9, agentId, e.getMessage());
                                }
                                final List<PackageDependency> packageDependencies =
                                                manifestModel.getPackages();

                                // Only agents whose manifest already lists the project package,
                                // compared without regard to case, receive the scaffolding
                                // packages.
                                if (packageDependencies.stream()
                                                .anyMatch(packageDependency -> packageDependency
                                                                .getName().equalsIgnoreCase(
                                                                                projectPackageName))) {
                                        scaffoldingModel.getPackages().forEach(
                                                        scaffoldingDependency -> {
                                                                // The first entry matching in any case is removed
                                                                // and then re-added as a copy of the scaffolding
                                                                // entry, so the manifest's own settings for that
                                                                // package are replaced. Any further duplicates
                                                                // remain.
                                                                packageDependencies.stream().filter(
                                                                                dependency -> dependency
                                                                                                .getName() != null
                                                                                                && dependency.getName()
                                                                                                                .equalsIgnoreCase(
                                                                                                                                scaffoldingDependency
                                                                                                                                                .getName()))
                                                                                .findFirst()
                                                                                .ifPresent(
                                                                                                packageDependencies::remove);
                                                                packageDependencies.add(
                                                                                new PackageDependency(
                                                                                                scaffoldingDependency));
                                                        });
                                        // A failed save is only logged, so the other agents are
                                        // still processed.
                                        try {
                                                fileSystem.saveDefaultAgentManifest(
                                                                new ManifestData(agentId,
                                                                                manifestModel,
                                                                                gitAcountDetails));
                                        } catch (IOException e) {
                                                ManifestProcessorLogger.logError(65, agentId,
                                                                e.getMessage());
                                        }
                                }
                        });
                }
        }

        /**
         * Get the package and the nested dependencies.
         * 
         * @param pkgName    The package name.
         * @param pkgList    The package list.
         * @param packageSet The package set.
         */
        @SuppressWarnings("deprecation")
        static void getPackageAndNestedPackages(final String pkgName,
                        final List<PackageDependency> pkgList, Set<String> packageSet) {
                com.wm.app.b2b.server.Package p = PackageManager.getPackage(pkgName);
                String wpmServer = "";
                String wpmLicRegistry = "";
                // Without cloud properties, the server and registry stay empty strings while the
                // registry lookup still goes ahead.
                final Optional<CloudProperties> cloudPropertiesOptional =
                                CloudProperties.instance(new String[0]);
                if (cloudPropertiesOptional.isPresent()) {
                        CloudProperties cloudProperties = cloudPropertiesOptional.get();
                        wpmServer = cloudProperties.getWpmServer();
                        wpmLicRegistry = cloudProperties.getWpmLicensedRegistry();
                } else {
                        ManifestProcessorLogger.logError(101);
                }
                // The token and registry are resolved once per call, even when every package is
                // already in packageSet.
                String wpmToken = ScaffoldingSecurityUtils.retrieveWPMTokenFromCloud();
                String wpmRegistry = AssetUtils.getSagRegistry(wpmServer, "private",
                                wpmLicRegistry, wpmToken);

                if (p != null) {
                        Manifest m = p.getManifest();
                        String pkgVer = m.getVersion();
                        // packageSet works as a visited set, so a package shared by several roots
                        // is added only once, and the order of first visits decides its position
                        // in pkgList.
                        if (!packageSet.contains(pkgName)) {
                                PackageDependency pd = new PackageDependency(pkgName, pkgVer);
                                // WPM coordinates are set only when the exact version is found in
                                // the registry. Otherwise the dependency carries only a name and
                                // version.
                                if (AssetUtils.isPackageAvailableInRegistry(wpmServer, wpmRegistry,
                                                wpmToken, pkgName, pkgVer)) {
                                        pd.setWpmServer(wpmServer);
                                        pd.setWpmRegistry(wpmRegistry);
                                }
                                pkgList.add(pd);
                                packageSet.add(pkgName);
                        }
                        String[] dependsPackages = p.getNestedRequiredNonWmPackageNames();
                        for (String pkg : dependsPackages) {
                                if (!packageSet.contains(pkg)) {
                                        // The dependency must be installed, or else mf is null and
                                        // this throws.
                                        Manifest mf = PackageManager.getManifest(pkg);
                                        PackageDependency pd =
                                                        new PackageDependency(pkg, mf.getVersion());
                                        if (AssetUtils.isPackageAvailableInRegistry(wpmServer,
                                                        wpmRegistry, wpmToken, pkg,
                                                        mf.getVersion())) {
                                                pd.setWpmServer(wpmServer);
                                                pd.setWpmRegistry(wpmRegistry);
                                        }
                                        pkgList.add(pd);
                                        packageSet.add(pkg);
                                }
                        }
                }
        }

        /**
         * Create a new PackageDependency from packageData.</br>
         * tokens will be securely stored and erased from the hash map (does not need to
         * be done by the caller.)
         * 
         * @param packageData data required to construct a Package Dependency, build the
         *                    resulting object and store passwords securely.
         * @return package dependency object.
         * @throws PasswordManagerException if the password manager fails.
         */
        public static PackageDependency createPackageDependency(Map<String, Object> packageData)
                        throws PasswordManagerException {

                // Tokens are stored before anything is constructed, and are erased from the built
                // object afterwards.
                ScaffoldingSecurityUtils.storeTokens(packageData);

                String name = (String) packageData.get("name");
                String version = (String) packageData.get("version");
                GitConfig gitConfig = new GitConfig(packageData);
                WpmConfig wpmConfig = new WpmConfig(packageData);

                PackageDependency packageDependency =
                                new PackageDependency(name, version, gitConfig, wpmConfig);

                ScaffoldingSecurityUtils.eraseTokens(packageDependency);

                return packageDependency;
        }

        /**
         * Create a new PackageDependency from the supplied data.</br>
         * tokens will be securely stored and erased from the hash map (does not need to
         * be done by the caller.)
         * 
         * @param packageData data required to construct a Package Dependency, build the
         *                    resulting object and store passwords securely.
         * @param gitData     the git config data, may be {@code null}
         * @param wpmData     the wpm config data, may be {@code null}
         * @return package dependency object.
         */
        public static PackageDependency createPackageDependency(final Map<String, Object> packageData,
                        final Map<String, Object> gitData, final Map<String, Object> wpmData) {

                ScaffoldingSecurityUtils.storeTokens(packageData, gitData, wpmData);

                String name = (String) packageData.get("name");
                String version = (String) packageData.get("version");
                // A null map gives an empty config rather than a null one.
                GitConfig gitConfig = gitData == null ? new GitConfig() : createGitConfig(gitData);
                WpmConfig wpmConfig = wpmData == null ? new WpmConfig() : createWpmConfig(wpmData);

                PackageDependency packageDependency =
                                new PackageDependency(name, version, gitConfig, wpmConfig);

                ScaffoldingSecurityUtils.eraseTokens(packageDependency);

                return packageDependency;
        }

        /**
         * Create a new GitConfig from the given Git details.
         * 
         * @param gitData map containing keys
         *                (serverName/url/username/token/deployToken/branch/tag)
         * @return GitConfig object with the provided data.
         */
        public static GitConfig createGitConfig(final Map<String, Object> gitData) {

                List<String> gitFields =
                                List.of("serverName", "url", "username", "token", "deployToken",
                                                "branch", "tag");

                // A missing key maps to null. A value that is not a String fails with
                // ClassCastException.
                List<String> gitValues =
                                gitFields.stream().map(key -> (String) gitData.get(key)).toList();

                // The argument order follows gitFields, so the two lists must change together.
                return new GitConfig(gitValues.get(0), gitValues.get(1), gitValues.get(2),
                                gitValues.get(3), gitValues.get(4), gitValues.get(5),
                                gitValues.get(6));
        }


        /**
         * Create a new WpmConfig with the provided data.
         * 
         * @param wpmData the wpm data (keys :server, registry, token, version)
         * @return the WPM config instance
         */
        public static WpmConfig createWpmConfig(final Map<String, Object> wpmData) {

                List<String> wpmFields = List.of("server", "registry", "token", "version");

                List<String> wpmValues =
                                wpmFields.stream().map(key -> (String) wpmData.get(key)).toList();

                // The argument order follows wpmFields: server, registry, token, version.
                return new WpmConfig(wpmValues.get(0), wpmValues.get(1), wpmValues.get(2),
                                wpmValues.get(3));
        }

        /**
         * Fetches the name of the package from a namespace.
         * 
         * @param nsName the namespace
         * @return optional empty if the package name is not found
         */
        public static Optional<String> getPackageName(final NSName nsName) {
                // The result is empty when nsName is null or no service is registered under that
                // name.
                return Optional.ofNullable(nsName).map(Namespace::getService)
                                .map(BaseService::getPackageName);
        }
}
