package com.wm.app.b2b.server.jndi;

import com.talrero.wmio.commons.WmCloudConstants;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Description
 * <ul>The JNDIConfigurationManager manages JNDI configurations for JNDI environments.  Each of the 
 * JNDI environments is identified by a jndiAlias name.</ul>
 */
public class JNDIConfigurationManager
{
    /**
     * The single instance is created lazily under the class lock in getInstance(File); the first
     * root directory wins.
     */
    private static JNDIConfigurationManager singleton;
    private HashMap<String, Properties> jndiProperties;
    private JNDIConfigurationIO jndiConfig;
    /**
     * Holds 0 for aliases loaded from disk and the epoch time in milliseconds for aliases set at
     * run time.
     */
    private HashMap<String, Long> lastUpdateTimestamp; // time of last JNDI update

	public static final String KEY_CREDENTIAL_HANDLE = "java.naming.security.credentialHandle";
    public static final String KEY_CREDENTIALS = "java.naming.security.credentials";
	public static final String KEY_PRINCIPAL = "java.naming.security.principal";

    public static final String JNDI_DESCRIPTION = "is.jndiAlias.description";
	public static final String KEY_PROVIDER_URL_FAILOVER = "is.jndiAlias.java.naming.provider.url.failoverList";

	public static final String KEY_PROVIDER_URL         = "java.naming.provider.url";
	public static final String KEY_CONTEXT_FACTORY      = "java.naming.factory.initial";
    public static final String KEY_OTHER_PROPS          = "otherProps";
	public static final String KEY_DESCRIPTION = "description";
    
    /**
     * This marker is removed again at the end of processJNDICredentials, so it is never stored in
     * a file.
     */
    private static final String IS_NEW_PROPERTY_KEY = "isNew"; // marker property used internally
    
    private JNDIConfigurationManager(File rootDir)
    {
        jndiProperties = new HashMap<String, Properties>();
        lastUpdateTimestamp = new HashMap<String, Long>();
    	jndiConfig = new JNDIConfigurationIO(rootDir);
        String[] jndiFileNames = jndiConfig.getJNDIFileNames();
        parseJNDIFiles(jndiFileNames);        
    }    

    /**
     * Each file is handled on its own; an error in one is logged and the rest still load.
     */
    private void parseJNDIFiles(String[] jndiFileNames)
    {
        /*
        Check config/jndi directory for any jndi configuration .properties files.
        If .properties files exist, check for the existance of credentials and create
        the required OutboundPassword for it.  Then populate the jndiProperties HashMap.                
        */ 
        if (jndiFileNames != null)		
        {
            for (int i = 0; i < jndiFileNames.length; i++)
            {
                try
                {
                    Properties p = jndiConfig.loadJNDIPropertiesFile(jndiFileNames[i]);
                    // The alias is the text between the first underscore and the last dot. For
                    // example, "jndi_my_alias.properties" gives "my_alias".
                    String jndiName = jndiFileNames[i].substring(jndiFileNames[i].indexOf("_")+1,jndiFileNames[i].lastIndexOf("."));
                    
                    // Manage credentials
                    p.setProperty(IS_NEW_PROPERTY_KEY, "true"); // mark property as new
                    // A true result means the credentials were moved into the password store or
                    // cleared, so the file on disk is rewritten without them.
                    if(processJNDICredentials(jndiName, p, true)) // update alias file with updated credentials handle
                    {
                        jndiConfig.deleteJNDIPropertiesFile(jndiName);
                        jndiConfig.storeJNDIPropertiesFile(jndiName, p, p.getProperty(JNDI_DESCRIPTION));
                    }

                    jndiProperties.put(jndiName, p);
                    JournalLogger.logDebugPlus(1,1,135, jndiFileNames[i]); 
					// The value 0 tells getLastUpdateTimestamp callers that the alias has not
					// changed since startup.
					lastUpdateTimestamp.put(jndiName, 0l); // aliases loaded at startup count as not updated
                }
                catch (Exception ex)
                {
                    JournalLogger.logError(2, 135, new String[] { jndiFileNames[i], ex.toString() });
                }
            }
        }         
    }
    
    public static synchronized JNDIConfigurationManager getInstance()
	{
		// Later calls ignore the directory, because an instance that already exists is returned
		// unchanged.
		return getInstance(Server.getHomeDir());
	}
    
