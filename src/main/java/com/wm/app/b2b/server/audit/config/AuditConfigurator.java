/*
 * Keeps the server's audit logging setup in step across three places: the auditing component's
 * live configuration, the AuditConfig.xml file it reads and writes, and a separate defaults store
 * holding per-logger enabled flags, levels and default destinations. The instance from instance()
 * can write starter files with createAuditConfigFile. init then reads the XML and repairs it:
 * queue names, missing destinations, unreachable databases, time zones, delimiters, rollover and
 * console output. It writes the file back only when something changed. Name-keyed maps of loggers,
 * queues and destinations mirror the config for fast lookup. Public readers take a fair read lock,
 * and mutators such as addLogger and updateLogger take the write lock.
 */
package com.wm.app.b2b.server.audit.config;

import com.talrero.is.dynamicvariables.processors.AuditLoggersDynamicVariablesProcessor;
import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAltOutputConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.audit.impl.AuditConfigParsingUtil;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LockWrapper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.logging.log4j.core.util.OptionConverter;

/**
 * Singleton that owns the audit configuration. Callers get it through instance(), and init must
 * run before the methods that use configurator, administrator, config or the three lookup maps,
 * since those fields stay null until init assigns them.
 */
public class AuditConfigurator implements IAuditConfigurator, AuditConfigConstants {

    public static final String WATT_SERVER_LOGS_DATESTAMPFMT = "watt.server.logs.dateStampFmt";

    public static final String WATT_SERVER_LOGS_DATESTAMPTIMEZONE = "watt.server.logs.dateStampTimeZone";

    public static final String AUDITLOG_FILES_TO_KEEP = "watt.server.audit.logFilesToKeep";

    public static final String AUDITLOG_ROTATE_SIZE = "watt.server.audit.logRotateSize";

    public static final String AUDITLOG_FILE_FIELDDELIMITER = "watt.server.audit.file.fieldDelimiter";

    public static final String AUDITLOG_FILE_RECORDDELIMITER = "watt.server.audit.file.recordDelimiter";

    public static final String AUDITLOG_STDOUT_FIELDDELIMITER = "watt.server.audit.stdout.fieldDelimiter";

    public static final String AUDITLOG_STDOUT_RECORDDELIMITER = "watt.server.audit.stdout.recordDelimiter";

    public static final String AUDITLOG_STDOUT_MANUAL_CONFIG = "watt.server.audit.stdout.manualConfig";

    public static final String AUDITLOG_JOURNAL_TRUNCATED_CONFIG = "watt.server.audit.journal.truncated";

    public static final String AUDITLOG_DIR_PROP = "watt.server.audit.logDir";

    public static final String AUDITLOG_DIR_DFLT = "logs";

    public static final String DEFAULT_DELIMITER_STRING = "";

    public static final String DEFAULT_STDOUT_FIELDDELIMITER = "||";

    public static final String DEFAULT_STDOUT_RECORDDELIMITER = "&&";

    public static final String DEFAULT_JOURNAL_TRUNCATED_CONFIG = "Info";

    /**
     * Data source name built from a fixed pool name. createAuditConfigFile writes it as the URI of
     * each database destination, and the code passes it to AuditConfigRule.isDatabaseAvailable to
     * decide whether database-backed loggers are set up at all.
     */
    public static final String ISCOREAUDIT_DSNAME = JDBCConnectionManager.composeDataSourceName("ISCoreAudit");

    public static final String PROCESSAUDIT_DSNAME = JDBCConnectionManager.composeDataSourceName("ProcessAudit");

    /**
     * Set by createAuditConfigFile from the database check, and read by the one-argument
     * getDestinationName. It is volatile because it is static state written and read outside the
     * instance lock.
     */
    private static volatile boolean auditDbExists = false;

    /**
     * Lazily created by instance(). The static registerBuiltInLoggers and createConfigDefaults
     * reach the instance through this field, so it must be set before init runs.
     */
    private static AuditConfigurator auditConfigurator = null;

    /**
     * Defaults store, separate from the XML config. It holds each logger's enabled flag, level and
     * default database and file destinations. init replaces it with a fresh instance and calls its
     * init so that changes on disk are seen.
     */
    private ISAuditConfigurator configuratorToStoreDefaults;

    /**
     * Factory and reader/writer for the auditing config objects. It creates logger, queue,
     * destination, rollover and provider configs and reads or writes AuditConfig.xml.
     */
    private IWmAuditingConfigurator configurator;

    /**
     * Handle to the running auditing component. It tells whether auditing has started, applies a
     * whole config with configure, and exposes per-queue admin objects for reader thread counts.
     */
    private IWmAuditingAdministrator administrator;

    /**
     * Current in-memory auditing config. Every change made here is written back to AuditConfig.xml
     * through saveAuditingConfig, and addAndSaveNewConfig may replace this object outright.
     */
    private IWmAuditingConfig config;

    /**
     * Fair read/write lock guarding config and the three maps. It is reentrant, so a write-lock
     * holder such as updateLoggersForConnectionAlias can call getAuditLogger, which takes the read
     * lock.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Name-keyed views of config's loggers, queues and destinations. They are rebuilt together by
     * initConfigInMemory, and any code that adds or renames entries in config must refresh them or
     * update them by hand.
     */
    private Map<String, IWmLoggerConfig> loggers;

    private Map<String, IWmQueueConfig> queues;

    private Map<String, IWmDestinationConfig> destinations;

    /**
     * Fallback enabled flags per built-in logger name. They are built once from system properties
     * in the constructor and made unmodifiable; they are used when the defaults store has no entry
     * and when createAuditConfigFile seeds the defaults file.
     */
    private Map<String, AuditEnabler> loggersToPropertyMap;

