/*
 * Describes one named model of a REST descriptor, along with the namespace name of its document
 * type, its description, XML settings, external docs and fields. Fields are kept in a map keyed by
 * parameter name, which addParameter creates on first use. The map therefore stays null for a
 * definition with no fields unless setParameters is called.
 */
package com.wm.lang.ns.rsd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A definition (model) of a REST descriptor and the document type that holds it.
 */
public class RESTDefinition {

    private String name;
    private String nsName;
    private String description;
    /**
     * Insertion-ordered when built by addParameter, so fields come back in the order they were
     * added.
     */
    private Map<String, RESTParam> parameters;
    private SwaggerXMLProperty xmlProp;
    private RestExternalDoc restExternalDoc;

    public RESTDefinition() {
    }

    public RESTDefinition(String name, String nsName) {
        this.name = name;
        this.nsName = nsName;
    }

    /**
     * Creates the map on first use, then keys the parameter by its own name. A second parameter
     * with the same name replaces the first but keeps the first one's position. A null param
     * throws NullPointerException at getName.
     */
    public void addParameter(RESTParam param) {
        if (parameters == null) {
            parameters = new LinkedHashMap<>();
        }
        parameters.put(param.getName(), param);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNsName() {
        return nsName;
    }

    public void setNsName(String nsName) {
        this.nsName = nsName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, RESTParam> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, RESTParam> parameters) {
        this.parameters = parameters;
    }

    public SwaggerXMLProperty getXmlProp() {
        return xmlProp;
    }

    public void setXmlProp(SwaggerXMLProperty xmlProp) {
        this.xmlProp = xmlProp;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public void setRestExternalDoc(RestExternalDoc restExternalDoc) {
        this.restExternalDoc = restExternalDoc;
    }
}
