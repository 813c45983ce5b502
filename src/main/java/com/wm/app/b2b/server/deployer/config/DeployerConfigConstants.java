/*
 * Defines, as string constants, the shared vocabulary for describing deployable assets. It covers
 * element and attribute names, asset implementation-type identifiers, file-name prefixes for
 * runtime assets, build and package property keys, namespace URIs and request parameter names. Two
 * static lists group the implementation types: one holds namespace assets such as services,
 * document types and triggers, and the other holds server runtime settings such as aliases, users
 * and ports. Nearly every value is a literal; only the namespace and repository entries and the
 * two lists are computed when the class initializes. The lists are filled once by static blocks
 * before any other code can read them.
 */
package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.acdl.AcdlConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, and the class has only the default constructor, so an instance carries
 * no state. The literal String constants are compile-time constants that the compiler copies into
 * every class that uses them, so after changing one, its users must be recompiled to see the new
 * value.
 */
public class DeployerConfigConstants
{
  /**************** TAGS **************/
  public static final String COMPOSITE_TAG = "asset_composite";
  public static final String COMPONENT_TAG = "asset";
  public static final String COMPONENTS_TAG = "components";
  public static final String SERVICE_TAG = "service";
  public static final String SERVICES_TAG = "services";
  public static final String NAME_TAG = "name";
  public static final String DISPLAY_NAME_TAG = "displayName";
  public static final String VALUE_TAG = "value";
  public static final String TARGET_NAMESPACE_TAG = "targetNamespace";
  public static final String IS_SECURE_TAG = "isSecure";
  public static final String DATA_TYPE_TAG = "data_type";
  /**
   * This value contains a dot inside one literal, unlike every other tag here.
   */
  public static final String IMPLEMENTATION_TAG = "implementation.generic";
  public static final String TYPE_TAG = "type";
  public static final String NAMESPACE_TAG = "namespace";
  /**
   * REFERENCE_TAG holds dependsOn while REFERENCES_TAG holds references, so the singular and
   * plural do not share a stem and one cannot be built from the other by adding an s.
   */
  public static final String REFERENCE_TAG = "dependsOn";
  public static final String REFERENCES_TAG = "references";
  public static final String PROPERTY_TAG = "property";
  public static final String PROPERTIES_TAG = "properties";
  public static final String BUILD_PROPERTY_TAG = "buildInfo";
  public static final String TARGET_TAG = "target";  
    
  /**************** IMPL TYPES **************/
  public static final String IMPL_TYPE_ESBPACKAGE = "ispackage";
  public static final String IMPL_TYPE_ESBCONFIGURATION = "isconfiguration";
  public static final String IMPL_TYPE_ESBSERVICE = "isservice";
  public static final String IMPL_TYPE_FLOW_SERVICE = "isflowservice";
  public static final String IMPL_TYPE_JAVA_SERVICE = "isjavaservice";
  public static final String IMPL_TYPE_C_SERVICE = "iscservice";
  public static final String IMPL_TYPE_XSLT_SERVICE = "isxsltservice";
  public static final String IMPL_TYPE_DOC_TYPE = "isdocumenttype";
  public static final String IMPL_TYPE_SPECIFICATION = "isspecification";
  public static final String IMPL_TYPE_SCHEMA = "isschema";
  public static final String IMPL_TYPE_TRIGGER = "istrigger";
  public static final String IMPL_TYPE_JMSTRIGGER = "isjmstrigger";
  public static final String IMPL_TYPE_WSCONNECTOR = "iswsconnector";
  public static final String IMPL_TYPE_WSD_PROVIDER = "iswsdprovider";
  public static final String IMPL_TYPE_WSD_CONSUMER = "iswsdconsumer";
  public static final String IMPL_TYPE_ESB_FOLDER = "isfolder";
  public static final String IMPL_TYPE_ESB_FILE = "isfile";
  /**
   * blazeruleservice lacks the is prefix yet is a member of NS_ASSETS, so code cannot rely on that
   * prefix to recognise these types.
   */
  public static final String IMPL_TYPE_BLAZE_RULE_SERVICE = "blazeruleservice";//Blaze service entry
  public static final String IMPL_TYPE_REST_RESOURCE = "isrestresource"; //REST Service Entry
  public static final String IMPL_TYPE_WEBSOCKET_ENDPOINT = "iswebsocketendpoint"; // Web Socket  Endpoint Entry
  public static final String IMPL_TYPE_GRAPHQL_ENDPOINT = "isgraphqlendpoint"; // GraphQL  Endpoint Entry
  public static final String IMPL_TYPE_SAMLSSO_CONFIG = "issamlssoconfig";// SAML SSO Config

