package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes the JMS connection aliases of the server: config/jms.cnf, whose key
 * JMSConfiguration holds one record per alias.
 */
class ConfigurationIO
{
	static final String JMS_CONFIG_FILE = "jms.cnf";
	static final String JMS_CONFIG = "JMSConfiguration";

	/** Operations of storeSingleAliasConfiguration. */
	static final int ADD = 1;
	static final int DELETE = 2;
	static final int UPDATE = 3;

	private final File _file;

	ConfigurationIO()
	{
		this(new File(Server.getConfDir(), JMS_CONFIG_FILE));
	}

	ConfigurationIO(File file)
	{
		_file = file;
	}

	static File getConfigFile(File homeDir)
	{
		return new File(new File(homeDir, "config"), JMS_CONFIG_FILE);
	}

	/** Whether aliases have been stored before (the file exists). */
	boolean isConfigured()
	{
		return _file.exists();
	}

	/** The stored records of the aliases, or null if there are none. */
	static IData[] loadAliasesData(File file)
	{
		try
		{
			return readAliasesData(file);
		}
		catch (IOException ex)
		{
			JournalLogger.logError(3, 134, ex);
			return null;
		}
	}

	/** The stored alias records, null without a file; a file that cannot be read throws. */
	private static IData[] readAliasesData(File file) throws IOException
	{
		if (!file.exists())
		{
			return null;
		}
		IData config = new IDataXMLCoder().readFromFile(file);
		IDataCursor cr = config.getCursor();
		IData[] aliases = IDataUtil.getIDataArray(cr, JMS_CONFIG);
		cr.destroy();
		return aliases;
	}

	/** Creates the stored aliases; a record that fails is logged and skipped. */
	ConnectionAlias[] loadJMSConfiguration()
	{
		IData[] records = loadAliasesData(_file);
		if (records == null)
		{
			return null;
		}
		ArrayList<ConnectionAlias> aliases = new ArrayList<ConnectionAlias>();
		for (IData record : records)
		{
			IDataCursor cr = record.getCursor();
			int associationType = IDataUtil.getInt(cr, "associationType", 0);
			cr.destroy();
			try
			{
				aliases.add(ConnectionAlias.createConnectionAlias(associationType, record));
			}
			catch (Exception ex)
			{
				JournalLogger.logError(3, 134, ex);
			}
		}
		return aliases.toArray(new ConnectionAlias[0]);
	}

	/** Writes all the aliases, replacing the file. */
	synchronized void storeJMSConfiguration(ConnectionAlias[] aliases) throws IOException
	{
		IData[] records = new IData[aliases == null ? 0 : aliases.length];
		for (int i = 0; i < records.length; i++)
		{
			records[i] = aliases[i].getAsData(false);
		}
		write(records);
	}

	/**
	 * Adds, deletes or updates the record of one alias and leaves the others as they are stored.
	 */
	synchronized void storeSingleAliasConfiguration(ConnectionAlias alias, int operation) throws IOException
	{
		IData[] stored = readAliasesData(_file);
		ArrayList<IData> records = new ArrayList<IData>();
		boolean found = false;
		if (stored != null)
		{
			for (IData record : stored)
			{
				IDataCursor cr = record.getCursor();
				String name = IDataUtil.getString(cr, "aliasName");
				cr.destroy();
				if (alias.getName().equals(name))
				{
					found = true;
					if (operation == DELETE)
					{
						continue;
					}
					record = alias.getAsData(false);
				}
				records.add(record);
			}
		}
		if (!found && operation != DELETE)
		{
			records.add(alias.getAsData(false));
		}
		write(records.toArray(new IData[0]));
	}

	private void write(IData[] records) throws IOException
	{
		IData config = IDataFactory.create();
		IDataCursor cr = config.getCursor();
		IDataUtil.put(cr, JMS_CONFIG, records);
		cr.destroy();
		_file.getParentFile().mkdirs();
		new IDataXMLCoder().writeToFile(_file, config);
	}
}
