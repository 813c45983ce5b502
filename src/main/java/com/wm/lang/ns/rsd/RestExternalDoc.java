/*
 * Holds one documentation link as a URL and a description. Both stay null after the no-argument
 * constructor until they are set, and the class keeps no rule between them.
 */
package com.wm.lang.ns.rsd;

/**
 * A link to external documentation.
 */
public class RestExternalDoc {

    private String url;
    private String description;

    public RestExternalDoc() {
    }

    public RestExternalDoc(String url, String description) {
        this.url = url;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
