/*
 * Gathers the key names, file names, filter and action values and default numbers used by the
 * gateway code. It also holds enums that bind each JSON or XML threat-limit name to a factory for
 * its protector. A caller can match a configured name against ThreatLimit.getLimitName. It then
 * calls creator.apply with the Integer limit to build the matching ThreatProtector for a
 * JsonParser or an XMLStreamReader.
 */
package com.talrero.is.enterprisegateway;

import com.fasterxml.jackson.core.JsonParser;
import com.talrero.is.enterprisegateway.processors.threatprotection.ThreatProtector;
import com.talrero.is.enterprisegateway.processors.threatprotection.json.JSONThreatProtectors;
import com.talrero.is.enterprisegateway.processors.threatprotection.xml.XMLThreatProtectors;

import java.util.function.Function;

import javax.xml.stream.XMLStreamReader;

public class EnterpriseGatewayConstants {

    /**
     * Key names for an email list and for success, message and status entries.
     */
    public static final String EMAIL_ID_LIST = "emailIDs";
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";

    /**
     * Event type and outcome labels; EVT_SUCCESS is upper case, unlike the lowercase SUCCESS key
     * above.
     */
    public static final String SECURITY_EVENT_TYPE = "ENTERPRISE GATEWAY";
    public static final String EVT_SUCCESS = "SUCCESS";
    public static final String EVT_FAILURE = "FAILURE";

    /**
     * A bare file name; no directory is attached in this class.
     */
    public static final String ALERT_CONFIG_FILENAME = "alertOptions.cnf";

    /**
     * NUM_OF_REQUESTS is a display label with spaces and a period, not a camel-case key. This
     * class gives no unit for the integer defaults.
     */
    public static final String NUM_OF_REQUESTS = "No. of requests";
    public static final int DEFAULT_INTERVAL = 60;
    public static final int DEFAULT_NUM_REQUESTS = 1;

    /**
     * Key names for the fields of a rule.
     */
    public static final String RULE_NAME = "ruleName";
    public static final String RULE_TYPE = "ruleType";
    public static final String RULE = "rule";
    public static final String RULE_DESCRIPTION = "ruleDescription";
    public static final String IS_RULE_ENABLED = "isRuleEnabled";
    public static final String APPLIES_TO = "appliesTo";
    public static final String REQUEST_TYPE = "requestType";
    public static final String CUSTOM_DIRECTIVES = "customDirectives";
    public static final String RESOURCE_PATH = "resourcePath";
    public static final String ACTION = "action";

    /**
     * The constant name and the key differ: ERROR_MESSAGE reads "customErrorMessage".
     */
    public static final String ERROR_MESSAGE = "customErrorMessage";
    public static final String IS_OAUTH_ENABLED = "isOAuthEnabled";
    public static final String IS_REQUIRE_OAUTH_CREDENTIALS = "isRequireOAuthCredentials";
    public static final String IS_DOS_ENABLED = "isDOSEnabled";
    public static final String LIMIT_BY = "limitBy";
    public static final String OPERATION = "operation";
    public static final String COPYRULEOPERATION = "copyRule";
    public static final String REQUESTS_PER_SECONDS = "requestsPerSeconds";
    public static final String IN_PROGRESS_REQUESTS = "inProgressRequests";
    /**
     * Integer defaults sit beside the keys whose names they share, again with no unit given here.
     */
    public static final int DEFAULT_IN_PROGRESS_REQUESTS = 10;
    public static final String WHEN_LIMIT_EXCEEDS = "whenLimitExceeds";
    public static final String IS_MESSAGE_SIZE_ENABLED = "isMessageSizeEnabled";
    public static final String MAX_MESSAGE_SIZE = "maximumMessageSize";
    public static final String MAX_CHUNK_SIZE = "maximumChunkSize";
    public static final int DEFAULT_MAX_MESSAGE_SIZE = 1;
    public static final int DEFAULT_MAX_CHUNK_SIZE = 1;
    public static final String CREATED_BY = "createdBy";

