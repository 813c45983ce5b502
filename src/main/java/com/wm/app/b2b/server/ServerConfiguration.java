/*
 * Supplies the server's built-in configuration defaults and tracks which parameter keys only take
 * effect after a restart. getDefaults copies the DEFAULTS table into a key-sorted map and adds
 * DEFAULTS_MSC rows when the microservice license check reports Valid. It then applies overrides
 * for this host and install: encodings on OS/390, a SAML resolver URL read from portparams.xml,
 * and an absolute javac path when the install root has a jvm entry. saveDefault writes that map to
 * the server.cnf file of a given root directory. The restart set is filled once by a static
 * initializer, can grow through addParameterRequiringRestart, and is read by isRestartRequired and
 * checkUpdatedParameters.
 */
package com.wm.app.b2b.server;

import com.talrero.is.net.IPAddressUtil;
import com.wm.app.b2b.server.emailNotification.EmailNotificationConstants;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.app.b2b.server.lic.MicroServiceLicenseValidationResult;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.util.metering.MeteringAgentDiagnosticCheck;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.app.store.impl.TSMessageStore;
import com.wm.lang.ns.DependencyManager;
import com.wm.util.Config;
import com.wm.util.SortedPropertiesWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Default server configuration values and the set of parameters whose
 * change requires a server restart.
 */
public final class ServerConfiguration {

    // Constants
    private static final String SERVER_CONFIG_FILENAME = "server.cnf";
    /**
     * Used as the first argument to Config.getProperty in checkUpdatedParameters, the lookup
     * against which each submitted restart-listed value is compared.
     */
    private static final String DEFAULT_VALUE_EMPTY = "";
    /**
     * Package-private rather than private, so other classes in this package can read it. Its text
     * matches the "none" literal the table uses for entries such as SMTP transport security and
     * several HTTP security header defaults.
     */
    static final String DEFAULT_VALUE_NONE = "none";
    /**
     * Named literal for a boolean default. Table rows that write "false" or String.valueOf(false)
     * inline are not tied to this constant, so editing it changes only code that names it.
     */
    private static final String DEFAULT_VALUE_FALSE = "false";
	private static final String DEFAULT_VALUE_TRUE = "true";
    /**
     * Zero as text. Table rows such as the stats and audit logFilesToKeep defaults write "0"
     * inline instead, so they do not follow this constant.
     */
    private static final String DEFAULT_VALUE_ZERO = "0";
    private static final String DEFAULT_VALUE_TWENTY = "20";
    private static final String DEFAULT_VALUE_THIRTY = "30";
    private static final String DEFAULT_VALUE_FIFTY = "50";
    private static final String DEFAULT_VALUE_DEFAULT = "default";
    /**
     * Fallback host for the SAML resolver URL. getMwSSamlResolverURL uses it when portparams.xml
     * has no MwSHost, when MwSHost is blank, or when reading the file throws.
     */
    private static final String DEFAULT_VALUE_LOCALHOST = "localhost";
    /**
     * Same text as the inline "UTF-8" defaults for watt.server.logEncoding and netEncoding. On
     * OS/390, getDefaults replaces both anyway: netEncoding becomes 8859_1 and logEncoding becomes
     * the JVM file.encoding property.
     */
    private static final String DEFAULT_VALUE_UTF8 = "UTF-8";
    private static final String DEFAULT_VALUE_10K = "10000";
    private static final String DEFAULT_VALUE_30K = "30000";
    /**
     * Default for watt.server.cache.prefetchUser in the table. That key is also restart-listed, so
     * a new value is reported by checkUpdatedParameters as needing a restart.
     */
    private static final String DEFAULT_VALUE_ADMINISTRATOR = "Administrator";

    /**
     * Public key names let other classes share the exact strings used here. This one gets the
     * default "false" from the table and is not restart-listed, so changes to it are never
     * reported by checkUpdatedParameters.
     */
    public static final String ADMINAPI_LOG_CLIENT_ERRORS = "watt.adminapi.log.clientErrors";
    /**
     * Default "false" in the table. The key is not in the restart set, so isRestartRequired
     * returns false for it.
     */
    public static final String ADMINAPI_RETURN_EXCEPTION = "watt.adminapi.returnExceptions";
    /**
     * Default empty string in the table. The static initializer adds the same key as a literal
     * rather than through this constant, so changing the constant's text also needs that literal
     * changed, or isRestartRequired stops matching it.
     */
    public static final String SELECT_EXECUTE_SERVICE_USER_ADAPTER_LIST = "watt.art.synchronousNotification.selectExecuteUser";
    /**
     * Default "-1" in the table. Like the constant above, it is restart-listed through a literal
     * copy of the key text, so both must be kept identical.
     */
    public static final String TRANSACTION_MANAGER_TIMEOUT_PROPERTY_KEY = "watt.art.tmgr.timeout";
    /**
     * No DEFAULTS row uses this key and the restart set does not contain it. getDefaults therefore
     * returns no entry for it, and isRestartRequired returns false.
     */
    public static final String WM_PACKAGES_DELETION_ALLOW = "watt.server.package.allowSystemPackageDeletion";
    /**
     * Default "false" comes from the table. The key is not restart-listed, so a change to it is
     * not reported by checkUpdatedParameters.
     */
    public static final String DISABLE_SOAP_REQ_HDR_VALIDATION = "watt.server.soap.disableRequestHeaderValidation";
    /**
     * Default "15" in the table, held as text like every default here. Code that needs a number
     * must parse it.
     */
    public static final String REF_DATA_MAX_FILE_SIZE_IN_MB = "watt.server.referenceData.maxFileSize";
    /**
     * Has no table default and is not restart-listed, so the map from getDefaults holds no entry
     * for this key.
     */
    public static final String WATT_EDGE_BASIC_AUTH = "watt.edge.basicAuth";
    /**
     * Default "false" in the table. The restart set contains this key as a literal string, so a
     * changed value is reported as needing a restart.
     */
    public static final String DISABLE_RDNS_LOOKUP_GLOBAL = "watt.server.ipaccess.disableRDNSLookup.global";
    /**
     * Default empty string in the table. It is restart-listed by literal, as the global switch
     * above is.
     */
    public static final String DISABLE_RDNS_LOOKUP_ON_PORTS = "watt.server.ipaccess.disableRDNSLookup.ports";
    public static final String MANAGE = "manage";
    /**
     * Default "false" in the table. It is also restart-listed through a literal copy of this key
     * text.
     */
    public static final String DISABLE_SYSTEM_PROXY_PROPS = "watt.server.disableSystemProperty.HPROXY";
    /**
     * Has neither a table default nor a place in the restart set, so both getDefaults and
     * isRestartRequired ignore it.
     */
    public static final String ENFORCE_ACL_GROUP_ASSOCIATION_FOR_ASSET_BUILD = "watt.server.asset.build.enforceAclGroupAssociation";