    /**
	 * Initializes the singleton object with the home directory
	 */

    public static synchronized JNDIConfigurationManager getInstance(File rootDir)
    {
        if (singleton == null)
            singleton = new JNDIConfigurationManager(rootDir);
        return singleton;
    }
    
    /**
     * Sets a JNDI configuration for the specified JNDI alias.
     * 
     * @param jndiAliasName
     * @param prop
     * @throws Exception
     */
    public void setJNDIConfiguration(String jndiAliasName, Properties prop, String description) throws Exception
    {
    	// Null or empty input is ignored without any error.
    	if (jndiAliasName == null || jndiAliasName.length() < 1 || prop == null)
    		return;	    

    	synchronized(this.jndiProperties)
    	{
            // The old file is deleted first because storeJNDIPropertiesFile refuses to overwrite
            // an existing file.
            if (this.jndiProperties.containsKey(jndiAliasName))
            {
				jndiConfig.deleteJNDIPropertiesFile(jndiAliasName);
				this.jndiProperties.remove(jndiAliasName);
			}
		
            //save the current password associated (if any) to a credentials handle
			processJNDICredentials(jndiAliasName, prop, true);
			// This runs after credential processing, so the file holds the handle, and the raw
			// password only when the password store refused it.
			jndiConfig.storeJNDIPropertiesFile(jndiAliasName, prop, description);			
            this.jndiProperties.put(jndiAliasName, prop);
			// Run-time updates record the current time, which sets them apart from startup loads,
			// which record 0.
			lastUpdateTimestamp.put(jndiAliasName, System.currentTimeMillis());
            
        	String username = Service.getUserName();
        	JournalLogger.logDebug(3, 135, new String[] {jndiAliasName, prop.toString(), username});
    	}    	    
    }
    
    /**
     * Deletes the JNDI configuration (and stored file, if any).
     * 
     * @param jndiAliasName
     * @throws Exception
     */
    public void deleteJNDIConfiguration(String jndiAliasName) throws Exception
    {
    	if (jndiAliasName == null || jndiAliasName.length() < 1)
            return;

    	synchronized(this.jndiProperties)
    	{    
            // Throws if no file exists; in that case the in-memory entry and timestamp are left as
            // they are.
            jndiConfig.deleteJNDIPropertiesFile(jndiAliasName);
            this.jndiProperties.remove(jndiAliasName);
			this.lastUpdateTimestamp.remove(jndiAliasName);
            
        	String username = Service.getUserName();
        	JournalLogger.logDebug(4, 135, jndiAliasName, username);            
    	}
    }
    
    /**
     * Retrieves the JNDI configuration. Properties for failover list are removed. The failover list is returned by 
     * getJNDIConfigurationForFailover() method.
     * 
     * @param jndiAliasName
     * @return Properties
     */
    public Properties getJNDIConfiguration(String jndiAliasName)
    {
    	// The failover key is removed only from the copy built by getAllJNDIConfiguration, never
    	// from the cached entry.
    	Properties prop = getAllJNDIConfiguration(jndiAliasName);
    	
        if (prop != null)
        {
	        prop.remove(JNDIConfigurationManager.KEY_PROVIDER_URL_FAILOVER);	        
        }      
        return prop;
    }
    
    /**
     * Retrieves all the JNDI configuration for the specified jndiAliasName.  
     * Unlike getJNDIConfiguration(), this method will return a property
     * for failover list.  
     * 
     * @param jndiAliasName
     * @return Properties
     */
    private Properties getAllJNDIConfiguration(String jndiAliasName)
    {    	
    	if(jndiAliasName == null)
            return null;
        
        // This lookup is not done under the jndiProperties lock, unlike the methods that change
        // the map.
        Properties prop = (Properties)this.jndiProperties.get(jndiAliasName);	 
    	
    	if (prop == null)
            return null;    

    	// This sets the thread's tenant and stage before credentials are resolved.
    	setILiveContext(jndiAliasName);
    	// Create local copy with passwords in property values
        prop = (Properties)prop.clone();
    	// The clone receives the real password in place of the handle, while the cached Properties
    	// keep only the handle.
    	processJNDICredentials(jndiAliasName, prop, false);
		
		// add/override jndi ssl properties based on server ssl settings
		JNDISSLSettings.processJNDISSLSettings(prop);	
		
        return prop;        
    }
     