  /**
   * Holds 17 of the implementation types above. Being final fixes only the reference: add or
   * remove calls on this public list change it for every reader in the JVM. The raw ArrayList
   * compiles with an unchecked warning but holds only the strings added below.
   */
  public static final List<String> NS_ASSETS= new ArrayList();
  /**
   * Runs once during class initialization. Static initializers run in textual order, so the list
   * already exists here. Moving this block above the field declaration would not compile, because
   * it would use the field before its declaration. The list keeps insertion order, so iteration
   * starts with isservice and ends with isgraphqlendpoint.
   */
  static
  {
    NS_ASSETS.add(IMPL_TYPE_ESBSERVICE);
    NS_ASSETS.add(IMPL_TYPE_FLOW_SERVICE);
    NS_ASSETS.add(IMPL_TYPE_JAVA_SERVICE);
    NS_ASSETS.add(IMPL_TYPE_C_SERVICE);
    NS_ASSETS.add(IMPL_TYPE_XSLT_SERVICE);
    NS_ASSETS.add(IMPL_TYPE_DOC_TYPE);
    NS_ASSETS.add(IMPL_TYPE_SPECIFICATION);
    NS_ASSETS.add(IMPL_TYPE_SCHEMA);
    NS_ASSETS.add(IMPL_TYPE_TRIGGER);
    NS_ASSETS.add(IMPL_TYPE_JMSTRIGGER);
    NS_ASSETS.add(IMPL_TYPE_WSCONNECTOR);
    NS_ASSETS.add(IMPL_TYPE_WSD_PROVIDER);
    NS_ASSETS.add(IMPL_TYPE_WSD_CONSUMER);
    NS_ASSETS.add(IMPL_TYPE_BLAZE_RULE_SERVICE);
    NS_ASSETS.add(IMPL_TYPE_REST_RESOURCE);
    NS_ASSETS.add(IMPL_TYPE_WEBSOCKET_ENDPOINT);
    NS_ASSETS.add(IMPL_TYPE_GRAPHQL_ENDPOINT);
  }
 
