/*
 * Shared state and behaviour for the scaffolding and manifest models: version, info, package list,
 * configuration variables and security entries. Output goes through getAsMap, whose ordered map is
 * written by the swagger Jackson mappers or reparsed into IData from JSON. The package list is
 * swapped as a whole by setPackages and locked while token resolution and re-encryption edit its
 * entries in place. Static helpers combine old and new dependency lists by case-insensitive name.
 */
package com.talrero.is.scaffolding.model;

import com.talrero.is.scaffolding.ServiceExceptionFactory;
import com.talrero.is.scaffolding.config.ConfigDependency;
import com.talrero.is.scaffolding.config.InfoConfig;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.util.ScaffoldingSecurityUtils;
import com.talrero.is.util.IDataMap;
import com.talrero.is.util.Parameters;
import com.talrero.is.wpm.utils.VersionUtils;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.CipherUtil;
import com.wm.util.security.WmSecureString;

import io.swagger.util.Json;
import io.swagger.v3.core.util.Yaml;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

public abstract class ModelBase implements Model, Serializable {

    String version;
    InfoConfig info;
    /**
     * Volatile so that a thread reading the field sees the list object most recently installed by
     * setPackages, which is also the object locked on.
     */
    volatile List<PackageDependency> packages;
    Properties configurationVariables;
    Set<SecurityConfig> security;
    protected ModelBase(String version, InfoConfig info, List<PackageDependency> packages,
                        Properties configurationVariables) {
        this(version, info, packages, configurationVariables, null);
    }
    /**
     * A null version becomes the current version, null packages become an empty immutable list,
     * null variables a new Properties, and null or empty security a new HashSet. Packages and
     * security are copied, but a non-null Properties is kept by reference, so later changes to the
     * caller's object show up here.
     */
    protected ModelBase(String version, InfoConfig info, List<PackageDependency> packages,
                        Properties configurationVariables, Set<SecurityConfig> security) {
        this.version = version == null ? Model.getCurrentVersion() : version;
        this.info = info;
        this.packages = packages == null ? Collections.emptyList() : new ArrayList<>(packages);
        this.configurationVariables = configurationVariables == null ? new Properties() : configurationVariables;
        this.security = security == null || security.isEmpty() ? new HashSet<>() : new HashSet<>(security);
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public InfoConfig getInfo() {
        return info;
    }

    @Override
    public void setInfo(InfoConfig info) {
        this.info = info;
    }

    @Override
    public List<PackageDependency> getPackages() {
        return packages;
    }

    public List<Map<String, Object>> getPackagesAsListOfMap() {
        return getPackages(PackageDependency::getConfigAsMap).toList();
    }

    public List<Map<String, Object>> getSecurityConfigAsListOfMap() {
        return getSecurityConfig(SecurityConfig::getConfigAsMap).toList();
    }

    /**
     * Returns the first entry with the given name in the set's iteration order, which HashSet
     * leaves unspecified.
     */
    public Optional<SecurityConfig> getSecurityConfigForProject(String projectName) {
        return security.stream().filter(config -> config.getName().equals(projectName)).findFirst();
    }

    /**
     * Keyed by name; when two entries share a name, the one iterated last wins.
     */
    public Map<String, SecurityConfig> getSecurityConfigAsMap() {
        Map<String, SecurityConfig> securityConfigMap = new HashMap<>();
        getSecurity().forEach(config -> securityConfigMap.put(config.getName(), config));
        return securityConfigMap;
    }

    public IData[] getPackagesAsIDataArray() {
        return getPackages(PackageDependency::getConfigAsIData).toArray(IData[]::new);
    }

    /**
     * synchronizedList wraps the caller's list without copying it, so changes through either
     * reference are seen by both. The wrapper is also the monitor taken in resolveTokens and
     * reencryptSecrets.
     */
    @Override
    public void setPackages(List<PackageDependency> packages) {
        this.packages = Collections.synchronizedList(packages);
    }

    @Override
    public Properties getConfigurationVariables() {
        return this.configurationVariables;
    }

    @Override
    public void setConfigurationVariables(Properties configurationVariables) {
        this.configurationVariables = configurationVariables;
    }

    /**
     * A null variables object is treated as empty; each entry becomes one IData built by IDataMap
     * from its key and value.
     */
    public IData[] getConfigurationVariablesAsIDataArray() {
        return Optional.ofNullable(configurationVariables).orElseGet(Properties::new).entrySet().stream()
                .map(entry -> new IDataMap(entry.getKey(), entry.getValue()))
                .map(IDataMap::getIData)
                .toArray(IData[]::new);
    }

    @Override
    public Set<SecurityConfig> getSecurity() {
        return security;
    }

    public IData[] getSecurityAsIDataArray() {
        return getSecurityConfig(SecurityConfig::getConfigAsIData).toArray(IData[]::new);
    }

    /**
     * Copies the set, so later changes to the argument do not reach the model; a null argument
     * fails with NullPointerException from the HashSet constructor.
     */
    @Override
    public void setSecurity(Set<SecurityConfig> security) {
        this.security = new HashSet<>(security);
    }

    /**
     * Updates or inserts by name. A new name is added, while an existing entry keeps its object
     * and takes only the incoming allowed services and Java service setting.
     */
    public void setSecurity(SecurityConfig security) {
        SecurityConfig pkgConfig = this.security.stream()
                .filter(config -> config.getName().equals(security.getName()))
                .findFirst()
                .orElse(null);
        if (pkgConfig == null) {
            this.security.add(security);
        } else {
            pkgConfig.setAllowedServices(security.getAllowedServices());
            pkgConfig.setJavaServiceSetting(security.getJavaServiceSetting());
        }
    }

    /**
     * Edits each package in place while holding the list's monitor. The order matters: a WPM token
     * resolved from its stored value is overwritten by a cloud lookup when the package also names
     * a WPM server. A Git token is fetched from the cloud whenever a Git server name is set,
     * whatever Git token was stored.
     */
    @Override
    public ModelBase resolveTokens() {
        synchronized (packages) {
            packages.forEach(pkg -> {
                if (pkg.getWpmToken() != null) {
                    pkg.setWpmToken(ScaffoldingSecurityUtils.retrieveToken(pkg.getWpmToken()));
                }
                if (pkg.getGitServerName() != null) {
                    pkg.setGitToken(ScaffoldingSecurityUtils.retrieveGitTokenFromCloud(pkg.getGitServerName()));
                }
                if (pkg.getGitDeployToken() != null) {
                    pkg.setGitDeployToken(ScaffoldingSecurityUtils.retrieveToken(pkg.getGitDeployToken()));
                }
                if (pkg.getWpmServer() != null) {
                    pkg.setWpmToken(ScaffoldingSecurityUtils.retrieveWPMTokenFromCloud());
                }
            });
        }
        return this;
    }

    @Override
    public ModelBase reencryptSecrets(WmSecureString destinationSecret) throws ServiceException {
        // The destination key is built once, before any package is touched, and is used only on
        // the re-encrypt path.
        SecretKeySpec destinationSpec = CipherUtil.constructSecretKeySpec(destinationSecret.toByteArray());
        synchronized (packages) {
            //this is a shallow list, so any changes made to the nested elements, will impact our copy
            List<PackageDependency> reencryptedPackages = List.copyOf(packages);
            // Each of the three tokens is handled the same way: an encrypted value is decrypted
            // and encrypted again with the destination key, a plain value goes through the
            // single-argument encrypt, and null is left alone.
            for (PackageDependency pkg : reencryptedPackages) {
                try {
                    if (pkg.getWpmToken() != null) {
                        if (CipherUtil.isEncrypted(pkg.getWpmToken())) {
                            pkg.setWpmToken(
                                    CipherUtil.encrypt(CipherUtil.decrypt(pkg.getWpmToken()), destinationSpec)
                            );
                        } else {
                            pkg.setWpmToken(CipherUtil.encrypt(pkg.getWpmToken()));
                        }
                    }
                    if (pkg.getGitToken() != null) {
                        if (CipherUtil.isEncrypted(pkg.getGitToken())) {
                            pkg.setGitToken(
                                    CipherUtil.encrypt(CipherUtil.decrypt(pkg.getGitToken()), destinationSpec)
                            );
                        } else {
                            pkg.setGitToken(CipherUtil.encrypt(pkg.getGitToken()));
                        }
                    }
                    if (pkg.getGitDeployToken() != null) {
                        if (CipherUtil.isEncrypted(pkg.getGitDeployToken())) {
                            pkg.setGitDeployToken(
                                    CipherUtil.encrypt(CipherUtil.decrypt(pkg.getGitDeployToken()), destinationSpec)
                            );
                        } else {
                            pkg.setGitDeployToken(CipherUtil.encrypt(pkg.getGitDeployToken()));
                        }
                    }
                } catch (Exception e) {
                    // A failure on any package stops the whole call with error 189 naming that
                    // package. Packages handled earlier keep their new tokens, since they were
                    // changed in place.
                    ManifestProcessorLogger.logError(189, pkg.getName(), e.getMessage());
                    throw ServiceExceptionFactory.create(189, new Object[]{pkg.getName(), e});
                }
            }
            // Clearing and refilling puts the same package objects back into the same list
            // instance, so every holder of the reference still shares it.
            packages.clear();
            packages.addAll(reencryptedPackages);
        }
        return this;
    }

    /**
     * Goes through JSON text, so the IData contains only what getAsMap emits.
     */
    @Override
    public IData toIData() throws IOException {
        return Parameters.fromJson(dumpJson());
    }

    /**
     * Uses the swagger Jackson YAML mapper over getAsMap, not the SnakeYAML instance that
     * ManifestModel uses for load and dump.
     */
    @Override
    public String dumpYaml() throws IOException {
        return Yaml.pretty().writeValueAsString(this.getAsMap());
    }

    @Override
    public String dumpJson() throws IOException {
        return Json.pretty().writeValueAsString(this.getAsMap());
    }

    /**
     * Only packages are merged at this level; version, info, variables and security are left
     * untouched here.
     */
    @Override
    public void merge(Model other) {
        setPackages(mergePackageDependencies(getPackages(), other.getPackages()));
    }

    @Override
    public Map<String, Object> getAsMap() {
        // LinkedHashMap keeps the output order version, info, packages, security. Empty packages
        // or security sections are left out, and this method never writes configuration variables.
        Map<String, Object> map = new LinkedHashMap<>();

        // Add version
        if (version != null) {
            map.put("version", version.trim());
        }
        // Add info map
        if (info != null) {
            map.put("info", info.getConfigAsMap());
        }

        // Add packages as list of map
        if (packages != null && !packages.isEmpty()) {
            map.put("packages", getPackagesAsListOfMap());
        }

        if (security != null && !security.isEmpty()) {
            map.put("security", getSecurityConfigAsListOfMap());
        }
        return map;
    }

    /**
     * Compares all five fields and requires the exact same runtime class, so a manifest model and
     * a scaffolding model never compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModelBase model = (ModelBase) o;
        return Objects.equals(version, model.version) && Objects.equals(info, model.info) && Objects.equals(packages, model.packages) && Objects.equals(configurationVariables, model.configurationVariables) && Objects.equals(security, model.security);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, info, packages, configurationVariables, security);
    }

    @Override
    public String toString() {
        return "Model{" +
                "version='" + version + '\'' +
                ", info=" + info +
                ", packages=" + packages +
                ", configurationVariables=" + configurationVariables +
                ", security=" + security +
                '}';
    }

    /**
     * Starts from a copy of the new list, then walks the named existing entries. An existing entry
     * matched by case-insensitive name in the new list is not added again; instead the matched new
     * entry's own version is set to the existing version when VersionUtils.isVersionHigher returns
     * 1. An unmatched existing entry is appended after the new ones. A null new list returns the
     * existing list itself. Example: existing [A, B] with new [a] gives [a, B].
     */
    public static List<PackageDependency> mergePackageDependencies(List<PackageDependency> packageDependencies, List<PackageDependency> newPackageDependencies) {
        if (newPackageDependencies == null) {
            return packageDependencies;
        }
        List<PackageDependency> mergedPackageDependencies = new ArrayList<>(newPackageDependencies);
        if (packageDependencies != null && !packageDependencies.isEmpty()) {
            packageDependencies.stream()
                    .filter(Objects::nonNull)
                    .filter(existingDependency -> existingDependency.getName() != null)
                    .forEach(existingDependency -> {
                        Optional<PackageDependency> matchingDependency = newPackageDependencies.stream()
                                .filter(newDependency ->
                                        newDependency.getName() != null && newDependency.getName().equalsIgnoreCase(existingDependency.getName()))
                                .findFirst();
                        if (matchingDependency.isPresent()) {
                            // Align the version of `matchingDependency` with `existingDependency` when the version check reports 1.
                            if (VersionUtils.isVersionHigher(matchingDependency.get().getVersion(), existingDependency.getVersion()) == 1) {
                                matchingDependency.get().setVersion(existingDependency.getVersion());
                            }
                        } else {
                            mergedPackageDependencies.add(existingDependency);
                        }
                    });

        }
        return mergedPackageDependencies;
    }

    /**
     * Starts from a copy of the existing list, not the new one. A new entry whose name matches an
     * existing entry has its properties written into that entry's Properties, with new values
     * winning, and new entries without a match are not added.
     */
    static List<ConfigDependency> mergeConfigDependencies(List<ConfigDependency> configDependencies, List<ConfigDependency> newDependencies) {

        if (newDependencies == null) {
            return configDependencies;
        }

        List<ConfigDependency> mergedConfigDependencies = new ArrayList<>(configDependencies);

        if (configDependencies != null && !configDependencies.isEmpty()) {
            configDependencies.stream()
                    .filter(Objects::nonNull)
                    .filter(existingConfig -> existingConfig.getName() != null)
                    .forEach(existingConfig -> {
                        Optional<ConfigDependency> matchingDependency = newDependencies.stream()
                                .filter(newDependency ->
                                        newDependency.getName() != null && newDependency.getName().equalsIgnoreCase(existingConfig.getName()))
                                .findFirst();
                        if (matchingDependency.isPresent()) {
                            // If both `matchingDependency` and `existingConfig` exist, add properties from `matchingDependency` to `existingConfig`
                            existingConfig.getProperties().putAll(matchingDependency.get().getProperties());

                        } else {
                            mergedConfigDependencies.add(existingConfig);
                        }
                    });

        }
        return mergedConfigDependencies;
    }
    /**
     * Maps every package through the function; callers collect the stream straight away.
     */
    private <T> Stream<T> getPackages(Function<PackageDependency, T> function) {
        return packages.stream()
                .map(function);
    }

    private <T> Stream<T> getSecurityConfig(Function<SecurityConfig, T> function) {
        return security.stream()
                .map(function);
    }
}
