/*
 * Checks a request's mobile application headers against version rules configured on the filter.
 * The three headers are checked in turn, and a missing or blank one is reported with message
 * 149.19. An application name or device type unknown to the rule set, or a version string that
 * fails validation, lets the request pass silently. For a known, well-formed triple, the first
 * configured property with the same name and device type whose version comparison does not give -1
 * is reported with message 149.20, which names the condition found.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.MobileAppFilter;
import com.talrero.is.enterprisegateway.filters.MobileAppProperties;
import com.talrero.is.enterprisegateway.framework.Condition;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.i18n.MessageFormatter;

import java.util.List;

public class MobileAppFilterProcessor implements EnterpriseGatewayFilterProcessor {

	private static MobileAppFilterProcessor instance = new MobileAppFilterProcessor();
	private MobileAppFilterProcessor() {
	}
	/**
	 * Returns the singleton instance of MobileAppFilterProcessor
	 */
	public static MobileAppFilterProcessor getInstance() {
		return instance;
	}
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter,
			EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader,
			List<MultipartParsedContent.PartContent> multiPartsPayload) throws EnterpriseGatewayException {

		HttpHeader requestHeader = httpState.getReqHdr();
		String mAppName = requestHeader.getFieldValue("Mobile-Application-Name");
		String mDeviceType = requestHeader.getFieldValue("Mobile-Device-Type");
		String mAppVersion = requestHeader.getFieldValue("Mobile-Application-Version");
		EnterpriseGatewayRuleSet mSetInstance = EnterpriseGatewayRuleSet.getInstance();
		// Later headers are checked only after earlier ones pass, so a request missing all three
		// reports only Mobile-Application-Name.
		if (mAppName == null) {
			processError(filter, alertConfig,19, new Object[] { "Mobile-Application-Name" });
			return;
		}
		
		// Trimming before the length test means a header of only spaces is reported as missing,
		// and the trimmed value is the one looked up and compared.
		mAppName = mAppName.trim();
		if (mAppName.length() == 0) {
			processError(filter, alertConfig,19, new Object[]{"Mobile-Application-Name"});
			return;
		}
		
		// An application unknown to the rule set is not an error; the filter just returns.
		if(! mSetInstance.isMobileAppExists(mAppName))
			return;
		
		if (mDeviceType == null) {
			processError(filter, alertConfig,19, new Object[] { "Mobile-Device-Type" });
			return;
		}
		mDeviceType = mDeviceType.trim();
		if (mDeviceType.length() == 0) {
			processError(filter, alertConfig,19, new Object[]{"Mobile-Device-Type"});
			return;
		}
		
		if(! mSetInstance.isDeviceTypeExist(mDeviceType))
			return;
		
		if (mAppVersion == null) {
			processError(filter, alertConfig,19, new Object[] { "Mobile-Application-Version" });
			return;
		}
		mAppVersion = mAppVersion.trim();
		if (mAppVersion.length() == 0) {
			processError(filter, alertConfig,19, new Object[]{"Mobile-Application-Version"});
			return;
		}
		if (!EnterpriseGatewayUtil.isValidVersion(mAppVersion))
			return;

		MobileAppFilter mAppFilter = (MobileAppFilter) filter;
		List<MobileAppProperties> allProperties = mAppFilter.getProperties();
		// Names and device types are compared exactly and case-sensitively after trimming, and the
		// loop stops at the first violation.
		for (MobileAppProperties prop : allProperties) {
			if (prop.getAppName().equals(mAppName) && prop.getDeviceType().equals(mDeviceType)) {
				// A result of -1 means no violation; any other value is taken as the ordinal of a
				// Condition and turned into text by getConditionString.
				int result = EnterpriseGatewayUtil.compareVersions(prop.getVersion(), mAppVersion, prop.getCondition());
				if (-1 != result) {
					processError(filter,alertConfig,20,new Object[]{mAppVersion, getConditionString(result), prop.getVersion() , mAppName , mDeviceType});
					return;
				}
			}
		}

	}
	
	/**
	 * Maps a Condition ordinal to its localized text; a value matching none of the four conditions
	 * returns null.
	 */
	private Object getConditionString(int resultCode) {
		String cond = null;
		if (Condition.EQUALS.ordinal() == resultCode) {
			cond = MessageFormatter.format(BundleUtil.getString(bundle, "149.21"));
		} else if (Condition.GREATER_THAN.ordinal() == resultCode) {
			cond = MessageFormatter.format(BundleUtil.getString(bundle, "149.23"));
		} else if (Condition.LESS_THAN.ordinal() == resultCode) {
			cond = MessageFormatter.format(BundleUtil.getString(bundle, "149.22"));
		} else if (Condition.NOT_EQUALS.ordinal() == resultCode) {
			cond = MessageFormatter.format(BundleUtil.getString(bundle, "149.24"));
		}
		return cond;
	}
	/**
	 * Builds the bundle key by appending the code, so 19 reads entry 149.19 and 20 reads 149.20,
	 * and formats it with args when they are given.
	 */
	private void processError(EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,int code, Object[] args) throws EnterpriseGatewayException {
		String failureMessage;
		if (args != null)
		 failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149."+code), args);		
		else failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149."+code));	
    	EnterpriseGatewayUtil.processError(filter, failureMessage, alertConfig);
  
    }
}
