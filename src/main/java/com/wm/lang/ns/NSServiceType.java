/*
 * Builds a service's implementation type as an NSType whose value is "type/subtype", or just the
 * type when there is no subtype. The is*Service checks compare only the type part against the SVC_
 * constants.
 */
package com.wm.lang.ns;

/**
 * The implementation type of a service: svc_type ("java", "flow", "spec", "referenceData", ...)
 * and svc_subtype ("default", "unknown", ...). Its value is "type/subtype".
 */
public class NSServiceType extends NSType {

    private static final long serialVersionUID = 1L;

    public static final String SVC_JAVA = "java";
    public static final String SVC_FLOW = "flow";
    public static final String SVC_SPEC = "spec";
    public static final String SVC_REFDATA = "referenceData";

    public NSServiceType() {
        this("unknown", "unknown");
    }

    protected NSServiceType(String type, String subtype) {
        // Example: ("flow", "default") gives the value "flow/default", which NSType splits back
        // into type "flow" and subtype "default". A null subtype leaves the value as the bare
        // type.
        super(subtype == null ? type : type + "/" + subtype);
    }

    public static NSServiceType create(String type, String subtype) {
        // A null type becomes "unknown". The subtype is passed through unchanged, so create(null,
        // null) has the value "unknown". These instances are built with new and do not come from
        // NSType's cache.
        return new NSServiceType(type == null ? "unknown" : type, subtype);
    }

    public String getSubtype() {
        return subType;
    }

    public void setSubtype(String subtype) {
        this.subType = subtype;
        // The value is recomputed so that it matches the new subtype. Because equals and hashCode
        // use value, the object compares and hashes differently after this call.
        this.value = subtype == null ? type : type + "/" + subtype;
    }

    public boolean subtypeEquals(String subtype) {
        // Two null subtypes count as equal; a null argument never equals a non-null subtype.
        return subtype == null ? subType == null : subtype.equals(subType);
    }

    public boolean isJavaService() {
        return SVC_JAVA.equals(type);
    }

    public boolean isFlowService() {
        return SVC_FLOW.equals(type);
    }

    public boolean isSpecService() {
        return SVC_SPEC.equals(type);
    }

    public boolean isRefDataService() {
        return SVC_REFDATA.equals(type);
    }
}