    /**
     * Rule-set and denied-address file names, bare like ALERT_CONFIG_FILENAME.
     */
    public static final String RULE_SET_CONFIG_FILENAME = "enterpriseGatewayRules.cnf";
    public static final String DOS_CONFIG_FILENAME = "deniedIPAddressList.cnf";

    /**
     * The filter names mix case styles, such as "OAuthFilter" and "sqlInjectionFilter", so
     * case-sensitive matches need these exact strings.
     */
    public static final String FILTER_NAME = "filterName";
    public static final String FILTERS = "Filters";
    public static final String OAUTH_FILTER = "OAuthFilter";
    public static final String DOS_FILTER = "DoSFilter";    
    public static final String MSG_SIZE_LIMIT_FILTER = "MsgSizeLimitFilter";
    public static final String MOBILE_APP_FILTER = "mobileAppProtectionFilter";
    public static final String SQL_INJECTION_FILTER = "sqlInjectionFilter";
    public static final String ANTI_VIRUS_FILTER = "antiVirusFilter";
    public static final String JSON_THREAT_PROTECTION_FILTER = "jsonThreatProtectionFilter";
    public static final String XML_THREAT_PROTECTION_FILTER = "xmlThreatProtectionFilter";
    public static final String CUSTOM_FILTER = "customFilter";
    
    /**
     * IS_FILTER_ENABLED maps to the short key "isEnabled", not to a filter-specific name.
     */
    public static final String FILTER_PARENT_RULE_NAME = "parentRuleName";
    public static final String IS_FILTER_ENABLED = "isEnabled";
    public static final String IS_PAYLOAD_CLONE = "payloadClone";

    /**
     * Switches and content-type list keys for JSON and XML protection; the limit names live in the
     * enums below.
     */
    public static final String IS_JSON_THREAT_PROTECTION_ENABLED = "isJSONThreatProtectionEnabled";
    public static final String APPLICABLE_CONTENT_TYPES_FOR_JSON = "applicableContentTypesForJson";
    public static final String IS_XML_THREAT_PROTECTION_ENABLED = "isXMLThreatProtectionEnabled";
    public static final String APPLICABLE_CONTENT_TYPES_FOR_XML = "applicableContentTypesForXml";

    public static final String DENY_RULE_LIST = "denyRuleList";
    public static final String ALERT_RULE_LIST = "alertRuleList";
    public static final String DOS_RULE_LIST = "dosRuleList";
    public static final String DENIED_IP_LIST = "deniedIPList";

    /**
     * Action values are upper case, while NONE_ALERT_TYPE below is "None", so the two "none"
     * strings are not interchangeable.
     */
    public static final String DENY_ACTION = "DENY";
    public static final String ALERT_ACTION = "ALERT";
    public static final String NONE_ACTION = "NONE";

    /**
     * A readable list for display. Entries are separated by single spaces, and a space itself is
     * written as "(blank space)". In the literal, \\ and \" each stand for a single backslash or
     * quote.
     */
    public static final String SPECIAL_CHAR_LIST = "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /";
    public static final String MAX_REQUESTS = "maximumRequests";
    public static final String BLOCK_INTERVAL = "blockInterval";
    public static final String BLOCK = "Block";
    public static final String INDEX = "index";

    /**
     * EMAIL_ALERT_TYPE, FLOW_SERVICE_ALERT_TYPE and NONE_ALERT_TYPE each use a different case
     * style. USER_NAME holds "runAsUser", the same text as RUN_AS_USER.
     */
    public static final String ALERT_OPTION = "alertOption";
    public static final String ALERT_ON_EVERY = "alertOnEvery";
    public static final String ALERT_INTERVAL = "alertInterval";
    public static final String ALERT_SETTINGS = "alertSettings";
    public static final String ALERT_TYPE = "alertType";
    public static final String ALERT_EMAIL_TO = "emailTo";
    public static final String FLOW_SERVICE_NAME = "flowServiceName";
    public static final String USER_NAME = "runAsUser";
    public static final String EMAIL_ALERT_TYPE = "Email";
    public static final String FLOW_SERVICE_ALERT_TYPE = "flowService";
    public static final String NONE_ALERT_TYPE = "None";

