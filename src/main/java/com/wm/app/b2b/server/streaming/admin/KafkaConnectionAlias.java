/*
 * Builds the connection settings map for this alias from its stored host, security protocol and
 * truststore and keystore aliases, and runs a periodic background connection check that keeps the
 * provider status current. getConnectionConfig starts from the base alias map and adds the host
 * with global variable substitution and a normalised protocol. For SSL and SASL_SSL it also adds
 * store locations and passwords looked up through the key store manager. registerExceptionListener
 * and unregisterExceptionListener share the future field to start and cancel the check on a
 * single-thread scheduler, and destroy shuts that scheduler down.
 */
package com.wm.app.b2b.server.streaming.admin;

import com.talrero.sc.WmSecureString;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.security.keystore.ISKeyStoresHelper;
import com.wm.util.JournalLogger;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class KafkaConnectionAlias extends DefaultConnectionAlias {

	public static final String BOOTSTRAP_SERVERS = "bootstrap.servers";

	public static final String SECURITY_PROTOCOL = "security.protocol";	
	public static final String SSL_TRUSTSTORE_LOCATION = "ssl.truststore.location";
	public static final String SSL_TRUSTSTORE_PASSWORD = "ssl.truststore.password";
	public static final String SSL_KEYSTORE_LOCATION = "ssl.keystore.location";
	public static final String SSL_KEYSTORE_PASSWORD = "ssl.keystore.password";
	public static final String SSL_KEY_PASSWORD = "ssl.key.password";

	/**
	 * One scheduler thread per alias, created with the alias and kept until destroy; it runs only
	 * the connection check.
	 */
	private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Handle of the scheduled check: null before the first registration, read to avoid a second
	 * schedule and to cancel.
	 */
	private Future<?> future;

	public KafkaConnectionAlias(IData data) throws StreamingSubsystemException {
		super(data);
	}

	@Override
	public Map<String, Object> getConnectionConfig() throws StreamingSubsystemException {
		// Passes displayOnly as false to the full build below, which also hands it to variable
		// substitution.
		return getConnectionConfig(false);
	}

	@Override
	public Map<String, Object> getConnectionConfig(boolean displayOnly) throws StreamingSubsystemException {
		// the generic connection properties of the base alias
		Map<String, Object> connectionConfig = super.getConnectionConfig(displayOnly);

		// "host" as "bootstrap.servers"
		String host = getHost();
		// Substitution runs only for hosts of two or more characters; a null host is put into the
		// map as null.
		if (host != null && host.length() > 1) {
			host =  GlobalVariablesManager.getInstance().substituteVariables(host, getPackage(), displayOnly);
		}
		connectionConfig.put(BOOTSTRAP_SERVERS, host);
		// use "security.protocol" if set, otherwise default to PLAINTEXT
		String securityProtocol = getSecurityProtocol();
		if (securityProtocol != null && !securityProtocol.isEmpty()) {
			// Only these four exact names are copied; any other value, such as lower-case "ssl",
			// and null or empty all end up as PLAINTEXT.
			switch (securityProtocol) {
			case "PLAINTEXT":
				connectionConfig.put(SECURITY_PROTOCOL, "PLAINTEXT");
				break;
			case "SSL":
				connectionConfig.put(SECURITY_PROTOCOL, "SSL");
				break;
			case "SASL_SSL":
				connectionConfig.put(SECURITY_PROTOCOL, "SASL_SSL");
				break;
			case "SASL_PLAINTEXT":
				connectionConfig.put(SECURITY_PROTOCOL, "SASL_PLAINTEXT");
				break;
			default:
				connectionConfig.put(SECURITY_PROTOCOL, "PLAINTEXT");
				break;
			}
		} else {
			connectionConfig.put(SECURITY_PROTOCOL, "PLAINTEXT");
		}
		// "ssl.*" for security protocol SSL and SASL_SSL
		if ("SSL".equals(securityProtocol) || "SASL_SSL".equals(securityProtocol)) {
			try {
				// the truststore alias
				String truststoreAlias = getTruststoreAlias();
				if (truststoreAlias != null && truststoreAlias.length() > 0) {
					IData truststoreIData = ISKeyStoreManager.getInstance().getTrustStoreAsIData(truststoreAlias);
					// The file location is read from the "keyStoreLocation" entry of the
					// truststore's IData.
					String truststoreLocation = IDataUtil.getNonEmptyString(truststoreIData.getCursor(), "keyStoreLocation");
					connectionConfig.put(SSL_TRUSTSTORE_LOCATION, truststoreLocation);
					WmSecureString truststorePwd = ISKeyStoresHelper.getTrustStorePassword(truststoreAlias);
					// The truststore password entry is added only when a password is returned.
					if (truststorePwd != null) {
						connectionConfig.put(SSL_TRUSTSTORE_PASSWORD, truststorePwd.toString());
					}
				}
				// the keystore alias
				String keystoreAlias = getKeystoreAlias();
				String keystoreKeyAlias = getKeystoreKeyAlias();
				if (keystoreAlias != null && keystoreAlias.length() > 0) {
					IData keystoreIData = ISKeyStoreManager.getInstance().getKeyStoreAsIData(keystoreAlias);
					String keystoreLocation = IDataUtil.getNonEmptyString(keystoreIData.getCursor(), "keyStoreLocation");
					connectionConfig.put(SSL_KEYSTORE_LOCATION, keystoreLocation);
					WmSecureString keystorePwd = ISKeyStoresHelper.getKeystorePassword(keystoreAlias);
					connectionConfig.put(SSL_KEYSTORE_PASSWORD, keystorePwd.toString());
					// the password of the key alias, else the keystore's own
					if (keystoreKeyAlias != null && keystoreKeyAlias.length() > 0) {
						connectionConfig.put(SSL_KEY_PASSWORD, new String(ISKeyStoreManager.getInstance().getAliasPassword(keystoreAlias, keystoreKeyAlias)));
					}
				}
			} catch (Exception e) {
				// Any failure while resolving either store is rethrown as one
				// StreamingSubsystemException naming the provider type, exception class and
				// message, and the partly filled map is not returned.
				throw new StreamingSubsystemException(StreamingBundle.CANNOT_LOAD_SSL_CONFIGURATION, "Could not load SSL configs for provider type: " + getProviderType()
						+ "; Exception: " + e.getClass() + " | " + e.getMessage());
			}
		}
		return connectionConfig;
	}

	@Override
	protected void registerExceptionListener()  {
		// Any Throwable from testConnection is caught and turned into RECONNECTING. The task
		// therefore never throws, which keeps the fixed-delay schedule from stopping.
		Runnable runnableTask = () -> {
			JournalLogger.logDebugPlus(4, 998, 179, "Connection check for alias " + getName() + " is running");
			try {				
				testConnection();	
				setProviderStatus(ConnectionAlias.ProviderStatus.RUNNING);
				JournalLogger.logDebugPlus(4, 998, 179, "Connection check for alias " + getName() + " was successfully");
			}
			catch (Throwable e) {
				setProviderStatus(ConnectionAlias.ProviderStatus.RECONNECTING);
				JournalLogger.logDebugPlus(4, 998, 179, "Connection check for alias " + getName() + " failed: " + e);				
			}												
		};
		// The default is 20000 ms, and zero or a negative value turns the check off.
		int monitorDelay=getConfigPropertyAsInt("streaming.connection.check.delay.ms", 20000);			
		if (monitorDelay>0) {
			// A check still scheduled is kept; one cancelled at unregister is scheduled again.
			if (future==null || future.isCancelled() || future.isDone()) {
				JournalLogger.logDebugPlus(4, 998, 179, "Registering Connection check for alias " + getName() + " (delay = " + monitorDelay + " ms)");
				// The first run comes one delay after scheduling, and each later run starts a
				// delay after the previous one ends; with 20000 a check takes place about every 20
				// s plus the test's own time.
				future = executorService.scheduleWithFixedDelay(runnableTask, monitorDelay, monitorDelay, TimeUnit.MILLISECONDS);				
			}			
		}		  
	}
	
	@Override
	protected void unregisterExceptionListener() {
		if (future!=null) {
			// Passing true also interrupts a check that is running.
			future.cancel(true);
		}
		// The status is reset to UNKNOWN even when no check was ever scheduled.
		setProviderStatus(ConnectionAlias.ProviderStatus.UNKNOWN);
	}

	@Override
	public void destroy() {
		// Stops the scheduler thread and interrupts a running check, so this alias's executor
		// cannot run checks afterwards.
		executorService.shutdownNow();
	}
	
}