    /**
     * Default values of the server configuration properties.
     *
     * Each entry is a 2-element array in the form
     *     { "property.name", "default value" }
     */
	private static final String[][] DEFAULTS =
	{
		{ ADMINAPI_LOG_CLIENT_ERRORS                                  , "false" },
		{ ADMINAPI_RETURN_EXCEPTION                                   , "false" },
		{ "watt.config.systemProperties"                              , "mail.imap.partialfetch=true" },
		{ TSMessageStore.LOG_EXCPTN_PROP                              , "false" },
		{ "watt.server.usejavaregex"                                  , "false" },
		{ "watt.core.template.enableSecureUrlRedirection"             , "true" },
		{ "watt.core.validation.maxErrors"                            , "1" },
		{ "watt.core.validation.ignoreContent"                        , "false" },
		{ "watt.core.validation.validationEnabled"                    , "true" },
		{ "watt.core.datatype.patternMatcherPool.minSize"             , "10" },
		{ "watt.core.datatype.patternMatcherPool.maxSize"             , "50" },
		{ "watt.core.datatype.patternMatcherPool.delayFill"           , "false" },
		{ "watt.core.xml.GeneralEntitiesExpansionLimit"               , "100" },
		{ "watt.core.schema.validateIncomingXSD"                      , "true" },
		{ "watt.core.template.enableFilterHtml"                       , "true" },
		{ "watt.core.brokerCoder.wireFormat"                          , "3" },
		{ "watt.core.brokerTypeCoder.verbose"                         , "false" },
		{ "watt.core.generatedTypeName.localName.prefix"              , "__" },
		{ "watt.core.generatedTypeName.namespaceName.authority"       , "localhost" },
		{ "watt.core.schema.generateSubstitutionGroups"               , "false" },
		{ "watt.core.schema.generateAllTypeDocuments"                 , "false" },
		{ "watt.core.schema.createSchema.omitXSDAny"                  , "true" },
		{ "watt.core.schema.anonymousCyclicExtensionDepth"            , "3" },
		{ "watt.core.template.compatibleScope"                        , "false" },
		{ "watt.core.validation.multipleRoot"                         , "true" },
		{ "watt.core.xsd.useGeneratedURIForCreateXSD"                 , "false" },
		{ "watt.core.xsd.useGeneratedURIForNonRPC"                    , "true" },
		{ "watt.core.xsd.useKnownSchemaLocation"                      , "true" },
		{ "watt.core.xml.allowedExternalEntities"                     , "" },
		{ "watt.core.xml.expandGeneralEntities"                       , "true" },
		{ "watt.core.xml.loadExternalEntities"                        , "false" },
		{ "watt.core.validation.w3cConformant"                        , "false" },
		{ "watt.core.validation.skipMandatoryFields"                  , "false" },
		{ "watt.core.nodeIterator.retainFailures"                     , "false" },
		{ "watt.core.validation.skipAbsentStarBody"                   , "false" },
		{ "watt.debug.layout"                                         , "legacy" },
		{ "watt.debug.logfile"                                        , "logs/server.log" },
		{ "watt.debug.level"                                          , "Info" },
		{ "watt.debug2.logstringfile"                                 , "lib\\logstr.txt" },
		{ "watt.server.control.controlledDeliverToTriggers.pctMaxThreshold", Integer.toString(90) },
		{ "watt.server.createPackage.ignorePattern"                   , "" },
		{ "watt.server.date.suppressPatternError"                     , "false" },
		{ "watt.server.email.from"                                    , "" },
		{ "watt.server.fileEncoding"                                  , "" },
		{ "watt.server.xml.encoding"                                  , "" },
		{ "watt.server.logEncoding"                                   , "UTF-8" },
		{ "watt.server.netEncoding"                                   , "UTF-8" },
		{ "watt.server.ftp.usecommandip"                              , "false" },
		{ "watt.server.logs.dateStampTimeZone"                        , "" },
		{ "watt.server.audit.file.fieldDelimiter"                     , "" },
		{ "watt.server.audit.file.recordDelimiter"                    , "" },
		{ "watt.server.audit.stdout.fieldDelimiter"                   , "||" },
		{ "watt.server.audit.stdout.recordDelimiter"                  , "&&" },
		{ "watt.server.audit.journal.truncated"                       , "Info" },
		{ "watt.server.noAccessURL"                                   , "" },
		{ "watt.server.noObjectURL"                                   , "" },
		{ "watt.server.SoapRPC.useSecondaryType"                      , "false" },
		{ "watt.server.storage.addKeyToStoreIfNotPresent"             , "false" },
		{ "watt.server.ns.synchronized"                               , "false" },
		{ "watt.server.audit.disableInternalServerConnectionSuccessLogging", "false" },
		{ "watt.server.key"                                           , "" },
		{ "watt.server.response.displayISErrorCode"                   , "true" },
		{ "watt.server.port"                                          , "5555" },
		{ "watt.server.securePort"                                    , "5543" },
		{ "watt.server.licenses"                                      , "1" },
		{ DependencyManager.DEPENDENCY_MANAGER_ENABLE_WATT            , DependencyManager.DEPENDENCY_MANAGER_ENABLE_WATT_DEFAULT },
		{ "watt.server.stats.packages.exclude"                        , "Wm*" },
		{ "watt.server.stats.pollTime"                                , "60" },
		{ "watt.server.stats.logfile"                                 , "logs/stats.csv" },
		{ "watt.server.stats.logfile.csv"                             , "true" },
		{ "watt.server.smtpServer"                                    , "" },
		{ "watt.server.statsLogRotateInterval"                        , "1440" },
		{ "watt.server.stats.clearStatsOnLogRotate"                   , "false" },
		{ "watt.server.statisticsDataCollector.jvmStats.startSecs"    , "0" },
		{ "watt.server.statisticsDataCollector.includeTimeSeriesData" , "true" },
		{ "watt.server.statisticsDataCollector.removal.rows"          , "4h" },
		{ "watt.server.statisticsDataCollector.removal.interval"      , "4" },
		{ "watt.server.stats.logFilesToKeep"                          , "0" },
		{ "watt.server.stats.logRotateSize"                           , "" },
		{ "watt.server.smtpServerPort"                                , "" },
		{ "watt.server.smtp.userName"                                 , "" },
		{ "watt.server.smtpTransportSecurity"                         , "none" },
		{ "watt.server.smtpTrustStoreAlias"                           , "" },
		{ "watt.server.ssl.trustStoreAlias"                           , "" },
		{ "watt.server.ssl.keyStoreAlias"                             , "" },
		{ "watt.server.errorMail"                                     , "" },
		{ "watt.server.serviceMail"                                   , "" },
		{ "watt.server.txMail"                                        , "" },
		{ "watt.server.tx.heuristicFailRetry"                         , "true" },
		{ "watt.server.tx.sweepTime"                                  , "60" },
		{ "watt.server.tx.cluster.lockTimeoutMillis"                  , "100" },
		{ "watt.server.tx.cluster.lockBreakSecs"                      , "120" },
		{ "watt.server.clientTimeout"                                 , "10" },
		{ "watt.server.clientTimeoutRedirect"                         , "false" },
		{ "watt.server.cache.flushMins"                               , "10" },
		{ "watt.server.cache.gcMins"                                  , "60" },
		{ "watt.server.cache.jsr107.className"                        , "" },
		{ "watt.server.cache.jsr107.configFileName"                   , "" },
		{ "watt.server.serviceResults.jsr107.cache"                   , "" },
		{ "watt.server.serviceResults.cache.storeType"                , "ehcache" },
		{ "watt.server.services.cache.storeType"                      , "ehcache" },
		{ "watt.server.services.cache.jsr107.operation"               , "" },
		{ "watt.server.cache.maxEntriesInCache"                       , String.valueOf(-1L) },
		{ "watt.server.serviceResults.cacheManager"                   , "" },
		{ "watt.server.serviceResults.cache"                          , "" },
		{ "watt.server.serviceResults.cache.encode"                   , "false" },
		{ "watt.server.serviceResults.cache.strict"                   , "false" },
		{ "watt.server.serviceResults.returnDeclaredOutputOnly"       , "false" },
		{ "watt.server.defaultContentHandler"                         , "true" },
		{ "watt.server.requestCerts"                                  , "false" },
		{ "watt.server.ftpConnect.message"                            , "true" },
		{ "watt.server.ftpLogin.message"                              , "true" },
		{ "watt.server.ftpSystem.message"                             , "true" },
		{ "watt.server.userFtpRootDir"                                , "userFtpRoot" },
		{ "watt.server.login.userFtpDir"                              , "false" },
		{ "watt.server.serverlogQueueSize"                            , "8192" },
		{ "watt.server.email.waitForServiceCompletion"                , "false" },
		{ "watt.server.illegalNSChars"                                , "?'- #&@^!%*:$./\\`;,~+=)(|}{][><\"" },
		{ "watt.server.illegalUserChars"                              , "\"\\<&" },
		{ "watt.server.enablePasswordChange"                          , "true" },
		{ "watt.server.password.minLength"                            , "8" },
		{ "watt.server.password.minUpperChars"                        , "0" },
		{ "watt.server.password.minLowerChars"                        , "0" },
		{ "watt.server.password.minDigits"                            , "0" },
		{ "watt.server.password.minSpecialChars"                      , "0" },
		{ "watt.server.threadPool"                                    , "75" },
		{ "watt.server.threadPoolMin"                                 , "10" },
		{ "watt.server.thread.aging.limit"                            , "60" },
		{ "watt.server.thread.usage.limit"                            , "1000" },
		{ "watt.server.compile"                                       , "javac -classpath {0} -d {1} {2}" },
		{ "watt.server.compile.unicode"                               , "javac -encoding Unicode -classpath {0} -d {1} {2}" },
		{ "watt.server.compile.readFromStdErr"                        , "true" },
		{ "watt.server.email.charset"                                 , "utf-8" },
		{ "watt.server.SOAP.directive"                                , "soap" },
		{ "watt.server.SOAP.validateSOAPMessage"                      , "true" },
		{ "watt.server.SOAP.useMultiReference"                        , "true" },
		{ "watt.server.SOAP.hideEPRHostInFault"                       , "false" },
		{ "watt.server.SOAP.identifyISGeneratedWSDL"                  , "true" },
		{ "watt.server.SOAP.pre82WSD.ignoreVersionMismatch"           , "false" },
		{ "watt.server.SOAP.default.endpointHTTP"                     , "" },
		{ "watt.server.SOAP.default.endpointHTTPS"                    , "" },
		{ "watt.server.dateStampFmt"                                  , "yyyy-MM-dd HH:mm:ss z" },
		{ "watt.server.control.maxPersist"                            , "500000" },
		{ "watt.server.control.maxPublishOnSuccess"                   , "50000" },
		{ "watt.server.diagnostic.logperiod"                          , Integer.toString(6) },
		{ "watt.server.diagnostic.logFiles.maxMB"                     , Integer.toString(250) },
		{ "watt.server.diagnostic.tabular"                            , "true" },
		{ "watt.server.broker.producer.multiclient"                   , "1" },
		{ "watt.server.broker.replyConsumer.fetchSize"                , "5" },
		{ "watt.server.broker.replyConsumer.multiclient"              , "1" },
		{ "watt.server.broker.replyConsumer.sweeperInterval"          , "30000" },
		{ "watt.server.brokerTransport.dur"                           , "60" },
		{ "watt.server.brokerTransport.max"                           , "60" },
		{ "watt.server.brokerTransport.ret"                           , "3" },
		{ "watt.server.idr.reaperInterval"                            , "10" },
		{ "watt.server.invoke.maxRetryPeriod"                         , String.valueOf(15000) },
		{ "watt.server.tspace.location"                               , "" },
		{ "watt.server.tspace.max"                                    , String.valueOf(52428800) },
		{ "watt.server.ldap.doNotBind"                                , "false" },
		{ "watt.server.ldap.extendedMessages"                         , "false" },
		{ "watt.server.ldap.extendedProps"                            , "" },
		{ "watt.server.allowDirective"                                , "" },
		{ "watt.server.BrokerDocSync.LockRetries"                     , "5" },
		{ "watt.server.cache.prefetchUser"                            , DEFAULT_VALUE_ADMINISTRATOR },
		{ "watt.server.cgi.cache"                                     , "false" },
		{ "watt.server.cgi.unicode"                                   , "false" },
		{ "watt.server.checkAclsInternally"                           , "false" },
		{ "watt.server.removeDefaultMWSRolesInISACL"                  , "false" },
		{ "watt.server.cluster.aware"                                 , "false" },
		{ "watt.server.cluster.SessTimeout"                           , "60" },
		{ "watt.server.cluster.node.displayName"                      , "" },
		{ "watt.server.cluster.action.errorOnStartup"                 , "standalone" },
		{ "watt.server.cluster.aliasList"                             , "" },
		{ "watt.server.commonmessaging.connection.retryPeriod"        , "20" },
		{ "watt.server.commonmessaging.trigger.reuseSession"          , "false" },
		{ "watt.server.commonmessaging.trigger.stopRequestTimeout"    , "3" },
		{ "watt.server.commonmessaging.trigger.restartTaskRetryCount" , "6" },
		{ "watt.server.commonmessaging.trigger.restartTaskRetryInterval", "30" },
		{ "watt.server.compile.exitOnError"                           , "true" },
		{ "watt.server.content.type.default"                          , "application/octet-stream" },
		{ "watt.server.content.type.mappings"                         , "text/* text/xml" },
		{ "watt.server.control.controlledDeliverToTriggers.delayIncrementInterval", "2000" },
		{ "watt.server.control.controlledDeliverToTriggers.delays"    , "500,2000,3000,3500,4000,4500,5000" },
		{ "watt.server.control.freeMemoryThreshold"                   , "5" },
		{ "watt.server.control.memorySensorInterval"                  , "30000" },
		{ "watt.server.control.serverThreadThreshold"                 , "15" },
		{ "watt.server.control.threadSensorInterval"                  , "2000" },
		{ "watt.server.control.triggerInputControl.delayIncrementInterval", "10000" },
		{ "watt.server.control.triggerInputControl.delays"            , "500,1000,1500,5000" },
		{ "watt.server.cronMaxThreads"                                , "5" },
		{ "watt.server.cronMinThreads"                                , "2" },
		{ "watt.server.dashboard.api.responseTime.threshold"          , "50" },
		{ "watt.server.dashboard.diskspace.threshold"                 , "20" },
		{ "watt.server.dashboard.memory.threshold"                    , "20" },
		{ "watt.server.dashboard.service.responseTime.threshold"      , "50" },
		{ "watt.server.db.blocktimeout"                               , "-1" },
		{ "watt.server.db.connectionCache"                            , "session" },
		{ "watt.server.db.maintainminimum"                            , "false" },
		{ "watt.server.db.provider"                                   , "" },
		{ "watt.server.db.share.ISInternal"                           , "false" },
		{ "watt.server.db.testSQL"                                    , "" },
		{ "watt.server.defaultCountry"                                , "US" },
		{ "watt.server.defaultLanguage"                               , "en" },
		{ "watt.server.defaultPackage"                                , "WmAdmin" },
		{ "watt.server.dispatcher.comms.brokerPing"                   , "1800000" },
		{ "watt.server.dispatcher.comms.connectionShareLimit"         , "5" },
		{ "watt.server.dispatcher.join.reaperDelay"                   , "1800000" },
		{ "watt.server.displayDirectories"                            , "false" },
		{ "watt.server.email.processReplyEmails"                      , "false" },
		{ "watt.server.email.processReturnedEmails"                   , "false" },
		{ "watt.server.emailPortQueue"                                , "" },
		{ "watt.server.event.audit.async"                             , "true" },
		{ "watt.server.event.exception.async"                         , "true" },
		{ "watt.server.event.gd.async"                                , "true" },
		{ "watt.server.event.replication.async"                       , "true" },
		{ "watt.server.event.session.async"                           , "true" },
		{ "watt.server.event.stat.async"                              , "true" },
		{ "watt.server.event.tx.async"                                , "true" },
		{ "watt.server.event.jmsDeliveryError.async"                  , "true" },
		{ "watt.server.event.jmsRetrievalError.async"                 , "true" },
		{ "watt.server.eventMgr.maxThreads"                           , "5" },
		{ "watt.server.eventMgr.minThreads"                           , "2" },
		{ "watt.server.ftp.listingFileAge"                            , "60" },
		{ "watt.server.ftpPort"                                       , "" },
		{ "watt.server.getLastError.removeLastError"                  , "" },
		{ "watt.server.globalVariables.throwServiceException"         , "false" },
		{ "watt.server.grpc.clientCertRequired"                       , "false" },
		{ "watt.server.grpc.enable.TLS"                               , "true" },
		{ "watt.server.grpc.maxConcurrentCalls"                       , "100" },
		{ "watt.server.grpc.maxMessageSize"                           , "4194304" },
		{ "watt.server.hideRuntimeEnvironment"                        , "" },
		{ "watt.server.hostMap"                                       , "" },
		{ "watt.server.http.listRequestVars"                          , "asNeeded" },
		{ "watt.server.http.securityRealm"                            , "Integration Server" },
		{ "watt.server.http.authorizationEncoding"                    , "UTF-8" },
		{ "watt.server.http.returnException"                          , "verbose" },
		{ "watt.server.http.allowOptions"                             , "true" },
		{ "watt.server.http.uriPath.decodePlus"                       , "true" },
		{ "watt.server.http.useAcceptHeader"                          , "true" },
		{ "watt.server.http.jsonFormat"                               , "parsed" },
		{ "watt.server.http.xmlFormat"                                , "node" },
		{ "watt.server.http.x-frame-options"                          , "SAMEORIGIN" },
		{ "watt.server.http.X-Content-Type-Options"                   , "none" },
		{ "watt.server.http.X-XSS-Protection"                         , "none" },
		{ "watt.server.http.Strict-Transport-Security"                , "none" },
		{ "watt.server.http.Content-Security-Policy"                  , "none" },
		{ "watt.server.http.X-Permitted-Cross-Domain-Policies"        , "" },
		{ "watt.server.http.preserveUriReservedChars"                 , "true" },
		{ "watt.server.http.forwardHeaders"                           , "true" },
		{ "watt.server.http.forwardableHeaders"                       ,
			"x-request-id,x-b3-traceid,x-b3-spanid,x-b3-parentspanid,x-b3-sampled,x-b3-flags,x-ot-span-context" },
		{ "watt.server.http.interceptor.enabled"                      , "false" },
		{ "watt.server.http.interceptor.impl"                         , "" },
		{ "watt.server.http.interceptor.preprocess.sizeLimit"         , "-1" },
		{ "watt.server.http.interceptor.outbound.enabled"             , "false" },
		{ "watt.server.http.interceptor.outbound.impl"                , "" },
		{ "watt.server.http.header.sameSite"                          , "" },
		{ "watt.server.httplog"                                       , "false" },
		{ "watt.server.I18NLogging"                                   , "true" },
		{ "watt.server.indoubtresolver.triggerColumnSize"             , "36" },
		{ "watt.server.indoubtresolver.uuidColumnSize"                , "96" },
		{ "watt.server.invokeDirective"                               , "invoke" },
		{ "watt.server.json.allowUnquotedFieldNames"                  , "false" },
		{ "watt.server.json.decodeIntegerAsLong"                      , "true" },
		{ "watt.server.json.decodeRealAsDouble"                       , "true" },
		{ "watt.server.json.decodeNullRootAsEmpty"                    , "false" },
		{ "watt.server.json.decode.unescapeSpecialChars"              , "true" },
		{ "watt.server.json.optimizeForUniqueKeys"                    , "true" },
		{ "watt.security.CustomJavaServiceExecution"                  , "ALL" },
		{ "watt.server.json.prettyPrint"                              , "false" },
		{ "watt.server.json.decodeRealAsString"                       , "false" },
		{ "watt.server.json.encodeDateAs"                             , "" },
		{ "watt.server.json.encodeMapAsString"                        , "true" },
		{ "watt.server.json.encodeListsAndSetsAsArrays"               , "false" },
		{ "watt.server.java.unicode"                                  , "false" },
		{ "watt.server.jca.connectionPool.thresholdWaitingRequest"    , "0" },
		{ "watt.server.jca.transaction.writeRecoveryRecord"           , "true" },
		{ "watt.server.jca.transaction.rollbackOnWriteFailure"        , "true" },
		{ "watt.server.jdbc.derby.commitTolerance"                    , "150" },
		{ "watt.server.jdbc.defaultDriver"                            , "" },
		{ "watt.server.jdbc.driverList"                               , "" },
		{ "watt.server.jdbc.loginTimeout"                             , "60" },
		{ "watt.server.jdbc.moreResults"                              , "false" },
		{ "watt.server.jdbc.statementCache"                           , "false" },
		{ "watt.server.jdbcLogFile"                                   , "logs/jdbc.log" },
		{ "watt.server.jdbcLogging"                                   , "off" },
		{ "watt.server.jdbc.datadirect.spy.default"                   ,
			"SpyAttributes=(log=(file)logs/spy/${pool_alias_name}.log;logTName=yes;timestamp=yes)" },
		{ "watt.server.jdbc.datadirect.snoop.default"                 ,
			"ddtdbg.ProtocolTraceEnable=true;ddtdbg.ProtocolTraceMaxline=16;ddtdbg.ProtocolTraceLocation=logs/snoop/${pool_alias_name}.log;ddtdbg.ProtocolTraceShowTime=true" },
		{ "watt.server.jms.connection.retryPeriod"                    , "20" },
		{ "watt.server.jms.connection.monitorPeriod"                  , "45" },
		{ "watt.server.jms.connection.pingPeriod"                     , "300" },
		{ "watt.server.jms.connection.pingDestination"                , "" },
		{ "watt.server.jms.connection.update.blockingTime"            , "1000" },
		{ "watt.server.jms.connection.update.restartDelay"            , "500" },
		{ "watt.server.jms.csq.batchProcessingSize"                   , "25" },
		{ "watt.server.jms.trigger.caching.pollingInterval"           , "3000" },
		{ "watt.server.jms.trigger.concurrent.consecutiveMessageThreshold", "0" },
		{ "watt.server.jms.trigger.extendedDelay.delays"              , "0, 1000, 2000, 3000" },
		{ "watt.server.jms.trigger.extendedDelay.delayIncrementInterval", "0" },
		{ "watt.server.jms.trigger.groupTag"                          , "WMTG" },
		{ "watt.server.jms.trigger.maxDeliveryCount"                  , "100" },
		{ "watt.server.jms.trigger.reuseSession"                      , "false" },
		{ "watt.server.jms.trigger.raiseEventOnException"             , "true" },
		{ "watt.server.jms.trigger.raiseEventOnRetryFailure"          , "true" },
		{ "watt.server.jms.trigger.stopRequestTimeout"                , "3" },
		{ "watt.server.jms.trigger.monitoringInterval"                , "60" },
		{ "watt.server.jms.trigger.pooledConsumer.timeout"            , "20000" },
		{ "watt.server.jms.trigger.maxPrefetchSize"                   , "10" },
		{ "watt.server.jms.trigger.wmjms.clientIDSharing"             , "true" },
		{ "watt.server.jms.wmjms.lms.readTimeout"                     , "30000" },
		{ "watt.server.jms.producer.pooledSession.timeout"            , String.valueOf(60000) },
		{ "watt.server.soapjms.defaultMessageType"                    , "BytesMessage" },
		{ "watt.server.jndi.searchresult.maxlimit"                    , "0" },
		{ "watt.server.jndi.searchresult.pageSize"                    , "1000" },
		{ "watt.server.ldap.groupSearchFilter"                        , "" },
		{ "watt.server.http.enable"                                   , "true" },
		{ "watt.server.ldap.retryCount"                               , "5" },
		{ "watt.server.ldap.retryWait"                                , "2000" },
		{ "watt.server.ldap.DNescapeChars"                            , "\\/" },
		{ "watt.server.ldap.DNescapePairs"                            , "" },
		{ "watt.server.ldap.DNescapeURL"                              , "false" },
		{ "watt.server.ldap.DNstripQuotes"                            , "true" },
		{ "watt.server.ldap.cleanContext"                             , "false" },
		{ "watt.server.ldap.queryUsersForGroup"                       , "false" },
		{ "watt.server.loginFailureLimit"                             , "5" },
		{ "watt.server.ldap.memberInfoInGroups"                       , "true" },
		{ "watt.server.ldap.groupObjectClass"                         , "group" },
		{ "watt.server.ldap.userObjectClass"                          , "user" },
		{ "watt.server.ldap.includeOnlyActiveGroups"                  , "true" },
		{ "watt.server.ldap.checkLocalUserInLDAP"                     , "true" },
		{ "watt.server.log.shortkey"                                  , "false" },
		{ "watt.server.metadata.registry.timeout"                     , "10" },
		{ "watt.server.mbean.auditPerCall"                            , "false" },
		{ "watt.server.mon.auth"                                      , "false" },
		{ "watt.server.new.http.session.context"                      , "false" },
		{ "watt.server.ns.backupFlows"                                , "false" },
		{ "watt.server.ns.backupNodes"                                , "false" },
		{ "watt.server.ns.generateServiceManifest"                    , "false" },
		{ "watt.server.ns.hideWmRoot"                                 , "true" },
		{ "watt.server.ns.lockingMode"                                , "full" },
		{ "watt.server.ns.useServiceManifest"                         , "false" },
		{ "watt.server.ns.decodeJavaService"                          , "false" },
		{ "watt.server.ping.interval"                                 , "1000" },
		{ "watt.server.threadPool.cloudRequests"                      , "5" },
		{ "watt.server.service.blacklist"                             , "" },
		{ "watt.server.oauth.requireHTTPS"                            , "true" },
		{ "watt.server.oauth.requirePKCE"                             , "false" },
		{ "watt.server.oauth.requirePost"                             , "true" },
		{ "watt.server.oauth.authCode.expirySeconds"                  , String.valueOf(600) },
		{ "watt.server.oauth.token.defaultExpirySeconds"              , String.valueOf(3600) },
		{ "watt.server.oauth.token.endpoint.auth"                     , "session" },
		{ "watt.server.oauth.authServer.alias"                        , "local" },
		{ "watt.server.oauth.disableClient.disableTokens"             , "true" },
		{ "watt.server.oauth.token.endpoint.local.requireSecret"      , "false" },
		{ "watt.server.oauth.token.short"                             , "false" },
		{ "watt.server.oauth.log.authErrors"                          , "false" },
		{ "watt.server.oauth.approvalpage.footer"                     , "" },
		{ "watt.server.oauth.approvalpage.header"                     , "Resource access approval" },
		{ "watt.server.oauth.approvalpage.logo"                       , "/WmRoot/images/AcmelogoBlackwithR.svg" },
		{ "watt.server.oauth.approvalpage.title"                      , "Access Approval" },
		{ "watt.server.oauth.custom.responseHeader"                   , "false" },
		{ "watt.server.oauth.token.removal.batchSize"                 , String.valueOf(1000) },
		{ "watt.server.oauth.token.removal.interval"                  , String.valueOf(60) },
		{ "watt.server.oauth.token.removal.maxRows"                   , String.valueOf(1000) },
		{ "watt.server.oauth.alwaysAvailable"                         , "false" },
		{ "watt.server.oauth.jwt.validateInPlace"                     , "false" },
		{ "watt.server.oauth.jwt.introspection.interval"              , String.valueOf(120) },
		{ "watt.server.oauth.jwks.download.interval"                  , String.valueOf(3600) },
		{ "watt.server.oauth.restrictCredentials"                     , String.valueOf(false) },
		{ "watt.server.partner"                                       , "" },
		{ "watt.server.portQueue"                                     , "200" },
		{ "watt.server.pubDateTimeFormat.javaSlidingWindow"           , "false" },
		{ "watt.server.publish.local.rejectOOS"                       , "false" },
		{ "watt.server.publish.maxCSQRedeliveryCount"                 , "5" },
		{ "watt.server.publish.useCSQ"                                , "always" },
		{ "watt.server.publish.usePipelineBrokerEvent"                , "false" },
		{ "watt.server.publish.validateOnIS"                          , "perDoc" },
		{ "watt.server.recordToDocument.bufferSize"                   , "4096" },
		{ "watt.server.deprecatedExceptionLogging"                    , "false" },
		{ "watt.server.RESTDirective"                                 , "rest" },
		{ "watt.server.RESTDirective.V2"                              , "restv2" },
		{ "watt.server.requireV3Manifests"                            , "true" },
		{ "watt.server.revInvoke.proxyMapUserCerts"                   , "false" },
		{ "watt.server.serverLogFmt"                                  , "{4}  [{6}{7}.{1}.{0,number,0000}] {3}" },
		{ "watt.server.securityLog.ignoreXForwardedForHeader"         , "false" },
		{ "watt.server.ports.ipaccess.ignoreXForwardedForHeader"      , "true" },
		{ "watt.server.securityLog.logAnonymousRequests"              , "false" },
		{ "watt.server.schemaRegistry.url"                            , "" },
		{ "watt.server.schemaRegistry.timeoutSeconds"                 , "10" },
		{ "watt.server.schemaRegistry.resolverType"                   , "local" },
		{ "watt.server.SOAP.completeLoad"                             , "true" },
		{ "watt.server.SOAP.encodeXSIType"                            , "true" },
		{ "watt.server.SOAP.encodeXSITypeValue"                       , "true" },
		{ "watt.server.SOAP.inbound.CDATA.removeTags"                 , "true" },
		{ "watt.server.SOAP.retainUndeclaredNamespace"                , "true" },
		{ "watt.server.SOAP.preserveCDATA"                            , "true" },
		{ "watt.server.SOAP.streamHandlers"                           , "" },
		{ "watt.server.SOAP.defaultProtocol"                          , "SOAP 1.1 Protocol" },
		{ "watt.server.SOAP.MTOMThreshold"                            , "0" },
		{ WSConstants.MTOM_STREAMING_ENABLE_KEY                       , WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE },
		{ WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY         , WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE },
		{ WSConstants.MTOM_STREAMING_THRESHOLD_KEY                    , WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE },
		{ "watt.server.SOAP.request.timeout"                          , "-1" },
		{ "watt.server.soapjms.request.timeout"                       , "10" },
		{ "watt.server.SOAP.addEmptyHeader"                           , "true" },
		{ "watt.server.SoapRPC.checkHeaders"                          , "true" },
		{ "watt.server.storage.lock.maxWait"                          , "240000" },
		{ "watt.server.storage.lock.maxDuration"                      , "180000" },
		{ "watt.server.storage.lock.sweepInterval"                    , "5" },
		{ "watt.server.storage.skipStoreExistCheck"                   , "true" },
		{ "watt.server.storage.optimizeForStandalone"                 , "false" },
		{ "watt.server.strictAccessExceptionLogging"                  , "false" },
		{ "watt.server.portStateless"                                 , "" },
		{ "watt.server.transaction.recovery.abandonTimeout"           , "5" },
		{ "watt.server.transaction.recovery.sleepInterval"            , "30" },
		{ "watt.server.trigger.shutdown.timeout"                      , "3" },
		{ "watt.server.trigger.keepAsBrokerEvent"                     , "false" },
		{ "watt.server.trigger.interruptRetryOnShutdown"              , String.valueOf(false) },
		{ "watt.server.trigger.suspendOnAuditErrorWhen"               , "ErrorPipelineEnabled" },
		{ "watt.server.trigger.local.checkTTL"                        , "false" },
		{ "watt.server.trigger.managementUI.excludeList"              , "" },
		{ "watt.server.trigger.monitoringInterval"                    , "60" },
		{ "watt.server.trigger.preprocess.suspendAndRetryOnError"     , "false" },
		{ "watt.server.trigger.removeSubscriptionOnReloadOrReinstall" , "true" },
		{ "watt.server.trigger.reuseSession"                          , "false" },
		{ "watt.server.tx.cluster.jobPendingWait"                     , "60" },
		{ "watt.server.typeSynchronizer.verbose"                      , "false" },
		{ "watt.server.ws.71xHandlerChainBehavior"                    , "false" },
		{ "watt.server.ws.defaultNamespace"                           , "http://www.acme.example/noNamespace/" },
		{ "watt.server.ws.defaultPrefix"                              , "webM" },
		{ "watt.server.ws.responseTNS.from.request"                   , "false" },
		{ "watt.server.ws.security.timestampPrecisionInMilliseconds"  , String.valueOf(true) },
		{ "watt.server.ws.security.timestampTimeToLive"               , String.valueOf(300) },
		{ "watt.server.ws.security.timestampMaximumSkew"              , String.valueOf(300) },
		{ "watt.server.ws.security.usernameTokenTTL"                  , String.valueOf(300) },
		{ "watt.server.ws.security.usernameTokenFutureTTL"            , String.valueOf(60) },
		{ "watt.server.WSDL.debug"                                    , "false" },
		{ "watt.server.SOAP.generateNilTags"                          , "true" },
		{ "watt.server.SOAP.generateRequiredTags"                     , "true" },
		{ "watt.server.xml.enforceEntityRef"                          , "true" },
		{ "watt.server.xml.prettyPrint"                               , "true" },
		{ "watt.server.scheduler.deleteCompletedTasks"                , "true" },
		{ "watt.server.scheduler.ignoreReferenceValidationErrors"     , "false" },
		{ "watt.server.scheduler.maxWait"                             , "60" },
		{ "watt.server.scheduler.nextRun.hidePastValue"               , "true" },
		{ "watt.server.scheduler.threadThrottle"                      , "75" },
		{ "watt.server.scheduler.logical.hostname"                    , "" },
		{ "watt.server.logical.hostname"                              , "" },
		{ "watt.server.event.security.async"                          , "true" },
		{ "watt.server.optimize.monitoring"                           , "false" },
		{ "watt.server.optimize.jms.server.url"                       , "" },
		{ "watt.server.serverlogRotateSize"                           , "" },
		{ "watt.server.serverlogFilesToKeep"                          , "-1" },
		{ "watt.server.serverlogMaskBearerToken"                      , "true" },
		{ "watt.server.log.maxEntries"                                , "35" },
		{ "watt.server.log.queued"                                    , "true" },
		{ "watt.server.idatacoder.legacy"                             , "false" },
		{ "watt.server.log.refreshInterval"                           , "90" },
		{ "watt.server.log.alertMaxEntries"                           , "" },
		{ "watt.server.sync.timeout"                                  , "60" },
		{ "watt.server.publish.drainCSQInOrder"                       , "true" },
		{ "watt.server.threadKill.enabled"                            , "true" },
		{ "watt.server.threadKill.timeout.enabled"                    , "true" },
		{ "watt.server.threadKill.interruptThread.enabled"            , "false" },
		{ "watt.server.pipeline.processor"                            , "true" },
		{ "watt.server.service.lazyEval"                              , "true" },
		{ "watt.server.http.reauth.user-agent.list"                   , "Firefox;MSIE" },
		{ "watt.server.suppresscwarn"                                 , "true" },
		{ "watt.server.audit.displayLogs.convertTime"                 , "true" },
		{ "watt.server.audit.logDir"                                  , "logs" },
		{ "watt.server.audit.logFilesToKeep"                          , "0" },
		{ "watt.server.audit.logRotateSize"                           , "" },
		{ "watt.server.audit.dbEncoding"                              , "UTF-8" },
		{ "watt.server.audit.failFastLoggers"                         , "" },
		{ "watt.server.audit.schemaName"                              , "" },
		{ "watt.server.jms.guaranteedMultisend.alwaysUseTxLogging"    , "false" },
		{ "watt.server.rg.internalregistration.timeout"               , "0" },
		{ "watt.server.soap.validateResponse"                         , "true" },
		{ "watt.server.soap.validateRequest"                          , "true" },
		{ "watt.server.soap.suppressFaultAsError"                     , "false" },
		{ "watt.server.classloader.pkgpriority"                       , "" },
		{ "watt.server.coder.bincoder.trycontextloaderfirst"          , "false" },
		{ "watt.server.math.floatOperation.mode"                      , "default" },
		{ "watt.server.session.locale.ignore"                         , "false" },
		{ "watt.server.session.stateful.max"                          , "" },
		{ "watt.server.session.stateful.warning"                      , "25" },
		{ "watt.server.session.stateful.enableLimit"                  , "true" },
		{ "watt.server.http.header.useHttpOnly"                       , "true" },
		{ "watt.server.http.header.useSecure"                         , "true" },
		{ "watt.server.dispatcher.messageStore.redeliverOriginalMessage", "false" },
		{ "watt.server.jms.trigger.pollingSession.timeout"            , "30" },
		{ "watt.server.jms.trigger.reuseJmsTxSession"                 , "true" },
		{ "watt.server.jms.nirvana.durableSubscriber.includeClientId" , "true" },
		{ "watt.server.xml.xmlNodeToDocument.keepDuplicates"          , "true" },
		{ "watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault", "true" },
		{ "watt.server.jms.csq.maxRedeliveryCount"                    , "5" },
		{ "watt.server.mime.decodeHeaders"                            , "none" },
		{ "watt.server.serviceUsageDSP.RefreshInterval"               , "90" },
		{ PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS           , PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS },
		{ "watt.server.package.pre82WSD.loadExternalResources"        , "true" },
		{ "watt.server.cachemanager.parallelThreads"                  , Integer.toString(5) },
		{ "watt.server.cachemanager.connectTimeout"                   , "60000" },
		{ "watt.server.cachemanager.logsDirectory"                    , "logs/tc-client-logs" },
		{ "watt.server.jms.trigger.serial.primaryThread.pollingInterval", "500" },
		{ "watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval", "1" },
		{ "watt.server.jms.trigger.concurrent.primaryThread.pollingInterval", "500" },
		{ "watt.server.auth.cache.enabled"                            , "true" },
		{ "watt.server.auth.cache.capacity"                           , "250" },
		{ "watt.server.auth.cache.timeout"                            , "300000" },
		{ "watt.server.auth.checkWithSession"                         , "false" },
		{ "watt.server.cors.allowedOrigins"                           , "" },
		{ "watt.server.cors.enabled"                                  , "false" },
		{ "watt.server.cors.supportedMethods"                         , "GET,POST,PUT,DELETE,OPTIONS,HEAD,PATCH" },
		{ "watt.server.cors.supportedHeaders"                         , "" },
		{ "watt.server.cors.supportsCredentials"                      , "false" },
		{ "watt.server.cors.maxAge"                                   , "-1" },
		{ "watt.server.cors.host"                                     , "" },
		{ "watt.server.cors.exposedHeaders"                           , "" },
		{ "watt.server.SOAP.useStringforAnyTypewithSimpleValue"       , "false" },
		{ "watt.server.SOAP.warnOnPartValidation"                     , "false" },
		{ "watt.server.acl.groupScanInterval"                         , "10000" },
		{ "watt.server.inetaddress"                                   , "" },
		{ "watt.server.rest.swagger.setTypeForAllObjects"             , "true" },
		{ "watt.server.tspace.timeToLive"                             , "0" },
		{ "watt.server.serviceErrorsAsLogged"                         , "false" },
		{ "watt.server.security.createDefaultServicesOnPorts"         , "true" },
		{ "watt.password.encrypt"                                     , "1" },
		{ "watt.security.session.forceReauthOnExpiration"             , "true" },
		{ "watt.security.ssl.keyStoreAlias"                           , "" },
		{ "watt.security.ssl.keyAlias"                                , "" },
		{ "watt.security.sign.keyStoreAlias"                          , "" },
		{ "watt.security.sign.keyAlias"                               , "" },
		{ "watt.security.decrypt.keyStoreAlias"                       , "" },
		{ "watt.security.decrypt.keyAlias"                            , "" },
		{ "watt.security.trustStoreAlias"                             , "" },
		{ "watt.security.keyStore.supportedTypes"                     , "JKS, PKCS12" },
		{ "watt.security.trustStore.supportedTypes"                   , "JKS, PKCS12" },
		{ "watt.security.cert.wmChainVerifier.trustByDefault"         , "true" },
		{ "watt.security.cert.wmChainVerifier.enforceExtensionsChecks", "false" },
		{ "watt.security.pub.getFile.checkReadAllowed"                , "false" },
		{ "watt.security.ope.AllowInternalPasswordAccess"             , "false" },
		{ "watt.security.openid.logExceptions"                        , "true" },
		{ "watt.security.hw.ncipher.standardPort"                     , "" },
		{ "watt.security.ssl.cacheClientSessions"                     , "false" },
		{ "watt.security.ssl.client.ignoreEmptyAuthoritiesList"       , "false" },
		{ "watt.security.ssl.ignoreExpiredChains"                     , "false" },
		{ "watt.security.ssl.keypurposeverification"                  , "false" },
		{ "watt.security.KeystoreAndTruststore.defaultAliasCreated"   , "false" },
		{ "watt.security.max.contentLength"                           , "0" },
		{ "watt.security.max.headerLength"                            , "0" },
		{ "watt.security.max.urlLength"                               , "0" },
		{ "watt.security.min.bytesPerSecond"                          , "0" },
		{ "watt.security.algorithm.replaceSHA1"                       , String.valueOf(true) },
		{ "watt.security.algorithm.replaceMD5"                        , String.valueOf(true) },
		{ "watt.ssl.accelerator.provider"                             , "" },
		{ "watt.net.ftpSweepInterval", "600" },
		{ "watt.net.sftpSweepInterval", "600" },
		{ "watt.net.maxClientKeepaliveConns", "0" },
		{ "watt.net.clientKeepaliveTimeout", "180" },
		{ "watt.net.clientKeepaliveAgingLimit", "180" },
		{ "watt.net.clientKeepaliveUsageLimit", "100" },
		{ "watt.net.socketpool.sweeperInterval", "60" },
		{ "watt.net.overrideSystemProxyselector", "false" },
		{ "watt.net.proxy.useNonDefaultProxies", "true" },
		{ "watt.net.default.accept", "" },
		{ "watt.net.proxySkipList", "localhost" },
		{ "watt.net.ftpConnTimeout", "900000" },
		{ "watt.net.ftpDataConnTimeout", "60000" },
		{ "watt.net.ftpDataConn", "false" },
		{ "watt.net.ftpUseCertMap", "false" },
		{ "watt.net.ftpPassivePort.min", "" },
		{ "watt.net.ftpPassivePort.max", "" },
		{ "watt.net.http.followRedirect", "true" },
		{ "watt.net.http401.throwException", "true" },
		{ "watt.net.http501-599.throwException", "true" },
		{ "watt.net.retries", "0" },
		{ "watt.net.timeout", "300" },
		{ "watt.net.useCookies", "true" },
		{ "watt.net.maxRedirects", "5" },
		{ "watt.net.maxRetries", "1" },
		{ "watt.net.userAgent", "Mozilla/4.0 [en] (WinNT; I)" },
		{ "watt.net.proxy.fallbackToDirectConnection", "true" },
		{ "watt.net.email.validateHost", "false" },
		{ "watt.net.encodeToUpperCase", "true" },
		{ "watt.net.ftp.noExtensionKey", "ftp_no_extension" },
		{ "watt.net.ftp.securitychecks", "true" },
		{ "watt.net.ftp.ignoreErrors", "false" },
		{ "watt.net.ftpClientDataConnTimeout", "30000" },
		{ "watt.net.ftpClientTimeout", "600" },
		{ "watt.net.ftpPassiveLocalAddr", "" },
		{ "watt.net.ftpUseDefaultContentHdlr", "true" },
		{ "watt.net.httpChunkSize", "8192" },
		{ "watt.net.httpUser", "" },
		{ "watt.net.httpPass", "" },
		{ "watt.net.jsse.client.enabledCipherSuiteList", "default" },
		{ "watt.net.jsse.server.enabledCipherSuiteList", "default" },
		{ "watt.net.jsse.client.disabledProtocols", "SSLv2Hello,SSLv3,TLSv1,TLSv1.1" },
		{ "watt.net.jsse.server.disabledProtocols", "SSLv2Hello,SSLv3,TLSv1,TLSv1.1" },
		{ "watt.net.localhost", "" },
		{ "watt.net.socketProvider", "com.wm.ext.jsse.JSSESecureSocketFactory" },
		{ "watt.net.ssl.client.hostnameverification", "true" },
		{ "watt.net.ssl.server.clientHandshakeTimeout", "20000" },
		{ "watt.net.http401.retryWithoutCookie", "true" },
		{ "watt.net.client.crlCache.refreshTime", "30" },
		{ "watt.server.http.404.responseWithURL", "true" },
		{ "watt.server.http.setDefaultContentType", "true" },
		{ "watt.tx.disabled", "false" },
		{ "watt.tx.sweepTime", "60" },
		{ "watt.tx.defaultTTLMins", "30" },
		{ "watt.tx.retryBackoffTime", "60" },
		{ "watt.tx.jobThreads", "5" },
		{ "watt.tx.heuristicFailRetry", "false" },
		{ "watt.tx.vm.id", "0" },
		{ "watt.broker.sync.enableBrokerSync", "true" },
		{ "watt.broker.sync.forceDispatcherInit", "false" },
		{ "watt.brokerCoder.verbose", "false" },
		{ "watt.um.clientLog.level", "Error" },
		{ "watt.um.clientLog.fileDepth", "2" },
		{ "watt.um.clientLog.size", "10" },
		{ "watt.um.clientTraceLog.level", "Off" },
		{ "watt.um.clientTraceLog.stores", "*" },
		{ "watt.um.clientTraceLog.folderLogSize", String.valueOf(1024) },
		{ "watt.um.clientTraceLog.storeLogSize", String.valueOf(10) },
		{ TRANSACTION_MANAGER_TIMEOUT_PROPERTY_KEY, "-1" },
		{ "watt.art.page.size", "10" },
		{ SELECT_EXECUTE_SERVICE_USER_ADAPTER_LIST, "" },
		{ "watt.pkg.art.resourcebundlemanager.verbose", "false" },
		{ "watt.updateManager.versionInfo", "" },
		{ "watt.xmlrpc.compressSize", "2147483647" },
		{ "watt.xmlrpc.version", "7" },
		{ "watt.server.password.mode", "lax" },
		{ "watt.ssh.jsch.logging", "false" },
		{ "watt.ssh.jsch.ciphers", "aes256-ctr,aes192-ctr,arcfour,arcfour128,arcfour256" },
		{ "watt.cachedirective.exclude.packages", "" },
		{ "watt.server.enableHotDeployment", "false" },
		{ "watt.server.url.alias.partialMatching", "false" },  //By default partial url matching is disabled
		{ "watt.server.hotDeploymentTimeout", Integer.toString(60) },
		{ "watt.server.hotDeploymentAutoRecover", "false" },
		{ "watt.server.sftp.dateStampFmt", "yyyy-MM-dd HH:mm:ss z" },
		{ "watt.server.apiportal.url", "{0}/abs/apirepository/v1/apis{1}?src={2}&tenant={3}" },
		{ "watt.server.um.producer.transaction.commitRetryCount", "0" },
		{ "watt.server.messaging.debugTrace", "false" },
		{ "watt.server.messaging.deliverNotificationErrors", "true" },
		{ "watt.server.messaging.trigger.startup.useServerThread", "true" },
		{ "watt.server.remoteInvoke.queryCSRFToken", "true" },
		{ "watt.server.service.list.treatEmptyAsNull", "true" },
		{ "watt.security.ssl.resumeClientSessions", "false" },
		{ "watt.ssh.jsch.mac_c2s", "" },
		{ "watt.ssh.jsch.mac_s2c", "" },
		{ "watt.ssh.jsch.kex", "" },
		{ "watt.server.password.maxIdenticalCharsInARow", "3" },
		{ "watt.server.password.maxLength", "64" },
		{ "watt.server.password.historyLength", "0" },
		{ "watt.server.checkWhitelist", "true" },
		{ "watt.server.messaging.csq.publishDelayWhileDraining", "0" },
		{ "watt.server.messaging.csq.maxRedeliveryCount", "5" },
		{ "watt.server.jms.csq.publishDelayWhileDraining", "0" },
		{ "watt.server.checkPath.savePipelineToFile", "true" },
		{ "watt.server.checkPath.restorePipelineFromFile", "true" },
		{ "watt.net.jsse.server.SSLSessionTimeout", "" },
		{ "watt.net.jsse.server.useCipherSuitesOrder", "false" },
		{ "watt.server.coder.responseAsXML", "true" },
		{ "watt.server.rest.removeInputVariablesFromResponse", "true" },
		{ "watt.server.rest.addNullForMissingInput", "true" },
		{ "watt.server.rest.includeNullFieldsInResponse", "false" },
		{ "watt.server.rest.useDefaultAccept", "false" },
		{ "watt.server.rest.dateFormat.strict", "true" },
		{ "watt.server.serviceMonitor.queryOnServerId", "false" },
		{ "watt.frag.keep.original.servicename", "false" },
		{ "watt.server.search.fast", "false" },
		{ "watt.server.enterprisegateway.ignoreXForwardedForHeader", "true" },
		{ "watt.server.enterprisegateway.SQLInjection.ignoreContentType", "" },
		{ "watt.net.client.SSLSessionTimeout", "0" },
		{ "watt.server.package.maxSizeMB", "10000" },
		{ "watt.net.ssl.server.sessionlog", "false" },
		{ "watt.net.ssl.server.sessionlog.maxFileSize", "10" },
		{ "watt.net.ssl.server.sessionlog.cacheLogEntries", "false" },
		{ "watt.net.ssl.server.sessionlog.cachedLogEntries.expiryTime", "300" },
		{ "watt.net.ssl.server.sessionlog.prettyPrint", "false" },
		{ "watt.net.ssl.server.sessionlog.includeTimestamp", "false" },
		{ "watt.net.ssl.server.sessionlog.file", "logs/inboundSSLSessions.log" },
		{ "watt.server.systemtasks.debug", "false" },
		{ "watt.server.http.request.supportCompression", "false" },
		{ "watt.server.http.response.supportCompression", "false" },
		{ "watt.server.portAccess.axis2", "true" },
		{ "watt.server.xmlcoder.getUndefinedDataTypeClassName", "false" },
		{ "watt.server.rest.addHTTPMethodToInputPipeline", "false" },
		{ "watt.server.json.iterator.maxConcurrentRequests", "0" },
		{ "watt.server.json.iterator.minBatchSize", "0" },
		{ "watt.server.json.iterator.maxBatchSize", "0" },
		{ "watt.server.securityLog.eg.enableExternalClientIP", "false" },
		{ "watt.server.transaction.ignore.exception", "false" },
		{ "watt.client.data.blockSize", "32768" },
		{ "watt.client.data.classLoader.legacy", "false" },
		{ "watt.client.hashcode.legacy", "false" },
		{ "watt.client.data.maxToStringLength", "65536" },
		{ "watt.client.oauth.allowlist.allowedServers", "" },
		{ "watt.client.oauth.allowlist.enabled", "true" },
		{ "watt.client.ftp.session.logoutOnServiceCompletion", "false" },
		{ "watt.client.sftp.session.logoutOnServiceCompletion", "false" },
		{ "watt.client.immutableValues.enabled", String.valueOf(true) },
		{ "watt.client.hashKey.cache.maxSize", String.valueOf(50000) },
		{ "watt.server.sftp.allowSpecialChar", "false" },
		{ "watt.server.meteringAgent.logInterval", "60" },
		{ "watt.server.json.encodeToNonExponential", "false" },
		{ MeteringAgentDiagnosticCheck.WATT_METERING_LOG_INTERVAL, "60" },
		{ "watt.server.idr.createScheduledTask", "true" },
		{ "watt.server.info.name", "" },
		{ "watt.server.info.type", "" },
		{ "watt.net.proxy.proxyAlias", "" },
		{ "watt.server.http.url.forbidCRLF", "true" },
		{ "watt.server.log.forbidCRLF", "false" },
		{ "watt.server.documentor.restrictAccess", "true" },
		{ "watt.wmcloud.hybridConnectivityAlert.mail", "" },
		{ "watt.wmcloud.hybridConnectivityAlert.notifications", "alert" },
		{ "watt.edge.allowSync", "true" },
		{ "watt.migrate.hidePassword", "false" },
		{ "watt.security.saml.assertion.skew", "30" },
		{ "watt.security.saml.truststore.type", "JKS" },
		{ "watt.security.saml.assertion.lifeperiod", "300" },
		{ "watt.security.saml.sso_assertion.lifeperiod", "300" },
		{ "watt.security.saml.keystore.type", "JKS" },
		{ "watt.security.saml.keystore.alias", "DEFAULT_IS_KEYSTORE" },
		{ "watt.security.saml.truststore.alias", "DEFAULT_IS_TRUSTSTORE" },
		{ "watt.security.saml.privateKey.keyalias", "ssos" },
		{ "watt.security.saml.truststore.keyalias", "ssos" },
		{ "watt.server.smtp.authentication.type", "Basic" },
		{ "watt.server.smtp.oauth.authURL", "" },
		{ "watt.server.smtp.oauth.scope", "" },
		{ "watt.server.smtp.oauth.authorizationCode", "" },
		{ "watt.server.smtp.oauth.accessTokenURL", "" },
		{ "watt.server.smtp.oauth.clientID", "" },
		{ "watt.server.smtp.oauth.clientSecret", "" },
		{ "watt.server.smtp.oauth.redirectURL", "" },
		{ "watt.server.smtp.oauth.token.refreshInterval", EmailNotificationConstants.CRON_JOB_INTERVAL.toString() },
		{ "watt.server.smtp.oauth.accessToken.expiryTime", "Token not initialized" },
		{ DISABLE_SOAP_REQ_HDR_VALIDATION, "false" },
		{ "watt.server.autodeploy.enabled", "false" },
		{ "watt.server.autodeploy.interval", "5" },
		{ "watt.server.autodeploy.alwaysUseHotDeployment", "true" },
		{ "watt.server.trigger.delete.expired.uuid.limit", "0" },
		{ "watt.server.securityLog.excludePayload", "true" },
		{ REF_DATA_MAX_FILE_SIZE_IN_MB, "15" },
		{ "watt.server.json.decode.maxStringLength", Integer.toString(Integer.MAX_VALUE) },
		{ "watt.server.jms.trigger.caching.enablePrefetchCache", "true" },
		{ "watt.server.configVariables.useMasterKey", "false" },
		{ DISABLE_RDNS_LOOKUP_GLOBAL, "false" },
		{ DISABLE_RDNS_LOOKUP_ON_PORTS, "" },
		{ DISABLE_SYSTEM_PROXY_PROPS, "false" },
		{ "watt.server.mime.largeDataThreshold", Long.toString(26214400L) },
		{ "watt.server.breakpoint.session.expiryTime", String.valueOf(30) },
		{ "watt.server.breakpoint.session.sweeperInterval", String.valueOf(15) },
		{ "watt.net.ftp.hide.folders", "true" },
		{ "watt.security.jaas.restrictSSO", "false" },
		{ "watt.core.schema.ignoreFieldNamespacePrefix", "false" },
		{ "watt.server.htmlEncode.aposAsEntity", "false" },
		{ "watt.server.package.jar.maxMB", "50" },
		{ "watt.server.package.jar.allow", "all" },
		{ "watt.server.oauth.showTokens", "false" },
		{ "watt.client.node.trimBlanks", "true" },
		{ "watt.server.scheduler.checkUserAcl", "true" },
		{ "watt.net.http.connect.performSSRFcheck", "false" },
		{ "watt.net.http.redirect.performSSRFcheck", "false" },
		{ "watt.net.http.ssrf.allowlist", "" },
		{ "watt.server.content.type.processEmptyPayload", "text/plain" },
		{ "watt.server.file.pathViolation.action", "exception" },
		{ "watt.security.allowedDirectories", "" },
		{ "watt.server.sftp.resetHomeDir", "false" },
		{ "watt.server.enterprisegateway.cert.delimiter", "\r\n" },
		{ "watt.client.autoCloseResponseStream.enabled", "true" },
		{ "watt.server.ports.admin.restrictAccess", AdminPortsAccessManager.RESTRICT_ACCESS_CONFIG_NONE },
		{ "watt.server.create.inMemory.assettypes", "settings" },
		{ "watt.server.messaging.um.session.reconnectImmediately", String.valueOf(true) },
		{ "watt.server.messaging.um.session.reconnectInterval", String.valueOf(5000) },
		{ "watt.server.shutdownOnUpdateError", "true" },
		{ "watt.server.http.return400forInvalidInput", "true" },
		{ "watt.security.certificateUserMap.subjectAttribute", "" },
		{ "watt.server.security.allowedHostHeaders", "" },
		{ "watt.server.pagination.enabled", "true" },
		{ "watt.server.xslt.transformFile.checkPath", "true" },
		{ "watt.adminapi.hideHostAndPort", "true" },
		{ "watt.server.threadPool.releasePkgThreads", "false" },
		{ "watt.server.security.useClaimsForJWTAuth", "false" },
	};

