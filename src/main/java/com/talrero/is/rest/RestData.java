/*
 * Holds the state gathered for one REST descriptor: the package, folder, namespace, name, version,
 * source URI and swagger URL, plus name maps, a failure level and a warning list. The scalar
 * values are set only through the nested builder. Its build() writes them into a RestData instance
 * that was handed to setData beforehand. The three working maps bind definition names, operation
 * ids and resource names to namespace node names. They are LinkedHashMaps, so iteration follows
 * insertion order, and putting an existing key replaces its node name. The prev maps are kept
 * separately and start out null.
 */
package com.talrero.is.rest;

import com.talrero.is.rest.swagger.Warning;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class RestData {

    private com.wm.app.b2b.server.Package pkg;

    private String folder;

    private String radName;
    
    private String sourceUri;

    private String radVersion;
    private Namespace namespace;

    private String swaggerUrl;

    /**
     * Keyed by definition name through setDoctype; each value is the node name of the matching
     * doctype.
     */
    private Map<String, NSName> doctypes;

    /**
     * Keyed by operation id through setService.
     */
    private Map<String, NSName> services;

    /**
     * Keyed by resource name through setRestResource.
     */
    private Map<String, NSName> restResources;

    /**
     * These three prev maps are not created by the constructor, so they stay null until their
     * setters run, and readers must allow for null.
     */
    private Map<String, NSName> prevDoctypes;
    private Map<String, NSName> prevServices;
    private Map<String, NSName> prevResources;

    /**
     * Set to -1 by the constructor; nothing in this class reads or interprets the value.
     */
    private int failureLevel;
    /**
     * Warnings are kept in the order they were added, and getWarningListAsIData keeps that order.
     */
    private Collection<Warning> warningList;

    public RestData() {
        doctypes = new LinkedHashMap<String, NSName>();
        services = new LinkedHashMap<String, NSName>();
        restResources = new LinkedHashMap<String, NSName>();
        failureLevel = -1;
        // The working maps and the warning list are always non-null after construction, so the
        // put, remove and get helpers never see a null map.
        warningList = new LinkedList<Warning>();
    }

    /**
     * @return the failureLevel
     */
    public int getFailureLevel() {
        return failureLevel;
    }

    /**
     * @param failureLevel
     *            the failureLevel to set
     */
    public void setFailureLevel(int failureLevel) {
        this.failureLevel = failureLevel;
    }

    /**
     * @return the prevDoctypes
     */
    public Map<String, NSName> getPrevDoctypes() {
        return prevDoctypes;
    }

    /**
     * @param prevDoctypes
     *            the prevDoctypes to set
     */
    public void setPrevDoctypes(Map<String, NSName> prevDoctypes) {
        this.prevDoctypes = prevDoctypes;
    }

    /**
     * @return the prevServices
     */
    public Map<String, NSName> getPrevServices() {
        return prevServices;
    }

    /**
     * @param prevServices
     *            the prevServices to set
     */
    public void setPrevServices(Map<String, NSName> prevServices) {
        this.prevServices = prevServices;
    }

    /**
     * @return the prevResources
     */
    public Map<String, NSName> getPrevResources() {
        return prevResources;
    }

    /**
     * @param prevResources
     *            the prevResources to set
     */
    public void setPrevResources(Map<String, NSName> prevResources) {
        this.prevResources = prevResources;
    }

    /**
     * @return the pkg
     */
    public com.wm.app.b2b.server.Package getPkg() {
        return pkg;
    }


    /**
     * @return the folder
     */
    public String getFolder() {
        return folder;
    }

    /**
     * @return the radVersion
     */
    public String getRadVersion() {
        return radVersion;
    }

    /**
     * @return the namespace
     */
    public Namespace getNamespace() {
        return namespace;
    }


    public void setDoctype(String definitionName, NSName doctypeName) {
        doctypes.put(definitionName, doctypeName);
    }

    public void setRestResource(String resourceName, NSName resourceNodeName) {
        restResources.put(resourceName, resourceNodeName);
    }


    public void setService(String operationId, NSName serviceNodeName) {
        services.put(operationId, serviceNodeName);
    }


    public String getSwaggerUrl() {
        return swaggerUrl;
    }

    public void setSwaggerUrl(String swaggerUrl) {
        this.swaggerUrl = swaggerUrl;
    }

    /**
     * @return the doctypes
     */
    public Map<String, NSName> getDoctypes() {
        // Returns the live map rather than a copy, so changes made through it alter this object.
        return doctypes;
    }

    /**
     * @return the restResources
     */
    public Map<String, NSName> getRestResources() {
        return restResources;
    }

    public void removeDoctype(String name) {
        doctypes.remove(name);
    }

    public void removeRestResource(String name) {
        restResources.remove(name);
    }

    public void removeAllDoctypes() {
        // Clears only the working doctype map; prevDoctypes is left as it was.
        doctypes.clear();
    }

    public NSName getDoctype(String name) {
        return doctypes.get(name);
    }

    public NSName getRestResource(String name) {
        return restResources.get(name);
    }

    public String getRADName() {
        return radName;
    }

    public void removeService(String operationId) {
        services.remove(operationId);
    }

    public Map<String, NSName> getServices() {
        return services;
    }

    public NSName getService(String operationId) {
        return services.get(operationId);
    }
    
    public String getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }    

    /**
     * The collection is raw-typed for callers, but every element added through addWarning is a
     * Warning.
     */
    @SuppressWarnings("rawtypes")
    public Collection getWarningList() {
        return warningList;
    }

    public void addWarning(Warning warning) {
        warningList.add(warning);
    }

    /**
     * Sizes the array from the list and fills it in iteration order with each warning's IData; an
     * empty list gives a zero-length array.
     */
    public IData[] getWarningListAsIData() {
        IData[] warningData = new IData[warningList.size()];
        int i = 0;
        for (Warning warning : warningList) {
            warningData[i++] = warning.getIData();
        }
        return warningData;
    }

    /**
     * Collects the scalar settings, each setter returning the builder for chaining, and copies
     * them into a separately supplied RestData when build is called.
     */
    public static class RestDataBuilder {

        private com.wm.app.b2b.server.Package pkg;

        private String folder;

        private String swaggerUrl;
        
        private String sourceUri;

        private Namespace ns;

        private String radName;

        private String radVersion;

        private RestData data;


        /**
         * The namespace is the only value required up front; build copies it into the namespace
         * field.
         */
        public RestDataBuilder(Namespace ns) {

            this.ns = ns;
        }

        /**
         * Must be called before build, because build dereferences this field and a null here
         * throws NullPointerException.
         */
        public void setData(RestData data) {
            this.data = data;
        }

        /**
         * Overwrites all seven scalar fields, writing null for any setting never given, and
         * returns the same instance it was handed. Its maps, failure level and warnings are left
         * untouched.
         */
        public RestData build() {

            this.data.namespace = ns;
            this.data.pkg = pkg;
            this.data.folder = folder;
            this.data.swaggerUrl = swaggerUrl;
            this.data.sourceUri = sourceUri;
            this.data.radName = radName;
            this.data.radVersion = radVersion;

            return this.data;
        }

        public RestDataBuilder setPackage(com.wm.app.b2b.server.Package pkg) {
            this.pkg = pkg;
            return this;
        }

        public RestDataBuilder setFolder(String folder) {
            this.folder = folder;
            return this;
        }

        public RestDataBuilder setRADName(String radName) {
            this.radName = radName;
            return this;
        }
        
        public RestDataBuilder setSourceUri(String sourceUri) {
            this.sourceUri = sourceUri;
            return this;
        }
        
        public RestDataBuilder setRadVersion(String radVersion) {
            this.radVersion = radVersion;
            return this;
        }


        public RestDataBuilder setSwaggerUrl(String swaggerUrl) {
            this.swaggerUrl = swaggerUrl;
            return this;
        }

    }

}
