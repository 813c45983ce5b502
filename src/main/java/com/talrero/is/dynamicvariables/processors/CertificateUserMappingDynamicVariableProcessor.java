/*
 * Builds a static certificate-to-user map from properties: each property name's text before its
 * first dot becomes the key, and the property value becomes the mapped user.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CertificateUserMappingDynamicVariableProcessor extends PropertiesDynamicVariablesProcessor {

    private static final String ASSET_TYPE = "certificateusermapping";
    /**
     * Static, so it is shared by every instance and never cleared. A later property with the same
     * prefix overwrites the earlier value.
     */
    private static final Map<String, String> certUserMap = new HashMap<String, String>();
     
    private static CertificateUserMappingDynamicVariableProcessor userMappingProcessor = null;
    
    public static CertificateUserMappingDynamicVariableProcessor instance() {
     if ( userMappingProcessor == null) {
      userMappingProcessor = new CertificateUserMappingDynamicVariableProcessor();
     }
     return userMappingProcessor;
    }  
	 
	@Override
	public String getType() {
		return ASSET_TYPE;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException{
		for (String certAttrbs : p.stringPropertyNames()) {
			// For example, "1234.user" gives key "1234". A name made only of dots splits to an
			// empty array, which the length check skips.
			String[] certSerNo = certAttrbs.split("\\.");
			if (certSerNo.length > 0)
				certUserMap.put(certSerNo[0], p.getProperty(certAttrbs));
		}
	}
	
	public Map<String,String> getCertUserMap() {
		return certUserMap;
	}
	
}