  /***************** RUNTIME ASSETS *****************/
  public static final String IMPL_TYPE_SCHEDULED_TASK = "istask"; 
  public static final String IMPL_TYPE_PORT = "isport"; 
  public static final String IMPL_TYPE_USER = "isuser"; 
  public static final String IMPL_TYPE_REMOTE_SERVER_ALIAS = "isremoteserveralias";
  public static final String IMPL_TYPE_JNDI_ALIAS = "isjndialias";
  public static final String IMPL_TYPE_GLOBAL_VARIABLE = "isglobalvariable";
  public static final String IMPL_TYPE_LDAP_ALIAS = "isldapdirectory";
  public static final String IMPL_TYPE_CLIENT_CERTS = "isclientcerts";
  public static final String IMPL_TYPE_JMS_ALIAS = "isjmsalias";
  public static final String IMPL_TYPE_GROUP = "isgroup";
  public static final String IMPL_TYPE_ACL = "isacl";
  public static final String IMPL_TYPE_JDBCPOOL_ALIAS = "isjdbcpoolalias";
  public static final String IMPL_TYPE_JDBCDRIVER_ALIAS = "isjdbcdriveralias";
  public static final String IMPL_TYPE_JDBCFUNCTION_ALIAS = "isjdbcfunctionalalias";
  public static final String IMPL_TYPE_EXTENDED_SETTING = "isproperty";
  public static final String IMPL_TYPE_KEYSTORE_ALIAS = "iskeystorealias";
  public static final String IMPL_TYPE_SAMLISSUERS = "issamlissuer";
  public static final String IMPL_TYPE_TRUSTSTORE_ALIAS = "istruststorealias";
  public static final String IMPL_TYPE_BROKER = "isbrokersettings";
  public static final String IMPL_TYPE_WEBSERVICE_ENDPOINT_ALIAS = "iswebserviceendpointalias";
  public static final String IMPL_TYPE_URL_ALIAS = "isurlalias";
  public static final String IMPL_TYPE_CERTIFICATE_SETTINGS = "iscertificatesettings";
  public static final String IMPL_TYPE_PROXY_SERVER_ALIAS = "isproxyserveralias";
  public static final String IMPL_TYPE_PROXY_SERVER_BYPASS = "isproxyserverbypass";
  public static final String IMPL_TYPE_WSPOLICY = "iswspolicy";
  public static final String IMPL_TYPE_CACHE_MANAGER = "iscachemanager";
  public static final String IMPL_TYPE_PARSING = "isparsing";
  public static final String IMPL_TYPE_SFTP_SERVER_ALIAS = "issftpserveralias";
  public static final String IMPL_TYPE_SFTP_USER_ALIAS = "issftpuseralias";
  public static final String IMPL_TYPE_CSRF_GUARD = "iscsrfguardconfig";
  public static final String IMPL_TYPE_ENTERPRISE_GATEWAY_RULES = "isenterprisegatewayrules";
  public static final String IMPL_TYPE_QUIESCE = "isquiescesettings";
  public static final String IMPL_TYPE_RELIABLE_MESSAGING = "isreliablemessaging";
  public static final String IMPL_TYPE_FILEACCESS_CONTROL = "isfileaccesscontrol";
  public static final String IMPL_TYPE_KERBEROS_SETTINGS = "iskerberosconfig";
  public static final String IMPL_TYPE_REGISTRY_ALIAS = "isregistryalias";
  public static final String IMPL_TYPE_EMAIL_NOTIFICATION = "isemailnotification";
  public static final String IMPL_TYPE_MQTT_ALIAS = "ismqttalias";
  public static final String IMPL_TYPE_MESSAGING_ALIAS = "isumalias";
  public static final String IMPL_TYPE_STATS_DATA_COLLECTOR_SETTINGS = "isstatsdatacollectorconfig";
  public static final String IMPL_TYPE_INTEGRATION_LIVE_SETTINGS = "iswmcloudsettings";
  public static final String IMPL_TYPE_INTEGRATION_LIVE_ACCOUNT = "iswmcloudaccount";
  public static final String IMPL_TYPE_INTEGRATION_LIVE_APPLICATION = "iswmcloudapplication";
  
  /**
   * The JWT, password and account-locking settings are grouped apart here, but they are still
   * runtime types and are added to the same list.
   */
  public static final String IMPL_TYPE_JWT_TRUSTED_ISSUERS = "isjwttrustedissuers";
  public static final String IMPL_TYPE_JWT_ISSUER_CERT_MAPPINGS = "isjwtissercertificatemappings";
  public static final String IMPL_TYPE_JWT_ISSUER_SKEW_MAPPINGS = "isjwtissuerskewmappings";
  public static final String IMPL_TYPE_JWT_GLOBAL_CLAIMS_SETTINGS = "isjwtglobalclaimsettings";
  public static final String IMPL_TYPE_PASSWORD_EXPIRATION_SETTINGS = "ispasswordexpirationsettings";  
  public static final String IMPL_TYPE_ACCOUNT_LOCKING_SETTINGS = "isaccountlockingsettings";
  public static final String IMPL_TYPE_STREAMING_ALIAS = "isstreamingalias";
  public static final String IMPL_TYPE_STREAMING_ALIAS_SPEC = "isstreamingaliasspec";
  public static final String IMPL_TYPE_HTTP_PORT = "httpListener";
  public static final String IMPL_TYPE_HTTPS_PORT = "httpsListener";
  
