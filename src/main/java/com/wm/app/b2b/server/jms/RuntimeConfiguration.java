package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.dispatcher.BrokerDetector;
import com.wm.app.b2b.server.dispatcher.UMDetector;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.Asset;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This class manages the JMS Connection Alias configuration.
 *
 * The class manages starting/stopping the individual connection alias's based on
 * the Integration Server state (ie running, stopped). It also monitors if the
 * connections become disconnected.
 */
public class RuntimeConfiguration 		
{
	private HashMap<String, ConnectionAlias> _connectionAliases; 
	private Object _readLock;

	// JMS Subsystem specific objects
	private ConfigurationIO _jmsConfig;

	// JMS Connection Alias monitoring and enabling specifics
	private ScheduledExecutorService _scheduler;
	private ScheduledFuture _monitorHandle; 
	private boolean	_started;
	private static final int MONITOR_MODE		= 0;
	private static final int RETRY_MODE			= 1;
	private static final int CANCEL_MODE		= 9;
	private static final String RETRY_PERIOD_PROPERTY		= "watt.server.jms.connection.retryPeriod";
	private static final int RETRY_PERIOD_DEFAULT			= 20; 
	private static final int RETRY_PERIOD  =
		Config.getPositiveIntProperty( 
			RETRY_PERIOD_DEFAULT, RETRY_PERIOD_PROPERTY);

	private static final String PING_PERIOD_PROPERTY		= "watt.server.jms.connection.pingPeriod";
	private static final int PING_PERIOD_DEFAULT			= 300; 
	private static final int PING_PERIOD  =
		Config.getPositiveIntProperty(
			PING_PERIOD_DEFAULT, PING_PERIOD_PROPERTY);

	private static final String MONITOR_PERIOD_PROPERTY		= "watt.server.jms.connection.monitorPeriod";
	private static final int MONITOR_PERIOD_DEFAULT			= 45; 
	private static final int MONITOR_PERIOD  =
		Config.getPositiveIntProperty(
			MONITOR_PERIOD_DEFAULT, MONITOR_PERIOD_PROPERTY);
		
	// Default JMS Connection Alias to use when creating the initial alias.
	public static final String DEFAULT_CONNECTION_ALIAS	= "DEFAULT_IS_JMS_CONNECTION";
	public static final String DEFAULT_CLIENT_ID = "DEFAULT_IS_JMS_CLIENT";
	public static final String DEFAULT_CLIENT_GROUP = "IS-JMS";
	public static final String DEFAULT_PE_CONNECTION_ALIAS = "PE_NONTRANSACTIONAL_ALIAS";
	public static final String DEFAULT_JMS_ALIAS_DESC = "system generated JMS connection alias";	
	public static final String DEFAULT_IS_JNDI_PROVIDER = "DEFAULT_IS_JNDI_PROVIDER";
	public static final String DEFAULT_IS_JNDI_PROVIDER_DESC = "system generated JNDI provider alias";
	public static final String DEFAULT_IS_JMS_CONNECTIONFACTORY_LOOKUP_NAME = "local_um";
	
	// Default Node Security entries
	private static final String secEventType 			= "CONFIGURATION";
	private static final String SUCCESS					= "SUCCESS";	
	
	private boolean _debug;

	/**
	 * RuntimeConfiguration Constructor.
	 *
	 */
	RuntimeConfiguration()
	{
		_connectionAliases = new HashMap<String, ConnectionAlias>();
		_readLock = new Object();
		_jmsConfig = new ConfigurationIO();
		_scheduler = Executors.newSingleThreadScheduledExecutor();
		_started = false;
		_debug = false;
		
		// Load any stored connection configuration.
		if (_jmsConfig.isConfigured())
		{
			ConnectionAlias[] aliases = _jmsConfig.loadJMSConfiguration();
			if(aliases != null)
			{
				for(int i=0; i<aliases.length; i++) 
				{
					try 
					{
						addToCache(aliases[i]);
						
						// If the server is in quiesce mode then mark the alias
						// as disabled so it doesn't start up.
						if(QuiesceModeManager.getInstance().isQuiesceMode() )
						{
							aliases[i].setEnabled(false);
						}						
					} 
					catch(Exception ex)
					{
						JournalLogger.logError(3, 134, ex);
					}
				}

				// startup runs only when the loaded array is non-null. It schedules the monitor,
				// choosing the retry or normal period depending on whether every enabled alias
				// started.
				startup();
			}
			PackageListener packageListener = new PackageListenerImpl();
		    PackageManager.addPackageListener(packageListener);
		}		
		else
		{
			JournalLogger.logDebug(10, 134);
			createDefaultConnectionAlias();
		}
		
	}
	
	/**
	 * Create multiple JMS connection aliases in a streamlined way.  
	 * 
	 * @param associationType			Connection alias association type
	 * @param dataArray 		 		Array of alias parameters.
	 *
	 * @throws Exception if error occurs creating the JMS connection alias.
	 */	
	public void createConnectionAliases(int associationType, IData[] dataArray) throws Exception
	{
		
		// A null or empty array does nothing and does not start the aliases. Each alias in the
		// array is stored as it is created, and startup runs only once at the end. If one creation
		// throws, the remaining aliases are not created and none of them is started here.
		if((dataArray != null) && (dataArray.length > 0))
		{
			//create each alias in the list without starting the aliases each time
			for(IData data : dataArray) 
			{
				createConnectionAlias(associationType, data, false);
			}
			// Initialize the new aliases.
			startup();
		}		
	}
	
	/**
	 * Creates a connection alias with the specified parameters.
	 *
	 * @param associationType Connection alias association type
	 * @param data The connection alias data.
	 *
	 * @throws Exception If error occurs creating the JMS connection alias.
	 */
	public void createConnectionAlias(int associationType, IData data) throws Exception
	{
		createConnectionAlias(associationType, data, true);		
	}
	
