/*
 * Keeps the server's single JMS subsystem, whose only state is the RuntimeConfiguration of
 * connection aliases. startUp builds that configuration, shutdown stops and drops it, and
 * getRuntimeConfiguration hands it out in between.
 */
package com.wm.app.b2b.server.jms;

import com.wm.data.IData;
import com.wm.util.JournalLogger;

/**
 * The JMS subsystem of the server: its connection aliases (RuntimeConfiguration), started when
 * the server starts and stopped when it shuts down.
 */
public class JMSSubsystem
{
	private static JMSSubsystem _singleton;
	private RuntimeConfiguration _runtimeConfiguration;

	private JMSSubsystem()
	{
	}

	public static synchronized JMSSubsystem getInstance()
	{
		if (_singleton == null)
		{
			_singleton = new JMSSubsystem();
		}
		return _singleton;
	}

	/** The connection aliases, or null before startUp. */
	public RuntimeConfiguration getRuntimeConfiguration()
	{
		return _runtimeConfiguration;
	}

	/**
	 * Loads the aliases of config/jms.cnf (the default aliases when there are none) and starts
	 * the enabled ones.
	 */
	public synchronized void startUp()
	{
		// A repeated startUp keeps the existing configuration. After shutdown the field is null,
		// so the next startUp builds a new one.
		if (_runtimeConfiguration == null)
		{
			_runtimeConfiguration = new RuntimeConfiguration();
		}
	}

	/** Stops the aliases' connections and their monitor. */
	public synchronized void shutdown()
	{
		if (_runtimeConfiguration != null)
		{
			_runtimeConfiguration.shutdown();
			_runtimeConfiguration = null;
			JournalLogger.logDebug(1, 134);
		}
	}

	/** The stored records of the aliases of a server home (config/jms.cnf), or null. */
	public static IData[] getAliasesData(java.io.File homeDir)
	{
		// Static and independent of startUp, so it reaches the configuration file of any home
		// directory without touching the running aliases.
		return ConfigurationIO.loadAliasesData(ConfigurationIO.getConfigFile(homeDir));
	}
}