    /**
     * When true, every database destination gets a GMT timestamp zone, both when it is created and
     * when init finds one lacking a zone.
     */
    private boolean useTimeZone = true;
    /**
     * Computed once at construction from the two file delimiter properties, with an empty default
     * when unset. If either property is missing or invalid, file destinations get no delimiter
     * settings.
     */
    private boolean useDelimiters = validateDelimiters(Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER),
    		Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER));

    /**
     * Validate delimiter strings used for Audit logs written to file storage
     * @param recordDelimiterString Delimiter that separates field delimited entries in the audit log
     * @param fieldDelimiterString Delimiter that separates individual fields contained
     * @return Returns 'true' if both strings are considered valid, 'false' otherwise
     */
	public static boolean validateDelimiters(String recordDelimiterString, String fieldDelimiterString) {
		// Neither recordDelimiterString nor fieldDelimiterString may contain whitespace (otherwise parsing will not work correctly):
		//		spaces, tab, newline, vertical tab, form feed, carriage return
		Pattern wsp = Pattern.compile("\\s");
		// Rejects equal, empty or whitespace-containing delimiters. For example, "||" with "&&"
		// passes. "|" with "|" fails because the two are equal. "a b" fails because it contains a
		// space, and an unset property fails because it reads as empty.
		return (!recordDelimiterString.equals(fieldDelimiterString) &&  
				!recordDelimiterString.isEmpty() && 
				!fieldDelimiterString.isEmpty() &&
				!wsp.matcher(recordDelimiterString).find() &&
				!wsp.matcher(fieldDelimiterString).find() 
				);
	}
	
	/**
	 * Builds the per-logger fallback enablers from legacy system properties. The Service,
	 * ServiceAssoc and Service Custom Field loggers share one level-based property. Both
	 * guaranteed-delivery loggers share one switch, and Document Logger has a fixed default.
	 */
	private void readObsoleteProperties() {
        this.loggersToPropertyMap = new HashMap<>();
        
        // The container branch passes an explicit boolean to each property-backed enabler. The two
        // branches also differ for Security Logger, which gets true here and false in the other
        // branch.
        if (Server.isMicroservicesContainer()) {
            this.loggersToPropertyMap.put("Service Logger", new AuditLevelProvider("watt.server.auditLog", true));
            this.loggersToPropertyMap.put("ServiceAssoc Logger", new AuditLevelProvider("watt.server.auditLog", true));
            this.loggersToPropertyMap.put("Service Custom Field Logger", new AuditLevelProvider("watt.server.auditLog", true));
            this.loggersToPropertyMap.put("Session Logger", new AuditPropertyEnabler("watt.server.auditlog.session", false));
            this.loggersToPropertyMap.put("Session Logger", new AuditPropertyEnabler("watt.server.auditlog.session", false));
            this.loggersToPropertyMap.put("Security Logger", new AuditPropertyEnabler("watt.server.auditlog.security", true));
            this.loggersToPropertyMap.put("Error Logger", new AuditPropertyEnabler("watt.server.auditlog.error", true));
            this.loggersToPropertyMap.put("Guaranteed Delivery Inbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd", false));
            this.loggersToPropertyMap.put("Guaranteed Delivery Outbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd", false));
            this.loggersToPropertyMap.put("Messaging Logger", new AuditPropertyEnabler("watt.server.auditlog.messaging", false));
            this.loggersToPropertyMap.put("Document Logger", new AuditDefaultEnabler(true));
        } else {
            this.loggersToPropertyMap.put("Service Logger", new AuditLevelProvider("watt.server.auditLog"));
            this.loggersToPropertyMap.put("ServiceAssoc Logger", new AuditLevelProvider("watt.server.auditLog"));
            this.loggersToPropertyMap.put("Service Custom Field Logger", new AuditLevelProvider("watt.server.auditLog"));
            this.loggersToPropertyMap.put("Session Logger", new AuditPropertyEnabler("watt.server.auditlog.session"));
            this.loggersToPropertyMap.put("Security Logger", new AuditPropertyEnabler("watt.server.auditlog.security",
                    false));
            this.loggersToPropertyMap.put("Error Logger", new AuditPropertyEnabler("watt.server.auditlog.error"));
            this.loggersToPropertyMap.put("Guaranteed Delivery Inbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd"));
            this.loggersToPropertyMap.put("Guaranteed Delivery Outbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd"));
            this.loggersToPropertyMap.put("Messaging Logger", new AuditPropertyEnabler("watt.server.auditlog.messaging"));
            this.loggersToPropertyMap.put("Document Logger", new AuditDefaultEnabler(true));
        }

        // Made read-only once filled, so later readers, possibly under the read lock only, cannot
        // change it.
        this.loggersToPropertyMap = Collections.unmodifiableMap(this.loggersToPropertyMap);
    }

    /**
     * Deletes the legacy audit properties from the JVM system properties and saves the server
     * configuration so they are dropped on disk too. Both "auditlog" and "auditLog" spellings are
     * removed because property keys are case-sensitive.
     */
    private void removeObsoleteProperties() {

        Properties props = System.getProperties();

        props.remove("watt.server.auditLog");
        props.remove("watt.server.auditlog.session");
        props.remove("watt.server.auditlog.security");
        props.remove("watt.server.auditlog.error");
        props.remove("watt.server.auditlog.gd");
        props.remove("watt.server.auditlog.process");
        props.remove("watt.server.auditLog.session");
        props.remove("watt.server.auditLog.security");
        props.remove("watt.server.auditLog.error");
        props.remove("watt.server.auditLog.gd");
        props.remove("watt.server.auditLog.process");

        props.remove("watt.server.auditDBSize");
        props.remove("watt.server.auditDir");
        props.remove("watt.server.auditMaxFetchSize");
        props.remove("watt.server.auditMaxPool");
        props.remove("watt.server.auditMinPool");
        props.remove("watt.server.auditRetryWait");
        props.remove("watt.server.auditThreshold");

        System.setProperties(props);

        try {
            // An IOException from the save is swallowed, so the properties stay removed in memory
            // even if the saved configuration still holds them.
            Server.saveConfiguration();
        } catch (java.io.IOException e) {
            // do nothing
        }
    }

    /**
     * A private, 0-arg c'tor. Using this to enforce singleton.
     */
    private AuditConfigurator() {
        // The defaults store is taken first, and the fallback enablers are built next.
        // getDefaultsLoggerEnabled and createAuditConfigFile rely on both being present before
        // init.
        configuratorToStoreDefaults = ISAuditConfigurator.instance();
        readObsoleteProperties();
    }

    /**
     * Checks whether the in-memory auditing configuration equals the one
     * stored on disk.
     */
    public boolean isPersisted() {
        // Reads the file before taking the lock, then compares it with the in-memory config using
        // the config objects' equals. Any field difference makes this false.
        IWmAuditingConfig auditingConfig = configurator.readAuditingConfig("AuditConfig.xml");
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            return config.equals(auditingConfig);
        }
    }

    /**
     * Checks if there is a logger with the given name.
     * 
     * @param loggerName
     *            name of the logger
     */
    @Override
    public boolean loggerExists(String loggerName) {
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            // Checks only the name-keyed map built from the XML config, not the defaults store.
            return this.loggers.containsKey(loggerName);
        }
    }

    @Override
    public boolean loggerEnabled(String loggerName) {
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            // Goes to the defaults store rather than the loggers map, so a logger present in the
            // XML but absent from the store reports false.
            AuditLoggerConfigExt auditConfig = configuratorToStoreDefaults.getLogger(loggerName);
            return auditConfig != null && auditConfig.isEnabled();
        }
    }

    /**
     * Like loggerEnabled, except that a name missing from the defaults store falls back to the
     * legacy property enabler. A name in neither place gives false.
     */
    public boolean getDefaultsLoggerEnabled(String loggerName) {
        boolean isEnabled = false;
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            AuditLoggerConfigExt auditConfig = configuratorToStoreDefaults.getLogger(loggerName);
            if (auditConfig == null) {
                AuditEnabler enabler = this.loggersToPropertyMap.get(loggerName);
                if (enabler != null) {
                    isEnabled = enabler.isEnabled();
                }
            } else {
                isEnabled = auditConfig.isEnabled();
            }
        }
        return isEnabled;
    }

    @Override
    public void addLogger(IAuditLoggerConfig auditLoggerCfg) throws AuditException {
        // Returns quietly when the logger already exists. The existence check takes and releases
        // the read lock before the write lock is taken, so the two steps are not one atomic
        // action.
        String loggerName = auditLoggerCfg.getLoggerName();
        if (loggerExists(loggerName)) {
            return;
        }
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            // Resolves the destination name first, because both the destination lookup and the
            // queue's destination pointer need it. A null name ends the call with an
            // AuditException before anything is built.
            String destName = getDestinationName(auditLoggerCfg, loggerName);
            // Each helper returns null when its object already exists under that name. A null here
            // means the existing destination or queue is reused rather than added again.
            IWmDestinationConfig destCfg = createDestinationCfgIfNeeded(auditLoggerCfg, loggerName, destName);
            IWmQueueConfig queueCfg = createQueueConfigIfNeeded(auditLoggerCfg);
            IWmLoggerConfig loggerCfg = createLoggerConfig(auditLoggerCfg);

            if (queueCfg != null) {
                queueCfg.setDestination(destName);
            }

            // A synchronous logger writes straight to its destination, so it needs its own
            // pointer. An asynchronous one reaches the destination through its queue.
            if (!auditLoggerCfg.isAsynchronous()) {
                loggerCfg.setDestination(destName);
            }

            saveConfigChanges(auditLoggerCfg, destCfg, queueCfg, loggerCfg);
        }
    }

    public void updateServerId(String serverId) {
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            config.setServerId(serverId);
            saveAuditingConfig();
        }
    }

    /**
     * Persists a new logger with its optional new queue and destination. After that it records the
     * logger in the defaults store, and it rebuilds the lookup maps when a queue or destination
     * was added.
     */
    private void saveConfigChanges(IAuditLoggerConfig auditLoggerCfg, IWmDestinationConfig destCfg,
            IWmQueueConfig queueCfg, IWmLoggerConfig loggerCfg) throws AuditException {
        // At this point, we have all the configurations ready to persist.
        if (administrator.isAuditingStarted()) {
            // At run time, write the changes with the latest version.
            config = configurator.addAndSaveNewConfig("AuditConfig.xml", loggerCfg, queueCfg, destCfg);
        } else {
            // auditing has not started yet. This is a startup transaction.
            if (destCfg != null) {
                // Startup path: objects are added directly to the in-memory config and the whole
                // file is rewritten, since there is no running component to apply them to.
                config.addDestination(destCfg);
            }
            if (queueCfg != null) {
                config.addQueue(queueCfg);
            }
            config.addLogger(loggerCfg);
            saveAuditingConfig();
        }
        // Only a new queue or destination forces the maps to be rebuilt. A logger-only addition
        // leaves them as they are.
        boolean reinit = (destCfg != null || queueCfg != null);
        saveConfigDefaults(auditLoggerCfg, reinit);
    }

    /**
     * Wraps the logger in the defaults store's type, adds it and saves the store. The maps are
     * rebuilt only after a successful save.
     */
    private void saveConfigDefaults(IAuditLoggerConfig auditLoggerCfg, boolean reinitialize) throws AuditException {
        AuditLoggerConfigExt isAuditConfig = new AuditLoggerConfigExt(auditLoggerCfg);
        configuratorToStoreDefaults.addLogger(isAuditConfig);
        try {
            configuratorToStoreDefaults.save();

            if (reinitialize) {
                initConfigInMemory();
            }

        } catch (IOException ioe) {
            // The IOException is converted to an AuditException that keeps the original message
            // and stack trace, so callers deal with one checked type.
            AuditException ae = new AuditException(ioe.getLocalizedMessage());
            ae.setStackTrace(ioe.getStackTrace());
            throw ae;
        }
    }

    /**
     * New loggers are created with validation off and pointed at the requested queue name, whether
     * or not that queue is new.
     */
    private IWmLoggerConfig createLoggerConfig(IAuditLoggerConfig auditLoggerCfg) {
        IWmLoggerConfig logger = configurator.createLoggerConfig();
        logger.setName(auditLoggerCfg.getLoggerName());
        logger.setQueue(auditLoggerCfg.getQueueName());
        logger.setValidate(false);
        return logger;
    }

    /**
     * Returns a new queue only when no queue with the requested name exists. For an existing name
     * it returns null, and that queue's settings are left untouched even if the request differs.
     */
    private IWmQueueConfig createQueueConfigIfNeeded(IAuditLoggerConfig auditLoggerCfg) {
        String queueName = auditLoggerCfg.getQueueName();
        IWmQueueConfig queueConfig = this.queues.get(auditLoggerCfg.getQueueName());
        if (queueConfig == null) {
            queueConfig = configurator.createQueueConfig();
            queueConfig.setName(queueName);
            queueConfig.setBackoff(auditLoggerCfg.getBackoff());
            queueConfig.setMaxSize(auditLoggerCfg.getQueueSize());
            queueConfig.setRetries(auditLoggerCfg.getRetries());
            // The guaranteed flag decides the queue type. Anything not guaranteed becomes
            // VOLATILE.
            if (auditLoggerCfg.isGuaranteed()) {
                queueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
            } else {
                queueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
            }
        } else {
            queueConfig = null;
        }
        return queueConfig;
    }

    /**
     * Returns a new destination only when none exists under destName, and null otherwise. It
     * throws when no URI can be found, or when createDestinationCfg declines, which happens for a
     * database destination whose data source is unavailable.
     */
    private IWmDestinationConfig createDestinationCfgIfNeeded(IAuditLoggerConfig auditLoggerCfg, String loggerName,
            String destName) throws AuditException {
        IWmDestinationConfig destinationCfg = this.destinations.get(destName);
        if (destinationCfg == null) {
            String destUri = getDestinationURI(auditLoggerCfg, loggerName);
            if (destUri == null) {
                throw new AuditException("BAA.0000.0052", new String[] { loggerName },
                        "Destination URI cannot be null.");
            }
            boolean isFS = !auditLoggerCfg.isDestinationDatabase();
            destinationCfg = createDestinationCfg(destName, destUri, isFS);
            if (destinationCfg == null) {
                // The error code tells a file-system failure apart from a database failure, and
                // both codes carry the destination and logger names.
                throw new AuditException(isFS ? "BAA.0000.0049" : "BAA.0000.0050", new String[] { destName, loggerName },
                        "Could not create destination for logger.");
            }
        } else {
            destinationCfg = null;
        }
        return destinationCfg;
    }

    /**
     * Takes the database or file name depending on the requested destination kind. A null falls
     * back to the AuditConfigRule default for that logger, and if that is also null an
     * AuditException is thrown.
     */
    private String getDestinationName(IAuditLoggerConfig auditLoggerCfg, String loggerName) throws AuditException {
        String destName;
        if (auditLoggerCfg.isDestinationDatabase()) {
            destName = auditLoggerCfg.getDBDestinationName();
            if (destName == null) {
                destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
            }
        } else {
            destName = auditLoggerCfg.getFSDestinationName();
            if (destName == null) {
                destName = AuditConfigRule.getDefaultFSName(loggerName);
            }
        }

        if (destName == null) {
            throw new AuditException("BAA.0000.0051", new String[] { loggerName }, "Destination name cannot be null.");
        }
        return destName;
    }

    /**
     * Same fallback pattern as the name lookup, except that a null result is returned to the
     * caller, which decides how to fail.
     */
    private String getDestinationURI(IAuditLoggerConfig auditLoggerCfg, String loggerName) {
        String destUri;
        if (auditLoggerCfg.isDestinationDatabase()) {
            destUri = auditLoggerCfg.getDBDestinationUri();
            if (destUri == null) {
                destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
            }
        } else {
            destUri = auditLoggerCfg.getFSDestinationUri();
            if (destUri == null) {
                destUri = AuditConfigRule.getDefaultFSUri(loggerName);
            }
        }
        return destUri;
    }

    /**
     * Rebuilds all three maps from the current config arrays. If two entries share a name, the
     * later one wins. Callers must hold the write lock or run during init, because the maps are
     * replaced, not merged.
     */
    private void initConfigInMemory() {
        IWmLoggerConfig[] loggers = this.config.getLoggers();
        this.loggers = new HashMap<String, IWmLoggerConfig>(loggers.length);
        IWmQueueConfig[] queue = this.config.getQueues();
        this.queues = new HashMap<String, IWmQueueConfig>(queue.length);
        IWmDestinationConfig[] dests = this.config.getDestinations();
        this.destinations = new HashMap<String, IWmDestinationConfig>(dests.length);
        for (IWmDestinationConfig dest : dests) {
            this.destinations.put(dest.getName(), dest);
        }
        for (IWmQueueConfig iWmQueueConfig : queue) {
            this.queues.put(iWmQueueConfig.getName(), iWmQueueConfig);
        }

        for (IWmLoggerConfig logger : loggers) {
            this.loggers.put(logger.getName(), logger);
        }
    }

    /**
     * Startup sequence. The order matters: the defaults store is refreshed first, then the log
     * directory check adjusts destination URIs before the XML is read, and only then are the maps
     * built, built-in loggers registered and dynamic variables applied, since the later steps read
     * the maps.
     */
    public void init() throws IOException, AuditException {
        // We refresh the configuratorToStoreDefaults so that we dont miss the
        // changes
        // updated on the disk.
        configuratorToStoreDefaults = ISAuditConfigurator.instance();
        configuratorToStoreDefaults.init();

        // Runs before readAuditingConfig so that a changed log directory is reflected in the
        // destination URIs that are about to be read.
        checkLoggingDirectory();
        administrator = WmAuditingComponent.getAdministrator();
        configurator = WmAuditingComponent.getConfigurator();
        config = configurator.readAuditingConfig("AuditConfig.xml");

        String strDtStmpFmt = System.getProperty(WATT_SERVER_LOGS_DATESTAMPFMT);
        String strTz = System.getProperty(WATT_SERVER_LOGS_DATESTAMPTIMEZONE);

        // A date stamp format applies only when non-blank. It uses the configured time zone id if
        // one is given and the JVM default zone otherwise; TimeZone.getTimeZone falls back to GMT
        // for an id it does not recognise.
        if (strDtStmpFmt != null && strDtStmpFmt.trim().length() > 0) {
            TimeZone fileTz;
            if (strTz != null && strTz.length() > 0) {
                fileTz = TimeZone.getTimeZone(strTz);
            } else {
                fileTz = TimeZone.getDefault();
            }

            administrator.setFileDateFormat(strDtStmpFmt, fileTz);
        }
        initConfigInMemory();

        registerBuiltInLoggers();

        processDynamicVariables();

        // Holds the logger array from before any fixes. The later loops in init work on these same
        // objects, so changes made here carry through to them.
        IWmLoggerConfig[] loggers = config.getLoggers();
        boolean saveForUpdateQueueName = false;
        // Remove blanks from queue names
        for (IWmLoggerConfig logger : loggers) {
            final String queueName = logger.getQueue();
            String newQueueName = queueName;
            boolean updateQueueName = false;
            // Strips every space from the queue name, for example "Service Queue" becomes
            // "ServiceQueue". The queue is renamed, re-keyed in the map under the new name, and
            // the logger is pointed at it.
            if (queueName.contains(" ")) {
                updateQueueName = true;
                newQueueName = queueName.replaceAll(" ", "");
            }

            IWmQueueConfig queueConfig = this.queues.get(queueName);
            if (updateQueueName) {
                queueConfig.setName(newQueueName);
                this.queues.remove(queueName);
                this.queues.put(newQueueName, queueConfig);
                logger.setQueue(newQueueName);
                saveForUpdateQueueName = true;
            }

            // The Messaging Logger is pinned to the file-system destination. A non-empty direct
            // destination on the logger is replaced, and its queue's destination is forced as
            // well.
            if ("Messaging Logger".equals(logger.getName())) {
                String logDest = logger.getDestination();
                String queueDest = queueConfig.getDestination();
                if (logDest != null && !logDest.isEmpty() && !"AuditFSDest".equals(logDest)) {
                    logger.setDestination("AuditFSDest");
                    saveForUpdateQueueName = true;
                }
                if (!"AuditFSDest".equals(queueDest)) {
                    queueConfig.setDestination("AuditFSDest");
                    saveForUpdateQueueName = true;
                }
            }
        }

        // A single write covers both queue repairs and a changed server id.
        if (saveForUpdateQueueName || setServerId()) {
            saveAuditingConfig();
        }

        boolean saveConfig = false;
        // The loggers map is rebuilt from the same array while the loop below checks each logger's
        // destination and falls back when a database cannot be reached.
        this.loggers = new HashMap<String, IWmLoggerConfig>(loggers.length);
        for (IWmLoggerConfig logger : loggers) {
            final String queueName = logger.getQueue();
            IWmQueueConfig queueConfig = this.queues.get(queueName);
            String destName = queueConfig.getDestination();
            String loggerName = logger.getName();
            // The destination named by the queue is missing, so it is recreated. The URI comes
            // from the default file or database URI only when the name matches that logger's
            // default name; otherwise the URI stays null.
            if (this.destinations.get(destName) == null) {
                // destination is not present, create.
                String defaultDestUri = null;
                boolean isFS = false;
                if (AuditConfigRule.canHaveFSAsDestination(loggerName)
                        && AuditConfigRule.getDefaultFSName(loggerName).equals(destName)) {
                    defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
                    isFS = true;
                } else if (AuditConfigRule.canHaveDBAsDestination(loggerName)
                        && AuditConfigRule.getDefaultDatabaseName(loggerName).equals(destName)) {
                    defaultDestUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
                }
                saveConfig = true;
                IWmDestinationConfig destinationConfig = createDestinationCfg(destName, defaultDestUri, isFS);
                this.destinations.put(destName, destinationConfig);
                config.addDestination(destinationConfig);
            }
            String destUri = this.destinations.get(destName).getUri();
            // Only database URIs are probed. When the data source is unavailable, the logger is
            // moved to its default file destination if the rules allow it; otherwise it is
            // disabled in the defaults store.
            if (AuditConfigRule.isDestinationUriDatabase(destUri)) {
                if (!AuditConfigRule.isDatabaseAvailable(destUri)) {
                    JournalLogger.logWarning(15, 95, new Object[] { destUri });
                    /*
                     * Fall back to the file system destination if possible,
                     * otherwise disable the logger.
                     */
                    if (AuditConfigRule.canHaveFSAsDestination(loggerName)) {
                        saveConfig = false;
                        // Prefers the current default file name and URI, and falls back to the
                        // built-in defaults-of-defaults when either is null.
                        String defaultDestName = AuditConfigRule.getDefaultFSName(loggerName);
                        if (defaultDestName == null) {
                            defaultDestName = AuditConfigRule.getDefaultsDefaultFSName(loggerName);
                        }
                        String defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
                        if (defaultDestUri == null) {
                            defaultDestUri = AuditConfigRule.getDefaultsDefaultFSUri(loggerName);
                        }
                        JournalLogger.logWarning(16, 95, new Object[] {
                                queueName, destName, defaultDestName });
                        // The queue is always redirected. A synchronous logger is redirected as
                        // well, because it also holds a direct destination pointer.
                        queueConfig.setDestination(defaultDestName);
                        // a synchronous logger also points directly at the
                        // destination, so switch it to the default too.
                        if (!logger.isAsynchronous()) {
                            logger.setDestination(defaultDestName);
                            JournalLogger.logWarning(17, 95, new Object[] {
                                    loggerName, destName, defaultDestName });
                        }

                        // The fallback file destination is created and added only if it is not
                        // already configured, so existing file destinations are shared rather than
                        // duplicated.
                        if (this.destinations.get(defaultDestName) == null) {
                            IWmDestinationConfig destinationConfig = createDestinationCfg(defaultDestName,
                                    defaultDestUri, true);
                            this.destinations.put(defaultDestName, destinationConfig);
                            config.addDestination(destinationConfig);
                        }
                    } else {
                        // The logger cannot write to the file system; disable it.
                        JournalLogger.logWarning(18, 95, new Object[] { loggerName });
                        JournalLogger.logWarning(19, 95, new Object[] { loggerName });
                        // Calls the private overload, which changes only the in-memory defaults
                        // entry and does not save the defaults store.
                        enableLogger(loggerName, false);
                    }
                    // Pushes the adjusted config to the running component at once, each time a
                    // logger hits an unavailable database.
                    administrator.configure(config);
                }
            }
            this.loggers.put(logger.getName(), logger);
        }

        // Set the time zone and delimiters where missing.
        IWmDestinationConfig[] destinationConfigs = config.getDestinations();
        if (destinationConfigs != null) {
            for (IWmDestinationConfig destConfig : destinationConfigs) {
                if (useTimeZone && AuditConfigRule.isDestinationUriDatabase(destConfig.getUri())
                        && destConfig.getTSTimeZone() == null) {
                    destConfig.setTSTimeZone("GMT");
                    saveConfig = true;
                }
                if (useDelimiters && !AuditConfigRule.isDestinationUriDatabase(destConfig.getUri())
                        && destConfig.getFieldDelimiterString() == null) {
                    destConfig.setFieldDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING, "watt.server.audit.file.fieldDelimiter"));
                    destConfig.setRecordDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING, "watt.server.audit.file.recordDelimiter"));
                    saveConfig = true;
                }
            }
        }

        // Both helpers are called before being combined, so the side effects of each always run;
        // combining the calls inline with || could skip the second one.
        boolean configureLogFileThreshold = setLogFileThresholds();
        boolean configureLoggersToStdout = configureLoggersToGoSTDOUT(loggers);

        saveConfig = configureLogFileThreshold || configureLoggersToStdout || saveConfig;

        if (saveConfig) {
            saveAuditingConfig();
        }
    }

    /**
     * Applies per-logger overrides from the dynamic variables processor on top of the saved
     * config. Each key that is present replaces the saved value, and each absent key keeps what
     * the saved queue, logger or defaults entry already holds. The result goes through
     * updateLogger.
     */
    private void processDynamicVariables() throws IOException {
        Properties auditLoggerDynamicVars;
        String loggerName;
        boolean coreAuditDB;
        AuditLoggerDefaultConfig newLoggerConfig;
        Object destinationDB;
        Object isGuaranteed;
        Object queueSize;
        Object retries;
        Object level;
        Object isAsynchronous;
        Object isEnabled;
        boolean isDatabase;
        Object waitTime;
        Map<String, Properties> auditLoggerDynamicVarsMap = AuditLoggersDynamicVariablesProcessor.instance()
                .getAuditLoggersDynamicVarsMap();
        for (String loggerNameIter : auditLoggerDynamicVarsMap.keySet()) {
            auditLoggerDynamicVars = auditLoggerDynamicVarsMap.get(loggerNameIter);
            loggerName = loggerNameIter;
            // Re-checked on every pass. Document and Service Custom Field loggers are handled only
            // when the core audit database is available, and the security and guaranteed-delivery
            // loggers only when licensed.
            coreAuditDB = AuditConfigRule.isDatabaseAvailable(ISCOREAUDIT_DSNAME);
            if ((coreAuditDB || (!"Document Logger".equalsIgnoreCase(loggerName) && 
            					!"Service Custom Field Logger".equalsIgnoreCase(loggerName))) && 
            					(!"Security Logger".equals(loggerName) || AuditLogManager.isSecurityLogLicensed()) &&
                                (!"Guaranteed Delivery Inbound Logger".equals(loggerName) || AuditLogManager.isGDLogLicensed()) &&
                                (!"Guaranteed Delivery Outbound Logger".equals(loggerName) || AuditLogManager.isGDLogLicensed())) {
	            newLoggerConfig = new AuditLoggerDefaultConfig(loggerName);
	            IWmLoggerConfig savedLoggerConfig = loggers.get(loggerName);
	            // Needs the logger already present in the maps, which is why init builds them and
	            // registers built-in loggers before calling this method.
	            IWmQueueConfig savedQueueConfig = queues.get(savedLoggerConfig.getQueue());
	            
	            // Only "database" or "file", compared without case, sets the kind explicitly.
	            // Another value leaves the default of the new config object. With no value, the
	            // kind is taken from the saved queue's destination name.
	            destinationDB = auditLoggerDynamicVars.get("destination");
	            if (destinationDB != null) { // database or file
	                if ("database".equalsIgnoreCase(destinationDB.toString())) {
	                    newLoggerConfig.setDestinationDatabase(true);
	                } else if ("file".equalsIgnoreCase(destinationDB.toString())) {
	                    newLoggerConfig.setDestinationDatabase(false);
	                }
	            } else {
	                String queueDestName = savedQueueConfig.getDestination();
	                isDatabase = false;
	                if (queueDestName != null && queueDestName.trim().length() > 0) {
	                    isDatabase = AuditConfigRule.isDestinationDatabase(loggerName, queueDestName);
	                }
	                newLoggerConfig.setDestinationDatabase(isDatabase);
	            }
	
	            isGuaranteed = auditLoggerDynamicVars.get("isGuaranteed"); // volatile
	            // or
	            // guaranteed loggers
	            if (isGuaranteed != null) {
	                newLoggerConfig.setGuaranteed(Boolean.parseBoolean(isGuaranteed.toString()));
	            } else {
	                // retain whatever is available
	                newLoggerConfig.setGuaranteed(savedQueueConfig.isGuaranteed());
	            }
	            queueSize = auditLoggerDynamicVars.get("maxQueueSize");
	            if (queueSize != null) {
	                // Numeric overrides are parsed with Integer.parseInt or Long.parseLong, so a
	                // non-numeric value throws NumberFormatException and stops the loop.
	                newLoggerConfig.setQueueSize(Integer.parseInt(queueSize.toString()));
	            } else {
	                newLoggerConfig.setQueueSize(savedQueueConfig.getMaxSize());
	            }
	            retries = auditLoggerDynamicVars.get("maxRetries");
	            if (retries != null) {
	                newLoggerConfig.setRetries(Integer.parseInt(retries.toString()));
	            } else {
	                newLoggerConfig.setRetries(savedQueueConfig.getRetries());
	            }
	            waitTime = auditLoggerDynamicVars.get("retryWait");
	            if (waitTime != null) {
	                newLoggerConfig.setBackoff(Long.parseLong(waitTime.toString()));
	            } else {
	                newLoggerConfig.setBackoff(savedQueueConfig.getBackoff());
	            }
	            // The level is applied only when given. Otherwise it stays null, and updateLogger
	            // then leaves the stored level unchanged.
	            level = auditLoggerDynamicVars.get("level");
	            if (level != null) {
	                newLoggerConfig.setLevel((String) level);
	            }
	            isAsynchronous = auditLoggerDynamicVars.get("isAsynchronous");
	            if (isAsynchronous != null) {
	                newLoggerConfig.setAsynchronous(Boolean.parseBoolean(isAsynchronous.toString()));
	            } else {
	                newLoggerConfig.setAsynchronous(savedLoggerConfig.isAsynchronous());
	            }
	            isEnabled = auditLoggerDynamicVars.get("isEnabled");
	            if (isEnabled != null) {
	                newLoggerConfig.setEnabled(Boolean.parseBoolean(isEnabled.toString()));
	            } else {
	                // Without an override, the enabled flag is copied from the defaults store, so
	                // the logger must already have an entry there.
	                newLoggerConfig.setEnabled(configuratorToStoreDefaults.getLogger(loggerName).isEnabled());
	            }
	            Object queueProviderType = auditLoggerDynamicVars.get("queueType");
	            if (queueProviderType != null) {
	                newLoggerConfig.setQueueProviderType((String) queueProviderType);
	            }
	            Object connectionAlias = auditLoggerDynamicVars.get("connectionAlias");
	            if (connectionAlias != null) {
	                newLoggerConfig.setConnectionAlias((String) connectionAlias);
	            }
	            // Reader thread count falls back to the saved queue provider's current value.
	            Object numberOfReadersForQueue = auditLoggerDynamicVars.get("readerThreads");
	            if (numberOfReadersForQueue != null) {
	                newLoggerConfig.setNumberOfReadersForQueue(Integer.parseInt(numberOfReadersForQueue.toString()));
	            } else {
	                newLoggerConfig.setNumberOfReadersForQueue(savedQueueConfig.getProvider().getNumReaderThreads());
	            }
	            updateLogger(newLoggerConfig);
            }
        }
    }

    /**
     * Registers each built-in record type class under a default config. Two record types share the
     * Service Logger defaults. The Document and Service Custom Field types are registered only
     * when the core audit database is available.
     */
    private static void registerBuiltInLoggers() throws AuditException {
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.ServiceRecordType",
                createConfigDefaults("Service Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.ServiceAssocRecordType",
                createConfigDefaults("ServiceAssoc Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.SessionRecordType",
                createConfigDefaults("Session Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.ErrorRecordType",
                createConfigDefaults("Error Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.SecurityRecordType",
                createConfigDefaults("Security Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.TxInRecordType",
                createConfigDefaults("Guaranteed Delivery Inbound Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.TxOutRecordType",
                createConfigDefaults("Guaranteed Delivery Outbound Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.MessagingRecordType",
                createConfigDefaults("Messaging Logger"));
        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.ServiceActivityRecordType",
                createConfigDefaults("Service Logger"));
        boolean coreAuditDB = AuditConfigRule.isDatabaseAvailable(ISCOREAUDIT_DSNAME);
        if (coreAuditDB){ 
	        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.DocumentRecordType",
	                        createConfigDefaults("Document Logger"));
	        // Reads the instance through the static field. The custom field logger inherits
	        // backoff, retries, async mode and guaranteed flag from the current Service Logger
	        // settings.
	        AuditLoggerDefaultConfig config = auditConfigurator.getAuditLogger("Service Logger");
	        AuditLoggerRegistrar.registerLogger("com.wm.app.b2b.server.audit.type.ServiceCustomFldRecordType",
	                        createConfigDefaults("Service Custom Field Logger", config.getBackoff(), config.getRetries(),
	                                             config.isAsynchronous(), config.isGuaranteed()));
        }
    }

    /**
     * Builds a default logger config. The destination is the database only when the rules forbid a
     * file destination. The enabled flag comes from the defaults store, with the legacy properties
     * as fallback.
     */
    private static AuditLoggerDefaultConfig createConfigDefaults(String loggerName, long backoff, int retries,
            boolean isAsynchronous, boolean isGuaranteed) {
        boolean useDatabase = !AuditConfigRule.canHaveFSAsDestination(loggerName);
        AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(loggerName);
        cfg.setQueueName(AuditConfigRule.getDefaultQueueName(loggerName));
        cfg.setDestinationDatabase(useDatabase);
        cfg.setAsynchronous(isAsynchronous);
        cfg.setGuaranteed(isGuaranteed);
        cfg.setRetries(retries);
        cfg.setBackoff(backoff);
        cfg.setEnabled(auditConfigurator.getDefaultsLoggerEnabled(loggerName));
        cfg.setDBDestinationName(AuditConfigRule.getDefaultsDefaultDatabaseName(loggerName));
        cfg.setDBDestinationUri(AuditConfigRule.getDefaultsDefaultDatabaseUri(loggerName));
        cfg.setFSDestinationName(AuditConfigRule.getDefaultsDefaultFSName(loggerName));
        cfg.setFSDestinationUri(AuditConfigRule.getDefaultsDefaultFSUri(loggerName));
        return cfg;
    }

    private static AuditLoggerDefaultConfig createConfigDefaults(String loggerName) {
        // Built-in defaults are a 5000 ms backoff, 3 retries, synchronous delivery and a volatile
        // queue.
        return createConfigDefaults(loggerName, 5000, 3, false, false);
    }

    /**
     * Replaces the stored server id with the current host and port when they differ, and reports
     * whether a save is needed.
     */
    private boolean setServerId() {
        boolean needSave = false;

        String oldServerId = config.getServerId();

        String newServerId = AuditLogManager.getHostAndPort();
        if (!newServerId.equals(oldServerId)) {
            config.setServerId(newServerId);
            needSave = true;
        }

        return needSave;
    }

    /**
     * Sets or clears console output on each logger. Unless the manual-config system property is
     * true, it returns true so that init writes the result.
     */
    private boolean configureLoggersToGoSTDOUT(IWmLoggerConfig[] loggers) {

        if (Boolean.getBoolean(AUDITLOG_STDOUT_MANUAL_CONFIG))
            return false;

        IWmAltOutputConfig altOutputConfig = null;
        // JSON format sends output to the alternate destination only when logging to the console,
        // and to both outputs otherwise. Plain format uses BOTH with the stdout delimiters, which
        // default to "||" and "&&".
        if (Config.isLogFormatJSON(Server.getArgs())) {
            String id = getSourceID();

            if (Config.logToConsole(Server.getArgs())) {
                altOutputConfig = configurator.createJSONAltOutputConfig(IWmAltOutputConfig.AltDestination.ALT_DEST,
                        id);

            } else {
                altOutputConfig = configurator.createJSONAltOutputConfig(IWmAltOutputConfig.AltDestination.BOTH, id);
            }
        } else {
            String fieldDelimiterString = System.getProperty(AUDITLOG_STDOUT_FIELDDELIMITER,
                    DEFAULT_STDOUT_FIELDDELIMITER);
            String recordDelimiterString = System.getProperty(AUDITLOG_STDOUT_RECORDDELIMITER,
                    DEFAULT_STDOUT_RECORDDELIMITER);
            altOutputConfig = configurator.createAltOutputConfig(IWmAltOutputConfig.AltDestination.BOTH, null,
                    fieldDelimiterString, recordDelimiterString);
        }

        // A null list, meaning the variable is unset, clears console output on every logger. A
        // list sets it only on the named loggers and leaves the others as they were.
        Vector<String> enabledLoggers = getFromEnvVariable();
        String loggerName;
        for (IWmLoggerConfig loggerConfig : loggers) {
            loggerName = loggerConfig.getName();
            if (enabledLoggers == null) {
                loggerConfig.setAltOutputConfig(null);
            } else if (enabledLoggers.contains(loggerName)) {
                loggerConfig.setAltOutputConfig(altOutputConfig);
            }
        }
        return true;
    }

    /**
     * 
     * @return Source Id that is used when logging to stdout in JSON format.
     */
    private String getSourceID() {
        // Fixed source id passed to the JSON output config.
        return "PIE";
    }

    /**
     * 
     * @return Returns the names of loggers taken from the
     *         SAG_IS_AUDIT_STDOUT_LOGGERS env variable; only those loggers
     *         would be enabled to stdout. When the variable is set to
     *         <b>ALL</b>, or JSON logging to the console is active, all
     *         built-in loggers are returned. Returns <b>null</b> when the
     *         variable is not set.
     */
    private Vector<String> getFromEnvVariable() {

        // The environment variable is looked up first in upper case and then in lower case, since
        // names can be case-sensitive on some platforms.
        String loggerList = System.getenv("SAG_IS_AUDIT_STDOUT_LOGGERS");

        if (loggerList == null)
            loggerList = System.getenv("SAG_IS_AUDIT_STDOUT_LOGGERS".toLowerCase());

        // JSON console logging overrides any list and turns on every built-in logger.
        if (Config.isLogFormatJSON(Server.getArgs()) && Config.logToConsole(Server.getArgs()))
            loggerList = "ALL";

        if (loggerList == null) {
            return null;
        }

        Vector<String> enabledLoggers = new Vector<>();
        if (loggerList.equalsIgnoreCase("ALL")) {
            enabledLoggers.add("Service Logger");
            enabledLoggers.add("ServiceAssoc Logger");
            enabledLoggers.add("Service Custom Field Logger");
            enabledLoggers.add("Session Logger");
            enabledLoggers.add("Error Logger");
            enabledLoggers.add("Document Logger");
            enabledLoggers.add("Security Logger");
            enabledLoggers.add("Guaranteed Delivery Inbound Logger");
            enabledLoggers.add("Guaranteed Delivery Outbound Logger");
            enabledLoggers.add("Messaging Logger");
            return enabledLoggers;
        }

        // Comma-separated tokens are matched without case against the short aliases. For example,
        // "WMSERVICE,wmerror" gives Service Logger and Error Logger. Tokens are not trimmed, so "
        // WMERROR" does not match and is kept as it stands, as is any other unknown token.
        String[] split = loggerList.split(",");

        for (String loggerName : split) {
            if (loggerName.equalsIgnoreCase("WMSERVICE")) {
                enabledLoggers.add("Service Logger");
            } else if (loggerName.equalsIgnoreCase("WMSERVICEASSOC")) {
                enabledLoggers.add("ServiceAssoc Logger");
            } else if (loggerName.equalsIgnoreCase("WMSERVICECUSTOMFLDS")) {
                enabledLoggers.add("Service Custom Field Logger");
            } else if (loggerName.equalsIgnoreCase("WMSESSION")) {
                enabledLoggers.add("Session Logger");
            } else if (loggerName.equalsIgnoreCase("WMERROR")) {
                enabledLoggers.add("Error Logger");
            } else if (loggerName.equalsIgnoreCase("WMDOCUMENT")) {
                enabledLoggers.add("Document Logger");
            } else if (loggerName.equalsIgnoreCase("WMSECURITY")) {
                enabledLoggers.add("Security Logger");
            } else if (loggerName.equalsIgnoreCase("WMTXIN")) {
                enabledLoggers.add("Guaranteed Delivery Inbound Logger");
            } else if (loggerName.equalsIgnoreCase("WMTXOUT")) {
                enabledLoggers.add("Guaranteed Delivery Outbound Logger");
            } else if (loggerName.equalsIgnoreCase("WMMESSAGING")) {
                enabledLoggers.add("Messaging Logger");
            } else {
                enabledLoggers.add(loggerName);
            }
        }

        return enabledLoggers;
    }

    /**
     * Lookup by destination name. Returns null when the name is absent.
     */
    public IWmDestinationConfig getDestinationConfig(String destName) {
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            return this.destinations.get(destName);
        }
    }

    /**
     * Points the file-system destination at a new directory and moves FailedAuditLog into it. A
     * null dest uses the directory property or "logs"; both destinations must already exist in the
     * map.
     */
    public void updateFSDestination(final String dest) {
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            String dirName = getAuditLogDirectory(dest);
            IWmDestinationConfig fsDestCfg = this.destinations.get("AuditFSDest");
            // Spaces in the path become %20 in the "dir:" URI, for example "dir:/opt/my%20logs".
            // File.toURI below does its own encoding for the failed-audit file URI.
            fsDestCfg.setUri("dir:" + encodeSpace(dirName));

            File file = new File(dirName, "FailedAudit.log");
            String fileURI = file.toURI().toString();
            IWmDestinationConfig failedDestCfg = this.destinations.get("FailedAuditLog");
            failedDestCfg.setUri(fileURI);
            saveAuditingConfig();
        }
    }

    /**
     * Builds a flat view of one logger by merging three sources: the logger entry, its queue and
     * the logger's defaults-store entry. Returns null for an unknown name.
     */
    public AuditLoggerDefaultConfig getAuditLogger(String loggerName) {

        try (LockWrapper w = LockWrapper.readLock(lock)) {
            IWmLoggerConfig loggerConfig = this.loggers.get(loggerName);

            if (loggerConfig == null) {
                return null;
            }

            IWmQueueConfig queueConfig = null;

            String queueName = loggerConfig.getQueue();
            if (queueName != null && queueName.trim().length() > 0) {
                queueConfig = this.queues.get(queueName);
            }
            // A logger without a blank-free, resolvable queue name throws NullPointerException
            // here. getAuditLoggers catches such runtime errors per logger.
            Objects.requireNonNull(queueConfig);
            String queueDestName = queueConfig.getDestination();
            boolean isDatabase = false;
            if (queueDestName != null && queueDestName.trim().length() > 0) {
                isDatabase = AuditConfigRule.isDestinationDatabase(loggerName, queueDestName);
            }
            AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);

            AuditLoggerDefaultConfig auditLoggerConfig = new AuditLoggerDefaultConfig(loggerName);
            auditLoggerConfig.setQueueName(queueName);
            auditLoggerConfig.setDestinationDatabase(isDatabase);
            auditLoggerConfig.setGuaranteed(queueConfig.isGuaranteed());
            // A stored max size of 0 stands for the config-wide default. For example, with a
            // default of 100000, a queue whose size is 0 reports 100000.
            auditLoggerConfig.setQueueSize(queueConfig.getMaxSize() == 0 ? config.getDefaultMaxSize()
                    : queueConfig.getMaxSize());
            auditLoggerConfig.setRetries(queueConfig.getRetries());
            auditLoggerConfig.setBackoff(queueConfig.getBackoff());
            auditLoggerConfig.setAsynchronous(loggerConfig.isAsynchronous());
            // Level, enabled flag and default destinations come from the defaults store, so the
            // logger must have an entry there or this throws.
            auditLoggerConfig.setLevel(isAuditConfig.getLevel());
            auditLoggerConfig.setEnabled(isAuditConfig.isEnabled());
            auditLoggerConfig.setDBDestinationName(isAuditConfig.getDBDestinationName());
            auditLoggerConfig.setDBDestinationUri(isAuditConfig.getDBDestinationUri());
            auditLoggerConfig.setFSDestinationName(isAuditConfig.getFSDestinationName());
            auditLoggerConfig.setFSDestinationUri(isAuditConfig.getFSDestinationUri());
            IWmQueueProvider queueProvider = queueConfig.getProvider();
            // A missing provider is reported as "lwq" with one reader. A provider whose type is
            // neither of the two known values leaves the provider type unset but still copies its
            // URI and reader count.
            if (queueProvider != null) {
                IWmQueueProvider.QueueProviderType queueProviderType = queueProvider.getProviderType();
                if (queueProviderType != null) {
                    if (queueProviderType == IWmQueueProvider.QueueProviderType.UM) {
                        auditLoggerConfig.setQueueProviderType("um");
                    } else if (queueProviderType == IWmQueueProvider.QueueProviderType.LWQ) {
                        auditLoggerConfig.setQueueProviderType("lwq");
                    }
                    auditLoggerConfig.setQueueProviderUri(queueProvider.getURI());
                    auditLoggerConfig.setNumberOfReadersForQueue(queueProvider.getNumReaderThreads());
                }
            } else {
                auditLoggerConfig.setQueueProviderType("lwq");
                auditLoggerConfig.setNumberOfReadersForQueue(1);
            }
            return auditLoggerConfig;
        }
    }

    /**
     * Snapshot of every logger's merged view. A logger whose view fails with a runtime error is
     * logged as a warning and left out, so one broken entry does not hide the rest.
     */
    public Map<String, IAuditLoggerConfig> getAuditLoggers() {
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            Map<String, IAuditLoggerConfig> mapOfLoggers = new HashMap<String, IAuditLoggerConfig>(this.loggers.size());
            for (String loggerName : this.loggers.keySet()) {
                try {
                    IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
                    if (auditLoggerConfig != null) {
                        mapOfLoggers.put(loggerName, auditLoggerConfig);
                    }
                } catch (RuntimeException ex) {
                    JournalLogger.logWarning(9, 95, loggerName + ": " + ex);
                }
            }
            return mapOfLoggers;
        }
    }

    public Set<String> getAuditLoggerNames() {
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            // Returns a copy, so callers can iterate it after the lock is released.
            return new HashSet<String>(this.loggers.keySet());
        }
    }

    /**
     * Scans the merged view of each logger for a matching connection alias. A null alias is never
     * in use.
     */
    public boolean isConnectionAliasInUse(String aliasName) {
        if (aliasName == null) {
            return false;
        }
        String loggerName;
        IAuditLoggerConfig auditLoggerConfig;
        String storedAliasName;

        try (LockWrapper w = LockWrapper.readLock(lock)) {
            for (String loggerNameIter : this.loggers.keySet()) {
                loggerName = loggerNameIter;
                auditLoggerConfig = getAuditLogger(loggerName);
                if (auditLoggerConfig == null) {
                    return false;
                }
                storedAliasName = auditLoggerConfig.getConnectionAlias();
                if (storedAliasName != null && storedAliasName.equals(aliasName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Re-applies each logger that names this alias through updateLogger, so that alias-dependent
     * settings such as the prefixed queue name get recomputed. The write lock is held throughout,
     * and the nested locks in getAuditLogger and updateLogger re-enter it.
     */
    public void updateLoggersForConnectionAlias(String aliasName) throws IOException {
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            String loggerName;
            IAuditLoggerConfig auditLoggerConfig;
            String storedAliasName;

            for (String loggerNameIter : this.loggers.keySet()) {
                loggerName = loggerNameIter;
                auditLoggerConfig = getAuditLogger(loggerName);
                if (auditLoggerConfig == null) {
                    continue;
                }
                storedAliasName = auditLoggerConfig.getConnectionAlias();
                if (aliasName.equals(storedAliasName) && auditLoggerConfig instanceof AuditLoggerDefaultConfig) {
                    updateLogger((AuditLoggerDefaultConfig) auditLoggerConfig);
                }
            }
        }
    }

    /**
     * Reads the level from the defaults store. An unknown logger throws NullPointerException.
     */
    public String getLoggingLevel(final String loggerName) {
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
            return isAuditConfig.getLevel();
        }
    }

    public String getServerId() {
        if (config == null) {
            return null;
        }
        try (LockWrapper w = LockWrapper.readLock(lock)) {
            return config.getServerId();
        }
    }

    // Private methods working on the administrator configurator Auditing.
    private void saveAuditingConfig() {
        configurator.writeAuditingConfig(config, "AuditConfig.xml");
    }

    /**
     * Returns null for a database destination whose data source cannot be reached, and does so
     * before creating anything. File destinations are always built.
     */
    private IWmDestinationConfig createDestinationCfg(String destName, String destUri, boolean isFS) {

        if ((!isFS && !AuditConfigRule.isDatabaseAvailable(destUri))) {
            return null;
        }

        IWmDestinationConfig destinationConfig = configurator.createDestinationConfig();
        destinationConfig.setName(destName);
        destinationConfig.setUri(destUri);

        // Set the rollover only if destination is file system.
        if (isFS) {
            // File destinations start with daily rollover and a 0 threshold. setLogFileThresholds
            // in init can later add or adjust a size-based entry.
            IWmRolloverConfig rollOverConfig = configurator.createRolloverConfig();
            rollOverConfig.setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
            rollOverConfig.setThreshold(0);
            destinationConfig.setRolloverConfig(new IWmRolloverConfig[] { rollOverConfig });
            if (useDelimiters) {
            	destinationConfig.setFieldDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING,  AUDITLOG_FILE_FIELDDELIMITER));
            	destinationConfig.setRecordDelimiterString(Config.getProperty(DEFAULT_DELIMITER_STRING,  AUDITLOG_FILE_RECORDDELIMITER));
            }
        } else {
            if (useTimeZone) {
                destinationConfig.setTSTimeZone("GMT");
            }
        }

        return destinationConfig;
    }

    /**
     * <p>
     * An UM queue that serves as the endpoint for an Audit logger follows the
     * following naming convention.
     * <p>
     * <i>wm/is/audit/[<b>clientPrefix</b>/]<queueName></i>
     * <p>
     * <b>clientPrefix</b> is an optional segment and is defined based off the
     * logger's connection alias configuration
     */
    private String getUMQueueName(String queueName, String connectionAlias) {
        // Whitespace is removed from the queue name. For example, "Audit Queue" gives
        // "wm/is/audit/AuditQueue", or "wm/is/audit/p1/AuditQueue" when the alias shares client
        // prefix "p1". A CommException from the dispatcher gives the unprefixed name.
        String prefix = "wm/is/audit/";
        String suffix = queueName.replaceAll("\\s", "");
        String umQueueName = prefix + suffix;
        try {
            ConnectionAlias alias = DispatchFacade.getRuntimeConfigurationIfNotNull()
                    .getConnectionAlias(connectionAlias);
            if (!alias.isClientPrefixShared()) {
                return umQueueName;
            }
            return prefix + alias.getPrefix() + "/" + suffix;

        } catch (CommException ex) {
            return umQueueName;
        }
    }

    /**
     * Applies a new reader count to the live queue admin, and only for composite or asynchronous
     * loggers. When the component has no admin for the queue, nothing happens.
     */
    private void updateReaderThreads(IWmLoggerConfig loggerConfig, int readerThreads) {
        if (loggerConfig.isComposite() || loggerConfig.isAsynchronous()) {
            IWmAuditQueueAdmin iqa = administrator.getAuditQueueAdmin(loggerConfig.getQueue());
            if (iqa != null) {
                iqa.setReaderThreadsCount(readerThreads);
            }
        }
    }

    /**
     * Compares a requested logger config with the saved one and applies the differences. It
     * handles queue settings, queue provider, queue name, destination, sync mode, enabled flag and
     * level. Returns true when anything was saved. A structural change rebuilds the logger and,
     * when needed, the maps.
     */
    public boolean updateLogger(AuditLoggerDefaultConfig loggerConfig) throws IOException {
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            boolean hasChanges = false;
            boolean recreateLogger = false;
            boolean reinitialize = false;
            String loggerName = loggerConfig.getLoggerName();

            // The logger must already exist. The replacement logger keeps the saved queue and
            // validate setting unless the queue is renamed below.
            IWmLoggerConfig savedLoggerConfig = this.loggers.get(loggerName);
            IWmLoggerConfig newLogger = configurator.createLoggerConfig();
            newLogger.setName(loggerName);
            newLogger.setQueue(savedLoggerConfig.getQueue());
            newLogger.setValidate(savedLoggerConfig.getValidate());
            IWmQueueConfig savedQueueConfig = this.queues.get(savedLoggerConfig.getQueue());

            // Backoff and retries are compared only when the requested destination is a database;
            // for a file destination they are left untouched.
            if (loggerConfig.isDestinationDatabase()) {
                long backOffTime = loggerConfig.getBackoff();
                if (backOffTime != savedQueueConfig.getBackoff()) {
                    savedQueueConfig.setBackoff(backOffTime);
                    hasChanges = true;
                }
                if (loggerConfig.getRetries() != savedQueueConfig.getRetries()) {
                    savedQueueConfig.setRetries(loggerConfig.getRetries());
                    hasChanges = true;
                }
            }

            // A saved size of 0 counts as the config default. For example, with a default of
            // 100000: a saved 0 and a requested 100000 is no change, while a requested 50000
            // stores 50000.
            if (((savedQueueConfig.getMaxSize() == 0 && loggerConfig.getQueueSize() != config.getDefaultMaxSize())
                    || (savedQueueConfig.getMaxSize() != 0 && loggerConfig.getQueueSize() != savedQueueConfig
                            .getMaxSize()))) {
                savedQueueConfig.setMaxSize(loggerConfig.getQueueSize());
                hasChanges = true;
            }

            if (loggerConfig.isGuaranteed() != savedQueueConfig.isGuaranteed()) {
                if (loggerConfig.isGuaranteed()) {
                    savedQueueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
                } else {
                    savedQueueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
                }
                hasChanges = true;
            }
            /**
             * Queue Provider type has changed
             */
            String providerType = loggerConfig.getQueueProviderType();
            IWmQueueProvider queueProvider = savedQueueConfig.getProvider();
            String oldProviderType = null;
            // No provider counts as "lwq". A change of provider type or URI, when a new one is
            // given, triggers a new provider below.
            if (queueProvider != null) {
                oldProviderType = AuditConfigUtil.getQueueProviderType(queueProvider.getProviderType());
            } else {
                oldProviderType = "lwq";
            }
            boolean updateQueueProvider = false;

            if (providerType != null && !providerType.equals(oldProviderType)) {
                updateQueueProvider = true;
            }
            /**
             * Queue provider connection has changed
             */
            String providerUri = loggerConfig.getQueueProviderUri();
            String oldProviderUri = null;
            if (queueProvider != null) {
                oldProviderUri = queueProvider.getURI();
            }

            if (providerUri != null && !providerUri.equals(oldProviderUri)) {
                updateQueueProvider = true;
            }
            boolean updateReaderThreads = false;

            // A provider switch builds a fresh provider: "um" uses the requested URI and reader
            // count, and any other type gets the configurator's default provider. Without a
            // switch, a different reader count is patched onto the existing provider and also
            // pushed to the live queue later.
            if (updateQueueProvider) {
                // Create a new queue provider
                if ("um".equals(providerType)) {
                    queueProvider = configurator.createQueueProvider(IWmQueueProvider.QueueProviderType.UM, providerUri,
                            loggerConfig.getNumberOfReadersForQueue());
                } else {
                    queueProvider = configurator.createQueueProvider();
                }
                savedQueueConfig.setProvider(queueProvider);
                hasChanges = true;
            } else if (queueProvider != null
                    && loggerConfig.getNumberOfReadersForQueue() != queueProvider.getNumReaderThreads()) {
                queueProvider.setNumReaderThreads(loggerConfig.getNumberOfReadersForQueue());
                updateReaderThreads = true;
                savedQueueConfig.setProvider(queueProvider);
                hasChanges = true;
            }
            // For "um" the queue name includes the alias prefix. When it differs from the saved
            // name, the queue is renamed, and that path is marked as a provider update.
            String queueName = AuditConfigRule.getDefaultQueueName(loggerName);
            if ("um".equals(providerType)) {
                queueName = getUMQueueName(AuditConfigRule.getDefaultQueueName(loggerName),
                        loggerConfig.getConnectionAlias());
                // Normally this queue name doesn't change; handle it if it does.
                if (!savedQueueConfig.getName().equals(queueName)) {
                    updateQueueProvider = true;
                    hasChanges = true;
                }
            }
            // Renaming a queue requires a new logger object pointing at the new name and a rebuild
            // of the maps, which are keyed by the old queue name.
            if (updateQueueProvider) {
                // Rename the queue and recreate the logger.
                savedQueueConfig.setName(queueName);
                newLogger.setQueue(queueName);
                recreateLogger = true;
                reinitialize = true;
                hasChanges = true;
            }

            IWmDestinationConfig destinationConfig = this.destinations.get(savedQueueConfig.getDestination());
            boolean hasDestChanged = false;
            // The destination kind changed, or the queue's destination is missing. The requested
            // or default name and URI for the new kind are resolved, and the destination is
            // created only when no destination by that name exists yet.
            if (destinationConfig == null
                    || AuditConfigRule.isDestinationDatabase(loggerName, destinationConfig.getName()) != loggerConfig
                            .isDestinationDatabase()) {
                hasDestChanged = true;
                String destName;
                String destUri;
                boolean isDestinationFS = false;
                if (loggerConfig.isDestinationDatabase()) {
                    destName = loggerConfig.getDBDestinationName();
                    if (destName == null) {
                        destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
                    }
                    destUri = loggerConfig.getDBDestinationUri();
                    if (destUri == null) {
                        destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
                    }
                } else {

                    destName = loggerConfig.getFSDestinationName();
                    if (destName == null) {
                        destName = AuditConfigRule.getDefaultFSName(loggerName);
                    }
                    destUri = loggerConfig.getFSDestinationUri();
                    if (destUri == null) {
                        destUri = AuditConfigRule.getDefaultFSUri(loggerName);
                    }
                    isDestinationFS = true;
                }

                destinationConfig = this.destinations.get(destName);
                if (destinationConfig == null) {
                    destinationConfig = createDestinationCfg(destName, destUri, isDestinationFS);
                    config.addDestination(destinationConfig);
                    reinitialize = true;
                }
                savedQueueConfig.setDestination(destName);
                hasChanges = true;
            }

            // When going synchronous, or staying synchronous while the destination changed, the
            // new logger gets a direct pointer to the queue's destination. Going asynchronous only
            // recreates the logger, without a direct pointer.
            if (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous() || hasDestChanged) {
                if (!loggerConfig.isAsynchronous()) {
                    // A synchronous logger writes directly to its
                    // destination, so recreate it with the queue's
                    // destination.
                    newLogger.setDestination(savedQueueConfig.getDestination());
                    recreateLogger = true;

                } else if (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous()) {
                    recreateLogger = true;
                }
            }

            // The saved logger is swapped out of the config and the loggers map for the rebuilt
            // one.
            if (recreateLogger) {
                config.deleteLogger(savedLoggerConfig);
                config.addLogger(newLogger);
                this.loggers.put(newLogger.getName(), newLogger);
                hasChanges = true;
            }

            if (hasChanges) {
                saveAuditingConfig();
            }

            boolean saveDefaults = false;
            // A logger missing from the defaults store gets an entry built from the request, which
            // is then saved only if its flags differ from the request.
            AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
            if (isAuditConfig == null) {
                isAuditConfig = new AuditLoggerConfigExt(loggerConfig);
            }

            if (isAuditConfig.isEnabled() != loggerConfig.isEnabled()) {
                isAuditConfig.setEnabled(loggerConfig.isEnabled());
                saveDefaults = true;
            }

            // The level is stored only for loggers whose rules allow a level, and only when the
            // request gives one that differs.
            if (loggerConfig.getLevel() != null && AuditConfigRule.hasLevel(loggerName)
                    && !loggerConfig.getLevel().equals(isAuditConfig.getLevel())) {
                isAuditConfig.setLevel(loggerConfig.getLevel());
                saveDefaults = true;
            }
                    
            if (saveDefaults) {
                configuratorToStoreDefaults.updateLogger(isAuditConfig);
                configuratorToStoreDefaults.save();
                hasChanges = true;
            }

            // The maps are rebuilt last, after the config and defaults are saved, so that they
            // reflect the renamed queue or new destination.
            if (reinitialize) {
                initConfigInMemory();
            }
            if (updateReaderThreads) {
                updateReaderThreads(newLogger, loggerConfig.getNumberOfReadersForQueue());
            }

            return hasChanges;
        }
    }

    /**
     * Changes the default file destination recorded in the defaults store only. The live config is
     * changed separately through updateFSDestination.
     */
    public void updateFSDestinationDefault(String dest) throws IOException {
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            configuratorToStoreDefaults.updateFSDestinationDefault(dest);
        }

    }

    /**
     * Changes the enabled flag in memory without saving. Unknown loggers are ignored.
     */
    private void enableLogger(String loggerName, boolean enable) {
        AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
        if (isAuditConfig != null) {
            if (isAuditConfig.isEnabled() != enable) {
                isAuditConfig.setEnabled(enable);
            }
        }
    }

    /**
     * Locked public form that can also save the defaults store to disk.
     */
    public void enableLogger(String loggerName, boolean enable, boolean save) throws IOException {
        try (LockWrapper w = LockWrapper.writeLock(lock)) {
            enableLogger(loggerName, enable);
            if (save) {
                configuratorToStoreDefaults.save();
            }
        }
    }

    /**
     * Creates a AuditLoggerConfig representation from the given parameters.
     * Validation to be done on the caller side.
     */
    @Override
    public IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase,
            boolean isGuaranteed, int queueSize, int retries, long waitTime, String level, boolean isAsynchronous,
            boolean isEnabled, String defaultDBName, String defaultDBUri, String defaultFSName, String defaultFSUri) {
        AuditLoggerDefaultConfig auditLoggerConfig = new AuditLoggerDefaultConfig(loggerName);
        auditLoggerConfig.setQueueName(queueName);
        auditLoggerConfig.setDestinationDatabase(isDatabase);
        auditLoggerConfig.setGuaranteed(isGuaranteed);
        auditLoggerConfig.setQueueSize(queueSize);
        auditLoggerConfig.setRetries(retries);
        auditLoggerConfig.setBackoff(waitTime);
        auditLoggerConfig.setLevel(level);
        auditLoggerConfig.setAsynchronous(isAsynchronous);
        auditLoggerConfig.setEnabled(isEnabled);
        auditLoggerConfig.setDBDestinationName(defaultDBName);
        auditLoggerConfig.setDBDestinationUri(defaultDBUri);
        auditLoggerConfig.setFSDestinationName(defaultFSName);
        auditLoggerConfig.setFSDestinationUri(defaultFSUri);
        return auditLoggerConfig;
    }

    /**
     * Returns an escaped space for directory names. To be used while composing
     * a URI for the logging directory.
     * 
     * @param dir The directory to redirect logging to
     * @return String with escape characters that replace occurrences of spaces
     *         in the directory
     */
    private String encodeSpace(String dir) {
        // Replaces each space with %20, for example "my logs" becomes "my%20logs". Other
        // characters are left as they are.
        return dir.replaceAll(" ", "%20");
    }

    /**
     * Creates auditing configuration file, if it does not exists yet. If
     * exists, this method does nothing
     * 
     * Creates auditing defaults configuration file, if it does not exists yet.
     * If exists, this method does nothing
     * 
     * @throws IOException
     */
    @Override
    public void createAuditConfigFile(File file, File defaultsFile) throws IOException {
        // Recorded in the static field because the one-argument getDestinationName reads it while
        // the XML below is written.
        auditDbExists = AuditConfigRule.isDatabaseAvailable(ISCOREAUDIT_DSNAME);
        boolean createAuditConfig = false;
        boolean createAuditDefaults = false;
        // Each file counts as new only if it did not exist and createNewFile succeeded. Existing
        // files are never overwritten.
        if (!file.exists()) {
            createAuditConfig = file.createNewFile();
        }
        if (!defaultsFile.exists()) {
            createAuditDefaults = defaultsFile.createNewFile();
        }
        List<AuditLoggerConfigExt> auditDefaults = new ArrayList<AuditLoggerConfigExt>();
        // Create the default ASF auditConfig on the disk.
        Writer writer;
        if (createAuditConfig) {
            JournalLogger.logWarning(26, 95, "AuditConfig.xml");
            writer = new FileWriter(file);
        } else {
            // With an existing config file, the XML is still generated into a discarded
            // StringWriter, so the same pass still builds the defaults list used for a new
            // defaults file.
            writer = new StringWriter();
        }
        PrintWriter pw = new PrintWriter(writer);

        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.println();
        pw.println("<auditingConfig>");
        pw.println();
        pw.println("<server-id>" + AuditLogManager.getHostAndPort() + "</server-id>");
        pw.println();
        pw.println("  <logDestinations>");
        pw.println();
        pw.println("    <logDestination>");
        pw.println("      <name>FailedAuditLog</name>              <!-- required -->");
        pw.println("      <uri>file:" + AUDITLOG_DIR_DFLT + "/FailedAudit.log</uri> ");
        if (useDelimiters) {
            pw.println("      <delimiter fieldDelimStr='" + Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER) + "'" +
    				" recordDelimStr='" + Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER) + "'/>");
        }
        pw.println("      <rollover frequency=\"daily\" threshold=\"0\"/>");
        pw.println("    </logDestination>");
        pw.println();
        pw.println("    <logDestination>");
        pw.println("   \t  <name>AuditFSDest</name>");
        pw.println("\t  <uri>dir:" + AUDITLOG_DIR_DFLT + "</uri>");
        if (useDelimiters) {
	        pw.println("      <delimiter fieldDelimStr='" + Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_FIELDDELIMITER) + "'" +
							" recordDelimStr='" + Config.getProperty(DEFAULT_DELIMITER_STRING, AUDITLOG_FILE_RECORDDELIMITER) + "'/>");
        }
        pw.println("\t  <rollover frequency=\"daily\" threshold=\"0\"/>");
        pw.println("    </logDestination>");
        pw.println();
        // Database destinations and the Document and Service Custom Field loggers are written only
        // when the core audit database is reachable. Without it, every logger points at the
        // file-system destination.
        if (auditDbExists) {
            pw.println("    <logDestination>");
            pw.println("   \t  <name>CoreAuditDBDest</name> ");
            pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
            if (useTimeZone) {
                pw.println("\t  <tstimezone>" + "GMT" + "</tstimezone>");
            }
            pw.println("    </logDestination>");
            pw.println();
            pw.println("    <logDestination>");
            pw.println("   \t  <name>ServiceDBDest</name> ");
            pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
            if (useTimeZone) {
                pw.println("\t  <tstimezone>" + "GMT" + "</tstimezone>");
            }
            pw.println("    </logDestination>");
            pw.println();
            pw.println("    <logDestination>");
            pw.println("   \t  <name>SessionDBDest</name> ");
            pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
            if (useTimeZone) {
                pw.println("\t  <tstimezone>" + "GMT" + "</tstimezone>");
            }
            pw.println("    </logDestination>");
            pw.println();
            pw.println("    <logDestination>");
            pw.println("   \t  <name>ErrorDBDest</name> ");
            pw.println("\t  <uri>" + ISCOREAUDIT_DSNAME + "</uri>");
            if (useTimeZone) {
                pw.println("\t  <tstimezone>" + "GMT" + "</tstimezone>");
            }
            pw.println("    </logDestination>");
            pw.println();
        }
        pw.println("  </logDestinations> ");
        pw.println();
        pw.println("  <queues>");
        pw.println();
        // Starter queue settings: a default max size of 100000 and a 1000 ms read timeout, plus
        // two retry queues. Each logger queue is volatile, with 3 retries and a 5000 ms backoff,
        // matching createConfigDefaults.
        pw.println("    <default-max-size>100000</default-max-size>");
        pw.println("\t<read-timeout-millisecs>1000</read-timeout-millisecs>");
        pw.println();
        pw.println("  \t<queue>");
        pw.println("  \t  <name>GuaranteedRetryQueue</name>        <!-- required -->");
        pw.println("  \t  <type>guaranteed</type>");
        pw.println("    </queue>");
        pw.println();
        pw.println("  \t<queue>");
        pw.println("\t  <name>VolatileRetryQueue</name>         <!-- required -->");
        pw.println("  \t  <type>volatile</type>");
        pw.println("    </queue> ");
        pw.println();
        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Service Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Service Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("ServiceAssoc Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Error Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Error Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Session Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Session Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Security Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Security Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Guaranteed Delivery Inbound Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Guaranteed Delivery Outbound Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();

        pw.println("    <queue>");
        pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Messaging Logger") + "</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>" + getDestinationName("Messaging Logger") + "</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        if (auditDbExists) {
            pw.println("    <queue>");
            pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Service Custom Field Logger") + "</name>");
            pw.println("       <type>volatile</type>");
            pw.println("       <destination>" + getDestinationName("Service Custom Field Logger") + "</destination>");
            pw.println("       <num-retries>3</num-retries>");
            pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
            pw.println("    </queue>");
            pw.println();

            pw.println("    <queue>");
            pw.println("       <name>" + AuditConfigRule.getDefaultQueueName("Document Logger") + "</name>");
            pw.println("       <type>volatile</type>");
            pw.println("       <destination>" + getDestinationName("Document Logger") + "</destination>");
            pw.println("       <num-retries>3</num-retries>");
            pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
            pw.println("    </queue>");
            pw.println();
        }
        pw.println("  </queues>");
        pw.println();
        pw.println("  <loggers>");

        pw.println();

        pw.println("\t<logger>");
        pw.println("\t\t<name>Service Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Service Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Service Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        // Each logger entry written to the XML is paired with a defaults entry whose enabled flag
        // comes from the legacy property enablers. Only the Service, ServiceAssoc and Service
        // Custom Field entries also get a level.
        AuditLoggerConfigExt auditConfig = new AuditLoggerConfigExt("Service Logger", loggersToPropertyMap.get("Service Logger")
                .isEnabled(), true, AuditLevelProvider.getLevel(), "ServiceDBDest",
                ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>ServiceAssoc Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("ServiceAssoc Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        auditConfig = new AuditLoggerConfigExt("ServiceAssoc Logger", loggersToPropertyMap.get("ServiceAssoc Logger").isEnabled(),
                true, AuditLevelProvider.getLevel(), "ServiceDBDest",
                ISCOREAUDIT_DSNAME, "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>Session Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Session Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Session Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        auditConfig = new AuditLoggerConfigExt("Session Logger", loggersToPropertyMap.get("Session Logger").isEnabled(),
                "SessionDBDest", ISCOREAUDIT_DSNAME,
                "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>Error Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Error Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Error Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        auditConfig = new AuditLoggerConfigExt("Error Logger", loggersToPropertyMap.get("Error Logger").isEnabled(),
                "ErrorDBDest", ISCOREAUDIT_DSNAME,
                "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>Security Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Security Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Security Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        auditConfig = new AuditLoggerConfigExt("Security Logger", loggersToPropertyMap.get("Security Logger").isEnabled(),
                "CoreAuditDBDest", ISCOREAUDIT_DSNAME,
                "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>Guaranteed Delivery Inbound Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Guaranteed Delivery Inbound Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Inbound Logger",
                loggersToPropertyMap.get("Guaranteed Delivery Inbound Logger").isEnabled(),
                "CoreAuditDBDest", ISCOREAUDIT_DSNAME,
                "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>Guaranteed Delivery Outbound Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Guaranteed Delivery Outbound Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Outbound Logger",
                loggersToPropertyMap.get("Guaranteed Delivery Outbound Logger").isEnabled(),
                "CoreAuditDBDest", ISCOREAUDIT_DSNAME,
                "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        pw.println("\t<logger>");
        pw.println("\t\t<name>Messaging Logger</name>\t");
        pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Messaging Logger") + "</queue>");
        pw.println("        <destination>" + getDestinationName("Messaging Logger") + "</destination>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();

        // The Messaging Logger's defaults have no database destination, matching its fixed
        // file-system destination.
        auditConfig = new AuditLoggerConfigExt("Messaging Logger", loggersToPropertyMap.get("Messaging Logger").isEnabled(), null,
                null, "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
        auditDefaults.add(auditConfig);

        if (auditDbExists) {
            pw.println("\t<logger>");
            pw.println("\t\t<name>Service Custom Field Logger</name>\t");
            pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Service Custom Field Logger") + "</queue>");
            pw.println("        <destination>" + getDestinationName("Service Custom Field Logger") + "</destination>");
            pw.println("\t\t<validate>false</validate>");
            pw.println("\t</logger>");
            pw.println();

            auditConfig = new AuditLoggerConfigExt("Service Custom Field Logger", loggersToPropertyMap.get("Service Custom Field Logger")
                    .isEnabled(), true, AuditLevelProvider.getLevel(),
                    "ServiceDBDest", ISCOREAUDIT_DSNAME,
                    "AuditFSDest", "dir:./" + AUDITLOG_DIR_DFLT);
            auditDefaults.add(auditConfig);

            pw.println("\t<logger>");
            pw.println("\t\t<name>Document Logger</name>\t");
            pw.println("\t\t<queue>" + AuditConfigRule.getDefaultQueueName("Document Logger") + "</queue>");
            pw.println("        <destination>" + getDestinationName("Document Logger") + "</destination>");
            pw.println("\t\t<validate>false</validate>");
            pw.println("\t</logger>");
            pw.println();

            // The Document Logger's defaults have no file destination, since it is written only
            // when the database exists.
            auditConfig = new AuditLoggerConfigExt("Document Logger", loggersToPropertyMap.get("Document Logger").isEnabled(),
                    "CoreAuditDBDest", ISCOREAUDIT_DSNAME, null, null);
            auditDefaults.add(auditConfig);
        }

        pw.println("  </loggers>");
        pw.println();
        pw.println("</auditingConfig>");
        pw.close();

        // The defaults are saved only when the defaults file was newly created, so an existing
        // file keeps its entries.
        if (createAuditDefaults) {
            JournalLogger.logWarning(25, 95, "auditing.cnf");
            configuratorToStoreDefaults.addLogger(auditDefaults);
            configuratorToStoreDefaults.save(defaultsFile);
        }

        // Runs after the defaults have used the legacy enablers, which were already read in the
        // constructor.
        this.removeObsoleteProperties();
    }

    /**
     * Get a destination name
     * @param logger Name of logger we are getting destination for
     * @return Return the destination name
     */
    private String getDestinationName(String logger) {

        // Picks the starter destination for a logger. The Messaging Logger is always file-based.
        // With the database, Service-type loggers share one destination, Session and Error get
        // their own, and the rest use the core one. Without it, every logger uses the file
        // destination.
        if ("Messaging Logger".equals(logger)) {
            return "AuditFSDest";
        }

        if (auditDbExists) {
            if ("Service Logger".equals(logger) || "ServiceAssoc Logger".equals(logger) || "Service Custom Field Logger".equals(logger)) {
                return "ServiceDBDest";
            } else if ("Session Logger".equals(logger)) {
                return "SessionDBDest";
            } else if ("Error Logger".equals(logger)) {
                return "ErrorDBDest";
            } else {
                return "CoreAuditDBDest";
            }
        } else {
            return "AuditFSDest";
        }
    }

    /**
     * Set logger file thresholds
     * @return Returns 'true' if the configuration was changed
     * @throws AuditException Thrown if audit exception occurs
     */
    private boolean setLogFileThresholds() throws AuditException {
        boolean isChanged = false;

        // Negative file counts are clamped to 0. Sizes are parsed with log4j's file-size
        // converter, so "10MB" gives 10485760 bytes.
        int maxFiles = Config.getIntProperty(0, AUDITLOG_FILES_TO_KEEP);
        final String rotateSizeProp = Config.getProperty("", AUDITLOG_ROTATE_SIZE);
        final int S_32K = 32 * 1024;
        long rotateSizeBytes = 0;

        if (maxFiles < 0)
            maxFiles = 0;

        if (rotateSizeProp != null && rotateSizeProp.trim().length() > 0) {
            rotateSizeBytes = OptionConverter.toFileSize(rotateSizeProp, 0);
            // Sizes below 32 KB (32768 bytes) turn size rollover off. For example, "16KB" becomes
            // 0 and logs an error. The explicit off values "-1", "0", "0KB", "0MB" and "0GB" also
            // become 0, but without the error.
            if (rotateSizeBytes < S_32K) {
                rotateSizeBytes = 0;
                if (!rotateSizeProp.equals("-1") && !rotateSizeProp.equals("0") && !rotateSizeProp.equals("0KB")
                        && !rotateSizeProp.equals("0MB") && !rotateSizeProp.equals("0GB")) {
                    String[] parms = { AUDITLOG_ROTATE_SIZE, rotateSizeProp, "\"\"" };
                    JournalLogger.logError(6, 77, parms);
                }
            }
        }

        final IWmDestinationConfig[] destinations = config.getDestinations();

        if (destinations == null || destinations.length == 0) {
            return false;
        }

        try {
            for (IWmDestinationConfig destination : destinations) {
                // Only directory and file destinations have rollover. Destinations without one are
                // given a single daily entry first.
                if (!destination.isDirectory() && !destination.isFile()) {
                    continue;
                }
                IWmRolloverConfig[] rolloverConfigs = destination.getRolloverConfig();
                if (rolloverConfigs == null || rolloverConfigs.length == 0) {
                    rolloverConfigs = new IWmRolloverConfig[1];
                    rolloverConfigs[0] = configurator.createRolloverConfig();
                    rolloverConfigs[0].setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
                    rolloverConfigs[0].setThreshold(0);
                    destination.setRolloverConfig(rolloverConfigs);
                    rolloverConfigs = destination.getRolloverConfig();
                    isChanged = true;
                }
                if (rotateSizeBytes > 0) {
                    // With a size limit, a lone size entry gets the new threshold, while a lone
                    // time entry gets a size entry appended. With several entries, each size entry
                    // is updated in place.
                    if (rolloverConfigs.length == 1) {
                        if (rolloverConfigs[0].getFrequency().equals(IWmRolloverConfig.RolloverFreq.BYSIZE)) {
                            if (rolloverConfigs[0].getThreshold() != rotateSizeBytes) {
                                rolloverConfigs[0].setThreshold(rotateSizeBytes);
                                isChanged = true;
                            }
                        } else {
                            IWmRolloverConfig[] newRolloverConfigs = new IWmRolloverConfig[2];
                            newRolloverConfigs[0] = rolloverConfigs[0];
                            newRolloverConfigs[1] = configurator.createRolloverConfig();
                            newRolloverConfigs[1].setFrequency(IWmRolloverConfig.RolloverFreq.BYSIZE);
                            newRolloverConfigs[1].setThreshold(rotateSizeBytes);
                            destination.setRolloverConfig(newRolloverConfigs);
                            rolloverConfigs = destination.getRolloverConfig();
                            isChanged = true;
                        }
                    } else {
                        for (IWmRolloverConfig rolloverConfig : rolloverConfigs) {
                            if (rolloverConfig.getFrequency().equals(IWmRolloverConfig.RolloverFreq.BYSIZE)
                                    && rolloverConfig.getThreshold() != rotateSizeBytes) {
                                rolloverConfig.setThreshold(rotateSizeBytes);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a size limit, a lone size entry reverts to daily with a 0 threshold.
                    // From a pair, only the daily or hourly entry is kept.
                    if (rolloverConfigs.length == 1) {
                        if (rolloverConfigs[0].getFrequency().equals(IWmRolloverConfig.RolloverFreq.BYSIZE)) {
                            rolloverConfigs[0].setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
                            rolloverConfigs[0].setThreshold(0);
                            isChanged = true;
                        }
                    } else if (rolloverConfigs.length == 2) {
                        IWmRolloverConfig[] newRolloverConfigs = new IWmRolloverConfig[1];
                        for (IWmRolloverConfig rolloverConfig : rolloverConfigs) {
                            if (rolloverConfig.getFrequency().equals(IWmRolloverConfig.RolloverFreq.DAILY)
                                    || rolloverConfig.getFrequency().equals(IWmRolloverConfig.RolloverFreq.HOURLY)) {
                                newRolloverConfigs[0] = rolloverConfig;
                                destination.setRolloverConfig(newRolloverConfigs);
                                isChanged = true;
                            }
                        }
                        rolloverConfigs = destination.getRolloverConfig();
                    }
                }
                // Every remaining rollover entry gets the same max file count, with 0 after
                // clamping.
                for (IWmRolloverConfig rolloverConfig : rolloverConfigs) {
                    if (rolloverConfig.getMaxFiles() != maxFiles) {
                        rolloverConfig.setMaxFiles(maxFiles);
                        isChanged = true;
                    }
                }
            }
            return isChanged;
        } catch (Exception e) {
            // Any failure while editing rollover settings is rethrown as an AuditException, which
            // stops init.
            throw new AuditException(e);
        }
    }

    /**
     * Compares the directory property, which defaults to "logs", with the Error Logger's stored
     * file destination URI. On a difference it checks the directory. If the directory is missing,
     * not a directory or not writable, a warning is logged and the property is reset to "logs".
     * Otherwise both file destination URIs and the stored default are rewritten.
     */
    private void checkLoggingDirectory() throws AuditException {

        String propertyVal, currentVal;

        propertyVal = System.getProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);

        if (propertyVal.length() == 0) {
            propertyVal = AUDITLOG_DIR_DFLT;
        }

        AuditLoggerConfigExt errorLoggerConfig = configuratorToStoreDefaults.getLogger("Error Logger");

        currentVal = errorLoggerConfig.getFSDestinationUri();

        if (!currentVal.equals(propertyVal)) {
            try {
                String dirNm = getAuditLogDirectory(propertyVal);
                File dir = new File(dirNm);
                if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
                    JournalLogger.logWarning(24, 95, currentVal);
                    System.setProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
                } else {
                    String directoryURI = "dir:" + dirNm;
                    String failedAuditURI = new File(dir, "FailedAudit.log").toURI().toString();
                    AuditConfigParsingUtil.setLogDestinationURI("AuditFSDest",
                            encodeSpace(directoryURI));
                    AuditConfigParsingUtil.setLogDestinationURI("FailedAuditLog",
                            failedAuditURI);
                    configuratorToStoreDefaults.updateFSDestinationDefault(propertyVal);
                }
            } catch (Exception e) {
                throw new AuditException(e);
            }
        }
    }

    /**
     * Resolves a directory to an absolute path with forward slashes. A null dest falls back to the
     * property, and an empty value falls back to "logs". For example, "logs" run from C:\srv gives
     * "C:/srv/logs".
     */
    private static String getAuditLogDirectory(String dest) {
        String dirName = dest;
        if (dirName == null) {
            dirName = System.getProperty(AUDITLOG_DIR_PROP, AUDITLOG_DIR_DFLT);
            if (dirName.length() == 0) {
                dirName = AUDITLOG_DIR_DFLT;
            }
        }
        File dir = new File(dirName);
        if (!dir.isAbsolute()) {
            dirName = dir.getAbsolutePath();
        }
        return dirName.replace('\\', '/');
    }

    /**
     * Lazily creates the single instance. The constructor reads the defaults store and the legacy
     * properties, but does not call init.
     */
    public static AuditConfigurator instance() {
        if (auditConfigurator == null) {
            auditConfigurator = new AuditConfigurator();
        }
        return auditConfigurator;
    }
}
