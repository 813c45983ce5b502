package com.talrero.is.enterprisegateway;

import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlertProcessor;
import com.talrero.is.enterprisegateway.filters.CustomFilter;
import com.talrero.is.enterprisegateway.framework.Condition;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayCustomFilterException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.ValidationException;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This Class have methods that helps in processing the filters and fires alerts. This class manages the auditing of events in the Enterprise Gateway component.
 */
public class EnterpriseGatewayUtil
{
	/**
	 * Regular Expression to validate version String
	 */
	private static String versionRegEx = "(\\d)+|((\\d)+\\.(\\d)+)|((\\d)+\\.(\\d)+\\.(\\d)+)|((\\d)+\\.(\\d)+\\.(\\d)+\\.(\\d)+)";
	
	/** Pattern to check version string matches the above regular expression */
	private static Pattern versionPattern = Pattern.compile(versionRegEx, Pattern.CASE_INSENSITIVE);
    
    private static final String CUSTOM_SVC_SPEC = "pub.security.enterpriseGateway:customFilterSpec";
    
    /** Resource bundle for EnterpriseGateway Component */
	private static ResourceBundle bundle = BundleUtil.getBundle("com.talrero.is.enterprisegateway.resources.EnterpriseGatewayMsgBundle"); 
	
    
	/**
	 * Utility method to check if Enterprise Gateway component is licensed on the server.
	 * @return	returns the boolean value of whether EGW is licensed.
	 */
	public static boolean isEnterpriseGatewayLicensed()
	{         
        ISComponentInfo isComponentInfo = KeyInfo.getISComponentInfo();
        return (isComponentInfo.isEnterpriseGatewayLicensed());
	}
	
	/**
	 * Utility method to format the date to the current locale.
	 * 
	 * @param date  Date to be formatted.
	 * @return      Formatted Date.
	 */
	public static String formatDate(Date date)
	{
		Locale loc = InvokeState.getCurrentLocale();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", loc);
		return formatter.format(date);
	}
	
	/**
	 * Helper method for Regular expression matching using resource path (RP) and pre-compiled Pattern (resourcePathPattern).
	 * 
	 * @param resource             The input resource to be matched.
	 * @param resourcePath         Resource path to be matched with the input resource.
	 * @param resourcePathPattern  Pre-compiled resource path for optimization.
	 * 
	 * @return                     Returns true or false if the resource matches the RP or not.
	 */
	public static boolean isPatternMatches(String resource , String resourcePath , Pattern resourcePathPattern) {
		if(Strings.isBlank(resourcePath)) return true;
		if (resourcePathPattern != null) {
			final Matcher matcher = resourcePathPattern.matcher(resource);
			return matcher.matches();
		}
		else {
			return resourcePath.equalsIgnoreCase(resource);
		}
	}
	
