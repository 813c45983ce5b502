package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.JournalLogger;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/**
 * A JMS connection alias: the settings of one connection to a JMS provider (client ID, user,
 * transaction type, ...) and, while it is started, the connection itself.
 *
 * The association type tells how the connection factory is found: 0 through a JNDI provider
 * alias, 1 natively on the messaging provider, 2 through JNDI settings kept in a package's
 * namespace node.
 */
public class ConnectionAlias implements Comparable<ConnectionAlias>
{
	public static final String TYPE = "jmsConnectionAlias";
	public static final String KEY_PROVIDER_URL_FAILOVER = JMSJNDIConnectionAlias.KEY_PROVIDER_URL_FAILOVER;

	public static final int TRANSACTION_NONE	= 0;
	public static final int TRANSACTION_LOCAL	= 1;
	public static final int TRANSACTION_XA		= 2;

	static final String DEFAULT_CLASS_LOADER = "INTEGRATION_SERVER";

	private IData _settings;
	private String _name;
	private boolean _enabled;
	private Throwable _lastError;
	private int _failedAttempts;
	private ConnectionDataNode _connectionDataNode;
	private Connection _connection;

	protected ConnectionAlias(IData data) throws Exception
	{
		if (data == null)
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
		}
		setFromData(data);
	}

	/**
	 * Creates the alias of an association type from its settings.
	 */
	public static ConnectionAlias createConnectionAlias(int associationType, IData data) throws Exception
	{
		switch (associationType)
		{
			case 0:
				return new JNDIConnectionAlias(data);
			case 2:
				return new JMSJNDIConnectionAlias(data);
			default:
				return new ConnectionAlias(data);
		}
	}

	/**
	 * Takes the alias's settings; the keys not named here are kept as they are.
	 */
	protected void setFromData(IData data) throws JMSSubsystemException
	{
		IDataCursor cr = data.getCursor();
		String name = IDataUtil.getString(cr, "aliasName");
		String enabled = IDataUtil.getString(cr, "enabled");
		cr.destroy();
		if (name == null || name.trim().length() == 0)
		{
			if (_name == null)
			{
				throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
			}
			name = _name;
		}
		IData settings = IDataFactory.create();
		if (_settings != null)
		{
			IDataUtil.merge(_settings, settings);
		}
		IDataUtil.merge(data, settings);
		IDataCursor sc = settings.getCursor();
		// kept as text, as getSetting hands them on (the default aliases give transactionType as the Integer 0)
		while (sc.next())
		{
			if (sc.getValue() instanceof Number || sc.getValue() instanceof Boolean)
			{
				sc.setValue(sc.getValue().toString());
			}
		}
		IDataUtil.put(sc, "aliasName", name);
		IDataUtil.remove(sc, "connected");
		IDataUtil.remove(sc, "lastError");
		sc.destroy();
		_settings = settings;
		_name = name;
		if (enabled != null)
		{
			_enabled = Boolean.parseBoolean(enabled);
		}
	}

	/**
	 * The alias's settings; with the runtime data also whether it is connected and its last error.
	 */
	public IData getAsData(boolean includeRuntimeData)
	{
		IData data = IDataFactory.create();
		IDataUtil.merge(_settings, data);
		IDataCursor cr = data.getCursor();
		IDataUtil.put(cr, "enabled", String.valueOf(_enabled));
		IDataUtil.put(cr, "associationType", String.valueOf(getAssociationType()));
		if (includeRuntimeData)
		{
			IDataUtil.put(cr, "connected", String.valueOf(isConnected()));
			if (_lastError != null)
			{
				IDataUtil.put(cr, "lastError", JMSUtil.exceptionToString(_lastError));
			}
		}
		cr.destroy();
		return data;
	}

	protected String getSetting(String key)
	{
		IDataCursor cr = _settings.getCursor();
		String value = IDataUtil.getString(cr, key);
		cr.destroy();
		return (value == null || value.length() == 0) ? null : value;
	}

	protected int getAssociationType()
	{
		return 1;
	}

	public String getName()
	{
		return _name;
	}

	/** Aliases sort by name. */
	public int compareTo(ConnectionAlias other)
	{
		return _name.compareTo(other._name);
	}

	public String getClientID()
	{
		return getSetting("clientID");
	}

	public int getTransactionType()
	{
		String type = getSetting("transactionType");
		return type == null ? TRANSACTION_NONE : Integer.parseInt(type.trim());
	}

	/** Producer sessions are kept in a pool (and not closed after each send) when it has a size. */
	public boolean isProducerSessionPoolingEnabled()
	{
		String size = getSetting("producerSessionPoolSize");
		return size != null && Integer.parseInt(size.trim()) > 0;
	}

	/**
	 * Only the messaging realm's own client spreads one connection over several realms; the
	 * providers reached here through JNDI are one provider each.
	 */
	public boolean isHorizontalScalabilityEnabled()
	{
		return false;
	}

	public boolean isXAMultisend()
	{
		return Boolean.parseBoolean(getSetting("allowXAMultisend"));
	}

	/** The package whose class loader loads the provider's classes, or the server's own. */
	public String getClassLoaderName()
	{
		String loader = getSetting("classLoader");
		return loader == null ? DEFAULT_CLASS_LOADER : loader;
	}

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	public Throwable getLastError()
	{
		return _lastError;
	}

	public void setLastError(Throwable error)
	{
		_lastError = error;
	}

	/** How often the alias has failed to start in a row (0 after a start that worked). */
	public int getFailedAttempts(Exception ex)
	{
		return _failedAttempts;
	}

	public void setFailedAttempts(int failedAttempts)
	{
		_failedAttempts = failedAttempts;
	}

	public ConnectionDataNode getConnectionDataNode()
	{
		return _connectionDataNode;
	}

	protected void setConnectionDataNode(ConnectionDataNode node)
	{
		_connectionDataNode = node;
	}

	/**
	 * The connection factory of the provider. Only aliases that look it up through JNDI have one
	 * here: the native messaging provider's client is not part of this server.
	 */
	protected ConnectionFactory getConnectionFactory() throws Exception
	{
		throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
			"no connection factory for association type " + getAssociationType() + " of alias " + _name);
	}

	/**
	 * Opens and starts the alias's connection.
	 */
	public synchronized void startConnection() throws Exception
	{
		if (_connection != null)
		{
			return;
		}
		ConnectionFactory factory = getConnectionFactory();
		String user = getSetting("user");
		Connection connection = user == null ? factory.createConnection()
				: factory.createConnection(user, getSetting("password"));
		try
		{
			String clientID = getClientID();
			if (clientID != null)
			{
				connection.setClientID(clientID);
			}
			connection.start();
		}
		catch (JMSException ex)
		{
			connection.close();
			throw ex;
		}
		_connection = connection;
		JournalLogger.logDebugPlus(3, 2, 134, _name);
		com.wm.app.b2b.server.jms.consumer.JMSTrigger.startTriggers(_name, true);
	}

	public synchronized void stopConnection()
	{
		com.wm.app.b2b.server.jms.consumer.JMSTrigger.startTriggers(_name, false);
		Connection connection = _connection;
		_connection = null;
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (JMSException ex)
			{
				_lastError = ex;
			}
		}
	}

	/** The started connection, or null. */
	public synchronized Connection getConnection()
	{
		return _connection;
	}

	public synchronized boolean isConnected()
	{
		return _connection != null;
	}

	/**
	 * Checks that the connection still answers; a connection that doesn't is closed.
	 */
	public boolean keepAlive()
	{
		Connection connection = getConnection();
		if (connection == null)
		{
			return false;
		}
		try
		{
			connection.getMetaData();
			return true;
		}
		catch (JMSException ex)
		{
			_lastError = ex;
			stopConnection();
			return false;
		}
	}

	/** The provider's metadata of the started connection. */
	public IData getConnectionMetaDataAsData()
	{
		IData data = IDataFactory.create();
		IDataCursor cr = data.getCursor();
		IDataUtil.put(cr, "aliasName", _name);
		Connection connection = getConnection();
		if (connection != null)
		{
			try
			{
				ConnectionMetaData md = connection.getMetaData();
				IDataUtil.put(cr, "JMSVersion", md.getJMSVersion());
				IDataUtil.put(cr, "JMSProviderName", md.getJMSProviderName());
				IDataUtil.put(cr, "providerVersion", md.getProviderVersion());
			}
			catch (JMSException ex)
			{
				IDataUtil.put(cr, "lastError", JMSUtil.exceptionToString(ex));
			}
		}
		cr.destroy();
		return data;
	}

	/** Runs while the alias is started; the provider's changes reach the connection on its next start. */
	public void checkUpdateStatus()
	{
	}

	/** Checks that the connection the monitor finds connected still answers. */
	public void monitorDependentState()
	{
		keepAlive();
	}

	/** Checks what the alias rests on before it is cached. */
	public void checkDependencies() throws Exception
	{
	}

	/** Web service descriptors bound to the alias pick it up again on their next use. */
	public void refreshWSD()
	{
	}

	/** Closes the alias for good (the server stops or the alias is deleted). */
	public void shutdown()
	{
		stopConnection();
	}

	public void destroy()
	{
		_lastError = null;
		_failedAttempts = 0;
	}

	/**
	 * Registers the alias's namespace node in its package and writes it there.
	 */
	public void createConnectionAliasNode() throws Exception
	{
		if (_connectionDataNode == null)
		{
			return;
		}
		Namespace ns = Namespace.current();
		NSPackage pkg = null;
		IDataCursor cr = _connectionDataNode.getAsData().getCursor();
		String pkgName = IDataUtil.getString(cr, "node_pkg");
		cr.destroy();
		if (pkgName != null)
		{
			pkg = ns.getPackage(pkgName);
		}
		ns.putNode(_connectionDataNode, true, pkg);
	}

	/** Writes the alias's namespace node again after its settings changed. */
	public void updateNode() throws Exception
	{
		if (_connectionDataNode != null)
		{
			setFromData(getAsData(false));
			createConnectionAliasNode();
		}
	}

	/** Removes the alias's namespace node from its package. */
	public void deleteNode() throws Exception
	{
		if (_connectionDataNode != null)
		{
			NSName name = _connectionDataNode.getNSName();
			NSNode node = Namespace.current().deleteNode(name, true);
			if (node == null)
			{
				throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, _name);
			}
		}
	}
}
