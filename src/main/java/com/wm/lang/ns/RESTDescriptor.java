/*
 * Base for REST descriptor nodes, holding the API model, its settings and the names of the
 * document types, services and resources made for the API. toData writes each field under its own
 * key, and fromData reads them back. fromData turns model values into typed objects through
 * BeanData, using the generic type of the field of the same name, which field looks up. The
 * constructor sets a node type that joins the REST descriptor type to a subtype, and fromData
 * resets it when the data names one. loadSource reads the API document from the node's folder by
 * the recorded source file name.
 */
package com.wm.lang.ns;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.lang.ns.rsd.RESTApplicationInfo;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTGeneralInfo;
import com.wm.lang.ns.rsd.RestExternalDoc;
import com.wm.lang.ns.rsd.RestTag;
import com.wm.lang.ns.rsd.SecurityRequirement;
import com.wm.util.Values;

/**
 * A REST API descriptor node (node_type restDescriptor; its node_subtype names the kind): the
 * API's general facts, definitions, tags and security, kept in its node.ndf.
 */
public abstract class RESTDescriptor extends NSNode {

    /** The API document a descriptor was made from, kept beside its node.ndf. */
    public static class Source {

        private final String source;

        public Source(String source) {
            this.source = source;
        }

        public String getSource() {
            return source;
        }
    }

    static final String KEY_SOURCE_FILE = "sourceFileName";
    /**
     * The file loadSource reads when sourceFileName is null.
     */
    static final String DEFAULT_SOURCE_FILE = "source.json";

    private String sourceUri;
    private String swaggerUrl;
    /**
     * Defaults to true, the same default that toData and fromData apply.
     */
    private boolean modifiable = true;
    private RESTApplicationInfo appInfo;
    private RESTGeneralInfo generalInfo;
    private RestExternalDoc restExternalDoc;
    private Map<String, RESTDefinition> restDefinitions;
    private Map<String, RestTag> restTags;
    private List<SecurityRequirement> security;
    private Map<String, AbstractSecuritySchemeDefinition> securityDefinitions;
    /**
     * A Boolean, so that an absent value (null) stays distinct from false across a save and a
     * load.
     */
    private Boolean legacyStructure;
    private String sourceFileName;
    private Map<String, NSName> generatedDoctypes;
    private Map<String, NSName> generatedServices;
    private Map<String, NSName> generatedResources;

    protected RESTDescriptor(Namespace ns, String subtype) {
        // The type value is the REST descriptor type's value, a slash and the subtype, so subtype
        // s gives that value followed by "/s".
        super(ns, null, null, NSType.create(NSRESTDescriptor.TYPE.getValue() + "/" + subtype));
    }

