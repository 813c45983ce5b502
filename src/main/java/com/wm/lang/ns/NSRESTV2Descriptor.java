/*
 * Holds a Swagger 2.0 provider descriptor's settings and its map of paths, each path carrying the
 * resources that serve it. toData and fromData move the settings to and from the node data on top
 * of the base descriptor's keys, with false as the stated default of the two flags.
 * getResourcesAsList flattens the resources of all paths. getResourceNodeNSNames builds on it to
 * give the names of the resource nodes behind them.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.wm.data.IData;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;
import com.wm.util.Values;

/**
 * A Swagger 2.0 provider descriptor (subtype restv2Descriptor): its paths, the resources and
 * operations serving them, and how payloads are mapped.
 */
public class NSRESTV2Descriptor extends NSRESTDescriptor {

    public static final String SUBTYPE = "restv2Descriptor";

    private String radSource;
    private String radVersion;
    /**
     * Boxed so that null can mean "not set", which is kept apart from false both here and in
     * fromData.
     */
    private Boolean convertToDefinedType;
    private Boolean preRefresh;
    private Map<String, RestPath> restPaths;
    /**
     * Primitive, so it starts as false and a missing key reads back as false.
     */
    private boolean matchRequestResponsePayloadWithRad;
    private boolean addRootElementToResponse;

    public NSRESTV2Descriptor(Namespace ns) {
        super(ns, SUBTYPE);
    }

    public static NSRESTV2Descriptor create(Namespace ns, IData data) {
        NSRESTV2Descriptor d = new NSRESTV2Descriptor(ns);
        d.setFromData(data);
        return d;
    }

    /** Where the descriptor came from ("swagger" for one made from a Swagger document). */
    public String getRadSource() {
        return radSource;
    }

    public void setRadSource(String source) {
        this.radSource = source;
    }

    public String getRADVersion() {
        return radVersion;
    }

    public void setRADVersion(String version) {
        this.radVersion = version;
    }

    public Boolean getConvertToDefinedType() {
        return convertToDefinedType;
    }

    public void setConvertToDefinedType(Boolean convert) {
        this.convertToDefinedType = convert;
    }

    public Boolean getPreRefresh() {
        return preRefresh;
    }

    public void setPreRefresh(Boolean preRefresh) {
        this.preRefresh = preRefresh;
    }

    public Map<String, RestPath> getRestPaths() {
        return restPaths;
    }

    public void setRestPaths(Map<String, RestPath> paths) {
        this.restPaths = paths;
    }

    public boolean isMatchRequestResponsePayloadWithRad() {
        return matchRequestResponsePayloadWithRad;
    }

    public void setMatchRequestResponsePayloadWithRad(boolean match) {
        this.matchRequestResponsePayloadWithRad = match;
    }

    public boolean isAddRootElementToResponse() {
        return addRootElementToResponse;
    }

    public void setAddRootElementToResponse(boolean add) {
        this.addRootElementToResponse = add;
    }

    /** The resources of every path, in path order. */
    public List<RESTResource> getResourcesAsList() {
        List<RESTResource> list = new ArrayList<>();
        // A null map or paths without resources add nothing; the result is an empty list, never
        // null.
        if (restPaths != null) {
            for (RestPath p : restPaths.values()) {
                if (p.getRestResources() != null) {
                    list.addAll(p.getRestResources());
                }
            }
        }
        return list;
    }

    /** The names of the resource nodes serving the paths. */
    public Set<String> getResourceNodeNSNames() {
        Set<String> names = new LinkedHashSet<>();
        // Several resources pointing at one node give one name, in first-seen order; resources
        // without a name are skipped.
        for (RESTResource r : getResourcesAsList()) {
            if (r.getNsName() != null) {
                names.add(r.getNsName());
            }
        }
        return names;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        putOpt(v, "radSource", radSource);
        putOpt(v, "radVersion", radVersion);
        putOpt(v, "convertToDefinedType", convertToDefinedType);
        putOpt(v, "preRefresh", preRefresh);
        putModel(v, "restPaths", restPaths);
        putDflt(v, "matchRequestResponsePayloadWithRad", matchRequestResponsePayloadWithRad, false);
        putDflt(v, "addRootElementToResponse", addRootElementToResponse, false);
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void fromData(Values v) {
        super.fromData(v);
        radSource = v.getString("radSource");
        radVersion = v.getString("radVersion");
        Object c = v.get("convertToDefinedType");
        // A missing key stays null instead of becoming false, keeping the "not set" state of the
        // boxed field.
        convertToDefinedType = c == null ? null : bool(c, false);
        Object p = v.get("preRefresh");
        preRefresh = p == null ? null : bool(p, false);
        // An unchecked cast, so a map holding other value types fails only when a value is used as
        // a RestPath.
        restPaths = (Map<String, RestPath>) field("restPaths", v);
        matchRequestResponsePayloadWithRad = bool(v.get("matchRequestResponsePayloadWithRad"), false);
        addRootElementToResponse = bool(v.get("addRootElementToResponse"), false);
    }

    /** Throws any exception, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    public static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
        // E is inferred at each call, so a caller can pick an unchecked type and need no throws
        // clause. Because of erasure the cast does nothing at run time, so the very same exception
        // object, even a checked one, is what is thrown.
        throw (E) t;
    }
}
