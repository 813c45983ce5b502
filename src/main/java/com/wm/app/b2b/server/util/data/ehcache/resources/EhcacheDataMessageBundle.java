/*
 * Holds the message texts for cache element events and index errors under facility 162, with the
 * product component looked up from that facility. getContents hands over one table in which every
 * message appears twice: once keyed by its bare code and once by that code prefixed with 162 and a
 * dot.
 */
package com.wm.app.b2b.server.util.data.ehcache.resources;

import com.wm.util.B2BListResourceBundle;
import com.wm.util.FacilityInfo;

public class EhcacheDataMessageBundle extends B2BListResourceBundle {
    /**
     * The codes are ints and become keys through String.valueOf, so ELEMENT_EVICTED gives the keys
     * 9001 and 162.9001.
     */
    public static final int ELEMENT_EVICTED = 9001;
    public static final int ELEMENT_EXPIRED = 9002;
    public static final int ELEMENT_ADDED = 9003;
    public static final int ELEMENT_DELETED = 9004;
    public static final int ELEMENT_UPDATED = 9005;
    public static final int ELEMENT_REMOVEALL = 9006;
    public static final int ELEMENT_CLONE = 9007;
    public static final int ELEMENT_NO_CACHE_NAME = 9008;
    public static final int ELEMENT_MISSING_INDEX = 9009;
    public static final int ELEMENT_CORRUPT_INDEX = 9010;
    
    /**
     * Holds the same number getFacility returns, followed by a dot.
     */
    private static final String FAC_PREFIX_162 = "162.";

    /**
     * The product id comes from FacilityInfo for facility 162 rather than from a fixed string.
     */
    public String getProdComponent() {
        return FacilityInfo.lookup(getFacility()).getProductId();
    }

    public int getFacility() {
        return 162;
    }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Rows come in pairs with identical text, so adding a message means adding both rows. In the
     * element messages {0} is the cache, {1} the key and {2} the value type. The two index
     * messages put the index key first and the cache second.
     */
    static final Object[][] contents = { 
        { String.valueOf(ELEMENT_EVICTED), 	"Critical Error: Cache {0} element evicted for key={1} value type={2} {3}." } , 
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_EVICTED), "Critical Error: Cache {0} element evicted for key={1} value type={2} {3}." },
        { String.valueOf(ELEMENT_EXPIRED),		"Critical Error: Cache {0} element expired for key={1} value type={2} {3}." } ,
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_EXPIRED), "Critical Error: Cache {0} element expired for key={1} value type={2} {3}." },
        { String.valueOf(ELEMENT_ADDED),		"Debug: Cache {0} element added for key={1} value type={2} {3}." } ,
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_ADDED), "Debug: Cache {0} element added for key={1} value type={2} {3}." },
        { String.valueOf(ELEMENT_DELETED),		"Debug: Cache {0} element deleted for key={1} value type={2} {3}." } ,
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_DELETED), "Debug: Cache {0} element deleted for key={1} value type={2} {3}." },
        { String.valueOf(ELEMENT_UPDATED),		"Debug: Cache {0} element updated for key={1} value type={2} {3}." } ,
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_UPDATED), "Debug: Cache {0} element updated for key={1} value type={2} {3}." },
        { String.valueOf(ELEMENT_REMOVEALL),	"Debug: Cache {0} remove all elements." } ,
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_REMOVEALL), "Debug: Cache {0} remove all elements." },
        { String.valueOf(ELEMENT_CLONE), 		"Error: Attempt to clone Cache {0}." } ,
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_CLONE), "Error: Attempt to clone Cache {0}." },
        { String.valueOf(ELEMENT_NO_CACHE_NAME),"Cache name required." },
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_NO_CACHE_NAME), "Cache name required." },
        { String.valueOf(ELEMENT_MISSING_INDEX), "Fatal error, index key {0} for cache {1} not found." },
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_MISSING_INDEX), "Fatal error, index key {0} for cache {1} not found." },
        { String.valueOf(ELEMENT_CORRUPT_INDEX), "Fatal error, index key {0} for cache {1} corrupted." },
        { FAC_PREFIX_162 + String.valueOf(ELEMENT_CORRUPT_INDEX), "Fatal error, index key {0} for cache {1} corrupted." }
    };
}
