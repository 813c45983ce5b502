/*
 * Holds one tag's name, its description and an optional external documentation link. The link is
 * held by reference, so a change made to it through either holder shows in both.
 */
package com.wm.lang.ns.rsd;

/**
 * A tag of a REST descriptor with its description.
 */
public class RestTag {

    private String name;
    private String description;
    /**
     * Null when the tag has no external documentation, since nothing here creates one.
     */
    private RestExternalDoc restExternalDoc;

    public RestTag() {
    }

    public RestTag(String name, String description, RestExternalDoc restExternalDoc) {
        this.name = name;
        this.description = description;
        this.restExternalDoc = restExternalDoc;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public void setRestExternalDoc(RestExternalDoc restExternalDoc) {
        this.restExternalDoc = restExternalDoc;
    }
}