  /**
   * Ends up with 53 entries, one for each runtime constant declared above. A new runtime type
   * needs both a constant and an add call in the block below; otherwise contains returns false for
   * it.
   */
  public static final List<String> RUNTIME_ASSETS = new ArrayList();
  /**
   * The add order differs from the declaration order. For example, the email notification type is
   * declared before the MQTT and messaging aliases but is added after them, so code must not
   * assume that list positions follow the declarations.
   */
  static
  {
    RUNTIME_ASSETS.add(IMPL_TYPE_SCHEDULED_TASK);
    RUNTIME_ASSETS.add(IMPL_TYPE_PORT);
    RUNTIME_ASSETS.add(IMPL_TYPE_USER);
    RUNTIME_ASSETS.add(IMPL_TYPE_REMOTE_SERVER_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JNDI_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_GLOBAL_VARIABLE);
    RUNTIME_ASSETS.add(IMPL_TYPE_LDAP_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_CLIENT_CERTS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JMS_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_GROUP);
    RUNTIME_ASSETS.add(IMPL_TYPE_ACL);
    RUNTIME_ASSETS.add(IMPL_TYPE_JDBCPOOL_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JDBCDRIVER_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JDBCFUNCTION_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_EXTENDED_SETTING);
    RUNTIME_ASSETS.add(IMPL_TYPE_KEYSTORE_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_SAMLISSUERS);
    RUNTIME_ASSETS.add(IMPL_TYPE_TRUSTSTORE_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_BROKER);
    RUNTIME_ASSETS.add(IMPL_TYPE_WEBSERVICE_ENDPOINT_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_URL_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_CERTIFICATE_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_PROXY_SERVER_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_PROXY_SERVER_BYPASS);
    RUNTIME_ASSETS.add(IMPL_TYPE_WSPOLICY);
    RUNTIME_ASSETS.add(IMPL_TYPE_CACHE_MANAGER);
    RUNTIME_ASSETS.add(IMPL_TYPE_PARSING);
    RUNTIME_ASSETS.add(IMPL_TYPE_SFTP_SERVER_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_SFTP_USER_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_CSRF_GUARD);
    RUNTIME_ASSETS.add(IMPL_TYPE_ENTERPRISE_GATEWAY_RULES);
    RUNTIME_ASSETS.add(IMPL_TYPE_QUIESCE);
    RUNTIME_ASSETS.add(IMPL_TYPE_RELIABLE_MESSAGING);
    RUNTIME_ASSETS.add(IMPL_TYPE_FILEACCESS_CONTROL);
    RUNTIME_ASSETS.add(IMPL_TYPE_KERBEROS_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_REGISTRY_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_INTEGRATION_LIVE_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_INTEGRATION_LIVE_ACCOUNT);
    RUNTIME_ASSETS.add(IMPL_TYPE_INTEGRATION_LIVE_APPLICATION);
    
    RUNTIME_ASSETS.add(IMPL_TYPE_JWT_TRUSTED_ISSUERS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JWT_ISSUER_CERT_MAPPINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JWT_ISSUER_SKEW_MAPPINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_JWT_GLOBAL_CLAIMS_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_PASSWORD_EXPIRATION_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_ACCOUNT_LOCKING_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_MQTT_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_MESSAGING_ALIAS);    
    RUNTIME_ASSETS.add(IMPL_TYPE_EMAIL_NOTIFICATION);
    RUNTIME_ASSETS.add(IMPL_TYPE_STATS_DATA_COLLECTOR_SETTINGS);
    RUNTIME_ASSETS.add(IMPL_TYPE_STREAMING_ALIAS);
    RUNTIME_ASSETS.add(IMPL_TYPE_STREAMING_ALIAS_SPEC);
    RUNTIME_ASSETS.add(IMPL_TYPE_HTTP_PORT);
    RUNTIME_ASSETS.add(IMPL_TYPE_HTTPS_PORT);
  }
   /******************* RUNTIME ASSET FILE PREFIXES *****************/
  public static final String USER_NAME_PREFIX = "User";
  public static final String JNDI_ALIAS_NAME_PREFIX = "JNDIAlias";
  public static final String GLOBAL_VARIABLE_PREFIX = "GlobalVariable";
  public static final String LDAP_DIR_NAME_PREFIX = "LDAPDirectoryName"; 
  public static final String CLIENT_CERT_NAME_PREFIX = "ClientCert";
  public static final String JMS_ALIAS_NAME_PREFIX = "JMSAlias";
  public static final String REMOTE_SERVER_ALIAS_NAME_PREFIX = "RemoteServerAlias";
  public static final String PORT_NAME_PREFIX = "Port";
  /**
   * PORT_NAME_ALIAS sits among the prefixes and starts with the same text as PORT_NAME_PREFIX. As
   * a result, a startsWith check on Port matches both Port and PortAlias names, so the longer
   * value must be tested first to tell them apart.
   */
  public static final String PORT_NAME_ALIAS = "PortAlias"; 
  public static final String ACL_NAME_PREFIX = "Acl"; 
  public static final String GROUP_NAME_PREFIX = "Group";
  public static final String JDBCPOOL_NAME_PREFIX = "JDBCPoolAlias";
  public static final String JDBCDRIVER_NAME_PREFIX = "JDBCDriverAlias";
  public static final String JDBCFUNCTION_NAME_PREFIX = "JDBCFunctionalAlias";
  public static final String SCHEDULED_TASK_NAME_PREFIX = "Task";
  public static final String EXTENDED_SETTINGS_NAME_PREFIX = "ISProperty";
  public static final String PACKAGE_NAME_PREFIX = "ISPackage";
  public static final String KEYSTORE_ALIAS_NAME_PREFIX = "KeystoreAlias";
  public static final String TRUSTSTORE_ALIAS_NAME_PREFIX = "TruststoreAlias";
  public static final String SAMLISSUER_PREFIX = "SAMLIssuer";
  public static final String BROKER_NAME_PREFIX = "Broker";
  public static final String METADATA_PREFIX = "ISMetadata";
  public static final String WEBSERVICE_ENDPOINT_ALIAS_NAME_PREFIX = "WebserviceEndpointAlias";
  public static final String PROXY_SERVER_ALIAS_NAME_PREFIX = "ProxyServerAlias";
  public static final String PROXY_SERVER_BYPASS_NAME_PREFIX = "ProxyServerBypass"; 
  public static final String URL_ALIAS_NAME_PREFIX =  "URLAlias";
  public static final String CERTIFICATE_SETTINGS_ALIAS_NAME_PREFIX = "CertificateSettingsAlias";
  public static final String WSPOLICY_PREFIX = "WSPolicy";
  public static final String CACHE_MANAGER_PREFIX = "CacheManager";
  public static final String PARSING_PREFIX = "Parsing";
  public static final String SFTP_SERVER_ALIAS_PREFIX = "SFTPServerAlias";
  public static final String SFTP_USER_ALIAS_PREFIX = "SFTPUserAlias";
  public static final String CSRF_GUARD_PREFIX = "CSRFGuardConfig";
  public static final String ENTERPRISE_GATEWAY_PREFIX = "EnterpriseGatewayConfig";
  public static final String QUIESCE_NAME_PREFIX = "Quiesce";
  public static final String KERBEROS_SETTINGS_PREFIX = "KerberosConfig";
  public static final String REGISTRY_ALIAS_NAME_PREFIX = "RegistryAlias";
  public static final String JWT_GLOBAL_SETTINGS_PREFIX = "JWTGlobalSettings";
  public static final String JWT_TRUSTED_ISSUER_PREFIX = "JWTTrustedIssuer";
  public static final String JWT_ISSUER_CERTIFICATE_MAPPING_PREFIX = "JWTIssuerCertificateMapping";
  public static final String JWT_ISSUER_SKEW_MAPPING_PREFIX = "JWTIssuerSkewMapping";
  public static final String PASSWORD_EXPIRATION_SETTINGS_PREFIX = "PasswordExpirationSettings";
  public static final String ACCOUNT_LOCKING_SETTINGS_PREFIX = "AccountLockingSettings";
  public static final String EMAIL_NOTIFICATION_PREFIX = "EmailNotification";
  public static final String STATS_DATA_COLLECTOR_SETTINGS_PREFIX = "StatisticsDataCollector";