	/**
	 * Check if jndi configuration has ssl settings associated.
	 * @param jndiAliasName
	 * @return
	 */
	public boolean isJNDISSLConfigured(String jndiAliasName)
	{
		// This reads the cached entry directly, so SSL keys added by processJNDISSLSettings are
		// not seen here.
		if(jndiAliasName == null)
            return false;
        
        Properties prop = (Properties)this.jndiProperties.get(jndiAliasName);	 
    	
    	if (prop == null)
            return false;
		
		if( prop.containsKey("keyStoreAlias") ||
			prop.containsKey("trustStoreAlias"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
                   
    /**
     * For the given jndiAliasName, this method will return an array of
     * JNDI properties, one per failover url. Otherwise, use getJNDIConfiguration().
     * 
     * @param jndiAliasName
     * @return Properties[]
     */
    public Properties[] getJNDIConfigurationForFailover(String jndiAliasName)
    {
        // Returns null when the alias is unknown or has no failover list; callers then fall back
        // to getJNDIConfiguration.
        Properties[] propList = null;
        // Create local copy with passwords in property values
    	Properties propCopy = getAllJNDIConfiguration(jndiAliasName);
        if (propCopy != null)
        {
	        // getAllJNDIConfiguration will take care of processing credentials
            String failoverList = propCopy.getProperty(JNDIConfigurationManager.KEY_PROVIDER_URL_FAILOVER);
            if (failoverList != null && failoverList.length() > 0)
            {           
               //create a property list using a failover list tokenized by the '&' character                               
               propCopy.remove(JNDIConfigurationManager.KEY_PROVIDER_URL_FAILOVER);
               
               // remove the property key java.naming.provider.url as this shall be initialized in the failover list
               propCopy.remove(JNDIConfigurationManager.KEY_PROVIDER_URL);
               
               // Empty segments are skipped. For example, "a&&b" gives two entries, each a copy
               // with provider url set to "a" and then "b".
               StringTokenizer st = new StringTokenizer(failoverList,"&");
               int count = st.countTokens();
               propList = new Properties[count];
               for (int i = 0; i < count; i++) 
               {
                   propList[i]=(Properties)propCopy.clone();
                   propList[i].put(JNDIConfigurationManager.KEY_PROVIDER_URL, st.nextToken());                   
               }            
            }        
        }
        return propList;
    }
           
    /**
     * Returns a list of the currently loaded JNDI configurations, sorted by name.
     * 
     * @return String[]
     */
    public String[] getJNDIAliasNames()
    {
    	String keys[];
    	
    	synchronized(this.jndiProperties)
        {
    		// Taking the snapshot under the lock keeps the array size and its contents consistent.
    		keys = new String[this.jndiProperties.size()];
    		this.jndiProperties.keySet().toArray(keys);
    		Arrays.sort(keys);
    	}
    	
		return keys;
    }
    
    /**
     * Returns the JNDI configuration properties in the form of an IData object.  
     * 
     * @param jndiName
     * @return IData
     * @throws Exception
     */
    public IData getAsData(String jndiName) throws Exception
    {
    	if (jndiName == null)
    		return null;

    	synchronized(this.jndiProperties)
        {	
            Properties properties = (Properties) this.jndiProperties.get(jndiName);
                
            if (properties == null)
                    throw new JNDIConfigurationException(JNDIBundle.NO_PROPERTIES_FOUND, jndiName);
        
            // The cached Properties hold the handle and not the password, so only the masked value
            // is shown.
            return createJndiIDataFromProperties(properties, jndiName);
    	}
    }

    /**
     * Populate IData from properties.
     * 
     * @param properties
     * @param jndiName
     * @return IData
     */
    public IData createJndiIDataFromProperties(Properties properties, String jndiName)
    {
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();

        // Key order follows the hash table, so the order of lines in otherProps is not fixed.
        String[] keys = new String[properties.size()];
        properties.keySet().toArray(keys);
        String otherProps = "";

        IDataUtil.put(ic, "aliasName", jndiName);

        // Fill in known fields -- all others (which may be custom and more than one) go in otherProps field
        for (int i = 0; i < keys.length; i++ )
        {
            if (keys[i].equals(JNDIConfigurationManager.JNDI_DESCRIPTION ))
                IDataUtil.put(ic, "description",properties.getProperty(JNDIConfigurationManager.JNDI_DESCRIPTION ));
            else if (keys[i].equals(JNDIConfigurationManager.KEY_CONTEXT_FACTORY))
                IDataUtil.put(ic, "initialContextFactory",properties.getProperty(JNDIConfigurationManager.KEY_CONTEXT_FACTORY));
            else if (keys[i].equals(JNDIConfigurationManager.KEY_PROVIDER_URL))
                IDataUtil.put(ic, "providerURL",properties.getProperty(JNDIConfigurationManager.KEY_PROVIDER_URL));
            else if (keys[i].equals(JNDIConfigurationManager.KEY_PROVIDER_URL_FAILOVER))
            {
                String value = properties.getProperty(JNDIConfigurationManager.KEY_PROVIDER_URL_FAILOVER);
				if (value != null && value.length() > 0)
				{
					StringBuffer sb = new StringBuffer();	            
					// The '&' separators are shown as CRLF lines for display. For example, "u1&u2"
					// becomes "u1\r\nu2".
					StringTokenizer st = new StringTokenizer(value,"&");
					while (st.hasMoreTokens())
					{
						sb.append(st.nextToken());
						if (st.hasMoreTokens())
							sb.append("\r\n");
					}
					if (sb.length() > 0)
			            IDataUtil.put(ic, "providerURLFailoverList",sb.toString());
				}
            }
            else if (keys[i].equals(JNDIConfigurationManager.KEY_PRINCIPAL))
                IDataUtil.put(ic, "securityPrincipal",properties.getProperty(JNDIConfigurationManager.KEY_PRINCIPAL));
            else if (keys[i].equals(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE))
            {
                IDataUtil.put(ic, "handle",properties.getProperty(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE));
                // The password is always masked; only the handle is passed on.
                IDataUtil.put(ic, "securityCredentials","******"); 
            }
            else if (keys[i].equals("keyStoreAlias"))
            {
                IDataUtil.put(ic, "keyStoreAlias", properties.getProperty("keyStoreAlias"));
            }
	    else if (keys[i].equals("trustStoreAlias"))
            {
                IDataUtil.put(ic, "trustStoreAlias", properties.getProperty("trustStoreAlias"));
            }
	    else if (keys[i].equals("keyAlias"))
            {
                IDataUtil.put(ic, "keyAlias", properties.getProperty("keyAlias"));
            }
	    else if (keys[i].equals("keyStoreProp"))
            {
                IDataUtil.put(ic, "keyStoreProp", properties.getProperty("keyStoreProp"));
            }
	    else if (keys[i].equals("keyStoreFormatProp"))
            {
                IDataUtil.put(ic, "keyStoreFormatProp", properties.getProperty("keyStoreFormatProp"));
            }
	    else if (keys[i].equals("keyStorePwdProp"))
            {
                IDataUtil.put(ic, "keyStorePwdProp", properties.getProperty("keyStorePwdProp"));
            }
	    else if (keys[i].equals("trustStoreProp"))
            {
                IDataUtil.put(ic, "trustStoreProp", properties.getProperty("trustStoreProp"));
            }
	    else if (keys[i].equals("trustStorePwdProp"))
            {
                IDataUtil.put(ic, "trustStorePwdProp", properties.getProperty("trustStorePwdProp"));
            }
	    else if (keys[i].equals("privateKeyProp"))
            {
                IDataUtil.put(ic, "privateKeyProp", properties.getProperty("privateKeyProp"));
            }
            else
            {
                // Fill in custom properties field -- this is a single string with key=value pairs one per line
                if (otherProps.length() > 0)
                    otherProps = otherProps + "\n";
                // Custom keys are joined as key=value lines separated by "\n".
                otherProps = otherProps + keys[i] + "="+properties.getProperty(keys[i]);
            }
        }
        IDataUtil.put(ic, "otherProps",otherProps);
        ic.destroy();
        return data;
    }
    
    /**
     * Returns all of the JNDI configurations in the form of an IData object array.
     * 
     * @return IData
     * @throws Exception
     */
    public IData getAllAsData() throws Exception
    {
        IData out               = IDataFactory.create();
        IDataCursor ic          = out.getCursor();
    	
    	synchronized(this.jndiProperties)
        {
	        // getJNDIAliasNames and getAsData take the same lock again; this works because Java
	        // monitors are reentrant.
	        String[] aliases = getJNDIAliasNames();
			
	        IData[] aliasDataAry = new IData[aliases.length];
			
			for (int i = 0; i<aliases.length; i++)
			{
	    		aliasDataAry[i] = getAsData(aliases[i]);
			}
			IDataUtil.put(ic, "aliasDataAry",aliasDataAry);
			ic.destroy();
    	}
		
        return out;    	
    }
    
    /**
     * Returns true if &lt;code&gt;jndiAliasName&lt;/code&gt; is a loaded 
     * JNDI configuration.
     * 
     * @param jndiAliasName
     * @return boolean
     */
    public boolean containsJNDIConfiguration(String jndiAliasName)
    {
        if (jndiAliasName == null || jndiAliasName.length() < 1)
            return false;
        // This check is not synchronized and reads the map as it is at that moment.
        return this.jndiProperties.containsKey(jndiAliasName);
    }
    
    //call OutboundPasswordManager.removePassword
    private boolean removePassword(String handle)
    {
        try
        {
            OutboundPasswordManager.removePassword(handle);
        }
        catch (PasswordManagerException pme)
        {
            JournalLogger.logError(90,134,handle,pme);
            return false;
        }
        return true;
    }
    
    //call OutboundPasswordManager.retrievePassword
    private String retrievePassword(String handle)
    {
		// Returns null both when no password is stored and when retrieval fails; the caller logs
		// both cases the same way.
		String returnPass = null;
        try
        {
        	WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
			
			if (secPw != null)
				returnPass = secPw.toString();
        }
        catch (PasswordManagerException pme)
        {
            JournalLogger.logError(90, 134, handle, pme);
        }
		return returnPass;
    }

    //call OutboundPasswordManager.storePassword
    private String savePassword(String handle, String password)
    {
		// Ensure a non null string is used
		String pw = (password == null) ? "" : password;
		// A null password is stored as an empty secure string, but the original null is what is
		// returned.
		WmSecureString secPw = new WmSecureString(pw);
	
        try
        {
            OutboundPasswordManager.storePassword(handle, secPw);
            return password;
        }
        catch (PasswordManagerException pme)
        {
            JournalLogger.logError(91, 134, handle, pme);
        }
		return null;
    }
    
    private String constructPasswordHandle(String jndiAliasName)
    {
        // The handle is derived only from the alias name, so setting the same alias again reuses
        // and overwrites the same stored password.
        return new StringBuffer("jndi_").append(jndiAliasName).append("_credsHandle").toString();
    }
    
    /**
     * When saving, moves the credentials into the outbound password store and replaces
     * them with a credentials handle. When retrieving, resolves the handle back into
     * the credentials; a missing password is logged.
     * @param jndiName
     * @param p
     */
    public boolean processJNDICredentials(String jndiName, Properties p, boolean save)
    {
        boolean processed = false;
		
		if(save)
        {
        	boolean isPasswordChanged = Boolean.parseBoolean(p.getProperty("passwordChanged"));
        	boolean isNew = Boolean.parseBoolean(p.getProperty(IS_NEW_PROPERTY_KEY));
        	
            // When a handle is already present, save does nothing to the credentials and returns
            // false; only the marker keys are removed.
            if(!p.containsKey(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE))
            {
                String handle = constructPasswordHandle(jndiName);
				
                if(p.containsKey(JNDIConfigurationManager.KEY_PRINCIPAL) 
                && p.containsKey(JNDIConfigurationManager.KEY_CREDENTIALS) 
                && (isNew || isPasswordChanged) )
                {
		            // generate handle, update password in pwd file 
                	
					String password = (String)p.getProperty(JNDIConfigurationManager.KEY_CREDENTIALS);
					// The password is replaced with the handle only when the store succeeded.
					if (savePassword(handle, password) != null)
					{
                        p.setProperty(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE, handle);
                        p.remove(JNDIConfigurationManager.KEY_CREDENTIALS);
						processed = true;
					}
                }
                //if delete password
                else if(p.containsKey(JNDIConfigurationManager.KEY_PRINCIPAL) && !p.containsKey(JNDIConfigurationManager.KEY_CREDENTIALS)
					    ||
						p.containsKey(JNDIConfigurationManager.KEY_CREDENTIALS) && !p.containsKey(JNDIConfigurationManager.KEY_PRINCIPAL)
					) 
                {  
		            // delete principal and password
                    p.remove(JNDIConfigurationManager.KEY_CREDENTIALS);
                    // When only one of principal or credentials is present, both are dropped
                    // together with any stored password.
                    p.remove(JNDIConfigurationManager.KEY_PRINCIPAL);

		            // remove password from file - possible orphaned credentialsHandle
					removePassword(handle);
					processed = true;
                }
				else
				{
					// Condition: not new and principal, password (and corresponding handle) is unchanged (won't be repushed to file)
                    if(!isNew && !isPasswordChanged && p.containsKey(JNDIConfigurationManager.KEY_PRINCIPAL) && p.containsKey(JNDIConfigurationManager.KEY_CREDENTIALS))
                    {
				        // prevent password from actually being written to file
                        p.setProperty(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE, handle);
						// The raw password is not stored again here; the existing handle is
						// assumed to still point to it.
						p.remove(JNDIConfigurationManager.KEY_CREDENTIALS);
						processed = true;
                    }
				}
            }
        }
        else // retrieving
        {
			if (!p.containsKey(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE))
				return false;

			String handle = p.getProperty(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE);
			String password = retrievePassword(handle);
			if (password == null)
			{
				 JournalLogger.logError(6, 134, jndiName);
			}
			else 
			{
				p.setProperty(JNDIConfigurationManager.KEY_CREDENTIALS, password);
			}
			
			// The handle is removed even when lookup fails, so the caller gets neither a handle
			// nor a password.
			p.remove(JNDIConfigurationManager.KEY_CREDENTIAL_HANDLE);
			processed = true;
        }
        
        // Internal marker properties are not kept
        p.remove(IS_NEW_PROPERTY_KEY);
		// Both markers are cleared in every branch, including a retrieve that returns early, where
		// the method exits before this point.
		p.remove("passwordChanged");

		return processed;
    }
    
    /*
     * Gets the last time JNDI configuration was updated.  System.currentTimeMillis(), or 0 if JNDI configuration 
	 * was loaded from file.
	 */
    public long getLastUpdateTimestamp(String jndiAliasName)
    {
		if(jndiAliasName == null)
            return 0;
		
		Long l = this.lastUpdateTimestamp.get(jndiAliasName);
		if(l == null)
			l = 0l;
		return l;
    }

	/**
	 * This method will be invoked for MTS scenario. 
	 * It sets the InvokeState from incoming jndi alias name
	 * if it is different from the thread's local state.
	 *
	 * @param jndiAliasName
	 */
	private void setILiveContext( String jndiAliasName )
	{
		//Only set InvokeState if running in a iLive container,
		//and alias name matches the pattern
		if( Server.inILive() && isTenantSpecificAlias(jndiAliasName) )
		{
			InvokeState currentState = InvokeState.getCurrentState();
			String tenantId = CommonsUtil.getTenantIdFromTenantRootFolder( jndiAliasName );
			String stageId = CommonsUtil.getStageFromTenantRootFolder( jndiAliasName );
			
			// With no state yet, a fresh one is created and bound to the thread before tenant and
			// stage are set.
			if( currentState == null )
			{
				currentState = InvokeState.create();
				InvokeState.setCurrentState(currentState);
			}
			else if( tenantId.equals( currentState.getTenantID() ) &&  stageId.equals( currentState.getStageID() ))
			{
				//IState to invoke with, is already set..
				return;
			}
			
			currentState.setTenantID( tenantId );
			currentState.setStageID( stageId );
			JournalLogger.logInfo(9999, 21, "Initialized InvokeState in JNDIConfigurationManager to - tenantId: " + tenantId + ", stageId: " + stageId );
		}
	}
	
	private boolean isTenantSpecificAlias( String jndiAliasName )
	{
		// The whole name must match the pattern; a partial match does not count.
		return WmCloudConstants.TENANT_FLD_PROJECT_NAME_GROUP_PATTERN.matcher( jndiAliasName ).matches();
	}
}
