/*
 * Field-backed implementation of IAuditLoggerConfig whose setters store any value unchecked. A new
 * instance is disabled, synchronous and not guaranteed, has no level, queue or destinations, zero
 * size, retries and back-off, and one queue reader. AuditLoggerRegistrar hands such an object to
 * the configurator as a logger's defaults, and AuditLoggerConfigExt extends it with IData
 * conversion.
 */
package com.wm.app.audit.impl;

import com.wm.app.audit.config.IAuditLoggerConfig;

/**
 * The settings of one logger: whether it is on, its level, its queue (size, readers, provider,
 * retries) and its database and file destinations.
 */
public class AuditLoggerDefaultConfig implements IAuditLoggerConfig {
	/**
	 * Set once in the constructor; AuditLoggerRegistrar maps record types to this name.
	 */
	private final String loggerName;
	private boolean enabled;
	private String level;
	private boolean asynchronous;
	private boolean guaranteed;
	private String queueName;
	private int queueSize;
	/**
	 * The only non-zero default; every other field starts at false, zero or null.
	 */
	private int readers = 1;
	private String providerType;
	private String providerUri;
	private int retries;
	private long backoff;
	/**
	 * A flag only; the DB and FS name and URI pairs are both held whatever its value.
	 */
	private boolean destinationDatabase;
	/**
	 * Settable here, though IAuditLoggerConfig exposes only the getter.
	 */
	private String connectionAlias;
	private String dbName, dbUri, fsName, fsUri;

	public AuditLoggerDefaultConfig(String loggerName) {
		this.loggerName = loggerName;
	}

	public String getLoggerName() { return loggerName; }
	public boolean isEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }
	public String getLevel() { return level; }
	public void setLevel(String level) { this.level = level; }
	public boolean isAsynchronous() { return asynchronous; }
	public void setAsynchronous(boolean asynchronous) { this.asynchronous = asynchronous; }
	public boolean isGuaranteed() { return guaranteed; }
	public void setGuaranteed(boolean guaranteed) { this.guaranteed = guaranteed; }
	public String getQueueName() { return queueName; }
	public void setQueueName(String queueName) { this.queueName = queueName; }
	public int getQueueSize() { return queueSize; }
	/**
	 * Any int is accepted, including zero or a negative number.
	 */
	public void setQueueSize(int queueSize) { this.queueSize = queueSize; }
	public int getNumberOfReadersForQueue() { return readers; }
	public void setNumberOfReadersForQueue(int readers) { this.readers = readers; }
	public String getQueueProviderType() { return providerType; }
	public void setQueueProviderType(String type) { this.providerType = type; }
	public String getQueueProviderUri() { return providerUri; }
	public void setQueueProviderUri(String uri) { this.providerUri = uri; }
	public int getRetries() { return retries; }
	public void setRetries(int retries) { this.retries = retries; }
	public long getBackoff() { return backoff; }
	/**
	 * Stored as given; no unit is applied here.
	 */
	public void setBackoff(long backoff) { this.backoff = backoff; }
	public boolean isDestinationDatabase() { return destinationDatabase; }
	public void setDestinationDatabase(boolean database) { this.destinationDatabase = database; }
	public String getConnectionAlias() { return connectionAlias; }
	public void setConnectionAlias(String alias) { this.connectionAlias = alias; }
	public String getDBDestinationName() { return dbName; }
	public void setDBDestinationName(String name) { this.dbName = name; }
	public String getDBDestinationUri() { return dbUri; }
	public void setDBDestinationUri(String uri) { this.dbUri = uri; }
	public String getFSDestinationName() { return fsName; }
	public void setFSDestinationName(String name) { this.fsName = name; }
	public String getFSDestinationUri() { return fsUri; }
	public void setFSDestinationUri(String uri) { this.fsUri = uri; }
}
