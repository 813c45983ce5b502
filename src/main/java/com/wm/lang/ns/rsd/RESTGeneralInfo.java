/*
 * Holds the facts of a REST API that apply to the whole descriptor, as a mutable bean. These are
 * the title and description, the API version and specification version, the host and base path,
 * and lists of schemes, request and response media types, and security requirements. Every field
 * is independent and unchecked. The lists are stored by reference and stay null until set.
 */
package com.wm.lang.ns.rsd;

import java.util.List;

/**
 * The general facts of a REST descriptor: title, version, host, base path, schemes, media types and security.
 */
public class RESTGeneralInfo {

    private String title;
    private String description;
    /**
     * The API's own version, kept apart from specVersion.
     */
    private String version;
    private String specVersion;
    private String hostName;
    /**
     * Stored as given; nothing here enforces a leading /.
     */
    private String basePath;
    /**
     * Transfer schemes as strings, for example "http" and "https".
     */
    private List<String> schemes;
    /**
     * Media type strings such as "application/json". produces holds the same kind of list for
     * responses.
     */
    private List<String> consumes;
    private List<String> produces;
    /**
     * Each entry is one SecurityRequirement; the list is stored by reference.
     */
    private List<SecurityRequirement> security;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSpecVersion() {
        return specVersion;
    }

    public void setSpecVersion(String specVersion) {
        this.specVersion = specVersion;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public List<String> getSchemes() {
        return schemes;
    }

    public void setSchemes(List<String> schemes) {
        this.schemes = schemes;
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

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        this.security = security;
    }
}