	/**
	 * These are more MicroServiceContainer specific defaults.
	 */
	private static final String[][] DEFAULTS_MSC =
	{
	};

    /**
     * Keys whose changed values need a restart. The static initializer fills it and
     * addParameterRequiringRestart only ever grows it; nothing here removes entries. HashSet
     * ignores duplicate adds and has no synchronization, so callers adding keys at runtime while
     * other threads call isRestartRequired or checkUpdatedParameters must coordinate this
     * themselves. Lookups are exact and case-sensitive.
     */
    private static final Collection<String> paramsRequiringRestart = new HashSet<>();

    // parameters whose new values only take effect after a server restart
    static {
        // Runs once when the class is initialized, so the set is complete before any static method
        // reads it. Matching is on exact text: "watt.server.SOAP.directive" is listed below, so
        // isRestartRequired("watt.server.soap.directive") returns false. The order of these adds
        // does not matter to a HashSet.
        paramsRequiringRestart.add("watt.art.synchronousNotification.selectExecuteUser");
        paramsRequiringRestart.add("watt.art.tmgr.timeout");
        // Table default "true". Because the key is listed, submitting "false" to
        // checkUpdatedParameters reports it whenever Config.getProperty returns something other
        // than "false" for it.
        paramsRequiringRestart.add("watt.broker.sync.enableBrokerSync");
        paramsRequiringRestart.add("watt.broker.sync.forceDispatcherInit");
        paramsRequiringRestart.add("watt.brokerCoder.verbose");
        paramsRequiringRestart.add("watt.cachedirective.exclude.packages");
        // The table default is the single pair "mail.imap.partialfetch=true", held as one string.
        // Any textual edit, even adding a second pair, counts as a change needing a restart.
        paramsRequiringRestart.add("watt.config.systemProperties");
        paramsRequiringRestart.add("watt.core.brokerCoder.wireFormat");
        paramsRequiringRestart.add("watt.core.brokerTypeCoder.verbose");
        paramsRequiringRestart.add("watt.core.datatype.patternMatcherPool.delayFill");
        paramsRequiringRestart.add("watt.core.datatype.patternMatcherPool.maxSize");
        paramsRequiringRestart.add("watt.core.datatype.patternMatcherPool.minSize");
        paramsRequiringRestart.add("watt.core.datatype.usejavaregex");
        paramsRequiringRestart.add("watt.core.generatedTypeName.localName.prefix");
        paramsRequiringRestart.add("watt.core.generatedTypeName.namespaceName.authority");
        paramsRequiringRestart.add("watt.core.validation.multipleRoot");
        // Table default "legacy"; the log file default just below is "logs/server.log". Both are
        // restart-listed.
        paramsRequiringRestart.add("watt.debug.layout");
        paramsRequiringRestart.add("watt.debug.logfile");
        // No table default exists for this key. Membership depends only on the key text, so
        // isRestartRequired still returns true, and checkUpdatedParameters reports the key when
        // its submitted value differs from the config value.
        paramsRequiringRestart.add("watt.debug2.facList");
        paramsRequiringRestart.add("watt.debug2.logstringfile");
        paramsRequiringRestart.add("watt.frag.keep.original.servicename");
        paramsRequiringRestart.add("watt.net.clientKeepaliveAgingLimit");
        paramsRequiringRestart.add("watt.net.clientKeepaliveUsageLimit");
        paramsRequiringRestart.add("watt.net.encodeToUpperCase");
        paramsRequiringRestart.add("watt.net.ftp.ignoreErrors");
        paramsRequiringRestart.add("watt.net.ftpClientTimeout");
        paramsRequiringRestart.add("watt.net.ftpSweepInterval");
        paramsRequiringRestart.add("watt.net.ftpUseCertMap");
        paramsRequiringRestart.add("watt.net.httpChunkSize");
        // Has no table default. The table instead sets watt.net.jsse.server.disabledProtocols to
        // "SSLv2Hello,SSLv3,TLSv1,TLSv1.1", and that key is not listed here, so changes to it are
        // not reported as needing a restart.
        paramsRequiringRestart.add("watt.net.jsse.server.enabledProtocols");
        // Table default "default". Only the server-side cipher list is listed;
        // watt.net.jsse.client.enabledCipherSuiteList is absent, so isRestartRequired returns
        // false for the client key.
        paramsRequiringRestart.add("watt.net.jsse.server.enabledCipherSuiteList");
        paramsRequiringRestart.add("watt.net.localhost");
        paramsRequiringRestart.add("watt.net.maxRedirects");
        paramsRequiringRestart.add("watt.net.overrideSystemProxyselector");
        paramsRequiringRestart.add("watt.net.proxySkipList");
        paramsRequiringRestart.add("watt.net.retries");
        paramsRequiringRestart.add("watt.net.sftpSweepInterval");
        paramsRequiringRestart.add("watt.net.socketpool.sweeperInterval");
        // The table default is a fully qualified class name. Changing it is reported as needing a
        // restart.
        paramsRequiringRestart.add("watt.net.socketProvider");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.cacheLogEntries");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.cacheLogEntries.expiryTime");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.file");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.includeTimestamp");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.maxFileSize");
        paramsRequiringRestart.add("watt.net.ssl.server.sessionlog.prettyPrint");
        paramsRequiringRestart.add("watt.net.ssl.server.clientHandshakeTimeout");
        // Table default "300". Related watt.net keys such as maxRetries are not listed, so only
        // the keys added here are reported.
        paramsRequiringRestart.add("watt.net.timeout");
        paramsRequiringRestart.add("watt.net.userAgent");
        // Table default "1". Any other text, including "01", differs under the exact string
        // comparison in checkUpdatedParameters.
        paramsRequiringRestart.add("watt.password.encrypt");
        paramsRequiringRestart.add("watt.pkg.art.resourcebundlemanager.verbose");
        paramsRequiringRestart.add("watt.security.cert.wmChainVerifier.trustByDefault");
        paramsRequiringRestart.add("watt.security.ope.AllowInternalPasswordAccess");
        paramsRequiringRestart.add("watt.security.ssl.ignoreExpiredChains");
        paramsRequiringRestart.add("watt.server.acl.groupScanInterval");
        paramsRequiringRestart.add("watt.server.allowDirective");
        paramsRequiringRestart.add("watt.server.apiportal.url");
        paramsRequiringRestart.add("watt.server.audit.dbEncoding");
        paramsRequiringRestart.add("watt.server.audit.file.fieldDelimiter");
        paramsRequiringRestart.add("watt.server.audit.file.recordDelimiter");
        paramsRequiringRestart.add("watt.server.audit.logDir");
        paramsRequiringRestart.add("watt.server.audit.logFilesToKeep");
        paramsRequiringRestart.add("watt.server.audit.logRotateSize");
        paramsRequiringRestart.add("watt.server.audit.schemaName");
        paramsRequiringRestart.add("watt.server.audit.stdout.fieldDelimiter");
        paramsRequiringRestart.add("watt.server.audit.stdout.recordDelimiter");
        // This key and the two after it (sessionPool max and retryInterval) have no table
        // defaults. They are restart-listed by key text alone.
        paramsRequiringRestart.add("watt.server.audit.um.sessionPool.min");
        paramsRequiringRestart.add("watt.server.audit.um.sessionPool.max");
        paramsRequiringRestart.add("watt.server.audit.um.sessionPool.retryInterval");
        paramsRequiringRestart.add("watt.server.auth.cache.capacity");
        paramsRequiringRestart.add("watt.server.auth.cache.enabled");
        paramsRequiringRestart.add("watt.server.auth.cache.timeout");
        paramsRequiringRestart.add("watt.server.auth.checkWithSession");
        // This key and the three after it have no table defaults. isRestartRequired answers true
        // for each purely because of these adds.
        paramsRequiringRestart.add("watt.server.auth.useHeaderFields");
        paramsRequiringRestart.add("watt.server.auth.oauth.accessToken.useHeaderFields");
        paramsRequiringRestart.add("watt.server.auth.oauth.accessToken.useQueryParameters");
        paramsRequiringRestart.add("watt.server.auth.skipForMediator");
        paramsRequiringRestart.add("watt.server.autodeploy.enabled");
        paramsRequiringRestart.add("watt.server.autodeploy.interval");
        paramsRequiringRestart.add("watt.server.autodeploy.alwaysUseHotDeployment");
        paramsRequiringRestart.add("watt.server.broker.producer.multiclient");
        paramsRequiringRestart.add("watt.server.broker.replyConsumer.fetchSize");
        paramsRequiringRestart.add("watt.server.broker.replyConsumer.multiclient");
        paramsRequiringRestart.add("watt.server.broker.replyConsumer.sweeperInterval");
        paramsRequiringRestart.add("watt.server.BrokerDocSync.LockRetries");
        paramsRequiringRestart.add("watt.server.cache.flushMins");
        paramsRequiringRestart.add("watt.server.cache.gcMins");
        paramsRequiringRestart.add("watt.server.cache.maxEntriesInCache");
        paramsRequiringRestart.add("watt.server.cache.prefetchUser");
        paramsRequiringRestart.add("watt.server.cachemanager.connectTimeout");
        paramsRequiringRestart.add("watt.server.cachemanager.logsDirectory");
        paramsRequiringRestart.add("watt.server.cachemanager.parallelThreads");
        paramsRequiringRestart.add("watt.server.cgi.cache");
        paramsRequiringRestart.add("watt.server.checkAclsInternally");
        paramsRequiringRestart.add("watt.server.removeDefaultMWSRolesInISACL");
        paramsRequiringRestart.add("watt.server.checkWhitelist");
        paramsRequiringRestart.add("watt.server.classloader.pkgpriority");
        // The circuitBreaker pool bounds, this and the next, have no table defaults but are
        // restart-listed.
        paramsRequiringRestart.add("watt.server.circuitBreaker.threadPoolMax");
        paramsRequiringRestart.add("watt.server.circuitBreaker.threadPoolMin");
        paramsRequiringRestart.add("watt.server.clientTimeout");
        paramsRequiringRestart.add("watt.server.cluster.action.errorOnStartup");
        paramsRequiringRestart.add("watt.server.cluster.aware");
        // No table default. Other cluster keys with defaults, such as
        // watt.server.cluster.aliasList and node.displayName, are not listed here, so their
        // changes are not reported.
        paramsRequiringRestart.add("watt.server.cluster.name");
        paramsRequiringRestart.add("watt.server.cluster.SessTimeout");
        paramsRequiringRestart.add("watt.server.cluster.tsaURLs");
        paramsRequiringRestart.add("watt.server.commonmessaging.connection.monitorPeriod");
        paramsRequiringRestart.add("watt.server.commonmessaging.connection.retryPeriod");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.monitoringInterval");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.restartTaskRetryCount");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.restartTaskRetryInterval");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.reuseSession");
        paramsRequiringRestart.add("watt.server.commonmessaging.trigger.stopRequestTimeout");
        paramsRequiringRestart.add("watt.server.content.type.mappings");
        paramsRequiringRestart.add("watt.server.control.controlledDeliverToTriggers.delayIncrementInterval");
        // Table default "500,2000,3000,3500,4000,4500,5000", one comma-separated string. Any
        // textual difference, such as an added space, counts as a change.
        paramsRequiringRestart.add("watt.server.control.controlledDeliverToTriggers.delays");
        // Its table default is built with Integer.toString(90), giving the text "90" that the
        // comparison in checkUpdatedParameters sees.
        paramsRequiringRestart.add("watt.server.control.controlledDeliverToTriggers.pctMaxThreshold");
        paramsRequiringRestart.add("watt.server.control.freeMemoryThreshold");
        paramsRequiringRestart.add("watt.server.control.maxPublishOnSuccess");
        paramsRequiringRestart.add("watt.server.control.memorySensorInterval");
        paramsRequiringRestart.add("watt.server.control.serverThreadThreshold");
        paramsRequiringRestart.add("watt.server.control.threadSensorInterval");
        paramsRequiringRestart.add("watt.server.control.triggerInputControl.delayIncrementInterval");
        paramsRequiringRestart.add("watt.server.control.triggerInputControl.delays");
        // Table defaults are "5" for the max and "2" for the min (next add). The two are listed
        // separately, so each is reported on its own.
        paramsRequiringRestart.add("watt.server.cronMaxThreads");
        paramsRequiringRestart.add("watt.server.cronMinThreads");
        paramsRequiringRestart.add("watt.server.dateStampFmt");
        paramsRequiringRestart.add("watt.server.db.blocktimeout");
        paramsRequiringRestart.add("watt.server.db.connectionCache");
        paramsRequiringRestart.add("watt.server.db.maintainminimum");
        paramsRequiringRestart.add("watt.server.db.provider");
        paramsRequiringRestart.add("watt.server.db.share.ISInternal");
        paramsRequiringRestart.add("watt.server.db.testSQL");
        paramsRequiringRestart.add("watt.server.defaultContentHandler");
        paramsRequiringRestart.add("watt.server.defaultCountry");
        paramsRequiringRestart.add("watt.server.defaultLanguage");
        paramsRequiringRestart.add("watt.server.defaultPackage");
        // No table default for this key, but it is restart-listed.
        paramsRequiringRestart.add("watt.server.diagnostic.port");
        paramsRequiringRestart.add("watt.server.dispatcher.comms.brokerPing");
        paramsRequiringRestart.add("watt.server.dispatcher.comms.connectionShareLimit");
        paramsRequiringRestart.add("watt.server.dispatcher.join.reaperDelay");
        paramsRequiringRestart.add("watt.server.dispatcher.messageStore.redeliverOriginalMessage");
        paramsRequiringRestart.add("watt.server.email.waitForServiceCompletion");
        paramsRequiringRestart.add("watt.server.errorMail");
        paramsRequiringRestart.add("watt.server.event.audit.async");
        paramsRequiringRestart.add("watt.server.event.exception.async");
        paramsRequiringRestart.add("watt.server.event.gd.async");
        paramsRequiringRestart.add("watt.server.event.jmsDeliveryError.async");
        paramsRequiringRestart.add("watt.server.event.jmsRetrievalError.async");
        paramsRequiringRestart.add("watt.server.event.replication.async");
        paramsRequiringRestart.add("watt.server.event.routing.runAsUser");
        paramsRequiringRestart.add("watt.server.event.security.async");
        paramsRequiringRestart.add("watt.server.event.session.async");
        paramsRequiringRestart.add("watt.server.event.stat.async");
        paramsRequiringRestart.add("watt.server.event.tx.async");
        paramsRequiringRestart.add("watt.server.eventMgr.maxThreads");
        paramsRequiringRestart.add("watt.server.eventMgr.minThreads");
        paramsRequiringRestart.add("watt.server.fileEncoding");
        // No table default. isRestartRequired returns true for it, so a submitted value is
        // reported when it differs from the config.
        paramsRequiringRestart.add("watt.server.homeDir");
        paramsRequiringRestart.add("watt.server.hostAccessMode");
        paramsRequiringRestart.add("watt.server.hostMap");
        paramsRequiringRestart.add("watt.server.http.header.useHttpOnly");
        paramsRequiringRestart.add("watt.server.http.header.useSecure");
        paramsRequiringRestart.add("watt.server.http.interceptor.enabled");
        paramsRequiringRestart.add("watt.server.http.interceptor.impl");
        paramsRequiringRestart.add("watt.server.http.interceptor.outbound.enabled");
        paramsRequiringRestart.add("watt.server.http.interceptor.outbound.impl");
        paramsRequiringRestart.add("watt.server.http.interceptor.preprocess.sizeLimit");
        paramsRequiringRestart.add("watt.server.http.reauth.user-agent.list");
        // Listed, while its sibling watt.server.illegalUserChars is not. A change to the
        // user-character list is therefore not reported as needing a restart.
        paramsRequiringRestart.add("watt.server.illegalNSChars");
        paramsRequiringRestart.add("watt.server.indoubtresolver.triggerColumnSize");
        paramsRequiringRestart.add("watt.server.indoubtresolver.uuidColumnSize");
        paramsRequiringRestart.add("watt.server.inetaddress");
        // Table default comes from String.valueOf(15000), giving the text "15000".
        paramsRequiringRestart.add("watt.server.invoke.maxRetryPeriod");
        paramsRequiringRestart.add("watt.server.invokeDirective");
        paramsRequiringRestart.add("watt.server.jca.connectionPool.threadInterrupt.waitTime");
        paramsRequiringRestart.add("watt.server.jca.connectionPool.threadInterrupter.sleepTime");
        paramsRequiringRestart.add("watt.server.jca.connectionPool.thresholdWaitingRequest");
        paramsRequiringRestart.add("watt.server.jdbc.defaultDriver");
        paramsRequiringRestart.add("watt.server.jdbc.datadirect.snoop.default");
        paramsRequiringRestart.add("watt.server.jdbc.datadirect.spy.default");
        paramsRequiringRestart.add("watt.server.jdbc.loginTimeout");
        paramsRequiringRestart.add("watt.server.jdbcLogging");
        paramsRequiringRestart.add("watt.server.jdbc.moreResults");
        paramsRequiringRestart.add("watt.server.jms.connection.monitorPeriod");
        paramsRequiringRestart.add("watt.server.jms.connection.pingDestination");
        paramsRequiringRestart.add("watt.server.jms.connection.pingPeriod");
        paramsRequiringRestart.add("watt.server.jms.connection.retryPeriod");
        paramsRequiringRestart.add("watt.server.jms.connection.update.blockingTime");
        paramsRequiringRestart.add("watt.server.jms.connection.update.restartDelay");
        paramsRequiringRestart.add("watt.server.jms.csq.batchProcessingSize");
        paramsRequiringRestart.add("watt.server.jms.csq.maxRedeliveryCount");
        paramsRequiringRestart.add("watt.server.jms.csq.publishDelayWhileDraining");
        paramsRequiringRestart.add("watt.server.jms.guaranteedMultisend.alwaysUseTxLogging");
        paramsRequiringRestart.add("watt.server.jms.nirvana.durableSubscriber.includeClientId");
        // Table default String.valueOf(60000) gives "60000".
        paramsRequiringRestart.add("watt.server.jms.producer.pooledSession.timeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.concurrent.consecutiveMessageThreshold");
        paramsRequiringRestart.add("watt.server.jms.trigger.concurrent.primaryThread.pollingInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.concurrent.secondaryThread.pollingInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.extendedDelay.delayIncrementInterval");
        // Table default "0, 1000, 2000, 3000" contains spaces after the commas. Submitting
        // "0,1000,2000,3000" differs textually, so it is reported as a change.
        paramsRequiringRestart.add("watt.server.jms.trigger.extendedDelay.delays");
        paramsRequiringRestart.add("watt.server.jms.trigger.groupTag");
        paramsRequiringRestart.add("watt.server.jms.trigger.maxDeliveryCount");
        paramsRequiringRestart.add("watt.server.jms.trigger.maxPrefetchSize");
        paramsRequiringRestart.add("watt.server.jms.trigger.pollingSession.timeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.pooledConsumer.timeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.raiseEventOnException");
        paramsRequiringRestart.add("watt.server.jms.trigger.raiseEventOnRetryFailure");
        paramsRequiringRestart.add("watt.server.jms.trigger.reuseJmsTxSession");
        paramsRequiringRestart.add("watt.server.jms.trigger.reuseSession");
        paramsRequiringRestart.add("watt.server.jms.trigger.serial.primaryThread.pollingInterval");
        // This and the next two startupFailure keys have no table defaults. They are
        // restart-listed by key text.
        paramsRequiringRestart.add("watt.server.jms.trigger.startupFailure.restartTaskRetryCount");
        paramsRequiringRestart.add("watt.server.jms.trigger.startupFailure.restartTaskRetryInterval");
        paramsRequiringRestart.add("watt.server.jms.trigger.startupFailure.retryCount");
        paramsRequiringRestart.add("watt.server.jms.trigger.stopRequestTimeout");
        paramsRequiringRestart.add("watt.server.jms.trigger.wmjms.clientIDSharing");
        paramsRequiringRestart.add("watt.server.jms.wmjms.lms.readTimeout");
        paramsRequiringRestart.add("watt.server.json.allowUnquotedFieldNames");
        paramsRequiringRestart.add("watt.server.json.optimizeForUniqueKeys");
        paramsRequiringRestart.add("watt.server.ldap.DNescapeChars");
        paramsRequiringRestart.add("watt.server.ldap.DNescapePairs");
        paramsRequiringRestart.add("watt.server.ldap.DNescapeURL");
        paramsRequiringRestart.add("watt.server.ldap.DNstripQuotes");
        paramsRequiringRestart.add("watt.server.log.queued");
        paramsRequiringRestart.add("watt.server.logEncoding");
        paramsRequiringRestart.add("watt.server.loginFailureLimit");
        paramsRequiringRestart.add("watt.server.logs.dateStampTimeZone");
        paramsRequiringRestart.add("watt.server.mbean.auditPerCall");
        paramsRequiringRestart.add("watt.server.messaging.debugTrace");
        paramsRequiringRestart.add("watt.server.messaging.csq.maxRedeliveryCount");
        paramsRequiringRestart.add("watt.server.messaging.csq.publishDelayWhileDraining");
        paramsRequiringRestart.add("watt.server.mon.auth");
        paramsRequiringRestart.add("watt.server.netEncoding");
        paramsRequiringRestart.add("watt.server.ns.backupFlows");
        paramsRequiringRestart.add("watt.server.ns.backupNodes");
        paramsRequiringRestart.add("watt.server.ns.generateServiceManifest");
        paramsRequiringRestart.add("watt.server.ns.lockingMode");
        paramsRequiringRestart.add("watt.server.ns.synchronized");
        paramsRequiringRestart.add("watt.server.ns.useServiceManifest");
        paramsRequiringRestart.add("watt.server.oauth.accessToken.useHeaderFields");
        paramsRequiringRestart.add("watt.server.optimize.jms.server.url");
        paramsRequiringRestart.add("watt.server.optimize.monitoring");
        paramsRequiringRestart.add("watt.server.package.parallel.threads");
        paramsRequiringRestart.add("watt.server.pipeline.processor");
        // Table default "5555"; the secure port default on the next add is "5543". Example: params
        // {watt.server.port=5556} against a current "5555" makes checkUpdatedParameters return
        // [watt.server.port].
        paramsRequiringRestart.add("watt.server.port");
        paramsRequiringRestart.add("watt.server.securePort");
        paramsRequiringRestart.add("watt.server.publish.drainCSQInOrder");
        paramsRequiringRestart.add("watt.server.publish.local.rejectOOS");
        paramsRequiringRestart.add("watt.server.publish.maxCSQRedeliveryCount");
        paramsRequiringRestart.add("watt.server.publish.useCSQ");
        paramsRequiringRestart.add("watt.server.publish.usePipelineBrokerEvent");
        paramsRequiringRestart.add("watt.server.publish.validateOnIS");
        paramsRequiringRestart.add("watt.server.recordToDocument.bufferSize");
        // Table defaults "rest" here and "restv2" for the V2 key on the next add. Both are
        // restart-listed.
        paramsRequiringRestart.add("watt.server.RESTDirective");
        paramsRequiringRestart.add("watt.server.RESTDirective.V2");
        // This key, the JAAS realms key and the class loader name key have no table defaults.
        // Their entries here serve only the restart checks.
        paramsRequiringRestart.add("watt.server.scheduler.dbTimesUpdated");
        paramsRequiringRestart.add("watt.server.scheduler.logical.hostname");
        paramsRequiringRestart.add("watt.server.security.jaas.jaasRealms");
        paramsRequiringRestart.add("watt.server.serverclassloadername");
        paramsRequiringRestart.add("watt.server.serverlogFilesToKeep");
        // Table default "{4}  [{6}{7}.{1}.{0,number,0000}] {3}". Whitespace inside it counts in
        // the exact comparison.
        paramsRequiringRestart.add("watt.server.serverLogFmt");
        paramsRequiringRestart.add("watt.server.serverlogQueueSize");
        paramsRequiringRestart.add("watt.server.serverlogRotateSize");
        paramsRequiringRestart.add("watt.server.service.blacklist");
        paramsRequiringRestart.add("watt.server.service.lazyEval");
        paramsRequiringRestart.add("watt.server.serviceMail");
        paramsRequiringRestart.add("watt.server.serviceResults.cache");
        paramsRequiringRestart.add("watt.server.serviceResults.cacheManager");
        paramsRequiringRestart.add("watt.server.serviceResults.jsr107.cache");
        paramsRequiringRestart.add("watt.server.cache.jsr107.configFileName");
        paramsRequiringRestart.add("watt.server.cache.jsr107.className");
        paramsRequiringRestart.add("watt.server.serviceResults.cache.storeType");
        paramsRequiringRestart.add("watt.server.services.cache.storeType");
        paramsRequiringRestart.add("watt.server.smtpServer");
        paramsRequiringRestart.add("watt.server.smtpServerPort");
        paramsRequiringRestart.add("watt.server.SOAP.addEmptyHeader");
        paramsRequiringRestart.add("watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault");
        // Lower-case "soap" here, unlike the upper-case SOAP keys nearby. Lookups are
        // case-sensitive, so each spelling is a distinct key.
        paramsRequiringRestart.add("watt.server.soap.decodeElementWithPrefix");
        // Table default "SOAP 1.1 Protocol", which includes spaces.
        paramsRequiringRestart.add("watt.server.SOAP.defaultProtocol");
        paramsRequiringRestart.add("watt.server.SOAP.directive");
        paramsRequiringRestart.add("watt.server.SOAP.encodeXSITypeValue");
        paramsRequiringRestart.add("watt.server.SOAP.validateSOAPMessage");
        paramsRequiringRestart.add("watt.server.soapjms.defaultMessageType");
        paramsRequiringRestart.add("watt.server.soapjms.request.timeout");
        paramsRequiringRestart.add("watt.server.SoapRPC.checkHeaders");
        paramsRequiringRestart.add("watt.server.ssl.keyStoreAlias");
        paramsRequiringRestart.add("watt.server.ssl.trustStoreAlias");
        paramsRequiringRestart.add("watt.server.stats.logfile");
        paramsRequiringRestart.add("watt.server.stats.logfile.csv");
        paramsRequiringRestart.add("watt.server.stats.logFilesToKeep");
        paramsRequiringRestart.add("watt.server.stats.logRotateSize");
        paramsRequiringRestart.add("watt.server.stats.clearStatsOnLogRotate");
        paramsRequiringRestart.add("watt.server.sync.timeout");
        // No table default; the key is restart-listed by text only.
        paramsRequiringRestart.add("watt.server.terracotta.license.path");
        paramsRequiringRestart.add("watt.server.thread.aging.limit");
        paramsRequiringRestart.add("watt.server.thread.usage.limit");
        paramsRequiringRestart.add("watt.server.threadKill.enabled");
        paramsRequiringRestart.add("watt.server.threadKill.interruptThread.enabled");
        paramsRequiringRestart.add("watt.server.threadKill.timeout.enabled");
        // Table defaults "75" for the pool and "10" for threadPoolMin (listed two adds later).
        // Each is reported independently when changed.
        paramsRequiringRestart.add("watt.server.threadPool");
        paramsRequiringRestart.add("watt.server.threadPool.cloudRequests");
        paramsRequiringRestart.add("watt.server.threadPoolMin");
        paramsRequiringRestart.add("watt.server.transaction.recovery.abandonTimeout");
        paramsRequiringRestart.add("watt.server.transaction.recovery.sleepInterval");
        // This key and the trigger preprocess monitorDatabase key below have no table defaults but
        // are restart-listed.
        paramsRequiringRestart.add("watt.server.transaction.xastore.performXALogging");
        paramsRequiringRestart.add("watt.server.trigger.keepAsBrokerEvent");
        paramsRequiringRestart.add("watt.server.trigger.local.checkTTL");
        paramsRequiringRestart.add("watt.server.trigger.preprocess.monitorDatabaseOnConnectionException");
        paramsRequiringRestart.add("watt.server.trigger.preprocess.suspendAndRetryOnError");
        paramsRequiringRestart.add("watt.server.trigger.suspendOnAuditErrorWhen");
        paramsRequiringRestart.add("watt.server.tspace.location");
        // Table default String.valueOf(52428800) gives "52428800". The location and timeToLive
        // tspace keys around it are listed as well.
        paramsRequiringRestart.add("watt.server.tspace.max");
        paramsRequiringRestart.add("watt.server.tspace.timeToLive");
        paramsRequiringRestart.add("watt.server.tx.cluster.jobPendingWait");
        paramsRequiringRestart.add("watt.server.tx.cluster.lockBreakSecs");
        paramsRequiringRestart.add("watt.server.tx.cluster.lockTimeoutMillis");
        paramsRequiringRestart.add("watt.server.tx.heuristicFailRetry");
        paramsRequiringRestart.add("watt.server.tx.sweepTime");
        paramsRequiringRestart.add("watt.server.txMail");
        paramsRequiringRestart.add("watt.server.typeSynchronizer.verbose");
        paramsRequiringRestart.add("watt.server.um.producer.transaction.commitRetryCount");
        paramsRequiringRestart.add("watt.server.url.alias.partialMatching");
        paramsRequiringRestart.add("watt.server.ws.defaultNamespace");
        paramsRequiringRestart.add("watt.server.ws.defaultPrefix");
        paramsRequiringRestart.add("watt.server.WSDL.debug");
        paramsRequiringRestart.add("watt.server.xml.encoding");
        // Table default "aes256-ctr,aes192-ctr,arcfour,arcfour128,arcfour256". The kex and mac
        // keys that follow default to empty strings.
        paramsRequiringRestart.add("watt.ssh.jsch.ciphers");
        paramsRequiringRestart.add("watt.ssh.jsch.kex");
        paramsRequiringRestart.add("watt.ssh.jsch.mac_c2s");
        paramsRequiringRestart.add("watt.ssh.jsch.mac_s2c");
        paramsRequiringRestart.add("watt.tx.defaultTTLMins");
        paramsRequiringRestart.add("watt.tx.disabled");
        paramsRequiringRestart.add("watt.tx.jobThreads");
        paramsRequiringRestart.add("watt.tx.retryBackoffTime");
        paramsRequiringRestart.add("watt.tx.sweepTime");
        // Table default "0". This is the last of the watt.tx keys listed here; all six have table
        // defaults.
        paramsRequiringRestart.add("watt.tx.vm.id");
        paramsRequiringRestart.add("watt.um.clientLog.fileDepth");
        paramsRequiringRestart.add("watt.um.clientLog.level");
        paramsRequiringRestart.add("watt.um.clientLog.size");
        paramsRequiringRestart.add("watt.server.json.iterator.maxConcurrentRequests");
        // Uses the same MeteringAgentDiagnosticCheck constant as the DEFAULTS row, so the default
        // and the restart entry always name one key.
        paramsRequiringRestart.add(MeteringAgentDiagnosticCheck.WATT_METERING_LOG_INTERVAL);
        paramsRequiringRestart.add("watt.server.log.forbidCRLF");
        paramsRequiringRestart.add("watt.server.oauth.token.removal.interval");
        // Table default Integer.toString(Integer.MAX_VALUE), which is "2147483647".
        paramsRequiringRestart.add("watt.server.json.decode.maxStringLength");
        paramsRequiringRestart.add("watt.server.configVariables.useMasterKey");
        paramsRequiringRestart.add("watt.server.ipaccess.disableRDNSLookup.global");
        paramsRequiringRestart.add("watt.server.ipaccess.disableRDNSLookup.ports");
        paramsRequiringRestart.add("watt.server.disableSystemProperty.HPROXY");
        // Table defaults String.valueOf(30) here and String.valueOf(15) for the sweeper interval
        // on the next add, giving "30" and "15".
        paramsRequiringRestart.add("watt.server.breakpoint.session.expiryTime");
        paramsRequiringRestart.add("watt.server.breakpoint.session.sweeperInterval");
        paramsRequiringRestart.add("watt.security.jaas.restrictSSO");
        paramsRequiringRestart.add("watt.net.http.connect.performSSRFcheck");
        paramsRequiringRestart.add("watt.net.http.redirect.performSSRFcheck");
        // Table default empty string. The two SSRF check switches above default to "false".
        paramsRequiringRestart.add("watt.net.http.ssrf.allowlist");
        paramsRequiringRestart.add("watt.server.messaging.um.session.reconnectImmediately");
        // Table default String.valueOf(5000) gives "5000". The reconnectImmediately key above
        // defaults to "true".
        paramsRequiringRestart.add("watt.server.messaging.um.session.reconnectInterval");
        // Table default String.valueOf(true) gives "true". This is the last key added by the
        // static initializer.
        paramsRequiringRestart.add("watt.client.immutableValues.enabled");
    }

    /**
     * Private and empty, so the class cannot be instantiated and all of its state is static.
     */
    private ServerConfiguration() {}

	/**
	 * Returns the default properties organized in a
	 * Map object.
	 * @return Map object containing the default properties
	 */
	public static Map<String, String> getDefaults(Resources res) {

        // A fresh TreeMap is built on each call, so callers may change the result without
        // affecting later calls. Keys iterate in natural String order, where upper-case letters
        // sort before lower-case ones; "watt.server.SOAP.addEmptyHeader" comes before
        // "watt.server.soap.validateRequest".
        Map<String, String> defVals = new TreeMap<>();
        // name and value are shared by both copy loops below and hold only the current row.
        String name                 = null  ;
        String value                = null  ;

        // populate defVals
        for( String []nv : DEFAULTS ) {
            // Each row is read as {name, value}. A row shorter than two elements would throw
            // ArrayIndexOutOfBoundsException, and extra elements are ignored.
            name  = nv[0];
            value = nv[1];
            // Rows with a null name or value are skipped rather than stored. A name repeated in
            // the table overwrites the earlier row, so its last occurrence wins.
            if( null != name && null != value ) {
                defVals.put( name, value );
            }
        }

        //populate defvals with msc specific params if microservicecontainer license
		final MicroServiceLicenseValidationResult result = LicUtil.validateMicroServiceLicense(res);
		// Only a Valid result adds the MSC rows; any other result leaves just the general
		// defaults. DEFAULTS_MSC has no rows, so even a Valid result adds nothing to the map.
		if (result.getResult() == MicroServiceLicenseValidationResult.ValidationResult.Valid) {
			// These rows are applied after the general table, so an MSC row would override a
			// general default of the same name.
			for (String[] nv : DEFAULTS_MSC) {
				name = nv[0];
				value = nv[1];
				if (null != name && null != value) {
					defVals.put(name, value);
				}
			}
		}

        // Exact, case-sensitive match on os.name. When the property is absent, equals on the
        // literal returns false and the block is skipped.
        if ( "OS/390".equals(System.getProperty("os.name")) ) {
            // logEncoding takes the JVM's file.encoding property as it is, while the file and
            // network encodings are fixed to 8859_1.
            String fileEncoding = System.getProperty("file.encoding");
            String defEncoding = "8859_1";
            defVals.put( "watt.server.fileEncoding", defEncoding );
            defVals.put( "watt.server.netEncoding", defEncoding );
            defVals.put( "watt.server.logEncoding", fileEncoding );
            // Rebuilds the compile command with an -encoding flag. It still starts with "javac",
            // so the install-path rewrite below also applies on this platform, giving for example
            // "/srv/app/jvm/jvm/bin/javac -encoding 8859_1 -classpath {0} -d {1} {2}". The
            // watt.server.compile.unicode default is not changed here.
            defVals.put( "watt.server.compile", "javac -encoding " + defEncoding + " -classpath {0} -d {1} {2}" );
        }

        // populate defVals with auth.samlResolver only if it has no default yet.
        String samlResolver = defVals.get( "watt.server.auth.samlResolver" );
        // A blank value counts as missing, so "  " is replaced as well. Neither table has this
        // key, so every call reaches getMwSSamlResolverURL and reads portparams.xml.
        if (samlResolver == null || samlResolver.trim().length() == 0) {
            // Built from the res argument, not from Server.getResources(), which the javac step
            // below uses.
            defVals.put( "watt.server.auth.samlResolver", getMwSSamlResolverURL(res) );
        }

        // When Server.getResources() is null, the rewrite is skipped and the compile command keeps
        // its plain leading "javac".
        if(Server.getResources()!=null) { // server resources may not be initialized yet
        	File installationDir = Server.getResources().getInstallRootDir();
        	String javaCompileProp = defVals.get( "watt.server.compile");
        	String javacPath = "javac";
        	// java.io.File.list() returns null when the path is not a directory or cannot be read;
        	// this guard keeps such cases on the plain "javac" command.
        	if(installationDir!=null && installationDir.exists() && installationDir.list()!=null) {
        		// Only the immediate entry names of the install root are examined. "jvm" must
        		// appear exactly, case-sensitively, as one of those names.
        		List<String> children = new ArrayList<>(List.of(installationDir.list()));
        		if(!children.isEmpty() && children.contains("jvm")) {
        			// Example: install root /srv/app with a jvm entry gives
        			// "/srv/app/jvm/jvm/bin/javac". Only the top-level jvm entry is checked;
        			// whether the javac file exists at that path is not.
        			javacPath = installationDir.getAbsolutePath()+File.separatorChar+"jvm"+File.separatorChar+"jvm"+File.separatorChar+"bin"+File.separatorChar+"javac";
        		}
        	}
			// Rewrites only when an install jvm path was found and the command still begins with
			// "javac". The prefix check keeps a non-javac compile default from being altered.
			if (!javacPath.equals("javac") && javaCompileProp.startsWith("javac")) {
				// The ^ anchor limits the replacement to the leading program name. Example: "javac
				// -classpath {0} -d {1} {2}" becomes "/srv/app/jvm/jvm/bin/javac -classpath {0} -d
				// {1} {2}", and the trimmed result is stored back.
				javaCompileProp = javaCompileProp.trim().replaceFirst("^javac", javacPath);
				defVals.put("watt.server.compile", javaCompileProp);
			}
        }

        // Returns the mutable sorted map; saveDefault copies it into a Properties object.
        return defVals;
    }

	/**
	 * Write out the default server configuration file.  This will always
	 * write the file, so the caller should check if the file exists
	 * beforehand.
	 * @param	dirName	root server directory
	 * @throws IOException  if file cannot be written
	 */
	public static void saveDefault(String dirName) throws IOException {
		// The written file holds the table defaults plus the license, OS/390, SAML and javac
		// adjustments that getDefaults computes for this root.
		Properties props = new Properties();
		// A new Resources for dirName feeds both getDefaults and the config file path. The javac
		// rewrite inside getDefaults still consults Server.getResources() instead.
		Resources res = new Resources(dirName, true);
		// Properties extends Hashtable and rejects null keys and values, so every entry returned
		// by getDefaults must be non-null for this copy to succeed.
		props.putAll(getDefaults(res));
		// The target path comes from res for the fixed server.cnf name, so the file lands in the
		// config location of the given root.
		File cfg = res.getConfigFile(SERVER_CONFIG_FILENAME);

        // FileOutputStream truncates an existing file, so any settings already there are replaced
        // by defaults. A missing parent directory makes the constructor throw
        // FileNotFoundException, an IOException this method declares.
        FileOutputStream fos = new FileOutputStream(cfg);
        SortedPropertiesWriter spw = new SortedPropertiesWriter(props);
        // The second argument is the header text handed to the writer along with the entries.
        spw.store(fos, "webMethods Integration Server Configuration");
        fos.close();
    }

    /**
     * Builds the SAML resolver URL from MwSHost and MwSPort in portparams.xml. Each missing or
     * blank field falls back on its own, host to localhost and port to 8585, and any exception
     * while locating, opening or parsing the file sets both to those fallbacks.
     */
    private static String getMwSSamlResolverURL(Resources res) {
    	// Both start null and are always assigned, in the try or in the catch, before the return
    	// uses them.
    	String mwshost = null, mwsport = null;
    	try {
			// The path is built relative to the root without normalization. Example: root
			// /srv/app/server gives /srv/app/server/../install/portparams/portparams.xml.
			final String portParamsFile = res.getRootDir().getAbsolutePath() + File.separator + ".." + File.separator + "install" + File.separator + "portparams" + File.separator + "portparams.xml";
	    	Properties props = new Properties();
	    	FileInputStream fis = new FileInputStream(portParamsFile);
	    	// loadFromXML accepts only the Java properties XML document format. Any other content
	    	// throws and reaches the catch, which applies both fallbacks.
	    	props.loadFromXML(fis);
	    	mwshost = props.getProperty("MwSHost");
	    	// Blankness is tested on the trimmed text, but a non-blank value is kept untrimmed, so
	    	// " host " keeps its spaces in the URL.
	    	if (mwshost == null || "".equals(mwshost.trim())) {
	    		mwshost = DEFAULT_VALUE_LOCALHOST;
	    	}
	    	mwsport = props.getProperty("MwSPort");
	    	// Same blank rule as the host. The port is kept as text and is not checked to be
	    	// numeric.
	    	if (mwsport == null || "".equals(mwsport.trim())) {
	    		mwsport = "8585";
	    	}
    	} catch(Exception e) {
    		// Catching Exception covers a missing file, unreadable or malformed content, and a
    		// null root from res.getRootDir(). In each case both host and port are reset.
    		mwshost = DEFAULT_VALUE_LOCALHOST;
    		mwsport = "8585";
    	}
    	return new StringBuilder("http://").append(IPAddressUtil.concatHostAndPortString(mwshost, mwsport)).append("/services/SAML").toString();
    }

	/**
	 * Exact, case-sensitive membership test. A null param returns false, because HashSet accepts a
	 * null lookup.
	 */
	public static boolean isRestartRequired(final String param) {
		return paramsRequiringRestart.contains(param);
	}

	/**
	 * Adds a key at runtime; re-adding a present key has no effect. The new key affects later
	 * isRestartRequired and checkUpdatedParameters calls, and there is no matching remove.
	 */
	public static void addParameterRequiringRestart(final String parameter) {
		paramsRequiringRestart.add(parameter);
	}

	/**
	 * Returns the keys of params that are restart-listed and whose submitted value differs from
	 * what Config.getProperty returns for that key. Unlisted or unchanged keys are dropped.
	 * Example: {watt.server.port=5556, watt.server.xml.prettyPrint=false} with the port currently
	 * "5555" yields [watt.server.port], because prettyPrint is not listed.
	 */
	public static Collection<String> checkUpdatedParameters(final Map<String, String> params) {
		// equals is called on each listed key's submitted value, so that value must be non-null.
		// The comparison is exact text, so " 5555" differs from "5555". Stream.toList returns an
		// unmodifiable list in the iteration order of params' key set.
		return params.keySet().stream()
				.filter(ServerConfiguration::isRestartRequired)
				.filter(param -> !params.get(param).equals(Config.getProperty(DEFAULT_VALUE_EMPTY, param)))
				.toList();
	}

}
