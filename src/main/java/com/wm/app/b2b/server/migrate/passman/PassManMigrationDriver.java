/*
 * Opens a password manager over one server config directory and exposes it for reading and writing
 * outbound passwords and for the master password settings. The constructor first looks in
 * vaults.json for a connection that is both enabled and primary and, if one exists, saves a
 * vault-backed manager configuration for it into that directory. It then loads the configuration
 * through OPMConfig, turns relative store file names into absolute ones, drops any manager cached
 * under the same name and creates a fresh one. Finally it installs that manager as the
 * OutboundPasswordStore and keeps the store it gets back. cleanup drops the cached manager by name
 * when the driver is done.
 */
package com.wm.app.b2b.server.migrate.passman;

import com.talrero.is.vault.spi.VaultConnection;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.PassManFactory;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.app.b2b.server.vault.PassManBuilder;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PassManMigrationDriver
{
	private PasswordManager passStore;
	private PassMan passman;
	private String passManId = null;

	public PassManMigrationDriver(File destConfigDir) throws PasswordManagerException
	{
		//migrate vault details
		try {
			// Replaces the server-wide Resources with one rooted at the config directory's parent;
			// that setting stays after construction unless the caller restores it, as
			// getSourcePassman does.
			final Resources resources = new Resources(destConfigDir.getParent(), false);
			Server.setResources(resources);
			File configFile = new File(destConfigDir, "vaults.json");
			VaultConnection[] connections = VaultConnection.read(configFile);
			// Only the first enabled-and-primary connection is used; with none, the existing
			// password manager configuration is loaded unchanged.
			final Optional<VaultConnection> opt = Arrays.stream(connections).filter(c -> c.enabled() && c.primary()).findFirst();
			if(opt.isPresent()) {
				final VaultConnection conn = opt.get();
				final PassManConfig vaultPassManConf = PassManBuilder.getVaultPassManConf("default", conn.alias());
				PassManBuilder.savePassMan(destConfigDir, vaultPassManConf);
			}
		} catch (Exception e) {
			// Any failure here, including an unreadable vaults.json, aborts construction before a
			// manager is created.
			throw new PasswordManagerException(e);
		}
		PassManConfig configData = getPassManConfig(destConfigDir);
		passManId = configData.getConfigName();
		// Any manager already registered under this name is removed first, so the factory builds
		// one from the configuration just loaded.
		PassManFactory.removePassMan(passManId);
		passman = createPassMan(passManId, configData);
		OutboundPasswordStore.init(passman);
		passStore = OutboundPasswordStore.getStore();
	}
	
	public void storeOutboundPassword(String handle,PasswordWrapper wrapper)throws PasswordManagerException
	{
		// Keeps the wrapper's encryption code; the other overload and storeKeyStorePasswords store
		// without one.
		passStore.storePassword(handle, new WmSecureString(wrapper.getPassword()), wrapper.getEncryptionCode());
	}
	public void storeOutboundPassword(String handle,WmSecureString secureString)throws PasswordManagerException
	{
		passStore.storePassword(handle, secureString);
	}
	public void storeKeyStorePasswords(Map<String,PasswordWrapper> passMap)throws PasswordManagerException
	{	
		// Iterates over a copy of the key set, then looks each wrapper up by handle.
		String[] handles = passMap.keySet().toArray(new String[] {});
		for(String handle: handles)
		{
			//loop and get password wrapper and store.
			PasswordWrapper wrapper = passMap.get(handle);
			passStore.storePassword(handle,new WmSecureString(wrapper.getPassword()));
		}
	}
	
	protected void updateMasterPassword(com.talrero.sc.WmSecureString newPass, com.talrero.sc.WmSecureString dstmpw)
			throws PasswordManagerException
	{
		com.talrero.sc.WmSecureString  defaultPass = new com.talrero.sc.WmSecureString("manage");
		// The update is skipped when the new password equals the destination's current one or
		// equals the literal default. Example: a source still using that default leaves the
		// destination master password as it is.
		if( (!newPass.equals(dstmpw)) && !newPass.equals(defaultPass))//equal or defaultPassword change
		{
			try 
			{
				// Arguments are the current password first, then the new one; the library's
				// exception is rewrapped as this package's type.
				passman.updateMasterPassword(dstmpw,newPass);
			}catch (com.talrero.sc.security.passman.PasswordManagerException pme)
			{
				throw new PasswordManagerException(pme);
			}
			
		}
		
	}
	
	protected void setMasterExpirationInterval(int interval)throws PasswordManagerException
	{
		try {
			passman.setMasterExpirationInterval(interval);
		} catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
			throw new PasswordManagerException(pme);
		}
	}
	
	public Map<String, String> getOutboundPasswords(List<String> selectedHandles) throws PasswordManagerException
	{		
		// A null or empty selection is logged and yields an empty map without touching the store.
		Map<String, String> passwordMap = new HashMap<String, String>();
		if(selectedHandles == null || selectedHandles.size() == 0)
		{
			MigrationUtil.recordMessage("passmanMigratorSourceNoPasswordsToMigrate", null);
			return passwordMap;
		}

		MigrationUtil.recordMessage("passmanMigratorSourceHandleLength", selectedHandles.size());
		for(String handle: selectedHandles)
		{
			try
			{
				WmSecureString secureString = passStore.retrievePassword(handle);
				

				// The encryption code is fetched and logged before the null check, so a handle
				// without a password still logs its code.
				String encCode = passStore.retrieveEncryptionCode(handle);
				MigrationUtil.recordMessage("passmanMigratorSourceEncryptionCodeForHandle", new Object[] {handle,encCode});
				
				if(secureString == null)
				{
					MigrationUtil.recordMessage("passmanMratorSourceNoPasswordForHandle", handle);
					continue;
				}
			
				// The password leaves the secure wrapper as a plain String in the returned map.
				passwordMap.put(handle,secureString.toString());
			}catch( Exception exception )
			{	
				// Walks to the innermost cause so the log shows the root message; the handle is
				// then skipped and the loop goes on, so one bad handle does not stop the rest.
				Throwable t = exception;
				while(t.getCause() != null)
				{
					t = t.getCause();
				}
				String message = t.getMessage();
				MigrationUtil.recordMessage("migrationDriverDetailErrorMsg", new Object[] {handle,message});
			}
		}
		
		
		return passwordMap;
	}
	
	
	/**
	 * Same per-handle handling as getOutboundPasswords, but over every handle in the store.
	 */
	public Map<String, String> getAllOutboundPasswords() throws PasswordManagerException
	{		
		Map<String, String> passwordMap = new HashMap<String, String>();
		// listAllHandles returns an empty array when listing fails, so that case is logged as
		// nothing to migrate instead of throwing.
		String[] allHandles = this.listAllHandles();
		if(allHandles == null || allHandles.length == 0)
		{
			MigrationUtil.recordMessage("passmanMigratorSourceNoPasswordsToMigrate", null);
			return passwordMap;
		}
		
		MigrationUtil.recordMessage("passmanMigratorSourceHandleLength", allHandles.length);
		for(String handle: allHandles)
		{
			try
			{
				WmSecureString secureString = passStore.retrievePassword(handle);

				String encCode = passStore.retrieveEncryptionCode(handle);
				MigrationUtil.recordMessage("passmanMigratorSourceEncryptionCodeForHandle", new Object[] {handle,encCode});
				
				if(secureString == null)
				{
					MigrationUtil.recordMessage("passmanMratorSourceNoPasswordForHandle", handle);
				continue;
				}
				
				passwordMap.put(handle,secureString.toString());
			}catch( Exception exception )
			{	
				Throwable t = exception;
				while(t.getCause() != null)
				{
					t = t.getCause();
				}
				String message = t.getMessage();
				MigrationUtil.recordMessage("migrationDriverDetailErrorMsg", new Object[] {handle,message});
			}
		}		
		return passwordMap;
	}

	public com.talrero.sc.WmSecureString getMasterPassword()
	{
		com.talrero.sc.WmSecureString pwd = null;
		// Read through the manager's own master password store, not through the outbound store.
		MasterPassword mpw = passman.getMasterPasswordStore();
		pwd = mpw.retrieve();
		return pwd;
	}

	public int getMasterExpirationInterval() {
		try {
			return passman.getMasterExpirationInterval();
		} catch (Exception pme) {
			// Any failure reading the interval falls back to 90.
			return 90;
		}
	}
	
	public String[] listAllHandles()
	{
		try {
			return passman.listHandles();
		} catch (com.talrero.sc.security.passman.PasswordManagerException e) {
			return new String[]{};
		}
	}
	
	private PassManConfig getPassManConfig(File configDir) throws PasswordManagerException
	{
		// Both parameter maps are edited in place and then set back on the config. Relative file
		// names are made absolute through PassManMigrationUtil, and alias values are written back
		// unchanged.
		PassManConfig configData = getConfigData(configDir);
		
		Map<String,String> dataStoreMap = (Map<String,String>)configData.getDataStoreParams();
		String dataStoreClass 			= configData.getDataStoreClass();
		
		String opwStore 				= dataStoreMap.get("fileName");
		
		if (opwStore != null)
			dataStoreMap.put("fileName", PassManMigrationUtil.getAbsoluteFilename(configDir, opwStore));
		
		String dsAlias                  = dataStoreMap.get("alias");
		
		if (dsAlias != null)
			dataStoreMap.put("alias", dsAlias);
		
		configData.setDataStore(dataStoreClass, dataStoreMap);
		
		Map<String,String> mpwMap = (Map<String,String>)configData.getMasterPasswordParams();
		String mpwClass = configData.getMasterPasswordClass();
		
		String mpwFile = mpwMap.get("fileName");
		
		if (mpwFile != null)
			mpwMap.put("fileName", PassManMigrationUtil.getAbsoluteFilename(configDir, mpwFile));
		
		String mpwAlias = mpwMap.get("alias");
		
		if (mpwAlias != null)
			mpwMap.put("alias", mpwAlias);
		
		configData.setMasterPassword(mpwClass, mpwMap);
		
		return configData;
		
	}
	
	public PassManConfig getConfigData(File inConfigDir) throws PasswordManagerException
	{
		return new OPMConfig(inConfigDir).asPassManConfig();
	}
	
	private PassMan createPassMan(String passmanID,PassManConfig configData)
				throws PasswordManagerException
	{
		PassMan passman = null;
		try
			{
				// The library's exception type is rewrapped so callers only handle this package's
				// PasswordManagerException.
				passman = PassManFactory.create(passmanID, configData);
			} catch (com.talrero.sc.security.passman.PasswordManagerException pme)
			{	
				throw new PasswordManagerException(pme);
			}
		return passman;
	}

	public void removeOutboundPassword(String handle) throws PasswordManagerException
	{
		passStore.removePassword(handle);
	}
	
	public void cleanup() {
	    // passManId is set only once the constructor has loaded the configuration, so a driver
	    // that failed earlier has nothing to remove.
	    if (passManId != null) {
	        PassManFactory.removePassMan(passManId);
	    }
	}
}
