/*
 * Contract for scaffolding and agent manifest models, plus static factories that create or parse
 * the two concrete kinds. The parse helpers delegate to each class's own load method. The IData
 * variant first turns the pipeline data into JSON text and hands that text to the same YAML
 * loader. VER_NUM is what getCurrentVersion returns and what the model constructors use when no
 * version is given.
 */
package com.talrero.is.scaffolding.model;

import com.talrero.is.scaffolding.config.InfoConfig;
import com.talrero.is.scaffolding.config.PackageDependency;
import com.talrero.is.scaffolding.config.SecurityConfig;
import com.talrero.is.scaffolding.config.ServiceConfig;
import com.talrero.is.util.Parameters;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.security.WmSecureString;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public interface Model {
    String VER_NUM = "1.0";

    static ScaffoldingModel createScaffoldingModel() {
        return new ScaffoldingModel();
    }

    static ScaffoldingModel createScaffoldingModel(String version,
                                                   Set<String> tags,
                                                   List<ServiceConfig> services,
                                                   List<PackageDependency> packages,
                                                   Properties configurations,
                                                   Set<SecurityConfig> securityConfigs) {
        return new ScaffoldingModel(version, tags, services, packages, configurations, securityConfigs);
    }

    static ScaffoldingModel loadScaffoldingModel(InputStream scaffolding) {
        return ScaffoldingModel.load(scaffolding);
    }

    static ScaffoldingModel loadScaffoldingModel(String scaffolding) {
        return ScaffoldingModel.load(scaffolding);
    }

    /**
     * Produces an empty manifest with the current version and no tags, packages, variables or
     * security entries.
     */
    static ManifestModel createManifestModel() {
        return new ManifestModel();
    }

    static ManifestModel createManifestModel(String version,
                                                 Set<String> tags,
                                                 List<PackageDependency> packages,
                                                 Properties configurations,
                                                 Set<SecurityConfig> securityConfigs) {
        return new ManifestModel(version, tags, packages, configurations, securityConfigs);
    }

    static ManifestModel loadManifestModel(InputStream agentManifest) {
        return ManifestModel.load(agentManifest);
    }

    /**
     * Unlike the InputStream variant, a null string gives a null model instead of reaching the
     * parser.
     */
    static ManifestModel loadManifestModel(String agentManifest) {
        return agentManifest == null ? null : ManifestModel.load(agentManifest);
    }

    static ManifestModel loadManifestModel(IData agentManifest) {
        return ManifestModel.load(Parameters.of(agentManifest).toJson());
    }

    static String getCurrentVersion() {
        return VER_NUM;
    }

    String getVersion();

    void setVersion(String version);

    InfoConfig getInfo();

    void setInfo(InfoConfig info);

    List<PackageDependency> getPackages();

    void setPackages(List<PackageDependency> packages);

    Properties getConfigurationVariables();

    void setConfigurationVariables(Properties configurationVariables);

    Set<SecurityConfig> getSecurity();

    void setSecurity(Set<SecurityConfig> security);

    /**
     * The ModelBase implementation fills package tokens in place and returns the same instance.
     */
    Model resolveTokens();

    /**
     * In ModelBase, tokens that are already encrypted are encrypted again with a key built from
     * destinationSecret, while plain tokens go through the single-argument CipherUtil.encrypt. Any
     * failure surfaces as a ServiceException.
     */
    Model reencryptSecrets(WmSecureString destinationSecret) throws ServiceException;

    /**
     * Merges the other model into this one and changes this instance.
     */
    void merge(Model model);

    /**
     * Builds the ordered map that dumpYaml, dumpJson and toIData all serialise.
     */
    Map<String, Object> getAsMap();

    IData toIData() throws IOException;

    String dumpYaml() throws IOException;

    String dumpJson() throws IOException;
}
