/*
 * Holds one gateway rule: its request-type and resource-path scope, an ordered list of filters, an
 * action, an error message and alert options. A rule is loaded from IData with setIData, which
 * builds the filters through the filter factory and compiles the resource paths into a regex. For
 * each request, processRule first checks that the rule is enabled and that it applies to the
 * request's directive and path. It then decodes a multipart body once and passes that parsed
 * payload to the processor of each enabled filter, in list order. getIData writes the rule back to
 * IData, and clone builds a copy whose alert options and filters are cloned as well.
 */
package com.talrero.is.enterprisegateway.framework;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlertOption;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlertOptionFactory;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.talrero.is.enterprisegateway.filters.AntiVirusScanFilter;
import com.talrero.is.enterprisegateway.filters.CustomFilter;
import com.talrero.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.talrero.is.enterprisegateway.filters.MessageSizeFilter;
import com.talrero.is.enterprisegateway.filters.MobileAppFilter;
import com.talrero.is.enterprisegateway.filters.OAuthFilter;
import com.talrero.is.enterprisegateway.filters.SqlInjectionFilter;
import com.talrero.is.multipart.MultipartParsedContent;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.coder.MultipartCoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class EnterpriseGatewayRule implements Cloneable {

	/** Rule's name */
	private String name;
	/** Rule's description */
	private String description;
	/** List of all {@link EnterpriseGatewayFilter} for an EnterpriseGatewayRule */
	private List<EnterpriseGatewayFilter> filters = new ArrayList<EnterpriseGatewayFilter>();
	/** <code>true</code> if rule is enabled otherwise <code>false</code>. */
	private boolean isEnabled;
	/** Type of request */
	private String requestType;
	/** Custom request types (directives) */
	private String customDirectives;
	/** Resource path(s) */
	private String resourcePath;
	/** Regex pattern for the resource path given */
	private Pattern resourcePathPattern;
	/** Action to be performed when error in filter execution */
	private String action = "NONE";
	/** Custom error message */
	private String errorMessage;
	/** Alert Option */
	private List<EnterpriseGatewayAlertOption> alertOptions = null;

	/**
	 * Each configurable directive falls back to its usual literal when the server property is
	 * unset; isRuleApplyForRequestType checks the literal and the configured value.
	 */
	private static final String INVOKE_DIRECTIVE = Config.getProperty("invoke", "watt.server.invokeDirective");
	private static final String SOAP_DIRECTIVE = Config.getProperty("soap", "watt.server.SOAP.directive");
	private static final String REST_DIRECTIVE = Config.getProperty("rest", "watt.server.RESTDirective");
	private static final String WS_DIRECTIVE = "ws";

	public EnterpriseGatewayRule() {
	}

	public EnterpriseGatewayRule(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<EnterpriseGatewayFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<EnterpriseGatewayFilter> filters) {
		this.filters = filters;
	}

	public String getRequestType() {
		return requestType;
	}

	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}

	public String getCustomDirectives() {
		return customDirectives;
	}

	public void setCustomDirectives(String customDirectives) {
		// Blank input is stored as null, so isRuleApplyForRequestType treats the rule as having no
		// custom directives.
		this.customDirectives = Strings.isEmpty(customDirectives) ? null : normalizeResourcePath(customDirectives);
	}

	public String getResourcePath() {
		return resourcePath;
	}

	/**
	 * @return the resourcePathPattern
	 */
	public Pattern getResourcePathPattern() {
		return resourcePathPattern;
	}

	public void setResourcePath(String resourcePath) {
		// Only normalizes the text; the compiled resourcePathPattern is not rebuilt here.
		this.resourcePath = normalizeResourcePath(resourcePath);
	}

	@Override
	public EnterpriseGatewayRule clone() throws CloneNotSupportedException {
		// The Object copy is thrown away; the new rule is built field by field so the alert option
		// and filter lists are not shared with this rule.
		super.clone();
		EnterpriseGatewayRule rule = new EnterpriseGatewayRule();
		rule.setAction(action);
		if (null != getAlertOption()) {
			List<EnterpriseGatewayAlertOption> clones = new ArrayList<EnterpriseGatewayAlertOption>();
			for (EnterpriseGatewayAlertOption alert : getAlertOption()) {
				clones.add(alert.clone());
			}
			rule.setAlertOption(clones);
		}
		rule.setDescription(getDescription());
		rule.setEnabled(isEnabled());
		rule.setErrorMessage(getErrorMessage());
		rule.setName(getName());
		rule.setRequestType(getRequestType());
		rule.setCustomDirectives(getCustomDirectives());
		rule.setResourcePath(getResourcePath());
		// The compiled Pattern is reused, not recompiled from the copied path.
		rule.setResourcePathPattern(resourcePathPattern);
		// Each filter is cloned through its concrete type; a filter whose class matches none of
		// these branches is not added to the copy, so a new filter type needs its own branch.
		for (EnterpriseGatewayFilter filter : filters) {
			if (filter instanceof OAuthFilter) {
				rule.filters.add(((OAuthFilter) filter).clone());
				continue;
			}
			if (filter instanceof MessageSizeFilter) {
				rule.filters.add(((MessageSizeFilter) filter).clone());
				continue;
			}
			if (filter instanceof MobileAppFilter) {
				rule.filters.add(((MobileAppFilter) filter).clone());
				continue;
			}
			if (filter instanceof DenialOfServiceFilter) {
				rule.filters.add(((DenialOfServiceFilter) filter).clone());
				continue;
			}
			if (filter instanceof SqlInjectionFilter) {
				rule.filters.add(((SqlInjectionFilter) filter).clone());
				continue;
			}
			if (filter instanceof AntiVirusScanFilter) {
				rule.filters.add(((AntiVirusScanFilter) filter).clone());
				continue;
			}
			if (filter instanceof CustomFilter) {
				rule.filters.add(((CustomFilter) filter).clone());
				continue;
			}
		}
		return rule;
	}

	/**
	 * Trims each line and drops blank lines.
	 * 
	 * @param resourcePath
	 * @return the normalized lines joined by '\n', or <code>null</code> if blank
	 */
	private String normalizeResourcePath(String resourcePath) {

		if (Strings.isBlank(resourcePath))
			return null;

		// Example: "  /a \r\n\n b\n" is trimmed to "/a \r\n\n b", split into "/a ", "" and " b",
		// and returned as "/a\nb".
		resourcePath = resourcePath.trim();
		String[] strArr = resourcePath.split("\\r?\\n");
		if (strArr == null || strArr.length == 0)
			return resourcePath;

		StringBuilder retval = new StringBuilder();
		for (int i = 0; i < strArr.length; i++) {
			if (!Strings.isBlank(strArr[i])) {
				retval.append(strArr[i].trim());
				retval.append('\n');
			}
		}

		// Drops the trailing '\n' added after the last kept line.
		if (retval.length() > 0)
			retval.deleteCharAt(retval.length() - 1);

		return retval.toString();
	}

	/**
	 * @param resourcePathPattern
	 *            the resourcePathPattern to set
	 */
	private void setResourcePathPattern(Pattern resourcePathPattern) {
		this.resourcePathPattern = resourcePathPattern;
	}

	public String getAction() {
		return action;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getErrorMessage() {
		// A null or whitespace-only message falls back to the server's client message with key
		// "13".
		if (errorMessage == null || errorMessage.trim().length() == 0) {
			return HTTPMessages.getClientMessage("13");
		}
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Adds EnterpriseGatewayFilter to the list of EnterpriseGatewayFilters
	 * 
	 * @param filter
	 *            EnterpriseGatewayFilter to be added
	 * @return <code>true</code> if the operation is successful otherwise
	 *         <code>false</code>
	 */
	public boolean addFilter(EnterpriseGatewayFilter filter) {
		return filters.add(filter);
	}

	/**
	 * Removes EnterpriseGatewayFilter from list of EnterpriseGatewayFilters
	 * 
	 * @param filter
	 *            EnterpriseGatewayFilter to be removed
	 * @return <code>true</code> if the operation is successful otherwise
	 *         <code>false</code>
	 */
	public boolean removeFilter(EnterpriseGatewayFilter filter) {
		return filters.remove(filter);
	}

	/**
	 * Processes list of EnterpriseGatewayFilter(s)
	 * 
	 * @param httpState
	 */
	public void processRule(HTTPState httpState, EnterpriseGatewayAlert alertConfig, HttpHeader internalRequestHeader)
			throws EnterpriseGatewayException {

		// A disabled rule returns without logging or checking anything.
		if (isEnabled()) {
			if (JournalLogger.isLogEnabled(149, 5)) {
				JournalLogger.logDebugPlus(3, 149, new Object[] { name });
			}
			String requestURL = httpState.getReqUrl();
			// A rule that does not apply to this request type or path stops here, before any alert
			// or filter work.
			if (!isRuleApplyForRequestType(requestURL)) {
				return;
			}
			// If the Rule is empty (with no filters enabled), we will still send an alert/log entry
			if (isEmptyRule()) {
				JournalLogger.logError(6, 149, new Object[] { getName() });
				if (AuditLogManager.isSecurityLogEnabled()) {
					AuditLogManager.securityLog("ENTERPRISE GATEWAY", "314",
							"FAILURE", new Object[] { getName(), alertConfig.getReqIP(),
							        alertConfig.getReqURL(), alertConfig.getReqTime() });
				}

				try {
					EnterpriseGatewayAlertProcessor.getInstance().addAlert(alertConfig);
				} catch (CloneNotSupportedException ex) {
					Server.logError(ex);
				}
				if ("DENY".equals(getAction())) {
					throw new EnterpriseGatewayException(getErrorMessage());
				}
			}
			EnterpriseGatewayFilterProcessor processor = null;

			String cType = httpState.getRequestHeader().getFieldValue("Content-Type");
			List<MultipartParsedContent.PartContent> multiPartsPayload = null;
			// The content-type check is case-insensitive and only matches form-data and mixed
			// multipart bodies.
			if (cType != null && (cType.toLowerCase().startsWith("multipart/form-data")
					|| cType.toLowerCase().startsWith("multipart/mixed"))) {
				MultipartCoder coder = new MultipartCoder();
				// The body is decoded once here and the same part list is handed to every filter
				// processor. A missing or non-numeric Content-Length, or any decode error, becomes
				// an EnterpriseGatewayException carrying only the message.
				try {
					int cLength = Integer.parseInt(
							httpState.getRequestHeader().getFieldValue("Content-Length"));
					IDataMap parts = new IDataMap(
							coder.decode(httpState.getInStream().getClonedStream(-1L), cType, cLength));
					if (parts != null) {
						MultipartParsedContent content = (MultipartParsedContent) parts
								.get("parts");
						multiPartsPayload = content.getParts();
					}
				} catch (Exception e) {
					throw new EnterpriseGatewayException(e.getMessage());
				}
			}

			for (EnterpriseGatewayFilter filter : filters) {
				if (!filter.isEnabled()) {
					continue;
				}
				// A processor is created per filter from the factory, so processor state does not
				// carry over between filters.
				processor = EnterpriseGatewayFilterFactory.createFilterProcessorObject(filter);
				// An exception from one filter ends the loop, and later filters are not run.
				processor.processFilter(httpState, filter, alertConfig, internalRequestHeader, multiPartsPayload);
			}
		}
	}

	/**
	 * True when the list is empty or every filter is disabled.
	 */
	private boolean isEmptyRule() {
	    for (EnterpriseGatewayFilter filter : filters) {
	        if (filter.isEnabled()) {
	            return false;
	        }
	    }
	    return true;
	}

	/**
	 * Is this Rule applicable for the received request
	 * 
	 * @param requestURL
	 * @return <code>true</code> if rule applies to the request otherwise
	 *         <code>false</code>.
	 */
	private boolean isRuleApplyForRequestType(String requestURL) {

		// "ALL" applies to every request and skips the resource path check too.
		if ("ALL".equals(requestType))
			return true;

		String directive = "";
		String serviceUrl = "";

		// Example: "rest/orders/1" gives directive "rest" and serviceUrl "orders/1". A URL without
		// '/' leaves both empty, so only "ALL" or a custom directive list containing "" can match.
		if (requestURL != null && requestURL.indexOf("/") != -1) {
			directive = requestURL != null && requestURL.length() != 0 ? requestURL.substring(0, requestURL.indexOf("/"))
					: directive;
			serviceUrl = requestURL.substring(requestURL.indexOf("/") + 1);
		}

		// The rule applies when one pair holds: invoke with INVOKE, rest with REST, soap or "ws"
		// with SOAP, or CUSTOM with the directive in the newline-separated custom list. Only the
		// configured invoke directive is compared ignoring case, and custom entries must match
		// exactly.
		if (!("invoke".equals(directive) || INVOKE_DIRECTIVE.equalsIgnoreCase(directive))
				|| !"INVOKE".equals(requestType)) {
			if (("rest".equals(directive) || REST_DIRECTIVE.equals(directive))
					&& "REST".equals(requestType)) {
			} else if (("soap".equals(directive) || SOAP_DIRECTIVE.equals(directive))
					&& "SOAP".equals(requestType)) {
			} else if (!(WS_DIRECTIVE.equals(directive) && "SOAP".equals(requestType))) {
				if ("CUSTOM".equals(requestType) && customDirectives != null
						&& Arrays.asList(customDirectives.split("\n")).contains(directive)) {
				} else {
					return false;
				}
			}
		}

		// Check for a matching resource pattern (if specified)
		return EnterpriseGatewayUtil.isPatternMatches(serviceUrl, getResourcePath(), getResourcePathPattern());
	}

	/**
	 * Sets rule from IData
	 * 
	 */
	public void setIData(IData idata) throws ValidationException {
		IDataMap ruleMap = new IDataMap(idata);
		name = ruleMap.getAsString("ruleName");
		description = ruleMap.getAsString("ruleDescription");
		// Assigns customDirectives directly, without the normalization applied by
		// setCustomDirectives.
		isEnabled = ruleMap.getAsBoolean("isRuleEnabled");
		requestType = ruleMap.getAsString("requestType");
		customDirectives = ruleMap.getAsString("customDirectives");
		// The path is normalized first, so the pattern is built from the trimmed, non-blank lines.
		setResourcePath(ruleMap.getAsString("resourcePath"));
		setResourcePathPattern(getPattern(getResourcePath()));
		action = ruleMap.getAsString("action");
		String errMsg = ruleMap.getAsString("customErrorMessage");

		// A blank message is replaced at load time with client message "13", so it is stored and
		// saved as that text.
		if (errMsg == null || errMsg.trim().length() == 0) {
			errorMessage = HTTPMessages.getClientMessage("13");
		} else {
			errorMessage = errMsg;
		}

		IData[] filtersData = ruleMap.getAsIDataArray("Filters");
		EnterpriseGatewayFilter filter = null;
		if (null != filtersData) {
			// Filters are appended to the current list, which is not cleared first. Names for
			// which the factory returns null are skipped, and each filter reads its own settings
			// from its entry.
			for (IData filterData : filtersData) {
				String filterName = IDataUtil.getString(filterData.getCursor(), "filterName");

				filter = EnterpriseGatewayFilterFactory.createFilterObject(filterName, this);
				if (null != filter) {
					filter.setIData(filterData);
					filters.add(filter);
				}
			}
		}
		this.alertOptions = EnterpriseGatewayAlertOptionFactory
				.createAlertOption(ruleMap.getAsIData("alertOption"));
	}

	/**
	 * Builds a case-insensitive pattern from the resource path lines, where
	 * '*' matches anything and '.' is literal.
	 * 
	 * @param str
	 * @return the pattern, or <code>null</code> if str is blank
	 * @throws ValidationException
	 */
	private static Pattern getPattern(String str) throws ValidationException {

		if (Strings.isBlank(str))
			return null;

		String[] resourvcePathList = str.split("\\r?\\n");
		if (resourvcePathList == null || resourvcePathList.length == 0)
			return null;

		StringBuilder resourcePathPattern = new StringBuilder();
		String localResourcePath;
		for (int i = 0; i < resourvcePathList.length; i++) {
			localResourcePath = resourvcePathList[i];
			if (!Strings.isBlank(localResourcePath)) {
				if (localResourcePath.indexOf('.') > -1) {
					localResourcePath = localResourcePath.replace(".", "\\.");
				}
				if (localResourcePath.indexOf('*') > -1) {
					localResourcePath = localResourcePath.replace("*", ".*");
				}
				// Lines are joined by '|', so a path matches if any line matches. Other regex
				// characters pass through unchanged.
				resourcePathPattern.append(localResourcePath).append('|');
			}
		}
		if (resourcePathPattern.length() > 0)
			resourcePathPattern.deleteCharAt(resourcePathPattern.length() - 1);

		// A line that is not a valid regex after rewriting fails here and surfaces as a
		// ValidationException from setIData.
		try {
			return Pattern.compile(resourcePathPattern.toString(), Pattern.CASE_INSENSITIVE);
		} catch (Exception e) {
			throw new ValidationException(e);
		}
	}

	/**
	 * Gets IData object from Rule
	 * 
	 * @return the rule as IData
	 */
	public IData getIData() {
		IDataMap ruleMap = new IDataMap();
		ruleMap.put("ruleName", name);
		ruleMap.put("ruleDescription", getDescription());
		ruleMap.put("isRuleEnabled", Boolean.valueOf(isEnabled()));
		ruleMap.put("requestType", getRequestType());
		ruleMap.put("customDirectives", getCustomDirectives());
		ruleMap.put("resourcePath", getResourcePath());
		ruleMap.put("action", action);
		// A blank message is written as client message "13", so a saved rule always carries a
		// message.
		if (errorMessage == null || errorMessage.trim().length() == 0) {
			ruleMap.put("customErrorMessage",
					HTTPMessages.getClientMessage("13"));
		} else {
			ruleMap.put("customErrorMessage", getErrorMessage());
		}

		int noOfFilters = filters.size();
		IData[] filtersData = new IData[noOfFilters];
		EnterpriseGatewayFilter filter = null;
		// Filters are written in list order, and setIData rebuilds them in that order.
		for (int i = 0; i < noOfFilters; i++) {
			filter = filters.get(i);
			filtersData[i] = filter.getIData();
		}
		ruleMap.put("Filters", filtersData);

		// Multiple alert options are merged into one IData by the rule manager; with none, the
		// "alertOption" key is left out.
		if (null != alertOptions && !alertOptions.isEmpty()) {
			IData iData = EnterpriseGatewayRuleManager.getInstance().getMergedIData(alertOptions);

			ruleMap.put("alertOption", iData);
		}
		return ruleMap.getIData();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash depends only on the name, matching equals, which compares nothing else.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}

		EnterpriseGatewayRule other = (EnterpriseGatewayRule) obj;
		// Rules are equal when both names are null or the names match ignoring case; filters and
		// settings are not compared.
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equalsIgnoreCase(other.name)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "EnterpriseGatewayRule [name=" + name + "]";
	}

	/**
	 * Gets filter of defined filter name.
	 * 
	 * @param filterName
	 *            name of the filter.
	 * @return the filter object of passed filterName. <code>null</code> if there is no such filter.
	 */
	public EnterpriseGatewayFilter getFilter(String filterName) {
		EnterpriseGatewayFilter enterpriseGatewayFilter;
		if (null != filters) {
			for (int i = 0; i < filters.size(); i++) {
				enterpriseGatewayFilter = filters.get(i);
				// Returns the first filter whose name equals filterName exactly, with case
				// counted.
				if (filterName.equals(enterpriseGatewayFilter.getName())) {
					return enterpriseGatewayFilter;
				}
			}
		}
		return null;
	}

	public void setAlertOption(List<EnterpriseGatewayAlertOption> alertOptions) {
		this.alertOptions = alertOptions;
	}

	public List<EnterpriseGatewayAlertOption> getAlertOption() {
		return alertOptions;
	}
}
