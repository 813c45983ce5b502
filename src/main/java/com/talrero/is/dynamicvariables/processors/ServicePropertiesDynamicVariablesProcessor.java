/*
 * Applies service settings at runtime. process groups the incoming properties by service,
 * sanitizeServiceProperties removes concurrency values that fail validation and logs each
 * decision, and PackageManager receives the grouped map only when at least one valid setting is
 * left.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.PackageManager;
import com.wm.util.Strings;

import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.collections.MapUtils;

public class ServicePropertiesDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	/**
	 * Message bundle that supplies the text for both the info and the error messages logged during
	 * validation.
	 */
	public static final String B2B_SERV_MSG_BUNDLE = "com.wm.resources.B2BServMsgBundle";

	/**
	 * Message key used when a setting is accepted; it takes the setting name and the service name.
	 */
	private static final String INFO_KEY_IN_BUNDLE = "28.71";
	
	private static final ResourceBundle bundle = BundleUtil.getBundle(B2B_SERV_MSG_BUNDLE);

	/**
	 * Message key used when a value is rejected; it takes the rejected value, the setting name and
	 * the service name.
	 */
	private static final String ERROR_KEY_IN_BUNDLE = "28.72";

	@Override
	public String getType() {
		return "service";
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {

		Map<String, Properties> servicesProperties = DynamicVariablesHelper.groupProperties(p);

		// Because of short-circuiting, sanitizing runs only on a non-empty map. The whole map is
		// passed on, including services whose settings were all removed.
		if (MapUtils.isNotEmpty(servicesProperties) && sanitizeServiceProperties(servicesProperties)) {
			PackageManager.setDynamicServicesProperties(servicesProperties);
		}
	}

	/**
	 * Removes invalid concurrency settings from each service's properties.
	 *
	 * @param servicesProperties properties grouped by service name
	 * @return true if at least one valid setting remains to be applied
	 */
	public boolean sanitizeServiceProperties(Map<String, Properties> servicesProperties) {
		Set<String> serviceNames = servicesProperties.keySet();
		
		boolean servicePropertiesToBeUpdated = false;

		// Invalid values are removed from the caller's Properties objects in place, so the map
		// passed to PackageManager no longer holds them.
		for (String service : serviceNames) {

			Properties serviceProperties = servicesProperties.get(service);
			
			String limitEnabled = serviceProperties.getProperty("concurrentRequestLimitEnabled");

			if (!Strings.isEmpty(limitEnabled)) {
				// Only "true" or "false", in any case, is accepted; any other non-empty value is
				// removed and its rejection is logged.
				if (limitEnabled.equalsIgnoreCase("true") || limitEnabled.equalsIgnoreCase("false")) {
					
					DynamicVariablesLogger.logInfo(9999,BundleUtil.getString(bundle, INFO_KEY_IN_BUNDLE, "concurrentRequestLimitEnabled",service));
					
					servicePropertiesToBeUpdated = true;
					
				} else {
					serviceProperties.remove("concurrentRequestLimitEnabled");
					DynamicVariablesLogger.logInfo(9999, BundleUtil.getString(bundle, ERROR_KEY_IN_BUNDLE, limitEnabled, "concurrentRequestLimitEnabled", service));
				}
			}

			String maxRequestsString = serviceProperties.getProperty("maxConcurrentRequests");

			if (!Strings.isEmpty(maxRequestsString)) {
				try {
					// Values are checked as a Long: "10" is kept, "0" and "-5" are removed, and
					// "abc" throws NumberFormatException and is removed in the catch below.
					Long maxRequests = Long.parseLong(maxRequestsString);
					if (maxRequests > 0) {
						
						DynamicVariablesLogger.logInfo(9999,BundleUtil.getString(bundle, INFO_KEY_IN_BUNDLE,"maxConcurrentRequests",service));
						
						servicePropertiesToBeUpdated = true;
						
					} else {
						serviceProperties.remove("maxConcurrentRequests");
						DynamicVariablesLogger.logInfo(9999, BundleUtil.getString(bundle, ERROR_KEY_IN_BUNDLE, maxRequestsString, "maxConcurrentRequests", service));
					}
				} catch (NumberFormatException numberFormatException) {
					serviceProperties.remove("maxConcurrentRequests");
					DynamicVariablesLogger.logInfo(9999, BundleUtil.getString(bundle, ERROR_KEY_IN_BUNDLE, maxRequestsString, "maxConcurrentRequests", service));
				}
			}
		}
		
		// True once any single setting on any service passed validation, even if every other value
		// was removed.
		return servicePropertiesToBeUpdated;
	}

}
