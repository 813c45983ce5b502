/*
 * Agent manifest model that reads and writes YAML through a shared SnakeYAML instance and merges
 * another manifest into itself. Its configuration variables are exposed as one configuration entry
 * named "server", so a YAML "configurations" list maps onto the single Properties object held by
 * the base class.
 */
package com.talrero.is.scaffolding.model;

import com.talrero.is.scaffolding.config.ConfigDependency;
import com.talrero.is.scaffolding.config.InfoConfig;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class ManifestModel extends ModelBase {

    static final String DEFAULT_AGENT_MANIFEST_MODEL = "agent-manifest";

    /**
     * Shared by every load and dump call; ModelConstructor lets Properties values arrive as YAML
     * lists of key/value mappings.
     */
    private static final Yaml yaml = new Yaml(new ModelConstructor(ManifestModel.class), new ModelRepresenter());

    ManifestModel() {
        this(Model.getCurrentVersion(), Collections.emptySet(), Collections.emptyList(), new Properties(), Collections.emptySet());
    }

    ManifestModel(String version, Set<String> tags, List<PackageDependency> packages,
                  Properties configurationVariables, Set<SecurityConfig> securityConfigs) {
        // The info section always carries the fixed name "agent-manifest" plus the given tags.
        super(version,
                new InfoConfig(DEFAULT_AGENT_MANIFEST_MODEL, tags),
                packages,
                configurationVariables, securityConfigs);
        // Checks the argument after the base constructor has run, so a null package list is
        // rejected here even though the base class would have put an empty list in its place.
        if (packages == null) {
            throw new IllegalArgumentException("packages cannot be null");
        }
    }

    static ManifestModel load(InputStream agentManifest) {
        return yaml.loadAs(agentManifest, ManifestModel.class);
    }

    public static ManifestModel load(String agentManifest) {
        return yaml.loadAs(agentManifest, ManifestModel.class);
    }

    public String dump() {
        return yaml.dumpAs(this, Tag.MAP, DumperOptions.FlowStyle.BLOCK);
    }

    public List<Map<String, Object>> getConfigurationsAsListOfMap() {
        return getConfigurations().stream()
                .map(ConfigDependency::getConfigAsMap)
                .toList();
    }

    public List<ConfigDependency> getConfigurations() {
        return Collections.singletonList(new ConfigDependency("server", getConfigurationVariables()));
    }

    /**
     * Only the first entry's properties are kept; an empty list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public void setConfigurations(List<ConfigDependency> configurations) {
        setConfigurationVariables(configurations.get(0).getProperties());
    }

    public void merge(Set<String> tags, List<PackageDependency> manifestPackages,
                      Properties configurationVariables, Set<SecurityConfig> securityConfigs) {
        ManifestProcessorLogger.logDebug(9999, "Ready to generate model for agent manifest.");
        ManifestModel agentManifest = Model.createManifestModel(Model.getCurrentVersion(), tags, manifestPackages,
                configurationVariables, securityConfigs);
        this.merge(agentManifest);
        ManifestProcessorLogger.logDebug(9999, String.format("Generated model %s.", agentManifest));
    }
    /**
     * Packages are merged by the base class first. Removing before adding lets incoming security
     * entries replace equal existing ones, because Set.addAll skips elements already present. Both
     * sides have a single "server" entry, so the incoming variables are written over the existing
     * ones, with incoming values winning on shared keys.
     */
    @Override
    public void merge(Model other) {
        super.merge(other);
        getSecurity().removeAll(other.getSecurity());
        getSecurity().addAll(other.getSecurity());
        this.setConfigurations(mergeConfigDependencies(getConfigurations(), ((ManifestModel) other).getConfigurations()));
    }

    @Override
    public Map<String, Object> getAsMap() {
        Map<String, Object> map = super.getAsMap();
        // Configuration variables are written under "configurations" only when at least one
        // exists, after the keys the base class adds.
        if (this.configurationVariables != null && !this.configurationVariables.isEmpty()) {
            map.put("configurations", getConfigurationsAsListOfMap());
        }
        return map;
    }
}