    /**
     * Request type values, all upper case.
     */
    public static final String REQ_TYPE_INVOKE = "INVOKE";
    public static final String REQ_TYPE_REST = "REST";
    public static final String REQ_TYPE_SOAP = "SOAP";
    public static final String REQ_TYPE_ALL = "ALL";
    public static final String REQ_TYPE_CUSTOM = "CUSTOM";
    
    /**
     * GLOBALIP is the deny type that EnterpriseGatewayBlockDetails.compareTo tests for, ignoring
     * case.
     */
    public static final String GLOBALIP = "GLOBALIP";
    public static final String IP = "IP";
    public static final String DOS_RULE_NAME_GLOBAL = "GlobalDoSRule";
    public static final String DOS_RULE_NAME_IP = "DoSRuleByIP";
    public static final String TRUSTED_IP_RANGE = "trustedIPRange";
    
    public static final String MOBILE_APP_DEVICE_TYPES = "mobileAppDeviceTypes";
    public static final String MOBILE_APP_NAME = "applicationName";
    public static final String NO_OF_PROPERTIES = "noOfProperties";
    public static final String MOBILE_DEVICE_TYPE = "deviceType";
    public static final String CONDITION = "condition";
    public static final String MOBILE_APP_VERSION = "applicationVersion";
    public static final String MOBILE_APPLICATIONS = "mobileApplications";
    
    public static final String IS_MOBILE_APP_PROTECTION_ENABLED = "isMobileAppProtectionEnabled";
    
    /**
     * SQL injection keys; the database choices are the SQLInjectionDBList constants.
     */
    public static final String IS_SQL_INJECTION_FILTER_ENABLED = "isSQLInjectionFilterEnabled";
    public static final String IS_DB_SQL_INJECTION_FILTER_ENABLED = "isDBSQLInjectionEnabled";
    public static final String IS_STD_SQL_INJECTION_FILTER_ENABLED = "isStdSQLInjectionEnabled";
    public static final String SQL_INJECTION_DB_LIST = "SQLInjectionDBList";
    public static final String SQL_INJECTION_PARAMETERS = "SQLInjectionParameters";
    
    public static final String IS_ANTIVIRUS_SCAN_FILTER_ENABLED = "isAntiVirusScanEnabled";
    public static final String ICAP_ENGINE_NAME = "icapEngineName";
    public static final String ICAP_HOST = "icapHost";
    /**
     * ICAP_PORT is a key name, not a port number.
     */
    public static final String ICAP_PORT = "icapPort";
    public static final String ICAP_SERVICE = "icapService";
    
    public static final String IS_CUSTOM_FILTER_ENABLED = "isCustomFilterEnabled";
    public static final String CUSTOM_SERVICE_NAME = "customServiceName";    
    /**
     * Shares its value with USER_NAME, so either constant names the same entry.
     */
    public static final String RUN_AS_USER = "runAsUser";
    
    /**
     * A bare line feed, whatever the platform's line separator.
     */
    public static final String NEWLINE = "\n";
    
    /**
     * NONE is declared first, so its ordinal is 0.
     */
    public enum SQLInjectionDBList {
        NONE, ORACLE, DB2, MYSQL, SQL_SERVER
    }
    
    /**
     * A common view of the JSON and XML limit enums, so code can handle either by name.
     */
    public interface ThreatLimit {
        String getLimitName();
    }
    