  /**
   * The messaging alias prefix is UMAlias, while its implementation type is isumalias; the two
   * differ in case and in the is prefix, so neither can be derived from the other.
   */
  public static final String MQTT_ALIAS_NAME_PREFIX = "MQTTAlias";
  public static final String MESSAGING_ALIAS_NAME_PREFIX = "UMAlias";

  /**
   * These three prefixes begin in lowercase, while every other prefix in this group begins in
   * uppercase, so callers must not normalise case when building or matching file names.
   */
  public static final String INTEGRATION_LIVE_SETTINGS_PREFIX = "wmCloudSettings";
  public static final String INTEGRATION_LIVE_ACCOUNT_PREFIX = "wmCloudAccount";
  public static final String INTEGRATION_LIVE_APPLICATON_PREFIX = "wmCloudApplication";
  public static final String RELIABLE_MESSAGING_PREFIX = "ReliableMessagingConfig";
  public static final String FILEACCESS_CONTROL_PREFIX = "FileAccessControlConfig";
  /**************** BUILD PROPERTIES STUFF **************/
  public static final String MINIMUM_TARGET_VERSION_PROP_NAME = "MinimumTargetRuntimeVersion";
  public static final String BUILD_TIMESTAMP_PROP_NAME = "BuildTimestamp";
  public static final String BUILD_VERSION_PROP_NAME = "BuildVersion";
  public static final String BUILD_VERSION_PROP_NAME_NEW = "build.version";
  public static final String RUNTIME_VERSION_ATTRIB_NAME = "runtimeVersion";

