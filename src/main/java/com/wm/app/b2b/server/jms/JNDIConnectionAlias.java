/*
 * A connection alias whose ConnectionFactory comes from a JNDI lookup. getConnectionFactory takes
 * the initial-context environment: the alias's own properties when it was given some, otherwise
 * those of the named JNDI provider alias. It checks that an environment and a lookup name exist,
 * looks the factory up and closes the context. All alias settings are read through the inherited
 * getSetting.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;

import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * A JMS connection alias whose connection factory is looked up through JNDI: by default through
 * the JNDI provider alias named by jndi_jndiAliasName, under jndi_connectionFactoryLookupName.
 */
public class JNDIConnectionAlias extends ConnectionAlias
{
	private Properties _jndiProperties;

	protected JNDIConnectionAlias(IData data) throws Exception
	{
		super(data);
	}

	/**
	 * An alias with its own JNDI properties (they are not taken from a JNDI provider alias).
	 */
	protected JNDIConnectionAlias(IData data, Properties jndiProperties) throws Exception
	{
		super(data);
		_jndiProperties = jndiProperties;
	}

	@Override
	protected int getAssociationType()
	{
		return 0;
	}

	public String getJNDIAliasName()
	{
		return getSetting("jndi_jndiAliasName");
	}

	public String getConnectionFactoryLookupName()
	{
		return getSetting("jndi_connectionFactoryLookupName");
	}

	/** The environment of the initial context, with the credentials resolved. */
	protected Properties getJNDIConfiguration()
	{
		if (_jndiProperties != null)
		{
			// A copy is handed out, so a caller that adds entries to the environment leaves the
			// stored properties unchanged.
			return (Properties)_jndiProperties.clone();
		}
		return JNDIConfigurationManager.getInstance().getJNDIConfiguration(getJNDIAliasName());
	}

	@Override
	protected ConnectionFactory getConnectionFactory() throws Exception
	{
		Properties env = getJNDIConfiguration();
		// No environment means neither own properties nor a configuration for the JNDI alias came
		// back, so the error names jndi_jndiAliasName.
		if (env == null)
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "jndi_jndiAliasName");
		}
		String lookupName = getConnectionFactoryLookupName();
		if (lookupName == null)
		{
			throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "jndi_connectionFactoryLookupName");
		}
		Context ctx = new InitialContext(env);
		try
		{
			return (ConnectionFactory)ctx.lookup(lookupName);
		}
		finally
		{
			// The context is closed even when the lookup throws. The factory the lookup returned
			// is used after this close.
			ctx.close();
		}
	}
}
