/*
 * Maps a filter name to its filter class and, separately, maps a filter object to the processor
 * that applies it. createFilterObject builds a rule's filters, and createFilterProcessorObject
 * later takes such a filter, switches on its current name and returns the object from that
 * processor class's getInstance. Both methods return null for a null or unrecognised name, so
 * callers must check the result.
 */
package com.talrero.is.enterprisegateway.framework;

import com.talrero.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.talrero.is.enterprisegateway.filters.CustomFilter;
import com.talrero.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.talrero.is.enterprisegateway.filters.JSONThreatProtectionFilter;
import com.talrero.is.enterprisegateway.filters.MessageSizeFilter;
import com.talrero.is.enterprisegateway.filters.MobileAppFilter;
import com.talrero.is.enterprisegateway.filters.OAuthFilter;
import com.talrero.is.enterprisegateway.filters.SqlInjectionFilter;
import com.talrero.is.enterprisegateway.filters.XMLThreatProtectionFilter;
import com.talrero.is.enterprisegateway.processors.AntiVirusScanFilterProcessor;
import com.talrero.is.enterprisegateway.processors.CustomFilterProcessor;
import com.talrero.is.enterprisegateway.processors.GlobalDoSFilterProcessor;
import com.talrero.is.enterprisegateway.processors.IPDoSFilterProcessor;
import com.talrero.is.enterprisegateway.processors.JSONThreatProtectionFilterProcessor;
import com.talrero.is.enterprisegateway.processors.MessageSizeFilterProcessor;
import com.talrero.is.enterprisegateway.processors.MobileAppFilterProcessor;
import com.talrero.is.enterprisegateway.processors.OAuthFilterProcessor;
import com.talrero.is.enterprisegateway.processors.SqlInjectionFilterProcessor;
import com.talrero.is.enterprisegateway.processors.XMLThreatProtectionFilterProcessor;

public class EnterpriseGatewayFilterFactory {

	public static EnterpriseGatewayFilter createFilterObject(String filterName, EnterpriseGatewayRule parentRule) {
		if (filterName == null)
			return null;
		// Names must match exactly, including case; for example "dosFilter" falls to the default
		// branch and yields null.
		switch (filterName) {
			case "DoSFilter":
				// The same name string is stored in the filter, which lets
				// createFilterProcessorObject find the matching processor from getName later.
				return new DenialOfServiceFilter(filterName, parentRule);
			case "MsgSizeLimitFilter":
				return new MessageSizeFilter(filterName, parentRule);
			case "OAuthFilter":
				return new OAuthFilter(filterName, parentRule);
			case "mobileAppProtectionFilter":
				return new MobileAppFilter(filterName, parentRule);
			case "sqlInjectionFilter":
				return new SqlInjectionFilter(filterName, parentRule);
			case "antiVirusFilter":
				return new AntiVirusScanFilter(filterName, parentRule);
			case "jsonThreatProtectionFilter":
				return new JSONThreatProtectionFilter(filterName, parentRule);
			case "xmlThreatProtectionFilter":
				return new XMLThreatProtectionFilter(filterName, parentRule);
			case "customFilter":
				return new CustomFilter(filterName, parentRule);
			default:
				return null;
		}

	}

	public static EnterpriseGatewayFilterProcessor createFilterProcessorObject(EnterpriseGatewayFilter filter) {
		// filter must be non-null. The switch uses the filter's stored name, so renaming a filter
		// through setName or setIData changes which processor is chosen.
		String filterName = filter.getName();
		if (filterName == null)
			return null;
		switch (filterName) {
			case "DoSFilter":
				// Requires that a filter named DoSFilter is a DenialOfServiceFilter with a
				// non-null limitBy; otherwise the cast or the equals call throws. A limitBy of
				// exactly "GLOBALIP" selects the global processor, and every other value selects
				// IPDoSFilterProcessor.
				if (((DenialOfServiceFilter) filter).getLimitBy().equals("GLOBALIP")) {
					return GlobalDoSFilterProcessor.getInstance();
				} else {
					return IPDoSFilterProcessor.getInstance();
				}
			case "MsgSizeLimitFilter":
				return MessageSizeFilterProcessor.getInstance();
			case "OAuthFilter":
				return OAuthFilterProcessor.getInstance();
			case "mobileAppProtectionFilter":
				return MobileAppFilterProcessor.getInstance();
			case "sqlInjectionFilter":
				return SqlInjectionFilterProcessor.getInstance();
			case "antiVirusFilter":
				return AntiVirusScanFilterProcessor.getInstance();
			case "customFilter":
				return CustomFilterProcessor.getInstance();
			case "jsonThreatProtectionFilter":
				return JSONThreatProtectionFilterProcessor.getInstance();
			case "xmlThreatProtectionFilter":
				return XMLThreatProtectionFilterProcessor.getInstance();
			default:
				return null;
		}
	}
}