	/**
	 * Creates a connection alias with the specified parameters.
	 *
	 * @param associationType	Connection alias association type		
	 * @param data The connection alias data.
	 * @param startAliases boolean to indicate whether or not to start all connection aliases
	 *
	 * @throws Exception If error occurs creating the JMS connection alias.
	 */	
	private void createConnectionAlias(int associationType, IData data, boolean startAliases) throws Exception
	{
		ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(associationType, data);
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "266", 
						SUCCESS, new Object[] {newAlias.getName()});
		}
		
		// Creating, storing and starting the alias happen under one lock, so the monitor and other
		// edits never see a cached alias before it has been persisted.
		synchronized(_connectionAliases)
		{
			addToCache(newAlias);
			
			// Check to see if we're being invoked through a JMS Node
			ConnectionDataNode conn = newAlias.getConnectionDataNode();
			if (conn == null)
			{
				/**
				 * If we're in quiesce mode then we should only store the 
				 * ConnectionAlias that was just created. We should not overwrite
				 * all stored ConnectionAliases should we be in this mode.
				 */
				if(QuiesceModeManager.getInstance().isQuiesceMode() )
				{
					_jmsConfig.storeSingleAliasConfiguration(newAlias, 1);	
				}
				else	//Normal Server mode
				{
					// In normal mode the whole configuration is rewritten in name-sorted order.
					_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
				}
			}
			else
			{
				newAlias.createConnectionAliasNode();
			}			
				
			/**
			 * startAliases is false when several aliases are created at once, 
			 * to avoid starting all connection aliases every time a new one is added.
			 */
			if(startAliases)
			{
				// Initialize the new alias.
				startup(); 		
			}
		}
		
		// Only update WSD if the server is running and the aliases are being started.
		if (Server.isRunning() && startAliases)
		{
			newAlias.refreshWSD();
		}
	}
	
	/**
	 * Creates default alias if none exist.
	 */
	public void createDefaultConnectionAliasIfNone()
	{
		synchronized(_connectionAliases)
		{
			if (!_connectionAliases.containsKey(DEFAULT_CONNECTION_ALIAS))
			{
				createDefaultConnectionAlias();
			}
		}
	}
	
	private String getUniqueID() {
		UUID uuid = UUID.randomUUID();
		String uuidStr = "IS" + uuid.toString().replace("-", "_");
		return uuidStr;
	}
	
	/**
	 * Creates the default connection aliases with default values. Either Broker or UM connection aliases are created,
	 * based on whether the system is configured for UM or the Broker.
	 */
	private void createDefaultConnectionAlias() 
	{
		UMDetector umDetector = UMDetector.getInstance();
		if (umDetector.isUMConfigured()) 
		{
			// IS uses the UM configuration, so create an alias that points to the UM JNDI configuration
			createDefaultUMConnectionAlias();
		}
		else
		{
			BrokerDetector brokerDetector = BrokerDetector.getInstance();
			if (brokerDetector.isBrokerConfigured()) 
			{
				// Create a default alias that points to the Broker
				createDefaultBrokerConnectionAlias();
			}
			else
			{
				// Create a default alias that points to the UM JNDI configuration
				createDefaultUMConnectionAlias();
			}
		}
	}
	
	/**
	 * Default UM JMS Connection Aliases.  Creates the JNDI provider alias DEFAULT_IS_JNDI_PROVIDER with
	 * 'nsp://' plus the detected UM host (localhost:9000 if none) as the provider url, and the JMS Connection
	 * Aliases DEFAULT_IS_JMS_CONNECTION and PE_NONTRANSACTIONAL_ALIAS, using local_um as the connection
	 * factory lookup name.
	 */
	private void createDefaultUMConnectionAlias() 
	{	
		UMDetector umDetector = UMDetector.getInstance();
		String jndiHost = umDetector.getHost();
		// When no UM host is detected, localhost:9000 is used. If setting the JNDI provider fails,
		// the error is logged and the aliases below are still created, but they will point to a
		// provider alias that may not exist.
		if (jndiHost == null)
		{
			jndiHost = "localhost:9000";
		}
		if (_debug)
		{			
			System.out.println("RuntimeConfiguration.createDefaultUMConnectionAlias(), Creating Default JMS Alias for UM, jndiHost: " + jndiHost);
		}
		
		JNDIConfigurationManager jndiConfig = JNDIConfigurationManager.getInstance();
		Properties jndiProp = new Properties();
		try 
		{	
			jndiProp.setProperty("java.naming.provider.url", "nsp://" + jndiHost);
			jndiProp.setProperty("java.naming.factory.initial", "com.pcbsys.nirvana.nSpace.NirvanaContextFactory");
			jndiConfig.setJNDIConfiguration(DEFAULT_IS_JNDI_PROVIDER, jndiProp, DEFAULT_IS_JNDI_PROVIDER_DESC);
		}
		catch(Exception ex)
		{			
			Server.logError(ex);		
		}
		
		try 
		{
			IData input =  IDataFactory.create();
			IDataCursor ic = input.getCursor();
			IDataUtil.put(ic, "aliasName", DEFAULT_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", DEFAULT_CLIENT_ID);
			IDataUtil.put(ic, "transactionType", 0);
			IDataUtil.put(ic, "jndi_jndiAliasName", DEFAULT_IS_JNDI_PROVIDER);	
			IDataUtil.put(ic, "jndi_connectionFactoryLookupName", DEFAULT_IS_JMS_CONNECTIONFACTORY_LOOKUP_NAME);
			// The default UM aliases are created disabled, so a fresh server never tries to
			// connect until someone enables them.
			IDataUtil.put(ic, "enabled", "false");	
			IDataUtil.put(ic, "systemGenerated", "true");
			IDataUtil.put(ic, "csqDrainInOrder", "true");	
			IDataUtil.put(ic, "manageDestinations", "true");	
			ic.destroy();

			createConnectionAlias(0, input);
		}
		catch(Exception ex)
		{
			Server.logError(ex);			
		}

		//default alias for IS-PE
		try {
			IData input = IDataFactory.create();
			IDataCursor ic = input.getCursor();
			IDataUtil.put(ic, "aliasName", DEFAULT_PE_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			// The PE alias gets a random client ID of the form "IS" followed by the UUID with
			// underscores in place of hyphens. This keeps its client ID different from
			// DEFAULT_CLIENT_ID.
			IDataUtil.put(ic, "clientID", getUniqueID());
			IDataUtil.put(ic, "transactionType", 0);
			IDataUtil.put(ic, "jndi_jndiAliasName", DEFAULT_IS_JNDI_PROVIDER);
			IDataUtil.put(ic, "jndi_connectionFactoryLookupName", DEFAULT_IS_JMS_CONNECTIONFACTORY_LOOKUP_NAME);
			IDataUtil.put(ic, "enabled", "false");
			IDataUtil.put(ic, "systemGenerated", "true");
			IDataUtil.put(ic, "csqDrainInOrder", "true");
			IDataUtil.put(ic, "manageDestinations", "true");
			ic.destroy();

			createConnectionAlias(0, input);
		} catch (Exception ex) {
			Server.logError(ex);
		}
	}
	
	/**
	 * Default Broker Connection Aliases.  
	 * This method is called when the server is configured for a Broker.
	 * Creates the JMS Connection Aliases PE_NONTRANSACTIONAL_ALIAS and DEFAULT_IS_JMS_CONNECTION using the
	 * detected Broker host and name ('YourProvider:6849' and 'Broker #1' if none were detected).
	 */
	private void createDefaultBrokerConnectionAlias() 
	{		
		BrokerDetector _brokerDetector = BrokerDetector.getInstance();
		String host = _brokerDetector.getBrokerHost();
		String jndiHost = host;
		String name = _brokerDetector.getBrokerName();
		// A Broker alias is enabled only if a Broker was detected. Because this method runs only
		// in that case, the value is effectively "true" here.
		String enabled = String.valueOf(_brokerDetector.isBrokerConfigured());
		if (name == null)
		{
			name = "Broker #1";
		}
		if (host == null)
		{
			// When no Broker host is detected, placeholder hosts are used, and the alias host and
			// the JNDI host differ. jndiHost is used only in the debug message.
			host = "YourProvider:6849";
			jndiHost = "localhost:6849";
		}
		if (_debug)
		{			
			System.out.println("RuntimeConfiguration.createDefaultBrokerConnectionAlias(), Creating Default JMS Alias for Broker, jndiHost: " + jndiHost);
		}
			
		//default alias for IS-PE
		try {
			IData input =  IDataFactory.create();
			IDataCursor ic = input.getCursor();
			IDataUtil.put(ic, "aliasName", DEFAULT_PE_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", getUniqueID());
			IDataUtil.put(ic, "transactionType", 0);
			IDataUtil.put(ic, "nwm_brokerHost", host);
			IDataUtil.put(ic, "nwm_brokerName", name);
			IDataUtil.put(ic, "nwm_clientGroup", DEFAULT_CLIENT_GROUP);	
			IDataUtil.put(ic, "enabled", enabled);	
			IDataUtil.put(ic, "systemGenerated", "true");
			ic.destroy();

			createConnectionAlias(1, input);
		}
		catch(Exception ex)
		{
			Server.logError(ex);			
		}
		
		try 
		{
			IData input =  IDataFactory.create();
			IDataCursor ic = input.getCursor();
			IDataUtil.put(ic, "aliasName", DEFAULT_CONNECTION_ALIAS);
			IDataUtil.put(ic, "description", DEFAULT_JMS_ALIAS_DESC);
			IDataUtil.put(ic, "clientID", DEFAULT_CLIENT_ID);
			IDataUtil.put(ic, "transactionType", 0);
			IDataUtil.put(ic, "nwm_brokerHost", host);
			IDataUtil.put(ic, "nwm_brokerName", name);
			IDataUtil.put(ic, "nwm_clientGroup", DEFAULT_CLIENT_GROUP);	
			IDataUtil.put(ic, "enabled", enabled);	
			IDataUtil.put(ic, "systemGenerated", "true");
			ic.destroy();

			createConnectionAlias(1, input);
		}
		catch(Exception ex)
		{
			Server.logError(ex);			
		}				
	}

	/**
	 * Updates a connection alias with the specified parameters.
	 *
	 * @param associationType Connection alias association type
	 * @param aliasName The name of the alias for which to change the parameters.
	 * @param data The connection alias data.
	 *
	 * @throws Exception If error occurs updating the JMS connection alias.
	 */
	public void updateConnectionAlias(int associationType, String aliasName, IData data) throws Exception
	{
		if(aliasName == null || aliasName.length() < 1) 
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		ConnectionAlias alias = null;

		synchronized(_connectionAliases)
		{
			// Check if the connection alias is configured.
			alias = getConnectionAlias(aliasName);
			if(alias == null)
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);

			// If the association type changes then a new ConnectionAlias of the correct
			// type must be created and the old one removed
			if(alias.getAssociationType() != associationType)
			{
				alias.setEnabled(false);
				alias.stopConnection();
				ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(associationType, data);
											
				// Replace the old alias in the cache.
				synchronized(_readLock)
				{
					_connectionAliases.put(aliasName, newAlias);
				}
				alias.destroy();
				alias = newAlias;
				
				// Initialize the new alias.
				startup();
			}
			else
			{
				// Else just set the data
				alias.setFromData(data);
			}			
			
			// Check to see if we're being invoked through a JMS Node
			ConnectionDataNode conn = alias.getConnectionDataNode();
			if (conn == null)
			{
				/**
				 * If we're in quiesce mode then we should only store the 
				 * ConnectionAlias that was just updated. We should not overwrite
				 * all stored ConnectionAliases should we be in this mode.
				 */
				if(QuiesceModeManager.getInstance().isQuiesceMode() )
				{
					_jmsConfig.storeSingleAliasConfiguration(alias, 3);
				}
				else	//Normal Server Mode
				{
					_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
				}
			}
			else
			{
				alias.updateNode();
			}
		}
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "268", 
						SUCCESS, new Object[] {alias.getName()});
		}
	}

	/**
	 * Enables a JMS Connection Alias and starts its connection.
	 * 
	 * @param aliasName Name of the connection alias to enable.
	 *
	 * @throws Exception if there are errors in the request parameters, no
	 * connection alias is found or the connection fails to start.
	 */
	public void enableConnectionAlias(String aliasName) throws Exception
	{
		if(aliasName == null || aliasName.length() < 1) 
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		ConnectionAlias alias = null;
		synchronized(_connectionAliases)
		{
			// Check if the connection alias is configured.
			alias = getConnectionAlias(aliasName);
			if(alias == null)
			{
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}

			// Set the connection alias and enable the connection.
			alias.setEnabled(true);
			alias.setLastError(null);
			// The enabled flag is set before the start so the alias is persisted as enabled. If
			// the start fails, the flag is reverted and the finally block still persists the
			// disabled state along with the error before the exception is rethrown.
			try
			{
				startConnectionAlias(alias);
			}
			catch(Exception ex)
			{
				alias.setEnabled(false);
				alias.setLastError(ex);
				String [] msg = new String []{alias.getName(), ex.toString()};
				JournalLogger.logError(5, 134, msg);
				throw ex;
			}
			finally
			{
				// Check to see if we're being invoked through a JMS Node
				ConnectionDataNode conn = alias.getConnectionDataNode();
				if (conn == null)
				{
					/**
					 * If we're in quiesce mode then we should only store the 
					 * ConnectionAlias that was just updated. We should not overwrite
					 * all stored ConnectionAliases should we be in this mode.
					 */
					if(QuiesceModeManager.getInstance().isQuiesceMode() )
					{
						_jmsConfig.storeSingleAliasConfiguration(alias, 3);
					}
					else	//Normal Server Mode
					{
						_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
					}
				}
				else
				{
					alias.updateNode();
				}
			}

			// Enabling an alias makes sure a monitor exists. The monitor is left alone if one is
			// already scheduled, even when it is in retry mode.
			if(_monitorHandle == null)
			{
				monitorConnectionAliases(MONITOR_MODE);
			}
		}

		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "269", 
						SUCCESS, new Object[] {alias.getName()});
		}
	}
	
	/**
	 * Deletes a connection alias. This deletes the definition and closes the 
	 * active session.
	 * 
	 * @param aliasName The name of the connection alias to delete.
	 *
	 * @throws Exception If any error occurs handling the request.
	 */
	public void deleteConnectionAlias(String aliasName) throws Exception 
	{
		if(aliasName == null || aliasName.length() < 1) 
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		ConnectionAlias alias = null;
		synchronized(_connectionAliases)
		{
			// Check if the connection alias is configured.
			alias = _connectionAliases.get(aliasName);
			if(alias == null)
			{
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}
			
			// Disable and stop the JMS Connection Alias.
			alias.setEnabled(false);
			// The alias is stopped and destroyed before it is removed from the cache, so the
			// monitor cannot restart it in between, because it holds the same lock. In quiesce
			// mode the deleted alias is written alone with operation code 2.
			alias.stopConnection();
			alias.destroy();
			
			// Remove the alias from the cache.
			synchronized(_readLock)
			{
				_connectionAliases.remove(aliasName);
			}
			
			// Refresh the WSD.
			alias.refreshWSD();
				
			// Check to see if we're being invoked through a JMS Node
			ConnectionDataNode conn = alias.getConnectionDataNode();
			if (conn == null)
			{
				/**
				 * If we're in quiesce mode then we should only store the 
				 * ConnectionAlias that was just deleted. We should not overwrite
				 * all stored ConnectionAliases should we be in this mode.
				 */
				if(QuiesceModeManager.getInstance().isQuiesceMode() )
				{
					_jmsConfig.storeSingleAliasConfiguration(alias, 2);
				}
				else	//Normal Server Mode
				{
					_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
				}
			}
			else
			{
				alias.deleteNode();
			}
		}
				
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "267", 
						SUCCESS, new Object[] {alias.getName()});
		}
	}
	
	/**
	 * Deletes a connection alias. This deletes the definition and closes the 
	 * active session.
	 * 
	 * @param connNode Connection data node containing the connection alias to delete.
	 *
	 * @throws Exception If any error occurs handling the request.
	 */
	public void deleteConnectionAlias(ConnectionDataNode connNode) throws Exception 
	{
		IData connNodeIdata = connNode.getAsData();
		IDataCursor cr = connNodeIdata.getCursor();
		IData connIdata = IDataUtil.getIData(cr, "connectionDetails");
		IDataCursor connIdataCurr = connIdata.getCursor();								
		// This read of associationType has no effect, because the result is discarded. This
		// overload, unlike the name-based one, does not persist the configuration or delete the
		// node.
		IDataUtil.getInt(connIdataCurr, "associationType", 0);
		String aliasName = IDataUtil.getString(cr, "node_nsName");
		
		if(aliasName == null || aliasName.length() < 1) 
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		ConnectionAlias alias = null;
		synchronized(_connectionAliases)
		{
			// Check if the connection alias is configured.
			alias = _connectionAliases.get(aliasName);
			if(alias == null)
			{
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
			}
			
			// Disable and stop the JMS Connection Alias.
			alias.setEnabled(false);
			alias.stopConnection();
			alias.destroy();
			
			// Remove the alias from the cache.
			synchronized(_readLock)
			{
				_connectionAliases.remove(aliasName);
			}
			
			// Refresh the WSD.
			alias.refreshWSD();
		}
				
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "267", 
						SUCCESS, new Object[] {alias.getName()});
		}
	}
	
	/**
	 * Stop a connection alias
	 * 
	 * @param connectionAlias Connection alias.
	 *
	 * @throws Exception If error occurs stopping the JMS connection alias.
	 */
	public void stopConnectionAlias(ConnectionAlias connectionAlias) throws Exception
	{
		// This overload does not take the alias lock or persist anything. The disabled flag lives
		// only in memory.
		if(connectionAlias == null) 
		{
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND);
		}

		// Disable and stop the JMS Connection Alias.
		connectionAlias.setEnabled(false);
		connectionAlias.stopConnection();
	}

	/**
	 * Stops an existing connection alias by name. Optionally disabling
	 * it as well so that it won't restart automatically.
	 * 
	 * @param aliasName The name of the alias for which to stop the connection.
	 * @param disable Whether to disable the connection alias as well.
	 *
	 * @throws Exception If error occurs stopping the JMS connection alias.
	 */
	public void stopConnectionAlias(String aliasName, boolean disable) throws Exception
	{
		if(aliasName == null || aliasName.length() < 1) 
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}

		ConnectionAlias alias = null;
		synchronized(_connectionAliases)
		{
			// Check if the connection alias is configured.
			alias = getConnectionAlias(aliasName);
			if(alias == null)
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);



			//If we're disabling this alias then we should
			//store it's configuration
			if (disable)
			{
				// Disable the JMS Connection Alias.
				alias.setEnabled(false);
			
				// Check to see if we're being invoked through a JMS Node
				ConnectionDataNode conn = alias.getConnectionDataNode();
				if (conn == null)
				{
					/**
					 * If we're in quiesce mode then we should only store the 
					 * ConnectionAlias that was just updated. We should not overwrite
					 * all stored ConnectionAliases should we be in this mode.
					 */
					if(QuiesceModeManager.getInstance().isQuiesceMode() )
					{
						_jmsConfig.storeSingleAliasConfiguration(alias, 3);
					}
					else	//Normal Server Mode
					{
						_jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
					}
				}
				else
				{
					alias.updateNode();
				}
			}
			
			// Stop the JMS Connection Alias.
			alias.stopConnection();

		}
		
		if (AuditLogManager.isSecurityLogEnabled()) 
		{
			AuditLogManager.securityLog(secEventType, "270", 
						SUCCESS, new Object[] {alias.getName()});
		}
	}


	/**
	 * Disables and stops ALL the connection aliases of the runtime.
	 * 
	 * @return QuiesceAssetHandlerReport report of failed/ignored
	 * connections during quiesce.
	 */
	public QuiesceAssetHandlerReport quiesceConnectionAliases()
	{		
		ResourceBundle bundle = ResourceBundle.getBundle(
			"com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
			AssetType.JMS_CONNECTION_ALIAS, bundle.getString("145.800"));
		// The name list is captured before the lock is taken. A name that has been deleted in the
		// meantime is reported as failed rather than stopping the loop. Aliases are disabled only
		// in memory, so the stored file keeps their enabled state for resume.
		String[] jmsAliasList = getConnectionAliasList();

		// If there are No Connection aliases, return the report.
		if(jmsAliasList == null || jmsAliasList.length == 0)
		{
			JournalLogger.logDebugPlus(1, 802, 145);
			return report;
		}
		
		//Quiesce all active JMS connections
		ConnectionAlias alias = null;
		
		synchronized(_connectionAliases)
		{
			for(int i=0; i<jmsAliasList.length; i++)
			{
				try
				{
					alias = getConnectionAlias(jmsAliasList[i]);
				}
				catch(JMSSubsystemException jse)
				{
					JournalLogger.logWarning(803, 145, new Object[] {
							jmsAliasList[i], jse.getMessage()}
						);
					report.addFailedAsset(new Asset(jmsAliasList[i], 			
						AssetType.JMS_CONNECTION_ALIAS));
					continue;
				}
								
				// Disable and stop the JMS Connection Alias.
				alias.setEnabled(false);
				alias.stopConnection();			
				
				JournalLogger.logDebugPlus(1, 804, 145,
					new Object[] { jmsAliasList[i] }
				);
			}
		}
		
		return report;
	}	
	
	
	/**
	 * Starts the JMS Connection Aliases that are marked enabled in the
	 * stored configuration. 
	 * 
	 * @return QuiesceAssetHandlerReport report containing a list of 
	 * JMS Connection Aliases that failed to be resumed.
	 */
	public QuiesceAssetHandlerReport resumeConnectionAliases()
	{
		ResourceBundle bundle = ResourceBundle.getBundle(
			"com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(
			AssetType.JMS_CONNECTION_ALIAS, bundle.getString("145.801"));
		
		//Get JMS Connection Alias status from file
		IData[] connectionAliasesFromFile = JMSSubsystem.getAliasesData(
			Server.getHomeDir());
		
		// If there are No Connection aliases, return the report.
		if(connectionAliasesFromFile == null || 
			connectionAliasesFromFile.length == 0 )
		{
			JournalLogger.logDebugPlus(1, 802, 145);
			return report;
		}
		
		//Resume all previously enabled JMS connections
		for (int i = 0; i < connectionAliasesFromFile.length; i++)
		{
			// Read the stored state of the JMS connection alias.
			IData aliasData = connectionAliasesFromFile[i];
	        IDataCursor cr = aliasData.getCursor(); 
			String aliasName = IDataUtil.getString(cr, "aliasName");
			// The enabled state is taken from the stored file, not from memory, which quiesce
			// cleared. An alias that is missing from the cache or fails to start is added to the
			// report, and the remaining aliases are still processed.
			boolean enabled = IDataUtil.getBoolean(cr, "enabled", false);
	        
			ConnectionAlias alias = null;
			
			// Start enabled JMS connections
			if(enabled)
			{			
				synchronized (_connectionAliases) 
				{
					try
					{
						alias = getConnectionAlias(aliasName);
					}
					catch(JMSSubsystemException jse)
					{
						JournalLogger.logWarning(805, 145, new Object[] {
								aliasName, jse.getMessage()}
							);
						report.addFailedAsset(new Asset(aliasName, 			
							AssetType.JMS_CONNECTION_ALIAS));
						continue;
					}
					
					//If this connection alias is already enabled then just 
					//continue
					if(alias.isEnabled())
					{
						JournalLogger.logDebugPlus(1, 806, 145,
							new Object[] { aliasName }
						);						
					}
					else
					{
						// Set the connection alias and enable the connection.
						alias.setEnabled(true);
						alias.setLastError(null);
						try {
							startConnectionAlias(alias);
						} catch (Exception ex) {
							alias.setEnabled(false);
							alias.setLastError(ex);
							String[] msg = new String[]{alias.getName(),
									ex.toString()};
							JournalLogger.logError(5, 134, msg);

							// Report this connection alias as failed to start
							report
									.addFailedAsset(new Asset(aliasName,
											AssetType.JMS_CONNECTION_ALIAS));
						}
					}
				}	
			}			
		}		
		
		return report;
	}

	/**
	 * Returns the list of connection aliases.
	 * 
	 * @return The list of connection names.
	 */
	public String[] getConnectionAliasList()
	{
		String aliasList[] = null;
		
		synchronized(_connectionAliases)
		{
			// The names are returned in sorted order, as a copy, so callers can iterate them after
			// the lock is released.
			aliasList = new String[_connectionAliases.size()];
			_connectionAliases.keySet().toArray(aliasList);
			Arrays.sort(aliasList);
		}
				
		return aliasList;
	}

	/**
	 * Returns the connection alias.
	 * 
	 * @param aliasName The name of the connection alias for which to return data.
	 * 
     * @throws JMSSubsystemException when alias name is invalid or wrong.
	 */
	public ConnectionAlias getConnectionAlias(String aliasName) throws JMSSubsystemException
	{
		if(aliasName == null || aliasName.length() < 1) 
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		
		// This read is not synchronized. Callers that need a consistent view hold
		// _connectionAliases, as the update, enable and stop methods do.
		ConnectionAlias alias = _connectionAliases.get(aliasName);
		if(alias == null)
		{
			throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
		}
			
		return alias;
	}
	
	/**
	 * Checks to see if the connection alias name exists.
	 * @param aliasName The name to check
	 * @return true if the connectionAlias exists, false otherwise.
	 */
	public boolean doesConnectionAliasExist(String aliasName)
	{
		// Null or empty names return false instead of throwing.
		if(aliasName == null || aliasName.length() <= 0)
		{
			return false;
		}
		return _connectionAliases.containsKey(aliasName);
	}
		
	/**
	 * Returns all the connection aliases in an IData object.
	 *  
	 * @return IData representation of the connection aliases.
	 */
	public IData getAsData()
	{
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();

		ConnectionAlias[] aliases = getSortedConnectionAliases();
		IData[] aliasDataAry = new IData[aliases.length];
		for(int i=0; i<aliases.length; i++)
		{
			aliasDataAry[i] = aliases[i].getAsData(true);
		}
		IDataUtil.put(ic, "aliasDataList", aliasDataAry);

		ic.destroy();
		return out;
	}

	/**
	 * Returns all the connection meta data in an IData object.
	 *  
	 * @return IData representation of the connection meta data.
	 */
	public IData getConnectionMetaDataAsData()
	{
		IData out = IDataFactory.create();
		IDataCursor ic = out.getCursor();

		ConnectionAlias[] aliases = getSortedConnectionAliases();
		IData[] aliasDataAry = new IData[aliases.length];
		for(int i=0; i<aliases.length; i++)
		{
			aliasDataAry[i] = aliases[i].getConnectionMetaDataAsData();
		}
		IDataUtil.put(ic, "metaDataList", aliasDataAry);

		ic.destroy();
		return out;
	}

	/**
	 * Startup all the connections and create the monitoring thread to ensure
	 * that connections reconnect as necessary.
	 * 
	 */
	private void startup()
	{
		if (startConnectionAliases())
		{
			monitorConnectionAliases(MONITOR_MODE);
		}
		else
		{
			monitorConnectionAliases(RETRY_MODE);
		}
		// The "started" message is logged only once for the whole lifetime of this object.
		if(_started == false)
		{
			JournalLogger.logInfo(0, 134);
			_started = true;
		}
	}

	/**
	 * Cancel the monitoring and stop all the connections.
	 */
	void shutdown()
	{
		// The monitor is cancelled first so it cannot reconnect the aliases while they are being
		// stopped.
		monitorConnectionAliases(CANCEL_MODE);
		synchronized(_connectionAliases)
		{
			ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
			_connectionAliases.values().toArray(aliases);
			for(int i=0; i<aliases.length; i++)
			{
				aliases[i].stopConnection();
				aliases[i].shutdown();
			}
		}
	}

	/**
	 * Enable all the connections and monitor their dependent state.
	 * 
	 * @return true if all the connections were enabled successfully, false otherwise.
	 */
	private boolean startAndMonitorConnectionAliases()
	{		
		return startConnectionAliases(null, true);
	}		

	/**
	 * Enable all the connections.
	 * 
	 * @return true if all the connections were enabled successfully, false otherwise.
	 */
	private boolean startConnectionAliases()
	{		
		return startConnectionAliases(null, false);
	}
	
	private boolean startConnectionAliasNode(ConnectionAlias alias)
	{
		boolean isSuccess = true;
		// An alias from a node that is disabled is not started and counts as a failure, so the
		// caller falls into RETRY_MODE.
		if(!alias.isEnabled()) 
		{
			return false;
		}
		
		try 
		{
			startConnectionAlias(alias, false);
		}
		catch(Exception ex)
		{
			String errorMsg = JMSUtil.exceptionToString(ex);
			// Failure logging escalates with the attempt count. The first failure logs an error,
			// the second logs an error that includes the retry period, and any later failure logs
			// only at debug level. This keeps a persistently down provider from flooding the log
			// on every retry. A successful start resets the count to 0.
			switch(alias.getFailedAttempts(ex))
			{
				case 0:			//first time
					alias.setFailedAttempts(1);
					JournalLogger.logError(4, 134, 
						new String[] {alias.getName(), errorMsg});
					break;
				case 1:			//second time
					alias.setFailedAttempts(2);
					JournalLogger.logError(94, 134,
						new String[] {alias.getName(), 
							String.valueOf(RETRY_PERIOD), errorMsg});
					break;
				default:
					JournalLogger.logDebugPlus(5, 4, 134,
						new String[] {alias.getName(), errorMsg});
					break;
			}
			isSuccess = false;
			alias.setLastError(ex);
		}
		return isSuccess;
	}
	
	/**
	 * Enable all the connections for the specified class loader.
	 * 
	 * @param classLoaderName The name of the class loader.
	 * @param monitor Whether to initialize the monitoring of the connections as well.
	 * @return true if all the connections were enabled successfully, false otherwise.
	 */
	private boolean startConnectionAliases(String classLoaderName, boolean monitor)
	{
		// During server shutdown this returns true, reporting success, so the monitor does not
		// switch to RETRY_MODE and reschedule itself.
		if (Server.isShuttingDown())
		{
			return true;
		}
		
		boolean isTotalSuccess = true;
		synchronized(_connectionAliases)
		{
			ConnectionAlias[] aliases = getSortedConnectionAliases(classLoaderName);
			for(int i=0; i<aliases.length; i++)
			{
				if(aliases[i].isEnabled()) 
				{
					try 
					{
						startConnectionAlias(aliases[i], monitor);
					}
					catch(Exception ex)
					{
						String errorMsg = JMSUtil.exceptionToString(ex);
						switch(aliases[i].getFailedAttempts(ex))
						{
						case 0: //first time
								aliases[i].setFailedAttempts(1);
								JournalLogger.logError(4, 134,
								new String[] {aliases[i].getName(), errorMsg});
								break;
						case 1: //second time
								aliases[i].setFailedAttempts(2);
								JournalLogger.logError(94, 134,
								new String[] {aliases[i].getName(),
								String.valueOf(RETRY_PERIOD), errorMsg});
								break;
						default:
								JournalLogger.logDebugPlus(5, 4, 134,
								new String[] {aliases[i].getName(), errorMsg});
								break;
						}
						isTotalSuccess = false;
						aliases[i].setLastError(ex);
					}
				}
			}
		}
		return isTotalSuccess;
	}
	
	/**
	 * Starts the specified connection alias if it is not already connected.
	 * 
	 * @param alias The connection alias. 
	 */
	public void startConnectionAlias(ConnectionAlias alias) throws Exception
	{
		startConnectionAlias(alias, false);
	}
	
	/**
	 * Starts the specified connection alias if it is not already connected,
	 * otherwise checks its update status.
	 * 
	 * @param alias The connection alias. 
	 * @param monitor Whether to monitor dependent state or not.
	 */
	public void startConnectionAlias(ConnectionAlias alias, boolean monitor) throws Exception
	{
		// An alias that is already connected is never restarted. It only gets an update check, and
		// a dependent-state check when monitor is true, and only while the server is running.
		if(alias.isConnected())
		{
			if (Server.isRunning())
			{
				alias.checkUpdateStatus();
				if (monitor) 
				{
					alias.monitorDependentState();
				}
			}
			return;
		}
		
		// Transacted aliases with transaction type 2, or XA multisend aliases, need the WmART
		// package. While the server is still starting, a missing WmART only logs at debug level
		// and returns without error, so the alias stays enabled and is started later by the
		// package listener's postload. Once the server is running it is disabled and the call
		// throws.
		if((alias.getTransactionType() == 2 || alias.isXAMultisend()) && 
			!PackageManager.isEnabled("WmART"))
		{
			if (Server.isRunning()) 
			{
				alias.setEnabled(false);
				JMSSubsystemException jmse = new JMSSubsystemException(JMSBundle.CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, "WmART");
				alias.setLastError(jmse);
				throw jmse;
			} 
			else 
			{
				JournalLogger.logDebugPlus(2, 82, 134,
					new String[] {alias.getName(), "WmART"});
				return;
			}
		}
		
		ClassLoader savedClassLoader = null;
		if (!alias.getClassLoaderName().equals("INTEGRATION_SERVER"))
		{
			// The same rule applies to an alias bound to a package class loader. During startup
			// the alias is skipped, and postload starts it when that package loads. After startup
			// the alias is disabled and an exception is thrown.
			if (!PackageManager.isEnabled(alias.getClassLoaderName())) 
			{
				if (Server.isRunning()) 
				{
					alias.setEnabled(false);
					throw new JMSSubsystemException(JMSBundle.CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, alias.getClassLoaderName());
				} 
				else
				{
					JournalLogger.logDebugPlus(2, 82, 134,
						new String[] {alias.getName(),
							alias.getClassLoaderName()});
					return;
				}
			}
			
			// The context class loader is swapped so the JMS provider classes resolve through the
			// alias's package loader; the finally block below restores it even when
			// startConnection throws, so the calling thread, often the shared scheduler thread,
			// never keeps a package loader.
			savedClassLoader = Thread.currentThread().getContextClassLoader();
			ClassLoader classLoader = ServerClassLoader.getPackageLoader(alias.getClassLoaderName());			
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		else
		{
			savedClassLoader = Thread.currentThread().getContextClassLoader();
			ClassLoader classLoader = ServerClassLoader.getCurrent();			
			Thread.currentThread().setContextClassLoader(classLoader);
		}

		// Try to enable the connection using the class loader specified.
		try 
		{
			alias.startConnection();
			alias.setLastError(null);
			alias.setFailedAttempts(0);
			JournalLogger.logInfo(7, 134, alias.getName());
		}
		finally
		{
			// ALWAYS restore the original class loader
			if (savedClassLoader != null)
			{
				Thread.currentThread().setContextClassLoader(savedClassLoader);
			}
		}		
	}
	
	/**
	 * Ping all the enabled connection aliases to keep them alive.
	 * 
	 * @return true if all the connections were pinged successfully, false otherwise.
	 */
	private boolean pingAllConnectionAliases()
	{
		// During shutdown this reports success without pinging. A disconnected but enabled alias
		// counts as a failure, but the return value is not used by the monitor, which reconnects
		// aliases through the start pass.
		if (Server.isShuttingDown())
		{
			return true;
		}
		
		ConnectionAlias[] aliases = getSortedConnectionAliases();
		boolean completeSuccess = true;
		
		for(int i=0; i<aliases.length; i++)
		{
			if(aliases[i].isEnabled()) 
			{
				if(!aliases[i].isConnected())
				{
					completeSuccess = false;
				} 
				else if (!aliases[i].keepAlive())
				{
					completeSuccess = false;
				}
			}
		}
		return completeSuccess;
	}
	
	/**
	 * Returns all the connection aliases sorted.
	 */
	private ConnectionAlias[] getSortedConnectionAliases()
	{
		return getSortedConnectionAliases(null);
	}
	
	/**
	 * Returns all the connection aliases sorted for the specified class loader.
	 * 
	 * @param classLoaderName The name of the class loader.
	 */
	private ConnectionAlias[] getSortedConnectionAliases(String classLoaderName)
	{
		ConnectionAlias[] aliases = null;
		
		// Writes to the map are made under _readLock, so this snapshot may be taken without
		// holding _connectionAliases. The lock order used elsewhere is _connectionAliases first,
		// then _readLock. Never acquire them in the reverse order.
		synchronized(_readLock)
		{
			if(classLoaderName == null)
			{
				aliases = new ConnectionAlias[_connectionAliases.size()];
				_connectionAliases.values().toArray(aliases);
			}
			else
			{
				ArrayList<ConnectionAlias> tempAliases = new ArrayList<ConnectionAlias>();
				Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
				while (it.hasNext())
				{
					ConnectionAlias alias = it.next().getValue();
					if (classLoaderName.equals(alias.getClassLoaderName()))
					{
						tempAliases.add(alias);
					}
				}
				if (!tempAliases.isEmpty())
				{
					aliases = new ConnectionAlias[tempAliases.size()];
					tempAliases.toArray(aliases);
				}
			}
			// A class loader with no aliases yields an empty array, never null. Callers iterate
			// over the result without a null check.
			if(aliases == null)
				return new ConnectionAlias[0];
			
			Arrays.sort(aliases);
		}
		
		return aliases;
	}

	/**
	 * Add a connection alias to the cache.
	 * 
	 * @param alias The connection alias to add.
	 * @throws Exception if error occurs on adding the alias to the cache.
	 */
	private void addToCache(ConnectionAlias alias) throws Exception
	{
		// Alias names are unique keys. A duplicate throws before any dependency check or cache
		// insertion, so the existing alias is left untouched.
		if(_connectionAliases.containsKey(alias.getName()))
		{ 
			throw new JMSSubsystemException(JMSBundle.CONNECTION_ALIAS_ALREADY_EXISTS, alias.getName());
		}
		
		JournalLogger.logDebugPlus(1, 13, 134, alias.getName());
		
        // Check to see if we're being invoked through a JMS Node
		ConnectionDataNode conn = alias.getConnectionDataNode();
		// Dependency checks run only for file-configured aliases, not for aliases that come from a
		// JMS node.
		if (conn == null) 
		{
			alias.checkDependencies();
		}
		
		// Store the connection alias in the cache.
		synchronized(_readLock)
		{
			_connectionAliases.put(alias.getName(), alias);
		}
	}
	
	/**
	 * Creates a connection alias from a connection data node, adds it to the
	 * cache and starts it.
	 * 
	 * @param connDataNode Node containing the connection alias to add.
	 */
	public void createConnectionAlias(ConnectionDataNode connDataNode)
	{
		IData connNodeIdata = connDataNode.getAsData();
		try
		{
			IDataCursor cr = connNodeIdata.getCursor();
			IData connIdata = IDataUtil.getIData(cr, "connectionDetails");
			IDataCursor connIdataCurr = connIdata.getCursor();								
			int associationType = IDataUtil.getInt(connIdataCurr, "associationType", 0);
			// The node's namespace name and package are copied into the connection details before
			// the alias is built. The package likely determines the class loader used. All errors
			// are logged and swallowed, so the node still loads when the alias fails.
			IDataUtil.put(connIdataCurr, "aliasNameSpace", IDataUtil.getString(cr, "node_nsName"));
			IDataUtil.put(connIdataCurr, "package", IDataUtil.getString(cr, "node_pkg"));
			
			ConnectionAlias alias = ConnectionAlias.createConnectionAlias(associationType, connIdata);
			cr.destroy();
			connIdataCurr.destroy();
			
			addToCache(alias);
			
			// Initialize the new alias.
			if (startConnectionAliasNode(alias))
			{
				monitorConnectionAliases(MONITOR_MODE);
			}
			else
			{
				monitorConnectionAliases(RETRY_MODE);
			}
		}
		catch(Exception e)
		{
			JournalLogger.logError(999, 134, 
				"Error creating connection alias: " + e.getMessage());
		}
	}

	/**
	 * Monitor the connections. Any existing monitor is cancelled first.
	 * 
	 * @param mode MONITOR_MODE or RETRY_MODE to schedule a new monitor,
	 * any other value only cancels the existing one.
	 */
	private synchronized void monitorConnectionAliases(int mode)
	{
		// If there is an existing handle (monitor) running, cancel it.
		if(_monitorHandle != null)
		{
			_monitorHandle.cancel(false);
			_monitorHandle = null;
		}
		if (mode == MONITOR_MODE)
		{
			_monitorHandle = _scheduler.scheduleWithFixedDelay(
				new ConnectionAliasMonitor(mode), MONITOR_PERIOD, MONITOR_PERIOD, TimeUnit.SECONDS);
		}
		else if (mode == RETRY_MODE)
		{			
			_monitorHandle = _scheduler.scheduleWithFixedDelay(
				new ConnectionAliasMonitor(mode), RETRY_PERIOD, RETRY_PERIOD, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * This returns true if at least one cached alias uses the named package as its class loader. A
	 * null name returns false.
	 */
	private boolean hasPackageDependency(String packageName)
	{
		if(packageName == null)
		{
			return false;
		}
		
		synchronized(_connectionAliases)
		{
			Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
			while (it.hasNext())
			{
				if (packageName.equals(it.next().getValue().getClassLoaderName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * This class monitors the connections and ensures that they remain connected.
	 */
	class ConnectionAliasMonitor implements Runnable
	{
		private long _lastPing;
		private int _mode;

		ConnectionAliasMonitor(int mode)
		{
			_mode = mode;
		}
		
		@Override
		public void run()
		{
			//Note: If server is not running, fast bail
			if (!Server.isRunning())
			{
				return;
			}
			
			// _lastPing starts at 0, so the first run of each new monitor always pings. Each time
			// the mode switches, a new monitor object is created, so the ping timer is reset as
			// well. PING_PERIOD is in seconds, so the default of 300 means one ping at most every
			// 300,000 ms.
			if (_lastPing + (PING_PERIOD * 1000) <= System.currentTimeMillis())
			{
				pingAllConnectionAliases();
				_lastPing = System.currentTimeMillis();
			}

			// These two lines switch the monitor mode. Any failure while in MONITOR_MODE
			// reschedules the monitor at RETRY_PERIOD, 20 s by default. A fully successful pass in
			// RETRY_MODE goes back to MONITOR_PERIOD, 45 s by default. The call cancels the handle
			// of the task that is currently running, using cancel(false), so this run finishes
			// normally.
			if (_mode == MONITOR_MODE)
			{
				if (!startAndMonitorConnectionAliases())
				{
					monitorConnectionAliases(RETRY_MODE);
				}
			}
			else
			{
				if (startConnectionAliases())
				{
					monitorConnectionAliases(MONITOR_MODE);
				}
			}
		}
	}
	
	/**
	 * JMS Package listener inner class for listening to package
	 * state and starting aliases based on a dependent
	 * class loader's state.
	 *
	 */
	public class PackageListenerImpl implements com.wm.app.b2b.server.PackageListener
    {
		@Override
		public void preload(String pkgName) throws Exception
		{
        }

		@Override
        public void preunload(String pkgName) throws Exception
        {
        }

		@Override
        public void postunload(String pkgName) throws Exception
        {
        }

		@Override
        public void postload(String pkgName) throws Exception
        {
        	// When a package loads, the aliases bound to its class loader are started. They may
        	// have been skipped at startup because the package was not yet enabled.
        	if(hasPackageDependency(pkgName))
			{
        		startConnectionAliases(pkgName, false);
			}
        	
        	try
        	{
				// During startup, XA or transaction-type-2 aliases that were skipped because WmART
				// was not yet loaded are started once WmART loads. Aliases bound to WmART's own
				// class loader are already handled by the call above. A failure on one alias is
				// logged, and the loop continues with the others.
				if (pkgName.equals("WmART") && !Server.isRunning())
				{
					// This loop iterates the map without holding _connectionAliases, so a
					// concurrent add or remove during startup could throw
					// ConcurrentModificationException. The outer catch logs it instead of failing
					// the package load.
					Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
					while (it.hasNext())
					{
						ConnectionAlias alias = it.next().getValue();
						if (alias.getTransactionType() == 2 || alias.isXAMultisend()) 
						{
							if (!"WmART".equals(alias.getClassLoaderName()) && alias.isEnabled())
							{
								try 
								{
									startConnectionAlias(alias);
								}
								catch(Exception ex)
								{
									JournalLogger.logError(4, 134,
										new String[] {"[XA dependent aliases on startup = " + alias.getName() + "]",
											JMSUtil.exceptionToString(ex)});
								}
							}
						}
					}
				}
        	}
			catch (Throwable t)
			{
				JournalLogger.logError(999, 134, 
					"XA dependent aliase startup failed: " + t.getLocalizedMessage());
			}
        }
    }

}