  /**************** ACDL/package namespace STUFF **************/
  public static final String ACDL_NS = "http://namespaces.talrero.com/acdl/1.0";
  public static final String OLD_ACDL_NS = "http://namespaces.softwareag.com/acdl/1.0";
  /**
   * Not a compile-time constant: the value comes from calling getFullNs on the IS member of the
   * AcdlConstants.SAGApplicationNs enum during class initialization. Callers read it at run time
   * instead of having it copied in, and the first access loads that enum.
   */
  public static final String ESB_NS = AcdlConstants.SAGApplicationNs.IS.getFullNs();
  public static final String OLD_ESB_NS = "http://namespaces.softwareag.com/webMethods/IS";
  /**
   * Enum name() returns the constant's declared identifier, so ESB_NAME and REPOSITORY_FOLDER both
   * hold IS and always stay equal.
   */
  public static final String ESB_NAME =  AcdlConstants.SAGApplicationNs.IS.name();
 
  public static final String REPOSITORY_FOLDER = AcdlConstants.SAGApplicationNs.IS.name();

  /************* mDeploy stuff **********************/
  public static final String CREATE_ACL_PKG_CNF_FILE = "createAclPkgCnfFile";
  public static final String DESIGN_ASSETS = "design";
  public static final String RUN_ASSETS = "run";
  public static final String ALL_ASSETS = "all";
  
  /**
   * Package property keys are readable phrases with spaces, such as Build Number and Minimum
   * Version of JVM, so lookups must match their exact spacing and capitalization.
   */
  public static final String PACKAGE_PROP_VERSION = "Version";
  public static final String PACKAGE_PROP_DESCR = "Description";
  public static final String PACKAGE_PROP_BUILD_NUM = "Build Number";
  public static final String PACKAGE_PROP_PATCH_NUM = "Previous Patches Included";
  public static final String PACKAGE_PROP_JVM_VERSION = "Minimum Version of JVM";
  public static final String PACKAGE_PROP_TARGET_PACKAGE_VERSION = "Version of Target Package";

  /**
   * The source and target server keys differ only in their second word, Source or Target, which
   * makes them easy to mix up when edited by hand.
   */
  public static final String PACKAGE_PROP_SRC_SERVER_VERSION = "Version of Source Integration Server";
  public static final String PACKAGE_PROP_TARGET_SERVER_VERSION = "Version of Target Integration Server";
  

  /************REST stuff starts here**********/
  // REST param
  public static final String ID_PARAM = "id";
  public static final String TYPE_PARAM = "type";
  public static final String NAME_PARAM = "name";
  public static final String PARENT_ID_PARAM = "parentId";
  public static final String COMPOSITE_NAME_PARAM = "compositeName";
  public static final String COMPOSITE_TYPE_PARAM = "compositeType";
  public static final String PATH_NAME_PARAM = "path";
  public static final String VERSION_PARAM = "version";
  public static final String STATUS_PARAM = "status";
  /**
   * streamingAlias and streamingAliasSpec differ in case and prefix from the implementation types
   * isstreamingalias and isstreamingaliasspec, so a parameter value cannot be compared directly
   * with an implementation type.
   */
  public static final String STREAMING_ALIAS = "streamingAlias";
  public static final String STREAMING_ALIAS_SPEC = "streamingAliasSpec";
  /**
   * http and https differ from the listener implementation types httpListener and httpsListener,
   * so an equality check between the two groups never succeeds.
   */
  public static final String HTTP_LISTENER_ALIAS = "http";
  public static final String HTTPS_LISTENER_ALIAS = "https";
}
