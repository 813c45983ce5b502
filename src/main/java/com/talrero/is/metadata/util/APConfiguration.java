package com.talrero.is.metadata.util;

import com.talrero.is.lang.StringExt;
import com.talrero.is.net.NetUtil;
import com.talrero.is.util.IDataConfiguration;
import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * This class provides storage of configuration parameters used by the asset publisher.
 * The configuration parameters are stored in the assetpublisher.cnf file.
 */
public class APConfiguration extends IDataConfiguration
{
	/**
	 * Whether CSAF is enabled. When the package manager is offline the
	 * IS_CSAF_ENABLED environment variable decides, otherwise the configuration instance.
	 * 
	 * @return true unless CSAF is disabled
	 */
	public static boolean isCSAFEnabled()
	{
		// Only the literal string "false" disables CSAF; an unset variable, "FALSE" or any other
		// value leaves it enabled.
		if (PackageManager.isOffline())
		{
			// offline: rely on the environment variable
			String csafVar = System.getenv("IS_CSAF_ENABLED");
			boolean csafEnabled = !"false".equals(csafVar);
			return csafEnabled;
		}
		else
		{
			return getInstance().csafEnabled();
		}
	}
	
	/**
	 * Shared by both getInstance overloads, so whichever overload runs first fixes the
	 * configuration file for the rest of the process.
	 */
	private static APConfiguration _instance = null;
	
	/**
	 * This is a default instance that reads/writes from staging
	 * 
	 * @return the shared configuration instance
	 */
	public static synchronized APConfiguration getInstance()
	{
		// Method is synchronized, so concurrent first calls still build only one instance.
		if (_instance == null)
		{
			_instance = new APConfiguration();
		}
		return _instance;
	}

	/**
	 * This is a static instance that reads/writes from the given configuration file
	 * @param configFile the configuration file
	 * @return the shared configuration instance
	 */
	public static synchronized APConfiguration getInstance(File configFile)
	{
		// If the default instance already exists, configFile is ignored and the staging-based
		// instance is returned.
		if (_instance == null)
		{
			_instance = new APConfiguration(configFile);
		}
		return _instance;
	}
	
	/**
	 * The name of the library username field in the configuration file.
	 */
	public static final String LIBRARY_USERNAME = "library_username";
	
	/**
	 * The name of the library password field in the configuration file. The value
	 * is encrypted.
	 */
	public static final String LIBRARY_PASSWORD = "library_password";
	
	/**
	 * The name of the library URL field in the configuration file.
	 */
	public static final String LIBRARY_URL = "library_url";
	
	// for creation of unique asset uris
	public static final String IS_HOSTNAME = "is_hostname";
	public static final String IS_IDENTIFIER = "is_identifier";

	/**
	 * Seeded from the IS_CSAF_ENABLED environment variable at construction and can be overridden
	 * later by setCSAFEnabled.
	 */
	private Boolean _csafEnabled;
	
	/**
	 * Constructor of the configuration. This constructor reads the configuration
	 * data from assetpublisher.cnf if it is available, or initializes 
	 * default values.
	 */
	protected APConfiguration()
	{
		super("WmAssetPublisher", "assetpublisher.cnf");
		
		// Same rule as isCSAFEnabled: only the exact value "false" disables CSAF.
		String csafVar = System.getenv("IS_CSAF_ENABLED");
		_csafEnabled = !"false".equals(csafVar);
		
		read();
		// No configuration was read, so defaults are installed instead; the file-based constructor
		// below skips this step.
		if (getIData() == null)
		{
			initData();
		}
	}
	
	/**
	 * Configuration constructor with ability to set the config file. It can still read from/write to a file that is not in staging
	 * @param configFile the configuration file
	 */
	protected APConfiguration(File configFile)
	{
		super(configFile);
		String csafVar = System.getenv("IS_CSAF_ENABLED");
		_csafEnabled = !"false".equals(csafVar);
		// Unlike the default constructor, no initData fallback runs here, so getIData may stay
		// null if the file cannot be read.
		read();
	}
	
	public void setCSAFEnabled(boolean csafEnabled)
	{
		_csafEnabled = csafEnabled;
	}
	
	/**
	 * @return whether CSAF is enabled for this instance
	 */
	public boolean csafEnabled()
	{
		return _csafEnabled;
	}
	
	/* (non-Javadoc)
	 * @see com.talrero.is.util.IDataConfiguration#getPasswordSuffix()
	 */
	@Override
	public String getPasswordSuffix()
	{
		// This method is required when 
		// encrypting/decrypting passwords in the configuration.
		return ".ap";
	}
	
	/**
	 * Set the system property whose name and value is passed in.
	 * 
	 * @param name the name of the system property
	 * @param value the value of the system property
	 */
	protected void setSystemProperty(String name, String value)
	{
		// A null value removes the property rather than storing a null, which System.setProperty
		// would reject.
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}
		
	
	public boolean setLibraryURL(String url) 
	{
		return setField(LIBRARY_URL, url);
	}
	
	public String getLibraryURL()
	{
		return getStringField(LIBRARY_URL);
	}
	
	public String getLibraryPassword()
	{
		return getPasswordField(LIBRARY_PASSWORD);
	}
	
	public boolean setLibraryPassword(String password)
	{
		return setPasswordField(LIBRARY_PASSWORD, password);
	}
	
	public String getLibraryUsername() {
		return getStringField(LIBRARY_USERNAME);
	}
	
	public boolean setLibraryUsername(String username) {
		return setField(LIBRARY_USERNAME, username);
	}

	public String getHostName() {
		return getStringField(IS_HOSTNAME);
	}
	
	public boolean setHostName(String host) {
		return setField(IS_HOSTNAME, host);
	}
	
	public String getIdentifier() {
		return getStringField(IS_IDENTIFIER);
	}
	
	/**
	 * Provides more fix-up: makes sure an identifier exists
	 */
	@Override
	public void readFile()
	{
		super.readFile();
		
		// Any changes will get written
		String uuid = getStringField(IS_IDENTIFIER);
		// Guarantees a stable identifier for physical URIs; once written it is reused on every
		// later read.
		if (StringExt.isEmpty(uuid))
		{
			uuid = UUID.randomUUID().toString(); 
			setField(IS_IDENTIFIER, uuid);
		}
		
		// Writes back on every read so a newly generated identifier persists; an IOException
		// leaves it in memory only.
		try
		{
			write();
		}
		catch (IOException e)
		{
			// write failures are ignored
		}
	}
	
	/**
	 * Initialize the instance with crucial values
	 */
	@Override
	public void initData()
	{
		// Library password is absent from the defaults, so getLibraryPassword has nothing to
		// return until one is set.
		String hostName = NetUtil.getUniqueIPAddressName();
		String uuid = UUID.randomUUID().toString();
		IData idata = IDataFactory.create(new Object[][]
			{
				{ IS_HOSTNAME, hostName },
				{ IS_IDENTIFIER, uuid },
				{ LIBRARY_USERNAME, "" },
				{ LIBRARY_URL, "" },
		});
		setIData(idata);		
	}
}
