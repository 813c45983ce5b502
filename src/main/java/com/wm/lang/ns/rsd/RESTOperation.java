/*
 * Describes one HTTP method of a resource. It holds the service that runs it (nsName), its summary
 * and description, tags, media types, parameters, response body, per-status responses, the
 * definitions it needs, security and external docs. Every collection is set whole through a setter
 * and starts null, and getResponse reads the response map without failing when it was never set.
 * The type is the HTTP method, and RESTResource.addOperation uses its name as the key, so the type
 * must be set before the operation is added.
 */
package com.wm.lang.ns.rsd;

import java.util.List;
import java.util.Map;

/**
 * An operation (HTTP method) of a resource: the service it runs, its parameters and responses.
 */
public class RESTOperation {

    /**
     * Must be non-null before RESTResource.addOperation takes this operation, because that method
     * calls getType().name().
     */
    private RESTOperationType type;
    private String nsName;
    private String summary;
    private String description;
    private String runtimeAlias;
    private List<String> tagNames;
    private List<String> consumes;
    private List<String> produces;
    /**
     * Keyed by name. The map is stored by reference, so a caller that keeps it can still change
     * it.
     */
    private Map<String, RESTParam> parameters;
    /**
     * A body held directly on the operation, separate from the bodies held by the entries in
     * responses.
     */
    private RESTParam responseParam;
    /**
     * Keyed by status code as a string, such as "200" or "default"; these are the keys getResponse
     * looks up.
     */
    private Map<String, RESTResponse> responses;
    /**
     * Definition names as strings; nothing here checks that they exist.
     */
    private List<String> requiredDefinitions;
    private List<SecurityRequirement> security;
    private RestExternalDoc restExternalDoc;

    /**
     * Leaves every field null, including type, which must be set before the operation is added to
     * a RESTResource.
     */
    public RESTOperation() {
    }

    /**
     * Sets only the HTTP method; every other field stays null until set.
     */
    public RESTOperation(RESTOperationType type) {
        this.type = type;
    }

    /** The response of the status code ("200", "default"), or null. */
    public RESTResponse getResponse(String code) {
        // A null map gives null rather than throwing. A missing code also gives null, so callers
        // cannot tell the two cases apart.
        return responses == null ? null : responses.get(code);
    }

    public RESTOperationType getType() {
        return type;
    }

    public void setType(RESTOperationType type) {
        this.type = type;
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRuntimeAlias() {
        return runtimeAlias;
    }

    public void setRuntimeAlias(String runtimeAlias) {
        this.runtimeAlias = runtimeAlias;
    }

    public List<String> getTagNames() {
        return tagNames;
    }

    public void setTagNames(List<String> tagNames) {
        this.tagNames = tagNames;
    }

    public List<String> getConsumes() {
        return consumes;
    }

    public void setConsumes(List<String> consumes) {
        this.consumes = consumes;
    }

    public List<String> getProduces() {
        return produces;
    }

    public void setProduces(List<String> produces) {
        this.produces = produces;
    }

    public Map<String, RESTParam> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, RESTParam> parameters) {
        this.parameters = parameters;
    }

    public RESTParam getResponseParam() {
        return responseParam;
    }

    public void setResponseParam(RESTParam responseParam) {
        this.responseParam = responseParam;
    }

    public Map<String, RESTResponse> getResponses() {
        return responses;
    }

    public void setResponses(Map<String, RESTResponse> responses) {
        this.responses = responses;
    }

    public List<String> getRequiredDefinitions() {
        return requiredDefinitions;
    }

    public void setRequiredDefinitions(List<String> requiredDefinitions) {
        this.requiredDefinitions = requiredDefinitions;
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        this.security = security;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public void setRestExternalDoc(RestExternalDoc restExternalDoc) {
        this.restExternalDoc = restExternalDoc;
    }
}
