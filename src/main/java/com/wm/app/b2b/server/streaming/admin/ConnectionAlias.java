package com.wm.app.b2b.server.streaming.admin;

import com.talrero.eventstreaming.api.ConnectionDefinition;
import com.talrero.eventstreaming.api.ConnectionGroup;
import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.Transaction;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.UUID;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public abstract class ConnectionAlias extends Observable implements Comparable<ConnectionAlias> {

	private final static String _bundleName = "com.wm.app.b2b.server.resources.StreamingBundle";

	/** Key names for the {@link IData} representation of the object. */
	public static final String KEY_CONNECTED = "connected";
	public static final String KEY_STATUS = "status";
	public static final String KEY_STATUS_DISPLAY_VALUE = "status_display";
	public static final String KEY_PROVIDER_STATUS = "provider_status";
	public static final String KEY_PROVIDER_STATUS_DISPLAY_VALUE = "provider_status_display";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_PACKAGE = "package";
	public static final String KEY_TYPE = "type";
	public static final String KEY_HOST = "host";
	public static final String KEY_CLIENT_ID = "clientId";
	public static final String KEY_OTHER_PROPERTIES = "other_properties";
	public static final String KEY_OTHER_RUNTIME_PROPERTIES = "other_runtime_properties";
	public static final String KEY_ENABLED = "enabled";
	private static final String KEY_LAST_ERROR = "lastError";
	private static final String KEY_LAST_ERROR_DISPLAY = "lastError_display";
	private static final String KEY_HAS_TRIGGERS = "hasTriggers";
	public static final String SECURITY_PROTOCOL = "securityProtocol";
	public static final String TRUSTSTORE_ALIAS = "truststoreAlias";
	public static final String KEYSTORE_ALIAS = "keystoreAlias";
	public static final String KEYSTORE_KEY_ALIAS = "keystoreKeyAlias";
	protected static final String MASK_STRING = "[*****]";
	protected static final String DQUOTE_MASK_STRING = "\"[*****]\"";
	protected static final String SQUOTE_MASK_STRING = "'[*****]'";

	public static enum ConnectionStatus {

		RECONNECTING("STATUS_RECONNECTING"),
		SERVER_SHUTDOWN("STATUS_SERVER_SHUTDOWN"),
		RUNNING("STATUS_RUNNING"),
		STARTING("STATUS_STARTING"),
		STOPPED("STATUS_STOPPED"),
		STOPPING("STATUS_STOPPING"),
		UNDEFINED("STATUS_UNDEFINED");

		private final String display;

		private ConnectionStatus(String d) {
			this.display = d;
		}

		@Override
		public String toString() {
			return BundleUtil.getString(BundleUtil.getBundle(_bundleName), display);
		}
	}

	public enum ProviderStatus {
		
		UNKNOWN ("STATUS_BLANK"),
		RUNNING ("STATUS_RUNNING"),
		RECONNECTING ("STATUS_RECONNECTING");
		
		private final String display;
		
		private ProviderStatus(String d) {
			this.display = d;
		}
		
		@Override
		public String toString() {
			return BundleUtil.getString(BundleUtil.getBundle(_bundleName), display);
		}
	}

	public static enum ConnectionType {

		KAFKA("Kafka"),
		MOCK("Mock"),
		UNDEFINED("Undefined");

		private final String display;

		private ConnectionType(String d) {
			this.display = d;
		}

		public String toString() {
			return display;
		}
		
		public static ConnectionType value(String s, ConnectionType defaultType) {
			try {
				return ConnectionType.valueOf(s.toUpperCase());
			} catch (Exception e) {
				return defaultType;
			}
		}
	}

	public static enum PublishMode {

		ASYNCHRONOUS("Asynchronous"),
		SYNCHRONOUS("Synchronous"),
		TRANSACTED("Transacted");

		private final String display;

		private PublishMode(String d) {
			this.display = d;
		}

		public String toString() {
			return display;
		}
		
		public static PublishMode value(String s, PublishMode defaultType) {
			try {
				return PublishMode.valueOf(s.toUpperCase());
			} catch (Exception e) {
				return defaultType;
			}
		}

		public static PublishMode value(String s) {
			if (s == null || s.length() < 1)
				return ASYNCHRONOUS;
			return PublishMode.valueOf(s.toUpperCase());
		}
	}

	// How many times to attempt to restart the trigger before giving up.
	private static final int TRIGGER_RETRY_COUNT = Config.getIntProperty(6, "watt.server.streaming.trigger.restartTaskRetryCount");
	// Delay between retry attempts.
	private static final int TRIGGER_RETRY_INTERVAL = Config.getPositiveIntProperty(30, "watt.server.streaming.trigger.restartTaskRetryInterval");

	private static final boolean CACHE_ON_TID = "tid".equalsIgnoreCase(Config.getProperty("tid", "watt.beta.streaming.producer.cacheMode"));

	/** The set of event specifications for this connection alias. */
	private final HashMap<String, EventSource> _eventSourceMap = new HashMap<String, EventSource>();
	/** Counter used to build the transactional.id value for transactional producers. */
	private final AtomicLong TX_IDENTIFIER = new AtomicLong();

	/** Event streaming connection group object. */
	private ConnectionGroup _connectionGroup;
	private static final Object _connectionGroupLock = new Object();

	/**
	 * Connection alias status.
	 */
	private ConnectionStatus _connectionStatus;
	
	/**
	 * Status of the connection alias (e.g. Reconnecting, UNKNOWN, Running).
	 */
	private ProviderStatus _providerStatus;

	/** List of triggers that failed to restart during reconnect. */
	private final HashMap<String, FailedState> _failedTriggerMap = new HashMap<String, FailedState>();
	/** Scheduled executor service for monitoring failed triggers. */
	private final ScheduledExecutorService _scheduler = Executors.newSingleThreadScheduledExecutor();
	/** Handler for monitoring failed triggers. */
	private ScheduledFuture<?> _monitorHandle;
	private static final Object _monitorLock = new Object();

	/** A cache of message producers, keyed by topic name. */
	private final Map<String, Producer<byte[], byte[]>> _producerCache = new HashMap<String, Producer<byte[], byte[]>>();
	/** Shared synchronization object for {@link #_producerCache}. */
	private final Object _producerLock = new Object();

	private Throwable _lastError;
	private boolean _triggerDependency;
	private int _failedAttempts;

	/** Unique name of the connection alias. */
	private String _name;
	/** Description of the connection alias */
	private String _description;
	/** Name of the package associated with this connection alias. */
	private String _package;
	/** Type of provider configured in this connection alias. */
	private String _providerType;
	/** Host server list for the streaming provider. */
	private String _host;
	private PublishMode _publishMode;
	private String _securityProtocol;
	private String _truststoreAlias;
	private String _keystoreAlias;
	private String _keystoreKeyAlias;
	/**
	 * The client ID value, used to identify the source of messages. If not defined, a random, unique ID value will
	 * be assigned.
	 */
	private String _clientId;
	/** Space for provider-specific configurations. */
	private Properties _otherProperties;
	/**
	 * Same set of properties as the _otherProperties, plus default runtime settings that are added when they are
	 * not defined. _otherProperties keeps what the user provides in the Connection Alias configuration.
	 */
	private Properties _otherRuntimeProperties;

	/** Status of the connection alias. */
	private volatile boolean _enabled = false;

	/** Returns the instance variable {@link #_name}. */
	public String getName() {
		return _name;
	}

	/** Returns the instance variable {@link #_description}. */
	public String getDescription() {
		return _description;
	}

	/** Returns the instance variable {@link #_package}. */
	public String getPackage() {
		return _package;
	}

	/** Returns the instance variable {@link #_providerType}. */
	public String getProviderType() {
		return _providerType;
	}

	/** Returns the instance variable {@link #_host}. */
	public String getHost() {
		return _host;
	}

	/** Returns the instance variable {@link #_clientId}. */
	public String getClientId() {
		return _clientId;
	}

	/** Returns the instance variable {@link #_publishMode} */
	public PublishMode getPublishMode() {
		return _publishMode;
	}
	
	/** Returns the instance variable {@link #_securityProtocol}. */
	public String getSecurityProtocol() {
		return _securityProtocol;
	}

		/** Returns the instance variable {@link #_truststoreAlias}. */
	public String getTruststoreAlias() {
		return _truststoreAlias;
	}

			/** Returns the instance variable {@link #_keystoreAlias}. */
	public String getKeystoreAlias() {
		return _keystoreAlias;
	}

				/** Returns the instance variable {@link #_keystoreKeyAlias}. */
	public String getKeystoreKeyAlias() {
		return _keystoreKeyAlias;
	}
	

	/** Returns the instance variable {@link #_enabled}. */
	public boolean isEnabled() {
		return _enabled;
	}

	public void setName(String name) {
		_name = name;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public void setPackage(String pkg) {
		_package = pkg;
	}

	public void setHost(String host) {
		_host = host;
	}

	public void setClientId(String clientId) {
		_clientId = clientId;
	}

	protected void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Tokenises a settings string into key=value pairs (values may be double quoted, single quoted
	 * or bare), bare words, and lone semicolons; used by both protect and unprotect, so both must
	 * split the same way.
	 */
	private static Pattern patternForQuotes = Pattern.compile("(([\\w&.-;\\\\+\\\\:\\\\*\\\\,]+)=\\s*(?:((\\\"([^\\\"]*)\")|(\\'([^\\']*)\\'))|(\\S+)))|([\\w&.-;\\\\:\\\\*\\\\,]+)|;");

	/**
	 * Construct the appropriate specialized instance subclass.
	 */
	public static ConnectionAlias createConnectionAlias(IData data, String providerName) throws StreamingSubsystemException {
		ConnectionAlias alias;
		ConnectionType connectionType = ConnectionType.value(providerName, ConnectionType.UNDEFINED);
		if (connectionType.equals(ConnectionType.KAFKA)) {
			alias = new KafkaConnectionAlias(data);
		} else if (connectionType.equals(ConnectionType.MOCK)) {
			alias = new MockConnectionAlias(data);
		} else {
			alias = new DefaultConnectionAlias(data);
		}
		if (JournalLogger.isLogEnabledDebugPlus(2, 0, 179)) {
			JournalLogger.logDebugPlus(2, 27, 179,
					new String[] {
							providerName,
							alias.getName(),
							data.toString()
					});
		} else {
			JournalLogger.logDebug(26, 179, new String[] {
					providerName,
					alias.getName()
			});
		}
		return alias;
	}

	/**
	 * Default constructor.
	 */
	public ConnectionAlias(IData data) throws StreamingSubsystemException {

		// Initialize the status of the connection to stopped.
		setConnectionStatus(ConnectionStatus.STOPPED);
		setFromData(data);
	}

	/**
	 * Reset the connection alias properties.
	 */
	public void setFromData(IData data) throws StreamingSubsystemException {

		IDataCursor cr = data.getCursor();

		_name = IDataUtil.getString(cr, KEY_NAME);
		_description = IDataUtil.getString(cr, KEY_DESCRIPTION);
		_providerType = IDataUtil.getString(cr, KEY_TYPE);
		_package = IDataUtil.getString(cr, KEY_PACKAGE);
		_host = IDataUtil.getString(cr, KEY_HOST);
		
		_enabled = IDataUtil.getBoolean(cr, KEY_ENABLED, false);
		_securityProtocol = IDataUtil.getString(cr, SECURITY_PROTOCOL);
		_truststoreAlias = IDataUtil.getString(cr, TRUSTSTORE_ALIAS);
		_keystoreAlias = IDataUtil.getString(cr, KEYSTORE_ALIAS);
		_keystoreKeyAlias = IDataUtil.getString(cr, KEYSTORE_KEY_ALIAS);

		// Set to default to IS + random 10 char String if session not configured.
		String clientId = IDataUtil.getString(cr, KEY_CLIENT_ID);
		// With no client id configured, "IS" plus the first ten characters of a generated UUID is
		// used, so each reload yields a new id.
		_clientId = (clientId != null && clientId.length() > 0) ? clientId : "IS" + UUID.generate().substring(0, 10);

		_otherProperties = new Properties();
		_otherRuntimeProperties = new Properties();
		String otherPropertiesString = IDataUtil.getString(cr, KEY_OTHER_PROPERTIES);
		// Password store keys for this alias start with package-type-name-; renaming the alias,
		// package or type changes the prefix, so secrets saved under the old prefix are not found.
		String passmanKeyPrefix = _package + "-" + _providerType + "-" + _name + "-";
		if (otherPropertiesString != null && otherPropertiesString.length() > 0) {
			try {
				_otherProperties.load(new StringReader(otherPropertiesString));
			} catch (IOException e) {
				throw new StreamingSubsystemException(e);
			}
			try {
				// Secrets are moved into the password store and replaced by masks before the
				// properties are copied into the runtime set, so neither set holds plaintext.
				_otherProperties = ConnectionAlias.protectPassword(_otherProperties, passmanKeyPrefix);
				String securityProtocolFromConfigParams = _otherProperties.getProperty("security.protocol");
				// The configuration-parameter value is used only when no security protocol was
				// chosen, meaning null, empty, or the literal "empty".
				if ( 
					(_securityProtocol == null || _securityProtocol.isEmpty() || _securityProtocol.equals("empty")) 
					&&
					securityProtocolFromConfigParams != null && !securityProtocolFromConfigParams.isEmpty()
				) {
					_securityProtocol = securityProtocolFromConfigParams;
					JournalLogger.logDebugPlus(2, 998, 179, "Using securityProtocol from configuration params as nothing was selected while connection alias creation. " + securityProtocolFromConfigParams);
				}
			} catch (PasswordManagerException e) {
				throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Problem occurred processing configuration parameters: " + e.getMessage());
			}
			_otherRuntimeProperties.putAll(_otherProperties);
		}
		// Add the trigger validation property to the runtime properties list.
		if (!_otherRuntimeProperties.containsKey("streaming.consumer.validate.consumers.not.greater.than.partitions"))
			_otherRuntimeProperties.put("streaming.consumer.validate.consumers.not.greater.than.partitions", "true");

		// Add the default publish mode property if not defined in the other properties list.
		if (!_otherRuntimeProperties.containsKey("streaming.client.publish.mode"))
			_otherRuntimeProperties.put("streaming.client.publish.mode", "asynchronous");

		// Cache the publish mode value to avoid extra lookups.
		_publishMode = PublishMode.value(_otherProperties.getProperty("streaming.client.publish.mode"), PublishMode.ASYNCHRONOUS);

		// Add the Event Specifications (EventSource) to the internal map.
		IData[] subjectsDataArray = IDataUtil.getIDataArray(cr, "subjects");

		if (subjectsDataArray != null) {
			for (IData subjectData : subjectsDataArray) {
				JournalLogger.logDebugPlus(2, 998, 179, "Event Streaming connection alias " + _name + " loading Event Specification: " + subjectData);
				EventSource source = null;
				try {
					source = new EventSource(subjectData);
				} catch (Throwable t) {
					JournalLogger.logCritical(999, 179, "Event Streaming connection alias " + _name + " failed to initialize an Event Specification: "
							+ t);
				}

				if (null != source) {
					try {
						// A specification that fails validation is still added to the map; only
						// one that fails to construct is dropped.
						source.validate();
					} catch (Throwable t) {
						JournalLogger.logCritical(999, 179, "Event Streaming connection alias " + _name
								+ " failed to validate an Event Specification: " + t);
					}
					// Specifications with the same reference id overwrite each other, so the last
					// one loaded wins.
					_eventSourceMap.put(source.getReferenceId(), source);
				}
			}
		}

		// Convert the configuration parameters back into a datastring format and store in the IData. This will allow
		// the user to
		// see what the default parameters were at the time the alias was saved.
		String updatedConfigParms = _otherProperties.entrySet().stream().map(Object::toString).collect(Collectors.joining(System.lineSeparator()));
		IDataUtil.put(cr, KEY_OTHER_PROPERTIES, updatedConfigParms);
		cr.destroy();
	}

	// --------------------------------------------------------------------------------
	// BASE functionality: Non-abstract
	// Implement the service logic.
	// Override default behavior, or behavior specific to certain
	// connection types.
	// --------------------------------------------------------------------------------

	/**
	 * @param displayOnly - if set to true, mask password if it exists
	 */
	public Properties getOtherRuntimeProperties(boolean displayOnly) {
		if (displayOnly) {
			// For display the masked runtime properties object itself is returned, not a copy, so
			// callers must not modify it.
			return _otherRuntimeProperties;
		} else {
			try {
				String passmanKeyPrefix = _package + "-" + _providerType + "-" + _name + "-";
				return unProtectPassword(_otherRuntimeProperties, passmanKeyPrefix);
			} catch (PasswordManagerException e) {
				JournalLogger.logError(999, 179, "Problem occurred when retrieving other runtime properties: " + e.getClass().getName() + " - " + e.getMessage());
				// On a password store failure the masked values are returned, so the client gets
				// mask text rather than secrets.
				return _otherRuntimeProperties;
			}
		}
	}

	/** Allows these objects to be sorted. */
	public int compareTo(ConnectionAlias other) throws ClassCastException {
		// Orders by provider type, then by name; both must be non-null or this throws.
		if (this.getProviderType().equals(other.getProviderType()))
			return this.getName().compareTo(other.getName());
		return this.getProviderType().compareTo(other.getProviderType());
	}

	/** Determines if this connection alias object is configured properly. */
	public void validate() throws StreamingSubsystemException {

		if (_name == null || _name.trim().length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "name");

		if (_providerType == null || _providerType.trim().length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "type");

		if (_package == null || _package.length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "package");

		if (_host == null || _host.length() < 1) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "host");
		}

		if (_clientId == null || _clientId.length() < 1) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "clientId");
		}

		File serverDir = Server.getHomeDir();
		Resources resources = new Resources(serverDir, false);
		String[] validPkgList = resources.getPackageList();
		// The package must be installed on this server; the required-field checks above run first
		// so missing names fail with a clearer message.
		boolean doesPackageExistOnServer = Arrays.asList(validPkgList).contains(getPackage());
		if (!doesPackageExistOnServer) {
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, getPackage() + " " + "package does not exist on server");
		}
	}

	/** Converts the entire connection alias object to an IData object. */
	public IData getAsData(boolean includeRuntimeData) {
		return getAsData(includeRuntimeData, false);
	}

	/** Converts the entire connection alias object to an IData object. */
	public IData getAsData(boolean includeRuntimeData, boolean includeConfigurationParameters) {

		IData data = IDataFactory.create();
		IDataCursor cr = data.getCursor();

		IDataUtil.put(cr, KEY_NAME, _name);
		IDataUtil.put(cr, KEY_DESCRIPTION, _description);
		IDataUtil.put(cr, KEY_PACKAGE, _package);
		IDataUtil.put(cr, KEY_TYPE, getProviderType());
		IDataUtil.put(cr, KEY_HOST, _host);
		IDataUtil.put(cr, KEY_CLIENT_ID, _clientId);
		// Created lazily so the stream below never fails on a null set.
		if (_otherProperties == null)
			_otherProperties = new Properties();
			// convert props to a string
		String otherPropertiesString = _otherProperties.entrySet().stream().map(e -> String.valueOf(e.getKey()) + "=" + String.valueOf(e.getValue()))
				.collect(Collectors.joining("\n"));
		IDataUtil.put(cr, KEY_OTHER_PROPERTIES, otherPropertiesString);

		// convert ('otherRuntimeProperties') props to a string
		String otherRuntimePropertiesString = _otherRuntimeProperties.entrySet().stream()
				.map(e -> String.valueOf(e.getKey()) + "=" + String.valueOf(e.getValue())).collect(Collectors.joining("\n"));
		IDataUtil.put(cr, KEY_OTHER_RUNTIME_PROPERTIES, otherRuntimePropertiesString);
		IDataUtil.put(cr, KEY_ENABLED, String.valueOf(isEnabled()));
		IDataUtil.put(cr, SECURITY_PROTOCOL, _securityProtocol);
		IDataUtil.put(cr, TRUSTSTORE_ALIAS, _truststoreAlias);
		IDataUtil.put(cr, KEYSTORE_ALIAS, _keystoreAlias);
		IDataUtil.put(cr, KEYSTORE_KEY_ALIAS, _keystoreKeyAlias);

		// Convert specifications to individual IData objects as well.
		IDataUtil.put(cr, "subjects", this.getSortedSubjectsData());

		// Connected status and 'last error' may or may not be
		// useful here.
		if (includeRuntimeData) {

			cr = data.getCursor();

			IDataUtil.put(cr, KEY_CONNECTED, String.valueOf(this.isConnected()));

			if (_lastError != null) {
				IDataUtil.put(cr, KEY_LAST_ERROR, this._lastError.toString());
				IDataUtil.put(cr, KEY_LAST_ERROR_DISPLAY, this.getErrorMessage(_lastError));
			}

			IDataUtil.put(cr, KEY_HAS_TRIGGERS, this._triggerDependency);

			IDataUtil.put(cr, KEY_STATUS, getStatus().name());
			IDataUtil.put(cr, KEY_STATUS_DISPLAY_VALUE, getStatus().toString());
			IDataUtil.put(cr, KEY_PROVIDER_STATUS, getProviderStatus().name());
			IDataUtil.put(cr, KEY_PROVIDER_STATUS_DISPLAY_VALUE, getProviderStatus().toString());
		}

		if (includeConfigurationParameters) {
			Map<String, Object> connectionConfig = null;
			try {
				connectionConfig = getConnectionConfig(true);
			} catch (Throwable t) {
				Server.logError(t);
				IDataUtil.put(cr, "configurationError", t.getMessage());
			}

			if (connectionConfig != null) {
				IData[] configurationParameters = new IData[connectionConfig.size()];
				// Sorted by key so the parameter list is shown in a stable order.
				Map<String, Object> treeMap = new TreeMap<String, Object>(connectionConfig);
				int i = 0;
				for (Map.Entry<String, Object> entry : treeMap.entrySet()) {
					configurationParameters[i] = IDataFactory.create();
					IDataCursor configurationParametersCr = configurationParameters[i++].getCursor();
					// Mask the password value
					if (entry.getKey().toLowerCase().contains("password")) {
						IDataUtil.put(configurationParametersCr, entry.getKey(), "*****");
					} else {
						IDataUtil.put(configurationParametersCr, entry.getKey(), entry.getValue());
					}
				}
				IDataUtil.put(cr, "configurationParameters", configurationParameters);
			}
		}

		cr.destroy();
		return data;
	}

	/** Builds a string containing the exception message and any 'caused by' messages. */
	private String getErrorMessage(Throwable throwable) {

		if (throwable.getLocalizedMessage() == null) {
			return throwable.toString();
		}

		StringBuilder message = new StringBuilder(throwable.getLocalizedMessage());

		Throwable outer = throwable;
		Throwable cause = outer.getCause();
		int count = 0;
		// At most five causes are appended, which also stops on cyclic cause chains.
		while (cause != null && count++ < 5) {

			outer = cause;
			cause = outer.getCause();
			message.append("\nCaused by: ");
			message.append(outer.getClass().getName());
			message.append(": ");
			message.append(outer.getLocalizedMessage());
		}

		return message.toString();
	}

	// --------------------------------------------------------------------------------
	// CONNECTION functionality: Non-abstract
	// Implement the service logic.
	// Override default behavior, or behavior specific to certain
	// connection types.
	// --------------------------------------------------------------------------------

	/** Is the connection alias connected to the provider cluster? */
	public boolean isConnected() {
		// Only RUNNING counts as connected; STARTING and RECONNECTING do not.
		return _connectionStatus.equals(ConnectionStatus.RUNNING);
	}

	/** Enables and starts a connection. */
	public void enableAndStartConnection() throws Exception {
		startConnection(true);
	}
	/** Starts a connection. */
	public void startConnection() throws Exception {
		startConnection(false);
	}

	/**
	 * Start the connection alias: validates the configuration, creates the connection group and marks the alias as running.
	 */
	private synchronized void startConnection(boolean enableBeforeStarting) throws Exception {

		// Remembered so a failed start after enabling can restore the disabled state.
		boolean wasEnabled = isEnabled();

		// Enable the connection.
		if (enableBeforeStarting) {
			setEnabled(true);
		}

		// Starting is a no-op when already running or when disabled.
		if (isConnected() == false && isEnabled()) {

			// Update the status.
			setConnectionStatus(ConnectionStatus.STARTING);
			try {
				validate();

				// Create and store a connection group. This will be cached and used for future
				// operations.
				ConnectionDefinition connectionDefinition = getConnectionDefinition();
				Map<String, Object> connectionConfig = getConnectionConfig();
				ConnectionGroup connectionGroup = connectionDefinition.createConnectionGroup(connectionConfig);
				try {
					connectionGroup.validate(); // Only one type of validate, Lightweight -> "Will not test for sub-resources within a
																	// connection,
																	// only the connection itself"
				} catch (Exception ve) {
					try {
						connectionGroup.close();
					} catch (Throwable t) {
						Server.logError(t);
					}
					throw ve;
				}
				_connectionGroup = connectionGroup;
			} catch (Exception e) {
				setConnectionStatus(ConnectionStatus.STOPPED);
				setLastError(e);
				// There was a problem when starting the connection so revert the enabled value is was enableBeforeStarting
				if (enableBeforeStarting && !wasEnabled) {
					setEnabled(false); 
				}
				throw e;
			}

			setConnectionStatus(ConnectionStatus.RUNNING);
			setLastError(null);
			setFailedAttempts(0);
			// Observers are told only after status is RUNNING, and the exception listener is
			// registered last so it sees a ready connection group.
			super.setChanged();
			super.notifyObservers(ConnectionStatus.RUNNING);
			registerExceptionListener();

			JournalLogger.logInfo(22, 179, new String[] {
					getName(),
					getProviderType()
			});
		} else {
			return;
		}
	}

	/** Tests the connection using the provided parameters. Fails if the connection cannot be established. */
	public void testConnection() throws StreamingException, StreamingSubsystemException {

		this.validate();
		// Create a temporary connection group that is closed after validation.
		ConnectionDefinition connectionDefinition = this.getConnectionDefinition();
		Map<String, Object> connectionConfig = this.getConnectionConfig();
		// A separate group is built so testing never touches the running _connectionGroup, and it
		// is closed even if validation fails.
		ConnectionGroup connectionGroup = connectionDefinition.createConnectionGroup(connectionConfig);
		try {
			connectionGroup.validate();// Only one type of validate, Lightweight -> "Will not test for sub-resources within a
																	// connection,
																	// only the connection itself"
		} finally {
			try {
				connectionGroup.close();
			} catch (Throwable t) {
				Server.logError(t);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// CONNECTION functionality: Abstract
	// --------------------------------------------------------------------------------

	public abstract Map<String, Object> getConnectionConfig() throws StreamingSubsystemException;

	/** @param displayOnly - set to true to mask password if available */
	public abstract Map<String, Object> getConnectionConfig(boolean displayOnly) throws StreamingSubsystemException;

	protected abstract ConnectionDefinition getConnectionDefinition() throws StreamingSubsystemException;

	protected abstract void registerExceptionListener();

	protected abstract void unregisterExceptionListener();

	/** Returns the event streaming group object, which is created when the connection is started. */
	public ConnectionGroup getConnectionGroup() {
		return _connectionGroup;
	}

	/** Creates a producer for the specified topic name. The producer is then added to the cache. */
	public Producer<byte[], byte[]> getProducerFromCache(String topicName) throws StreamingSubsystemException {

		// Validate the connection alias's connected status.
		if (getStatus().equals(ConnectionStatus.RUNNING) == false)
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Connection alias " + getName() + " " + " is not running. Status = " + getStatus());

		if (topicName == null || topicName.length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Missing required input, topicName");

		// Perform map lookup on producer cache.
		String cacheId = topicName;

		// Unlocked first read, then a recheck under the lock, so the common path avoids locking
		// and only one producer is created per topic.
		Producer<byte[], byte[]> producer = _producerCache.get(cacheId);

		// Create the Producer if it does not exist.
		if (producer == null) {

			// Synchronize since this is a shared resource and create producer and add to map.
			synchronized (_producerLock) {

				// Ensure it has not been created in the meantime.
				producer = _producerCache.get(cacheId);
				if (producer == null) {
					// Create a new producer
					// streaming.topic
					// key.serializer
					// value.serializer
					Map<String, Object> producerConfig = Map.of("streaming.topic", topicName, "key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer",
							"value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
					try {
						// _connectionGroupLock is static, so producer creation is serialised
						// across all aliases.
						synchronized (_connectionGroupLock) {
							producer = _connectionGroup.createProducer(producerConfig);
						}

						if (producer == null)
							throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Error occurred while creating Producer: " + "Producer is null");
					} catch (StreamingException se) {
						throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Error occurred while creating Producer: " + se);
					}

					// Add the producer to the cache.
					_producerCache.put(cacheId, producer);
				}
			}
		}

		return producer;
	}

	/** Creates a producer for the specified topic name. */
	public Producer<byte[], byte[]> createProducer(String topicName) throws StreamingSubsystemException {

		// Validate the connection alias' connected status.
		if (getStatus().equals(ConnectionStatus.RUNNING) == false)
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Connection alias " + getName() + " " + " is not running. Status = " + getStatus());

		if (topicName == null || topicName.length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Missing required input, topicName");

		// Create a new producer
		// streaming.topic
		// key.serializer
		// value.serializer
		Map<String, Object> producerConfig = Map.of("streaming.topic", topicName, "key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer", "value.serializer",
				"org.apache.kafka.common.serialization.ByteArraySerializer");

		Producer<byte[], byte[]> producer;
		try {
			synchronized (_connectionGroupLock) {
				producer = _connectionGroup.createProducer(producerConfig);
			}
		} catch (StreamingException se) {

			throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_PRODUCER, se.toString());
		}

		// Fail if no producer was created.
		if (producer == null)
			throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_PRODUCER, "producer = null");

		return producer;
	}

	/** Creates a transacted producer using the specific topic name. */
	public Producer<byte[], byte[]> createTransactedProducer(String topicName) throws StreamingSubsystemException {

		// Validate the connection alias' connected status.
		if (getStatus().equals(ConnectionStatus.RUNNING) == false)
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Connection alias " + getName() + " " + " is not running. Status = " + getStatus());

		if (topicName == null || topicName.length() < 1)
			throw new StreamingSubsystemException(StreamingBundle.RUNTIME_ERROR, "Cannot send events. Missing required input, topicName");

		// Create a new producer
		// streaming.topic
		// key.serializer
		// value.serializer
		// transactional.id
		Map<String, Object> producerConfig = Map.of("streaming.topic", topicName, "key.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer", "value.serializer",
				"org.apache.kafka.common.serialization.ByteArraySerializer", "transactional.id", _name + ".transactional.id." + TX_IDENTIFIER.getAndIncrement());
		Producer<byte[], byte[]> producer;
		try {
			producer = _connectionGroup.createProducer(producerConfig);
		} catch (StreamingException se) {

			throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_TX_PRODUCER, se.toString());
		}

		// Fail if no producer was created.
		if (producer == null)
			throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_TX_PRODUCER, "producer = null");

		return producer;
	}

	/** Creates a transaction that will deliver all actions as in a transactional producer. */
	public Transaction createTransaction() throws StreamingSubsystemException {

		try {
			// Uses whatever _connectionGroup holds; before the first start it is null and this
			// call fails.
			return _connectionGroup.createTransaction(Map.of());
		} catch (StreamingException se) {

			throw new StreamingSubsystemException(StreamingBundle.UNABLE_TO_CREATE_TRANSACTION, se.toString());
		}
	}

	/** Stops and disables a connection. The user must explicitly re-enable the connection to restart it. */
	public void disableAndStopConnection() {
		stopConnection(true);
	}
	/** Stops a connection. */
	public void stopConnection() {
		stopConnection(false);
	}


	/** Disconnects from the provider and cleans up the connection's resources. */
	private synchronized void stopConnection(boolean disableBeforeStopping) {

		// Disable the connection so that it is not restarted.
		// Note: Do this before disconnect to avoid race conditions with trigger continuation.
		if (disableBeforeStopping) {
			setEnabled(false);
		}

		setConnectionStatus(ConnectionStatus.STOPPING);
		super.setChanged();
		// Observers see STOPPING before the group is closed so they can release their use of it.
		super.notifyObservers(ConnectionStatus.STOPPING);
		
		// Disconnect.
		disconnect();

		// Set flag and update status.
		setConnectionStatus(ConnectionStatus.STOPPED);

		JournalLogger.logInfo(21, 179, new String[] {
				getName()
		});

		// Clear out producer cache.
		if (_producerCache.isEmpty() == false) {
			synchronized (_producerLock) {
				this._producerCache.values().forEach(v -> {
					try {
						v.close();
					} catch (IOException e) {
						JournalLogger.logError(999, 179, "Unable to close Producer: " + e);
					}
				});
				_producerCache.clear();
			}
		}
		
		unregisterExceptionListener();
	}

	/** Disconnect all the event streaming client objects. */
	private void disconnect() {

		if (_connectionGroup == null) {
			return;
		}

		if (_monitorHandle != null) {
			// Cancelled with interruption here, unlike cancelFailedTriggerMonitor, so a running
			// retry is interrupted on disconnect.
			_monitorHandle.cancel(true);
		}

		Exception lastException = null;

		try {
			_connectionGroup.close();
		} catch (ConcurrentModificationException cm) {

			// Concurrent modification during close is retried up to ten times, 500 ms apart (about
			// five seconds); an IOException ends the retries at once.
			int i = 0;
			while (i < 10) {
				try {
					Thread.sleep(500l);
				} catch (java.lang.InterruptedException e) {
					// Ignore
				}

				try {
					_connectionGroup.close();
					lastException = null;
					break;

				} catch (ConcurrentModificationException e) {

					lastException = e;
					i++;
				} catch (IOException e) {

					// If we get here, we bail.
					lastException = e;
					break;
				}
			}
		} catch (IOException e) {

			lastException = e;
		}

		if (lastException != null) {
			JournalLogger.logError(999, 179, "Unable to close ConnectionGroup: " + lastException);
		}
	}

	/** Reports the error and stops the connection. */
	public void reportFailureAndStop(Throwable e) {

		// Record the error.
		setLastError(e);

		JournalLogger.logError(23, 179, new String[] {
				getName(),
				e.toString()
		});

		// Try clean up resources and stop listening to messages.
		stopConnection();
	}

	/** Notifies observers that the server is shutting down. */
	public void shutdown() {

		super.setChanged();
		super.notifyObservers(ConnectionStatus.SERVER_SHUTDOWN);
	}

	/** Does nothing. */
	public void destroy() {

	}

	/** Returns the instance variable {@link #_connectionStatus}. */
	public ConnectionStatus getStatus() {
		// The status is never null here; STOPPED stands in when none was set.
		return Objects.requireNonNullElse(_connectionStatus, ConnectionStatus.STOPPED);
	}
	
	/** Returns the instance variable {@link #_providerStatus}. */
	public ProviderStatus getProviderStatus() {
		return Objects.requireNonNullElse(_providerStatus, ProviderStatus.UNKNOWN);
	}

	/** Returns the value of the {@link #_lastError}. */
	public Throwable getLastError() {
		return _lastError;
	}

	/** Set the value of the {@link #_lastError}. */
	public void setLastError(Throwable lastError) {
		_lastError = lastError;
	}

	/** Set the instance variable flag {@link #_triggerDependency}. */
	public void setTriggerDependency(boolean triggerDependency) {
		_triggerDependency = triggerDependency;
	}

	/** Returns the number of failed consecutive attempts to start the connection, assuming the last Throwable is the same as {@link #_lastError}. */
	public int getFailedAttempts(Throwable t) {
		// The count resets to zero whenever the new error text differs from the last error, so
		// only identical consecutive failures add up.
		if (_lastError == null || t == null || t.toString().equals(_lastError.toString()) == false) {
			// Assigns and returns zero in one step.
			return _failedAttempts = 0;
		}
		return _failedAttempts;
	}

	/** Records the number of failed consecutive attempts to start the connection alias. */
	public void setFailedAttempts(int failedAttempts) {
		_failedAttempts = failedAttempts;
	}

	/** Adds a new {@link EventSource}. */
	public void addSubject(String name, EventSource eventSource) {

		if (name == null || name.length() < 1)
			throw new IllegalArgumentException("Cannot add Event Specification Definition to alias: missing required input: Event Specification Name.");

		if (eventSource == null)
			throw new IllegalArgumentException("Cannot add Event Specification Definition to alias: configuration is missing.");

		try {
			eventSource.validate();
		} catch (Throwable t) {
			throw new IllegalArgumentException("Cannot add Event Specification Definition to alias: " + t.getMessage());
		}

		// Stored under the given name, which may differ from the specification's reference id used
		// during loading.
		_eventSourceMap.put(name, eventSource);
	}

	/** Deletes the subject from this connection alias. */
	public void deleteSubject(String name) {
		EventSource stored = _eventSourceMap.remove(name);
		if (stored != null)
			JournalLogger.logInfo(998, 179, "Deleted Event Specification " + name + " from alias " + this.getName());
	}

	/** Is the {@link EventSource} associated with the specified key defined in this connection alias. */
	public boolean containsEventSource(String name) {
		return (_eventSourceMap.containsKey(name));
	}

	/** Returns the event specification associated witih the name, or null. */
	public EventSource getEventSource(String name) {
		return _eventSourceMap.get(name);
	}

	/** Returns a sorted array representation of the connection alias' event specifications. */
	public EventSource[] getSortedSubjects() {

		// Add the list to an array.
		EventSource[] sourceArray = new EventSource[_eventSourceMap.size()];
		_eventSourceMap.values().toArray(sourceArray);

		if (sourceArray.length < 1)
			return new EventSource[0];

		// Sort the array before it is returned to the user.
		Arrays.sort(sourceArray);
		return sourceArray;
	}

	/** Returns a sorted array representation of the connection alias' event specifications as an IData array. */
	public IData[] getSortedSubjectsData() {

		if (_eventSourceMap.isEmpty())
			return new IData[0];

		EventSource[] subjectArray = this.getSortedSubjects();
		IData[] subjectsDataArray = new IData[subjectArray.length];
		int i = 0;

		// Convert to IData objects.
		for (EventSource subject : subjectArray) {
			subjectsDataArray[i] = subject.getAsData();
			IDataCursor ic = subjectsDataArray[i++].getCursor();
			IDataUtil.put(ic, "aliasName", getName());

			ic.destroy();
		}

		return subjectsDataArray;
	}

	/** Checks to see if there are any failed triggers to process, and starts the monitoring process if there are. */
	public void checkForFailedTriggers() {
		// Monitoring starts only while connected; failed triggers stay queued until then.
		if ((isConnected()) && (!_failedTriggerMap.isEmpty())) {
			scheduleFailedTriggerMonitor();
		}
	}

	public void addFailedTrigger(String triggerName, FailedStateCode code) {

		JournalLogger.logInfo(998, 179, "Adding trigger " + triggerName + " to FailedTriggerMonitor. FailedStateCode = " + code);

		// The log line above is written even for input that is then ignored.
		if (triggerName == null || triggerName.length() < 1 || code == null)
			return;

		// Several trigger groups may invoke this method concurrently. Synchronize to ensure they all update the
		// trigger list.
		synchronized (_failedTriggerMap) {

			// If the trigger already exists in the list of failed triggers, just increment the
			// retry count.
			if (_failedTriggerMap.containsKey(triggerName)) {

				// Get the state values and increment them.
				FailedState stateTemp = _failedTriggerMap.get(triggerName);
				stateTemp.increment();

			} else {
				// Otherwise, add the trigger to the failed trigger map.
				_failedTriggerMap.put(triggerName, new FailedState(code));
			}
		}

		JournalLogger.logInfo(998, 179, "_failedTriggerMap: " + _failedTriggerMap.size());
		return;
	}

	public enum FailedStateCode {
		TRIGGER_FAILED_WHILE_REGISTERING,
		TRIGGER_FAILED_WHILE_STARTING,
		TRIGGER_FAILED_WHILE_RUNNING
	}

	/** Stores the code and the time the object was added to the list to later determine if monitoring should still take place. */
	private static class FailedState {

		/** A code identifying the reason a trigger was added to the list of failed triggers. */
		FailedStateCode code;
		/** The initial entry in milliseconds. */
		long initialEntry;
		/** The last entry in milliseconds. */
		long lastEntry;
		/** Number of times (across restarts) that the trigger has failed. */
		int retryCount;

		/** Single non-default constructor. */
		private FailedState(FailedStateCode code) {
			this.code = code;
			this.initialEntry = System.currentTimeMillis();
			this.lastEntry = this.initialEntry;
			this.retryCount = 0;
		}

		/** Increments the counters. */
		private void increment() {
			this.lastEntry = System.currentTimeMillis();
			retryCount++;
		}
	}

	/** Removes the specified trigger from the list of failed triggers. */
	public void removeFailedTrigger(String triggerName) {

		JournalLogger.logInfo(998, 179, "Removing trigger " + triggerName + " from FailedTriggerMonitor.");
		// Several trigger groups may invoke this method concurrently. Synchronize to ensure they all update
		// the trigger list.
		synchronized (_failedTriggerMap) {

			// The trigger has now started as desired, so remove it from the list of failed triggers.
			_failedTriggerMap.remove(triggerName);
		}
	}

	/** Returns a string array of failed trigger names that are due for a retry. */
	private String[] getFailedTriggersForRetry(boolean shouldIncrement) {

		JournalLogger.logInfo(998, 179, "Get failed trigger for retry: " + _failedTriggerMap.size());
		// This size check runs without the lock; the entries themselves are read under it.
		if (_failedTriggerMap.isEmpty())
			return new String[0];

		// If we are retrieving triggers in the list, the calling method has
		// determined that we should attempt to retry.
		List<String> triggers = new ArrayList<String>();

		synchronized (_failedTriggerMap) {

			for (Map.Entry<String, FailedState> entry : _failedTriggerMap.entrySet()) {

				String triggerName = entry.getKey();
				FailedState failedState = entry.getValue();

				if (shouldIncrement) {
					// Increment the retry count before deciding whether to retry.

					failedState.increment();

					// Retry on each of the first five increments, then only on every fifth: with
					// retryCount 1..5 all retry, then 10, 15, 20 and so on; counts 6 to 9 and 11
					// to 14 are skipped.
					if (failedState.retryCount <= 5 || ((failedState.retryCount % 5) == 0)) {
						// This trigger has been retried <=5 times, or this is a multiple of 5 thereafter
						// (10th, 15th, ...).
						triggers.add(triggerName);
					}

				} else {
					// Otherwise, just add to the return list.
					triggers.add(triggerName);
				}
			}
		}
		return triggers.toArray(new String[0]);
	}

	/** Monitors the list of failed triggers until either the triggers are restarted or the retry counter has exceeded the retry limit. */
	private void scheduleFailedTriggerMonitor() {

		// Check the map to ensure we have something to do.
		if (!_failedTriggerMap.isEmpty()) {

			// If either of the properties is not set, we don't attempt to restart.
			if ((TRIGGER_RETRY_COUNT > 0) && (TRIGGER_RETRY_INTERVAL > 0)) {

				JournalLogger.logInfo(330, 179, new String[] {
						getName()
				});

				JournalLogger.logDebugPlus(2, 331, 179,
						new String[] {
								String.valueOf(TRIGGER_RETRY_COUNT),
								String.valueOf(TRIGGER_RETRY_INTERVAL),
								_monitorHandle == null ? "NA" : String.valueOf(_monitorHandle.isDone()),
								_monitorHandle == null ? "NA" : String.valueOf(_monitorHandle.isCancelled())
						});

				synchronized (_monitorLock) {

					// Only start the monitor if it is not running.
					if (_monitorHandle == null || _monitorHandle.isDone() || _monitorHandle.isCancelled()) {
						_monitorHandle = null;
						// Runs at once, then every TRIGGER_RETRY_INTERVAL seconds after the
						// previous run ends; with defaults 6 and 30, at most six runs over about
						// two and a half minutes.
						_monitorHandle = _scheduler.scheduleWithFixedDelay(new FailedTriggerMonitor(TRIGGER_RETRY_COUNT), 0L, TRIGGER_RETRY_INTERVAL, TimeUnit.SECONDS);
					}
				}
			}
		}
	}

	/** Cancels the scheduled failed trigger monitor task, if any. */
	private void cancelFailedTriggerMonitor() {

		// Only cancel the monitor if it is running.
		JournalLogger.logInfo(332, 179, this.getName());
		synchronized (_monitorLock) {
			if (_monitorHandle != null) {
				// Set mayInterruptIfRunning to false so that the thread is not interrupted.
				_monitorHandle.cancel(false);
				_monitorHandle = null;
			}
		}
	}

	/** Wrapper/callback for attempting to re-add triggers that failed to start. */
	class FailedTriggerMonitor implements Runnable {

		int _repeat;
		int _count;

		/** Initialize the monitor. */
		FailedTriggerMonitor(int repeat) {
			this._repeat = repeat;
		}

		/**
		 * Retrieves the event streaming triggers from list of failed triggers and restarts them. When no more triggers remain in the list or
		 * the number of
		 * retries exceeds the count, the task exits.
		 */
		@Override
		public void run() {

			// Increment the counter so that it represents the number
			// of times we have attempted to retry.
			_count++;

			JournalLogger.logInfo(333, 179, new String[] {
					getName(),
					String.valueOf(_count),
					String.valueOf(_repeat)
			});
			// Determine whether the system is running.
			// If it is not then there is no point to trying to
			// monitor or restart anything.

			// There are three ways to complete the loop:
			// 1) The connection alias stops (on purpose or because the provider cluster or network is down).
			// 2) All the triggers are restarted.
			// 3) The retry count has been reached.
			boolean isTaskComplete;

			if (!isConnected()) {

				JournalLogger.logInfo(334, 179, getName());
				// Mark the task complete so that the monitor is cancelled.
				isTaskComplete = true;

			} else if (_failedTriggerMap.isEmpty()) {

				JournalLogger.logInfo(335, 179, getName());
				isTaskComplete = true;

			} else {

				// Restart the scheduled triggers.
				JournalLogger.logInfo(336, 179, getName());
				isTaskComplete = restartTriggersThatFailedToStart();
				if (isTaskComplete) {
					JournalLogger.logInfo(337, 179, getName());
				} else {
					JournalLogger.logInfo(338, 179, getName());
				}
			}

			// Are we done?
			if ((_count >= _repeat) || (isTaskComplete)) {

				// If so, cancel the scheduled task.
				cancelFailedTriggerMonitor();
			}
		}
	}

	/** Returns false if there are triggers remaining on the list and that have not restarted. */
	private boolean restartTriggersThatFailedToStart() {

		boolean totalSuccess = false;

		// Retrieve the trigger names from the failed list, incrementing the trigger retry count.
		String[] failedTriggerList = getFailedTriggersForRetry(true);

		if (failedTriggerList.length > 0) {

			TriggerConfiguration triggerConfig = StreamingSubsystem.getInstance().getTriggerConfiguration();

			// Attempt to restart the triggers.
			totalSuccess = triggerConfig.startTriggers(this, failedTriggerList);
		}

		return totalSuccess;
	}

	/**
	 * Return the boolean value of the property, or false if the key is not found.
	 * Update the IData to hold "true" values.
	 */
	protected static boolean getBooleanFromIData(IDataCursor cursor, String key) {

		String value = IDataUtil.getString(cursor, key);
		if (value != null) {
			// "on" (as sent by a checkbox) is stored as "true"; a missing key is stored as
			// "false"; any other text parses as false but is left in the IData.
			if (value.equalsIgnoreCase("on")) {
				value = "true";
				IDataUtil.put(cursor, key, value);
			}
		} else {
			value = "false";
			IDataUtil.put(cursor, key, value);
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * Updates the status and logs the change.
	 */
	private void setConnectionStatus(ConnectionStatus connectionStatus) {
		// Logged before assignment so the message shows both old and new status.
		JournalLogger.logDebugPlus(4, 998, 179,
				"Connection alias " + this.getName() + ": status changed from: " + this._connectionStatus + " to " + connectionStatus);
		_connectionStatus = connectionStatus;
	}
	
	void setProviderStatus(ProviderStatus providerStatus) {
		// Null and unchanged values are ignored, so only real changes are logged.
		if (providerStatus != null && !providerStatus.equals(_providerStatus)) {
			JournalLogger.logDebugPlus(4, 998, 179,
					"Connection alias " + this.getName() + ": provider status changed from: " + this._providerStatus + " to " + providerStatus);
			_providerStatus = providerStatus;
		}
	}

	/*
	 * Looks through the properties object and searches for password property related keys and adds them to passman. It then repalces the entries
	 * in the properties object with the way passman stores it.
	 * 
	 * @param origProperties - properties passed by the user
	 * 
	 * @param passmanKeyPrefix - passman key prefix: package-type-aliasName-
	 * 
	 * @returns protected properties for runtime
	 */
	public static Properties protectPassword(Properties origProperties, String passmanKeyPrefix) throws PasswordManagerException {
		Properties protectedProperties = new Properties();

		for (Map.Entry<Object, Object> entry : origProperties.entrySet()) {

			// The cast assumes every key and value is a String, as Properties.load produces; the
			// null checks below can never fire after trim.
			String propertyName = ((String) entry.getKey()).trim();
			String propertyValue = ((String) entry.getValue()).trim();
			String protectedPropertyValue = propertyValue;

			// to avoid null pointer exception
			if (propertyName == null) {
				propertyName = "";
			}
			if (propertyValue == null) {
				propertyValue = "";
			}

			if (propertyName.toLowerCase().contains("password") || (propertyValue.toLowerCase().contains("password"))) {
				if (propertyName.toLowerCase().contains("password")) {
					// The property name itself refers to a password, so the whole value is the secret.

					if ("[*****]".equals(propertyValue) || "\"[*****]\"".equals(propertyValue) || "\'[*****]\'".equals(propertyValue) || (propertyValue.contains("${"))) {
						// The value has already been protected (may or may not be quoted) or is a placeholder. In this case we must leave the current value
						// unchanged.
						continue;
					} else if (propertyValue.startsWith("\"") && propertyValue.endsWith("\"")) {
						// propertyValue wrapped with ", then strip the value of the quotes before saving
						String passmanKey = passmanKeyPrefix + propertyName;
						saveToPassman(passmanKey, propertyValue.substring(1, propertyValue.length() - 1));
						protectedPropertyValue = "\"[*****]\"";
					} else if (propertyValue.startsWith("'") && propertyValue.endsWith("'")) {
						// propertyValue wrapped with ', then strip the value of the quotes before saving
						String passmanKey = passmanKeyPrefix + propertyName;
						saveToPassman(passmanKey, propertyValue.substring(1, propertyValue.length() - 1));
						protectedPropertyValue = "'[*****]'";
					} else {
						// propertyValue is neither wrapped with " nor '
						String passmanKey = passmanKeyPrefix + propertyName;
						saveToPassman(passmanKey, propertyValue);
						protectedPropertyValue = "[*****]";
					}
				} else if (propertyValue.toLowerCase().contains("password")) {

					List<String> keyValPairs = new ArrayList<String>();
					String settingString = propertyValue;
					Matcher m = patternForQuotes.matcher(settingString);

					while (m.find()) {
						keyValPairs.add(m.group());
					}

					String[] protectedKeyValPairs = keyValPairs.toArray(new String[0]);

					boolean needToProtect = false;

					int passwordPosition = 0;
					int kvIndex = 0;

					for (String keyValPair : keyValPairs) {

						String[] parts = keyValPair.split("=", 2);
						if (parts.length > 1) {
							String keyPart = parts[0].trim();
							if (keyPart.toLowerCase().contains("password")) {
								needToProtect = true;
								String valuePart = parts[1].trim();
								if (valuePart.endsWith(";")) {
									valuePart = valuePart.substring(0, valuePart.length() - 1);
								}
								if (!("[*****]".equals(valuePart) || "\"[*****]\"".equals(valuePart) || "\'[*****]\'".equals(valuePart))) {
									if (!(valuePart.startsWith("${") || valuePart.startsWith("\'${") || valuePart.startsWith("\"${"))) {
										// The key carries the position among password entries in
										// this value, so two password settings in one string get
										// separate store entries; for prefix "P-Kafka-a-",
										// property "sasl.jaas.config", key "password" and position
										// 0 the key is "P-Kafka-a-sasl.jaas.config-password-0".
										// Unprotect must count positions the same way or it reads
										// the wrong entry.
										String passmanKey = passmanKeyPrefix + propertyName + "-" + keyPart + "-" + passwordPosition;
										if (valuePart.startsWith("\"") && valuePart.endsWith("\"")) {
											String secretPart = valuePart.substring(1, valuePart.length() - 1);
											saveToPassman(passmanKey, secretPart);
											// String.replace swaps every occurrence of the value
											// text in the pair, not only the value after "=".
											keyValPair = keyValPair.replace(valuePart, "\"[*****]\"");
										} else if (valuePart.startsWith("'") && valuePart.endsWith("'")) {
											String secretPart = valuePart.substring(1, valuePart.length() - 1);
											saveToPassman(passmanKey, secretPart);
											keyValPair = keyValPair.replace(valuePart, "'[*****]'");
										} else {
											saveToPassman(passmanKey, valuePart);
											keyValPair = keyValPair.replace(valuePart, "[*****]");
										}
									}
								}
								// The position advances for every password key, including masked
								// and placeholder values, so positions stay aligned between the
								// protect and unprotect passes.
								passwordPosition++;
							}
						}

						protectedKeyValPairs[kvIndex++] = keyValPair;
					}
					if (needToProtect) {
						// Pairs are joined back with single spaces, so the original spacing and
						// any text the pattern did not match are dropped from the value.
						protectedPropertyValue = String.join(" ", protectedKeyValPairs);
					}
				}
			}

			// We should only save the new property (key/value) pair if the value is different from what it was previously.
			// This makes it easier for us to determine when a change to the property value has been made by a user when we are at the
			// IData to ConnectionAlias mapping stage.
			if (!protectedPropertyValue.equals(propertyValue)) {
				protectedProperties.put(propertyName, protectedPropertyValue);
			}
		}

		// overwrite the original user provided properties with protected properties
		for (Map.Entry<Object, Object> entry : protectedProperties.entrySet()) {
			// The input object is modified in place and also returned, so callers holding
			// origProperties see the masked values.
			origProperties.put(entry.getKey(), entry.getValue());
		}

		return origProperties;
	}

	/*
	 * Looks through the properties object and for password property related keys it looks up what is the protected value from passman to unprotect
	 * and send it to the native client
	 * 
	 * @param origProperties - properties passed by the user
	 * 
	 * @param passmanKeyPrefix - passman key prefix: package-type-aliasName-
	 * 
	 * @returns unprotected properties to be used fro native client
	 */
	private Properties unProtectPassword(Properties inputOrigProperties, String passmanKeyPrefix) throws PasswordManagerException {
		// Work on a copy so the stored runtime properties keep their masks and the plaintext goes
		// only to the caller.
		Properties origProperties = (Properties) inputOrigProperties.clone();
		Properties unProtectedProperties = new Properties();

		for (Map.Entry<Object, Object> entry : origProperties.entrySet()) {

			String propertyName = ((String) entry.getKey()).trim();
			String propertyValue = ((String) entry.getValue()).trim();
			String unProtectedPropertyValue = propertyValue;

			// to avoid null pointer exception
			if (propertyName == null) {
				propertyName = "";
			}
			if (propertyValue == null) {
				propertyValue = "";
			}

			if (propertyName.toLowerCase().contains("password") || (propertyValue.toLowerCase().contains("password"))) {
				if (propertyName.toLowerCase().contains("password")) {
					// The property name itself refers to a password, so the whole value is the secret.

					String passmanKey = passmanKeyPrefix + propertyName;
					// A value that is not one of the three mask forms is passed through unchanged,
					// which covers placeholders and values typed directly.
					if ("[*****]".equals(propertyValue)) {
						// Return the original plaintext secret from passman
						String plaintextValue = readFromPassman(passmanKey);
						unProtectedPropertyValue = plaintextValue;
					} else if ("\"[*****]\"".equals(propertyValue)) {
						String plaintextValue = readFromPassman(passmanKey);
						unProtectedPropertyValue = "\"" + plaintextValue + "\"";
					} else if ("\'[*****]\'".equals(propertyValue)) {
						String plaintextValue = readFromPassman(passmanKey);
						unProtectedPropertyValue = "\'" + plaintextValue + "\'";
					}
				} else if (propertyValue.toLowerCase().contains("password")) {
					// The value holds key=value settings, some of which are passwords.

					List<String> keyValPairs = new ArrayList<String>();
					String settingString = propertyValue;
					Matcher m = patternForQuotes.matcher(settingString);

					while (m.find()) {
						keyValPairs.add(m.group());
					}

					String[] protectedKeyValPairs = keyValPairs.toArray(new String[0]);

					boolean needToUnProtect = false;

					int passwordPosition = 0;
					int kvIndex = 0;

					for (String keyValPair : keyValPairs) {

						String[] parts = keyValPair.split("=", 2);
						if (parts.length > 1) {
							String keyPart = parts[0].trim();
							if (keyPart.toLowerCase().contains("password")) {
								needToUnProtect = true;
								String valuePart = parts[1].trim();
								if (valuePart.endsWith(";")) {
									valuePart = valuePart.substring(0, valuePart.length() - 1);
								}
								String passmanKey = passmanKeyPrefix + propertyName + "-" + keyPart + "-" + passwordPosition;
								if ("[*****]".equals(valuePart)) {
									// Return the original plaintext secret from passman
									String plaintextValue = readFromPassman(passmanKey);
									keyValPair = keyValPair.replace(valuePart, plaintextValue);
								} else if ("\"[*****]\"".equals(valuePart)) {
									String plaintextValue = readFromPassman(passmanKey);
									keyValPair = keyValPair.replace(valuePart, "\"" + plaintextValue + "\"");
								} else if ("\'[*****]\'".equals(valuePart)) {
									String plaintextValue = readFromPassman(passmanKey);
									keyValPair = keyValPair.replace(valuePart, "\'" + plaintextValue + "\'");
								}
								passwordPosition++;
							}
						}

						protectedKeyValPairs[kvIndex++] = keyValPair;
					}
					if (needToUnProtect) {
						unProtectedPropertyValue = String.join(" ", protectedKeyValPairs);
					}
				}
			}

			// Only save the new property (key/value) pair if the value is different from what it was previously.
			if (!unProtectedPropertyValue.equals(propertyValue)) {
				unProtectedProperties.put(propertyName, unProtectedPropertyValue);
			}
		}

		// overwrite the copied properties with the unprotected properties
		for (Map.Entry<Object, Object> entry : unProtectedProperties.entrySet()) {
			origProperties.put(entry.getKey(), entry.getValue());
		}

		return origProperties;
	}

	private static void saveToPassman(String key, String value) throws PasswordManagerException {
		PasswordManager passman = OutboundPasswordStore.getStore();
		WmSecureString pass = new WmSecureString(value);

		passman.storePassword(key, pass);
	}

	private static String readFromPassman(String key) throws PasswordManagerException {
		PasswordManager passman = OutboundPasswordStore.getStore();
		WmSecureString pwdSecureStr = passman.retrievePassword(key);
		// Returns the stored secret as a plain String; a missing entry leads to whatever
		// retrievePassword returns for an unknown key.
		return pwdSecureStr.toString();
	}

}
