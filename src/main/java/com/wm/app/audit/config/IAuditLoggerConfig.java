/*
 * Read-write view of one audit logger's settings under a fixed logger name.
 * AuditLoggerDefaultConfig backs it with plain fields, and AuditLoggerConfigExt stores a subset of
 * it as IData.
 */
package com.wm.app.audit.config;

/**
 * The settings of one audit logger: whether and at which level it logs, whether it logs
 * asynchronously through a queue (its name, size, readers and provider) and guaranteed (retries,
 * back-off), and its destination (database or file system, each a name and a URI).
 */
public interface IAuditLoggerConfig {

	/**
	 * Has no setter; AuditLoggerDefaultConfig fixes it in its constructor.
	 */
	String getLoggerName();

	boolean isEnabled();

	void setEnabled(boolean enabled);

	String getLevel();

	void setLevel(String level);

	boolean isAsynchronous();

	void setAsynchronous(boolean asynchronous);

	boolean isGuaranteed();

	void setGuaranteed(boolean guaranteed);

	String getQueueName();

	void setQueueName(String queueName);

	int getQueueSize();

	void setQueueSize(int queueSize);

	/**
	 * AuditLoggerDefaultConfig starts this at 1.
	 */
	int getNumberOfReadersForQueue();

	void setNumberOfReadersForQueue(int readers);

	String getQueueProviderType();

	void setQueueProviderType(String type);

	String getQueueProviderUri();

	void setQueueProviderUri(String uri);

	int getRetries();

	void setRetries(int retries);

	long getBackoff();

	void setBackoff(long backoff);

	boolean isDestinationDatabase();

	void setDestinationDatabase(boolean database);

	/**
	 * Read-only here; AuditLoggerDefaultConfig adds its own setter.
	 */
	String getConnectionAlias();

	String getDBDestinationName();

	void setDBDestinationName(String name);

	String getDBDestinationUri();

	void setDBDestinationUri(String uri);

	String getFSDestinationName();

	void setFSDestinationName(String name);

	String getFSDestinationUri();

	void setFSDestinationUri(String uri);
}
