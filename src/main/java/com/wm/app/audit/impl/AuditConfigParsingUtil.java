/*
 * Changes a destination URI in the stored auditing configuration by reading AuditConfig.xml
 * through the auditing component's configurator, editing it in memory and writing it back.
 */
package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;

/**
 * Edits of the stored auditing configuration (AuditConfig.xml).
 */
public class AuditConfigParsingUtil {
	private AuditConfigParsingUtil() {
	}

	/** Points the named destination at uri in the stored configuration. */
	public static void setLogDestinationURI(String destName, String uri) {
		IWmAuditingConfigurator configurator = WmAuditingComponent.getConfigurator();
		IWmAuditingConfig config = configurator.readAuditingConfig("AuditConfig.xml");
		// Every destination with that name is changed, not just the first; when none matches, the
		// file is still written back unchanged.
		for (IWmDestinationConfig d : config.getDestinations()) {
			if (d.getName().equals(destName)) {
				d.setUri(uri);
			}
		}
		configurator.writeAuditingConfig(config, "AuditConfig.xml");
	}
}