    /**
     * Each creator is a constructor reference that takes the Integer limit:
     * MAX_STRING_LENGTH.creator.apply(n) builds a StringLengthProtector with limit n.
     */
    public enum JSONThreatLimit implements ThreatLimit {
        MAX_STRING_LENGTH("maxStringLength", JSONThreatProtectors.StringLengthProtector::new),
        MAX_CONTAINER_DEPTH("maxContainerDepth", JSONThreatProtectors.ContainerDepthProtector::new),
        MAX_OBJ_ENTRY_COUNT("maxObjectEntryCount", JSONThreatProtectors.ObjectEntryCountProtector::new),
        MAX_ARRAY_ELEMENT_COUNT("maxArrayElementCount", JSONThreatProtectors.ArrayElementCountProtector::new),
        MAX_OBJ_ENTRY_NAME_LENGTH("maxObjectEntryNameLength", JSONThreatProtectors.ObjectEntryNameLengthProtector::new);

        private final String limitName;
        /**
         * Public and final, so callers apply it directly; the wildcard lets each constant return
         * its own protector class.
         */
        public final Function<Integer, ? extends ThreatProtector<JsonParser>> creator;
        private JSONThreatLimit(String limitName, Function<Integer, ? extends ThreatProtector<JsonParser>> creator) {
            this.limitName = limitName;
            this.creator = creator;
        }

        /**
         * Returns the camel-case name, "maxStringLength" for MAX_STRING_LENGTH, where name() would
         * give "MAX_STRING_LENGTH".
         */
        @Override
        public String getLimitName() {
            return limitName;
        }
    }
    
    /**
     * Same shape for XML. Its thirteen constants cover name, prefix and URI lengths, depth,
     * counts, text, comment and processing-instruction lengths, each built over an
     * XMLStreamReader.
     */
    public enum XMLThreatLimit implements ThreatLimit {
        MAX_ELEMENT_NAME_LENGTH("maxElementNameLength", XMLThreatProtectors.ElementNameProtector::new),
        MAX_ATTRIBUTE_NAME_LENGTH("maxAttributeNameLength", XMLThreatProtectors.AttributeNameProtector::new),
        MAX_NAMESPACE_PREFIX_LENGTH("maxNamespacePrefixLength", XMLThreatProtectors.NamespacePrefixProtector::new),
        MAX_NODE_DEPTH("maxNodeDepth", XMLThreatProtectors.NodeDepthProtector::new),
        MAX_ATTRIBUTE_COUNT_PER_ELEMENT("maxAttributeCountPerElement", XMLThreatProtectors.AttributeCountProtector::new),
        MAX_NAMESPACE_COUNT_PER_ELEMENT("maxNamespaceCountPerElement", XMLThreatProtectors.NamespaceCountProtector::new),
        MAX_CHILD_COUNT("maxChildCount", XMLThreatProtectors.ChildCountProtector::new),
        MAX_TEXT_LENGTH("maxTextLength", XMLThreatProtectors.TextLengthProtector::new),
        MAX_ATTRIBUTE_VALUE_LENGTH("maxAttributeValueLength", XMLThreatProtectors.AttributeValueLengthProtector::new),
        MAX_NAMESPACE_URI_LENGTH("maxNamespaceURILength", XMLThreatProtectors.NamespaceURIProtector::new),
        MAX_COMMENT_LENGTH("maxCommentLength", XMLThreatProtectors.CommentLengthProtector::new),
        MAX_PI_TARGET_LENGTH("maxPITargetLength", XMLThreatProtectors.PITargetLengthProtector::new),
        MAX_PI_DATA_LENGTH("maxPIDataLength", XMLThreatProtectors.PIDataLengthProtector::new);

        private final String limitName;
        public final Function<Integer, ? extends ThreatProtector<XMLStreamReader>> creator;

        private XMLThreatLimit(String limitName, Function<Integer, ? extends ThreatProtector<XMLStreamReader>> creator) {
            this.limitName = limitName;
            this.creator = creator;
        }

        /**
         * Returns the camel-case name, "maxPIDataLength" for MAX_PI_DATA_LENGTH.
         */
        @Override
        public String getLimitName() {
            return limitName;
        }
    }
}
