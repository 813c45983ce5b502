/*
 * Pairs an agent id with its manifest model and, optionally, Git account details. When given
 * manifest text instead of a model, it parses the text on construction. Equality and hashing use
 * only the agent id and the model, so two instances that differ only in Git details compare equal.
 */
package com.talrero.is.scaffolding.model;

import java.util.Objects;

public class ManifestData {

    private final String agentId;
    private final ManifestModel manifestModel;
    /**
     * Not final because two of the constructors leave it null.
     */
    private GitAcountDetails gitAcountDetails;

    public ManifestData(String agentId, ManifestModel manifestModel) {
        this.agentId = agentId;
        this.manifestModel = manifestModel;
    }

    /**
     * Parses the text through Model.loadManifestModel, which gives a null model when the text is
     * null instead of calling the parser.
     */
    public ManifestData(String agentId, String agentManifest) {
        this.agentId = agentId;
        this.manifestModel = Model.loadManifestModel(agentManifest);
    }

    public ManifestData(String agentId, ManifestModel manifestModel, GitAcountDetails gitAcountDetails) {
        this.agentId = agentId;
        this.manifestModel = manifestModel;
        this.gitAcountDetails = gitAcountDetails;
    }

    public ManifestData(String agentId, String agentManifest, GitAcountDetails gitAcountDetails) {
        this.agentId = agentId;
        this.manifestModel = Model.loadManifestModel(agentManifest);
        this.gitAcountDetails = gitAcountDetails;
    }

    public GitAcountDetails getGitAcountDetails() {
        return gitAcountDetails;
    }

    public String getAgentId() {
        return agentId;
    }

    public ManifestModel getManifestModel() {
        return manifestModel;
    }

    /**
     * gitAcountDetails is left out here and in hashCode, which keeps the two consistent with each
     * other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ManifestData that = (ManifestData) o;
        return Objects.equals(agentId, that.agentId) && Objects.equals(manifestModel, that.manifestModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(agentId, manifestModel);
    }
}