	/**
	 * Helper method to Process the alerts and filters errors.
	 * 
	 * @param filter          The filter object which is being processed.
	 * @param failureMessage  The failure message to be logged.
	 * @param alertConfig     The alert config for firing an alert.
	 * 
	 * @throws                EnterpriseGatewayException Or EnterpriseGatewayCustomFilterException.	
	 */
	public static void processError(EnterpriseGatewayFilter filter, String failureMessage, EnterpriseGatewayAlert alertConfig) throws EnterpriseGatewayException {
		JournalLogger.logError(5, 149, new Object[] {filter.getParentRule().getName(),filter.getName(),failureMessage});
		
		// update audit logs
		if (AuditLogManager.isSecurityLogEnabled()) {
			AuditLogManager.securityLog("ENTERPRISE GATEWAY", "313","FAILURE",new Object[] {filter.getParentRule().getName(), filter.getName(), failureMessage, alertConfig.getReqIP(), alertConfig.getReqURL(), alertConfig.getReqTime() });
		}
		
		//firing an alert
		EnterpriseGatewayAlert filterAlert = alertConfig;
		try {
			filterAlert = (EnterpriseGatewayAlert)alertConfig.clone();
			filterAlert.setFailedFilterName(filter.getName());
			filterAlert.setFailedFilterMessage(failureMessage);
			
			EnterpriseGatewayAlertProcessor.getInstance().addAlert(filterAlert);
		} catch (Exception e) {
			Server.logError(e);
		}
		
		if("DENY".equals(filter.getParentRule().getAction())) {
			if (filter instanceof CustomFilter) {
				throw new EnterpriseGatewayCustomFilterException(filter.getParentRule().getErrorMessage());				
			} 
			else {
				throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage()); 
			}
		}
	}
	
	/**
	 * Utility Method to log values to the Audit Log. The audit logs will be written only 
	 * if the security log level is set appropriately . 
	 * @param msgCode  Defines the Event message code.
	 * @param result   Defines if the EventStatus was SUCCESS/FAILURE.
	 * @param args     Object array containing the arguments to be substituted..
	 */
	public static void doSecurityLogging( String msgCode, String result, Object[] args) {
		if (AuditLogManager.isSecurityLogEnabled()) {
			if(args != null) {
			AuditLogManager.securityLog("ENTERPRISE GATEWAY", msgCode, result, args); 
			}
			else {
				AuditLogManager.securityLog("ENTERPRISE GATEWAY", msgCode, result, null); 
			}
		}
	}
	
	/**
	 * This method checks for the file existence 
	 * 
	 * @param configFile        The file to be checked for existence.
	 * @return 					true if file exists and not empty , false otherwise.
	 */
	public static boolean checkFileExistence(File configFile) {
		if (configFile.exists() && (configFile.length() != 0)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks whether the incoming version is of valid format or not.
	 *
	 * @param version        The input system version.
	 * @return 				 true if the version is valid , false otherwise.
	 */
	public static boolean isValidVersion(String version) {
		return versionPattern.matcher(version).matches();
	}
	
	/**
	 * Convenience method for comparing two versions.
	 * Normalizes both the versions by suffixing ".0" parts to the one with fewer parts.
	 * 
	 * @param configuredVersion The configured version.
	 * @param incomingVersion  The incoming version to be compared.
	 * @param operation        The operation to be performed to compare.
	 *  
	 * @return                 Returns the ordinal of the matching Condition if the comparison
	 *                         holds, -1 otherwise or if the operation is unknown.
	 * 
	 */
	public static int compareVersions(String configuredVersion, String incomingVersion, String operation) {
		
		int noOfDotsInConfiguredVersion = countDots(configuredVersion);
		int noOfDotsInIncomingVersion = countDots(incomingVersion);
		
		if (noOfDotsInConfiguredVersion < noOfDotsInIncomingVersion) {
			configuredVersion = normalizeStr(configuredVersion, noOfDotsInConfiguredVersion, noOfDotsInIncomingVersion);
		} else if (noOfDotsInConfiguredVersion > noOfDotsInIncomingVersion) {
			incomingVersion = normalizeStr(incomingVersion, noOfDotsInIncomingVersion, noOfDotsInConfiguredVersion);
		}
		
		if (Condition.EQUALS.getCondition().equals(operation)) {
			configuredVersion = normailzeForEquality(configuredVersion);
			incomingVersion = normailzeForEquality(incomingVersion);
			if (configuredVersion.equals(incomingVersion)) {
				return Condition.EQUALS.ordinal();
			}
		} else if (Condition.GREATER_THAN.getCondition().equals(operation)) {
			if (isGreaterThan(configuredVersion, incomingVersion)) {
				return Condition.GREATER_THAN.ordinal();
			}
		} else if (Condition.LESS_THAN.getCondition().equals(operation)) {
			if (isLessThan(configuredVersion, incomingVersion)) {
				return Condition.LESS_THAN.ordinal();
			}
		} else if (Condition.GREATER_OR_EQUALS.getCondition().equals(operation)) {
			if (configuredVersion.equals(incomingVersion)) {
				return Condition.EQUALS.ordinal();
			} else if (isGreaterThan(configuredVersion, incomingVersion)) {
				return Condition.GREATER_THAN.ordinal();
			}
		} else if (Condition.LESS_OR_EQUALS.getCondition().equals(operation)) {
			if (configuredVersion.equals(incomingVersion)) {
				return Condition.EQUALS.ordinal();
			} else if (isLessThan(configuredVersion, incomingVersion)) {
				return Condition.LESS_THAN.ordinal();
			}
		} else if (Condition.NOT_EQUALS.getCondition().equals(operation)) {
			configuredVersion = normailzeForEquality(configuredVersion);
			incomingVersion = normailzeForEquality(incomingVersion);
			if (!configuredVersion.equals(incomingVersion)) {
				return Condition.NOT_EQUALS.ordinal();
			}	
		} 
		return -1;
	}

	/**
	 * Check whether incoming version is less than configured version
	 * 
	 * @param configuredVersion  The input system version.
	 * @param incomingVersion    The input system version to be compared.
	 *  
	 * @return                   boolean true if incoming version is less than configuredVersion , false otherwise.
	 */
	private static boolean isLessThan(String configuredVersion, String incomingVersion) {
		String[] configuredVersionList = configuredVersion.split("\\.");
		int configuredVersionLen = configuredVersionList.length;
		int[] configuredIntVersions = convertToIntArray(configuredVersionList, configuredVersionLen);
		
		String[] incomingVersionList = incomingVersion.split("\\.");
		int incomingVersionLen = incomingVersionList.length;
		int[] incomingIntVersions = convertToIntArray(incomingVersionList, incomingVersionLen);
		
		for (int i=0; i < incomingVersionLen;i++) {
			if (configuredIntVersions[i] != incomingIntVersions[i]) {
				if (incomingIntVersions[i] < configuredIntVersions[i]) {
					return true;
				} else if (incomingIntVersions[i] > configuredIntVersions[i]) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check whether incoming version is greater than configured version
	 * 
	 * @param configuredVersion  The input system version.
	 * @param incomingVersion    The input system version to be compared.
	 *  
	 * @return                   boolean true if incoming version is greater than configuredVersion , false otherwise.
	 */
	private static boolean isGreaterThan(String configuredVersion, String incomingVersion) {
		String[] configuredVersionList = configuredVersion.split("\\.");
		int configuredVersionLen = configuredVersionList.length;
		int[] configuredIntVersions = convertToIntArray(configuredVersionList, configuredVersionLen);
		
		String[] incomingVersionList = incomingVersion.split("\\.");
		int incomingVersionLen = incomingVersionList.length;
		int[] incomingIntVersions = convertToIntArray(incomingVersionList, incomingVersionLen);
		
		for (int i=0; i < incomingVersionLen;i++) {
			if (configuredIntVersions[i] != incomingIntVersions[i]) {
				if (incomingIntVersions[i] > configuredIntVersions[i]) {
					return true;
				} else if (incomingIntVersions[i] < configuredIntVersions[i]) {
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Normalizes the version before comparing equality of versions
	 * @param versions version string
	 * @return normalizedString - normalized version
	 */
	private static String normailzeForEquality(String versions) {
		
		String[] versionList = versions.split("\\.");
		int versionLen = versionList.length;
		int[] intVersions = convertToIntArray(versionList, versionLen);
		String normalizedString = "";
		
		for (int i=0; i < versionLen;i++) {
			normalizedString +=  intVersions[i];
			if (i != versionLen - 1) {
				normalizedString +=  ".";
			}
		}
		
		return normalizedString;
	}
	
	/**
	 * Converts String array to int array
	 * @param strList  string array containing list of integer values
	 * @param size     size of the string array
	 *  
	 * @return         Array of Integers
	 */
	private static int[] convertToIntArray(String[] strList, int size) {
		int[] intList = new int[size];
		for (int i=0; i < size;i++) {
			intList[i] = Integer.parseInt(strList[i]);
		}
		return intList;
		
	}
	
	/**
	 * Get the count of number of dots in the string.
	 * @param str  string
	 *  
	 * @return     Number of dots(.) in a string
	 */
	private static int countDots(String str) {
		int count = 0;
		
		if (str == null) {
			return count;
		}

		int index = -1;
		while ((-1 != (index = str.indexOf(".", (index+1))))) {
			count++;
		}
		return count;
	}
	
	/**
	 * Pads ".0" parts to the RHS of a string.
	 * @param str 	 original string
	 * @param from		 current number of dots
	 * @param to		 target number of dots
	 *  
	 * @return 			 String	normalized string
	 */
	private static String normalizeStr(String str, int from, int to) {
		if (str == null) {
			return str;
		}
		int len = to - from;
		for (int i=0; i < len; i++) {
			str += ".0";
		}
		return str;
		
	} 
	
	/**
	 * Method to validate for embedded SQL injection attacks for DB2 database.
	 * 
	 * @param input  The String to be checked for possible SQL injection.
	 * @return               Returns the possible SQL injection string that has been found otherwise returns empty
	 */
	public static String validateSqlInjectionforDB2(String input) {

		if (Strings.isEmpty(input)) {
			return "";
		}

		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '\'') {
				return "'";
			}
			if (input.charAt(i) == ';') {
				return ";";
			}

		}
		return "";
	}

	/**
	* Method to validate for embedded SQL injection attacks for Oracle database.
	* 
	* @param input  The String to be checked for possible SQL injection.
	* @return               Returns the possible SQL injection string that has been found otherwise returns empty
	*/
	public static String validateSqlInjectionforOracle(String input) {

		if (Strings.isEmpty(input)) {
			return "";
		}

		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '\'') {
				return "'";
			}

		}
		return "";
	}

	/**
	* Method to validate for embedded SQL injection attacks for MySql or MariaDB database.
	* 
	* @param input  The String to be checked for possible SQL injection.
	* @return               Returns the possible SQL injection string that has been found otherwise returns empty
	*/
	public static String validateSqlInjectionforMySql(String input) {

		if (Strings.isEmpty(input)) {
			return "";
		}

		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);

			if (ch == '\u0000') { // NUL (0x00) character 
				return "0"; 
			}
			if (ch == '\b') { // BS (0x08) character 
				return "escape character(\\b)";
			}
			if (ch == '\t') { // TAB (0x09) character
				return "escape character(\\t)";
			}
			if (ch == '\n') { // LF (0x0a) character
				return "escape character(\\n)";
			}
			if (ch == '\r') { // CR (0x0d) character
				return "escape character(\\r)";
			}
			if (ch == '\u001A') { // SUB (0x1a) character
				return "escape character(\\26)";
			}
			if (ch == '"') { // " (0x22) character
				return "\"";
			}
			if (ch == '%') { // % (0x25) character
				return "%";
			}
			if (ch == '\'') { // ' (0x27) character
				return "'";
			}
			if (ch == '\\') { // \ (0x5c) character
				return "\\";
			}
			if (ch == '_') { // _ (0x5f) character
				return "_";
			}

		}
		return "";
	}

	/**
	* Method to validate for embedded SQL injection attacks for MSSQLServer database.
	* 
	* @param input  The String to be checked for possible SQL injection.
	* @return               Returns the possible SQL injection string that has been found otherwise returns empty
	*/
	public static String validateSqlInjectionforSqlServer(String input) {

		if (Strings.isEmpty(input)) {
			return "";
		}

		int inputLength = input.length();

		for (int i = 0; i < inputLength; i++) {
			char ch = input.charAt(i);

			if (ch == ';') {
				return ";";
			}
			if (ch == '\'') {
				return "'";
			}
			if ((ch == '-') && (i + 1 < inputLength) && (input.charAt(i + 1) == '-')) {
				return "--";
			}
			if ((ch == '/') && (i + 1 < inputLength) && (input.charAt(i + 1) == '*')) {
				return "/*";
			}
			if ((ch == '*') && (i + 1 < inputLength) && (input.charAt(i + 1) == '/')) {
				return "*/";
			}

		}
		return "";
	}
	
	/**
	 * Method to validate for standard SQL injection attacks for XML Data.
	 * 
	 * @param input  The String to be checked for possible SQL injection.
	 * @return       Returns the possible SQL injection string that has been found otherwise returns empty
	 */
	public static String validateStandardSqlInjectionforXML(String input) {
		int quoteIndex;
		int hashIndex;
		int hyphenIndex;
		if (Strings.isEmpty(input)) {
			return "";
		}
		quoteIndex = input.indexOf("'");
		hashIndex = input.indexOf("#");
		hyphenIndex = input.indexOf("--");
		if (quoteIndex != -1) {
			return "'";
		}
		if (hashIndex != -1) {
			return "#";
		}
		if (hyphenIndex != -1) {
			return "--";
		}
		return "";
	}
	
	/* This method creates and validates the NSName
	 * 
	 * @param name - Name to be validated.
	 * 
	 * @return created name if valid
	 * 
	 * @throws ValidationException
	 */
	public static NSName createAndValidateNSName(String name) throws ValidationException {
	
		String err = NSName.validateName(name);
		if (err != null) {
		    String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.34"), new Object[] { name });
		    throw new ValidationException(failureMessage);
		} else {
		    return NSName.create(name);
		}
	}
	
	/* This method validates the custom filter service
	 * 
	 * @param svcName - CustomFilter service name to be validated.
	 * 
	 * @throws ValidationException
	 */
	public static void validateCustomService(String svcName) throws ValidationException {
	
		NSName svcNsName = createAndValidateNSName(svcName);
		NSNode svcNode = Namespace.current().getNode(svcNsName);
		
		if (svcNode == null  || !svcNode.getNodeTypeObj().equals(NSService.TYPE)) {
		    String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.35"), new Object[] { svcName });
		    throw new ValidationException(failureMessage);
		} else {
		
		    NSService customFilterSvc = (NSService) svcNode;
		    NSName customFilterSpec = NSName.create(CUSTOM_SVC_SPEC);
		
		    if (!checkServiceSpec(customFilterSvc, customFilterSpec)) {
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.36"), new Object[] { svcNode.getNSName(), CUSTOM_SVC_SPEC });
				throw new ValidationException(failureMessage);
		    }
		}
	}
	
	 /* Check service spec.
	 * 
	 * @param svc  service name.
	 * @param spec specification name
	 * 
	 * @return boolean status.
	 */
	public static boolean checkServiceSpec(NSService svc, NSName spec) {
	
		boolean status = false;
		NSName specName = svc.getSpecification();
		 
		if ((specName != null) && specName.getFullName().equals(spec.getFullName())) {
		    status = true;
		}
		return status;
	}
	
	 /* Validates the run as user is valid user and has permission to execute the custom filter service.
	 * 
	 * @param runAsUser runAsUser name.
	 * @param serviceName service name.
	 * 
	 * @throws ValidationException
	 */
	public static void validateRunAsUser(String runAsUser, String serviceName) throws ValidationException {
	
		boolean isPermitted = false;
	
		if ((runAsUser != null) && (runAsUser.length() > 0)) {
	
		    User user = UserManager.getUser(runAsUser);// this will return null if principal does not exist
		    NSNode node = Namespace.current().getNode(serviceName);
	
		    if (((user != null) && user.isEnabled()) && ACLManager.permitInvoke(user, (NSService) node)) {
			isPermitted = true;
		    }
		}
	
		if (!isPermitted) {
		    String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.37"), new Object[] { runAsUser, serviceName });
		    throw new ValidationException(failureMessage);
		}
	}
	
	 /* Gets the REMOTE_ADDR of the invocation
	 * 
	 * @param httpState HTTP state object
	 * 
	 */
	public static String getHostAddr(HTTPState httpState) {
		boolean ignoreXForwardedForHeader = Config.getBooleanProperty(true, "watt.server.enterprisegateway.ignoreXForwardedForHeader");
		return getHostAddr(httpState, ignoreXForwardedForHeader);
	}
	
	 /* Gets the REMOTE_ADDR of the invocation
	 * 
	 * @param httpState HTTP state object
	 * @param ignoreXForwardedForHeader - true to ignore X-FORWARDED-FOR header , false otherwise
	 */
	public static String getHostAddr(HTTPState httpState, boolean ignoreXForwardedForHeader) {
		
		if(!ignoreXForwardedForHeader) {
			String xForwardedFor = httpState.getRequestHeader().getFieldValue("X-Forwarded-For");
			if(Strings.isEmpty(xForwardedFor)) return httpState.getHostAddr();
			String []ips = xForwardedFor.split(",");
			if(ips == null || ips.length < 1) return httpState.getHostAddr();
			return ips[0].trim();
		}
		
		return httpState.getHostAddr();
	}
	
}
