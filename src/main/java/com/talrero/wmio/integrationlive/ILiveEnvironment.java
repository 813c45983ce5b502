/*
 * Keeps a process-wide cache of property values: one admin map shared by all tenants and one map
 * per tenant. The maps are filled through the setters and read through the getters. The single
 * instance is created eagerly and reached through getILiveEnvironment. When a tenant lookup
 * misses, HttpInvokerCtp.getTenantPropertiesFromCTP is called and the cache is read again, so
 * anything that call loads reaches these maps only through the setters. Incoming values pass
 * through updateILiveProperties, which keeps only pairs whose key and value are both non-blank.
 */
package com.talrero.wmio.integrationlive;

import com.talrero.is.util.IDataMap;
import com.talrero.wmio.utils.HttpInvokerCtp;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.JournalLogger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang.StringUtils;

public final class ILiveEnvironment {
    private static ILiveEnvironment instance = new ILiveEnvironment();
    private Map<String,String> keyValueMap = new ConcurrentHashMap<String, String>();
    private Map<String,Map<String,String>> tenantIdTokeyValueMap = new ConcurrentHashMap<String, Map<String,String>>();
    /**
     * The map is static and each entry expires one day after it is put, so the isPropertiesLoaded
     * flag allows a remote fetch again a day after it was set; the flag is shared by all tenants
     * rather than kept per tenant.
     */
    private static Map<String,Boolean> holderMap = new PassiveExpiringMap<String, Boolean>(1, TimeUnit.DAYS);

    public static ILiveEnvironment getILiveEnvironment() {
        return instance;
    }

    private ILiveEnvironment(){}
    
    public String getTenantSpecificPropertyValue(String tenantId, String key) throws ServiceException {
    	Map<String,String> propertyKeyAndValueMap  = tenantIdTokeyValueMap.get(tenantId);
    	if(propertyKeyAndValueMap == null || propertyKeyAndValueMap.isEmpty() || !propertyKeyAndValueMap.containsKey(key)) {
    		// Every miss triggers a remote fetch here, with no once-a-day limit.
    		HttpInvokerCtp.getTenantPropertiesFromCTP(tenantId);
    	}
        // The value is read from the map reference taken at entry. If the tenant already had a
        // map, the setter updates that same object in place, so keys added by the fetch are seen;
        // if the tenant had none, null is returned.
        return (propertyKeyAndValueMap != null)? propertyKeyAndValueMap.get(key) : null;
    }
    
    public String getTenantOrAdminSpecificPropertyValue(String tenantId, String key) throws ServiceException {
    	Map<String,String> propertyKeyAndValueMap  = tenantIdTokeyValueMap.get(tenantId);
    	
    	// The admin map is consulted only when the tenant map lacks the key, so a tenant value
    	// always wins over an admin value.
    	if(propertyKeyAndValueMap == null || propertyKeyAndValueMap.isEmpty() || !propertyKeyAndValueMap.containsKey(key)) {
    		String propertyValue = keyValueMap.get(key);
    		if(propertyValue != null) {
    			return propertyValue;
    		}
    	}
    	
    	String IS_PROPERTIES_LODED = "isPropertiesLoaded";
    	// Only one fetch runs while the flag lives. For example, tenant A's miss sets the flag;
    	// tenant B's miss within the day then skips the fetch and gets null unless B's map or the
    	// admin map has the key.
    	if(holderMap.get(IS_PROPERTIES_LODED) == null || !holderMap.get(IS_PROPERTIES_LODED)) {
        	HttpInvokerCtp.getTenantPropertiesFromCTP(tenantId);
        	holderMap.put(IS_PROPERTIES_LODED, true);
        	
        	propertyKeyAndValueMap  = tenantIdTokeyValueMap.get(tenantId);
        	if(propertyKeyAndValueMap == null || propertyKeyAndValueMap.isEmpty() || !propertyKeyAndValueMap.containsKey(key)) {
	    		String propertyValue = keyValueMap.get(key);
	    		if(propertyValue != null) {
	    			return propertyValue;
	    		}
	    	}
    	}
    	
        return (propertyKeyAndValueMap != null)? propertyKeyAndValueMap.get(key) : null;

    }

    public void setTenantSpecificPropertyValue(String tenantId, IDataMap keyValuePairMap) {
    	Map<String,String> propertyKeyAndValueMap  = tenantIdTokeyValueMap.get(tenantId);
    	// A new tenant gets a concurrent map, which is published only after it has been filled
    	// below.
    	if(propertyKeyAndValueMap == null) propertyKeyAndValueMap = new ConcurrentHashMap<String, String>();
    			
    	updateILiveProperties(propertyKeyAndValueMap, keyValuePairMap);
    	
    	tenantIdTokeyValueMap.put(tenantId, propertyKeyAndValueMap);
    }

    public void removeTenantSpecificProperties(String tenantId, List<String> properties) {
        Map<String,String> propertyKeyAndValueMap  = tenantIdTokeyValueMap.get(tenantId);
        if (null != propertyKeyAndValueMap && null != properties) {
            for (String property : properties) {
                if (null != property)
                    propertyKeyAndValueMap.remove(property);
            }
            tenantIdTokeyValueMap.put(tenantId, propertyKeyAndValueMap);
        }
    }

    public void setILiveProperties(IDataMap keyValuePairMap){
    	updateILiveProperties(keyValueMap, keyValuePairMap);
    }

    public String getPropertyValue(String propertyKey){
        return keyValueMap.get(propertyKey);
    }

	private void updateILiveProperties(Map<String, String> map, IDataMap keyValuePairMap) {
		StringBuilder errorBuilder = new StringBuilder();
		for(Map.Entry<String, Object> entry: keyValuePairMap.entrySet()){
            String propertyKey = entry.getKey();
            // The cast throws ClassCastException if a value in the input is not a String.
            String propertyValue = (String) entry.getValue() ;
            // Example: {a=1, b=" "} stores a and logs b; a blank pair never overwrites an existing
            // value.
            if(!StringUtils.isBlank(propertyValue) && !StringUtils.isBlank(propertyKey)) {
                map.put(propertyKey, propertyValue);
            } else {
                errorBuilder.append("Property key :").append(propertyKey).append(" Property Value coming as Empty or Null");
            }
        }

        if(!StringUtils.isBlank(errorBuilder.toString())) {
            errorBuilder.append(" .This ilive property values coming from CTP");
            JournalLogger.logError(9999, 21, errorBuilder.toString());
        }
	}
}