    /** Reads the API document from the node's folder. */
    protected Source loadSource(String nodeDir) throws IOException {
        // A relative name resolves inside nodeDir; with no name recorded, the default source.json
        // is read.
        File f = new File(nodeDir, sourceFileName == null ? DEFAULT_SOURCE_FILE : sourceFileName);
        // Reads the whole file and decodes it as UTF-8; a missing or unreadable file throws
        // IOException.
        return new Source(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public String getSwaggerUrl() {
        return swaggerUrl;
    }

    public void setSwaggerUrl(String swaggerUrl) {
        this.swaggerUrl = swaggerUrl;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public RESTApplicationInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(RESTApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public RESTGeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public void setGeneralInfo(RESTGeneralInfo generalInfo) {
        this.generalInfo = generalInfo;
    }

    public RestExternalDoc getRestExternalDoc() {
        return restExternalDoc;
    }

    public void setRestExternalDoc(RestExternalDoc doc) {
        this.restExternalDoc = doc;
    }

    public Map<String, RESTDefinition> getRESTDefinitions() {
        return restDefinitions;
    }

    public void setRESTDefinitions(Map<String, RESTDefinition> definitions) {
        this.restDefinitions = definitions;
    }

    public Map<String, RestTag> getRestTags() {
        return restTags;
    }

    public void setRestTags(Map<String, RestTag> tags) {
        this.restTags = tags;
    }

    public List<SecurityRequirement> getSecurity() {
        return security;
    }

    public void setSecurity(List<SecurityRequirement> security) {
        this.security = security;
    }

    public Map<String, AbstractSecuritySchemeDefinition> getSecurityDefinitions() {
        return securityDefinitions;
    }

    public void setSecurityDefinitions(Map<String, AbstractSecuritySchemeDefinition> defs) {
        this.securityDefinitions = defs;
    }

    /** Whether responses keep the structure of descriptors made by older releases; null when unset. */
    public Boolean getLegacyStructure() {
        return legacyStructure;
    }

    public void setLegacyStructure(Boolean legacy) {
        this.legacyStructure = legacy;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public void setSourceFileName(String name) {
        this.sourceFileName = name;
    }

    /** The document types, services and resources made for the API, by the API's names. */
    public Map<String, NSName> getGeneratedDoctypes() {
        return generatedDoctypes;
    }

    public void setGeneratedDoctypes(Map<String, NSName> doctypes) {
        this.generatedDoctypes = doctypes;
    }

    public Map<String, NSName> getGeneratedServices() {
        return generatedServices;
    }

    public void setGeneratedServices(Map<String, NSName> services) {
        this.generatedServices = services;
    }

    public Map<String, NSName> getGeneratedResources() {
        return generatedResources;
    }

    public void setGeneratedResources(Map<String, NSName> resources) {
        this.generatedResources = resources;
    }

    // ---------------------------------------------------------------- IData form

    @Override
    protected Values toData() {
        Values v = super.toData();
        putOpt(v, "sourceUri", sourceUri);
        putOpt(v, "swaggerUrl", swaggerUrl);
        putDflt(v, "modifiable", modifiable, true);
        putModel(v, "appInfo", appInfo);
        putModel(v, "generalInfo", generalInfo);
        putModel(v, "restExternalDoc", restExternalDoc);
        putModel(v, "restDefinitions", restDefinitions);
        putModel(v, "restTags", restTags);
        putModel(v, "security", security);
        putModel(v, "securityDefinitions", securityDefinitions);
        // legacyStructure goes through putOpt as the Boolean itself, so null stands for unset.
        putOpt(v, "legacyStructure", legacyStructure);
        putOpt(v, KEY_SOURCE_FILE, sourceFileName);
        putModel(v, "generatedDoctypes", generatedDoctypes);
        putModel(v, "generatedServices", generatedServices);
        putModel(v, "generatedResources", generatedResources);
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fromData(Values v) {
        super.fromData(v);
        // A subtype found in the data overrides the one passed to the constructor, so the type
        // follows what was saved.
        String sub = v.getString(KEY_NODE_SUBTYPE);
        if (sub != null) {
            setNodeTypeObj(NSType.create(NSRESTDescriptor.TYPE.getValue() + "/" + sub));
        }
        sourceUri = v.getString("sourceUri");
        swaggerUrl = v.getString("swaggerUrl");
        modifiable = bool(v.get("modifiable"), true);
        // Model objects with fixed classes are read directly; the generic maps and the list below
        // go through field, so their element types are known.
        appInfo = BeanData.read(RESTApplicationInfo.class, v.get("appInfo"));
        generalInfo = BeanData.read(RESTGeneralInfo.class, v.get("generalInfo"));
        restExternalDoc = BeanData.read(RestExternalDoc.class, v.get("restExternalDoc"));
        // These casts are unchecked: the element types come from the field's declared generic
        // type, not from the data.
        restDefinitions = (Map<String, RESTDefinition>) field("restDefinitions", v);
        restTags = (Map<String, RestTag>) field("restTags", v);
        security = (List<SecurityRequirement>) field("security", v);
        securityDefinitions = (Map<String, AbstractSecuritySchemeDefinition>) field("securityDefinitions", v);
        Object legacy = v.get("legacyStructure");
        // An absent value stays null; a present one goes through bool, with false as the fallback.
        legacyStructure = legacy == null ? null : bool(legacy, false);
        sourceFileName = v.getString(KEY_SOURCE_FILE);
        generatedDoctypes = (Map<String, NSName>) field("generatedDoctypes", v);
        generatedServices = (Map<String, NSName>) field("generatedServices", v);
        generatedResources = (Map<String, NSName>) field("generatedResources", v);
    }

    /** Reads the pair of the key as the declared type of this object's field of that name. */
    protected Object field(String name, Values v) {
        // Starts at the runtime class and climbs the hierarchy, because getDeclaredField sees only
        // fields declared in that exact class, and these fields are private to RESTDescriptor
        // while the object is a subclass.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                // getGenericType keeps the type arguments, such as a map of String to
                // RESTDefinition, so BeanData can build typed entries.
                return BeanData.read(c.getDeclaredField(name).getGenericType(), v.get(name));
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when no class in the chain declares the name, such as a misspelt key; the
        // exception message carries the name.
        throw new IllegalArgumentException(name);
    }
}
