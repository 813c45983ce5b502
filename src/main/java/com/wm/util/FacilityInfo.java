/*
 * Builds a new object on each lookup, with no cache or table. Every facility gets the component id
 * from JournalLogger and the server bundle, except facility 10.
 */
package com.wm.util;

/**
 * What the server knows of a log/message facility: the component its messages are filed under
 * ("ISS") and the bundle that holds its texts.
 */
public class FacilityInfo {

    private static final String DEFAULT_BUNDLE = "com.wm.resources.B2BServMsgBundle";

    private final int facility;
    private final String bundleName;

    private FacilityInfo(int facility, String bundleName) {
        this.facility = facility;
        this.bundleName = bundleName;
    }

    public static FacilityInfo lookup(int facility) {
        // OAuth (facility 10) keeps its texts in its own bundle; the rest are the server's.
        return new FacilityInfo(facility, facility == 10 ? "com.talrero.is.resources.OAuthErrorBundle" : DEFAULT_BUNDLE);
    }

    /** The component id of the facility's messages and loggers, e.g. "ISS". */
    public static String getComponentId(Integer facility) {
        // The Integer is unboxed for JournalLogger, so a null facility throws.
        return JournalLogger.getComponentId(facility);
    }

    public int getFacility() {
        return facility;
    }

    /** The product part of the component id ("S" of "ISS"), as message bundles name it. */
    public String getProductId() {
        // This is everything after the first two characters, so an id shorter than two characters
        // throws StringIndexOutOfBoundsException.
        return getComponentId(facility).substring(2);
    }

    public String getBundleName() {
        return bundleName;
    }
}
