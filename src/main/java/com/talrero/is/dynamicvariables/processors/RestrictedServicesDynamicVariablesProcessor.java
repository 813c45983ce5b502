/*
 * Collects the service names that dynamic variables allow into one class-wide set, and builds a
 * template from the server's current allowed-service list. process reads the comma-separated
 * "allow" value and adds each token to the static set, which getDynamicVarAllowedServices exposes.
 * getTemplateProperties goes the other way: it joins RestrictedServicesManager's allowed services
 * into a single "restrictedServices.allow" entry.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.RestrictedServicesManager;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class RestrictedServicesDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

	/**
	 * The set is static, so every instance and every process call add to the same set, and this
	 * class only ever adds to it.
	 */
	private static Set<String> dynamicVarAllowedServices = new HashSet<String>();
	public static final String CONST_TYPE = "restrictedServices";
	public static final String FIELD_ALLOW = "allow";

	public RestrictedServicesDynamicVariablesProcessor() {
		super();
	}

	/**
	 * @return the dynamicVarAllowedServices
	 */
	public static Set<String> getDynamicVarAllowedServices() {
		return dynamicVarAllowedServices;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		Object value = p.get(FIELD_ALLOW);
		if(value != null) {
			String allow = (String) value;
			// A blank value adds nothing and returns early, the same as an absent key.
			if(allow.isBlank()) {
				return;
			}
			// Tokens are stored exactly as split, with no trimming, so "a, b" stores "a" and " b";
			// a repeated token is kept once because the target is a set.
			String[] tokens = allow.split(",");
			for(String token: tokens) {
				dynamicVarAllowedServices.add(token);
			}
		}
	}


	@Override
	public Properties getTemplateProperties() {
		Properties templateProperties = new Properties();
		Set<String> allowedServices = RestrictedServicesManager.instance().getAllowedServices();
		if (CollectionUtils.isEmpty(allowedServices)) {
			return templateProperties;
		} else {
			StringBuilder sb = new StringBuilder();
			for (String serviceName: allowedServices) {
				sb.append(serviceName).append(",");
			}
			// For services a and b the loop builds "a,b,", and the last comma is dropped to give
			// "a,b".
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				templateProperties.put(CONST_TYPE + "." + FIELD_ALLOW, sb.toString());
			}
			return templateProperties;
		}
	}

	@Override
	public String getType() {
		return CONST_TYPE;
	}
}
