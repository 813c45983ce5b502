/*
 * Copies password-manager data from a source installation to a destination: the vault file, the
 * master password and its expiration interval, and outbound passwords, either all of them or only
 * the handles the user picked. migrate reads the user's choice, makes sure server Resources exist,
 * and hands off to migratePassman. migratePassman reads from the source driver, may rewrite the
 * destination configPassman.cnf, then writes to the destination driver. saveDestOutboundPasswords
 * stores each password and logs one success event per handle. Any Throwable is reported as a
 * migration event and logged, not rethrown.
 */
package com.wm.app.b2b.server.migrate.passman;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Files;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * PassManMigrator is used for migrating password manager data.
 */
public class PassManMigrator extends MigrationBase {
	
	/**
	 * Compared case-insensitively with the migrateMasterPassword input, so "TRUE" and "True" also
	 * enable master-password migration.
	 */
	private static final String TRUE = "true";
	public static final String MIGRATE_PASSMAN = "migratePassman";
	public static final String MIGRATE_MASTER_PASSWORD = "migrateMasterPassword";
	public static final String PASSWORD_HANDLES = "passwordHandles";
	public static final String MPW_CLASS_NAME_KEY = "MasterPasswordClass";
	public static final String OUTBOUND_PASS_DIRECTORY_AND_FILE_STORE_KEY = "outbound.password.store.field.fileName";
	public static final String OUTBOUND_PASS_DIRECTORY_AND_FILE_STORE_VAL = "config/txnPassStore.dat";
	public static final String MAST_PASS_DIRECTORY_AND_FILE_STORE_KEY = "master.password.field.fileName";	
	public static final String MAST_PASS_DIRECTORY_AND_FILE_STORE_VAL = "config/ae256mpwd.dat";	
	public static final String DEFAULT_ENCRYPTOR_KEY="default.encryptor";
	public static final String SANITY_ENCRYPTOR_KEY="sanity.encryptor";
	public static final String MAST_PASSWRD_REPEAT_LIMIT ="master.password.field.repeatLimit";	

	/**
	 * Runs the migration for the choice in inputData under MIGRATE_PASSMAN. Errors from any step
	 * are caught below and recorded against configPassman.cnf.
	 */
	public void migrate(IData inputData) {
		boolean continueOnError;
		final String migratorName = migratorBean.getName();
		try {
			// Check the dropdown value and return immediately if 'none'
			// selected
			IDataCursor ipDocCursor = inputData.getCursor();
			String choice = IDataUtil.getString(ipDocCursor, MIGRATE_PASSMAN);
			// A "none" choice returns before Resources are touched or any message is recorded.
			if (MigrationUtil.isNone(choice)) {
				return;
			}
			// Resources are only created when the server has none yet. They are built from the
			// parent of the destination config directory.
			if (Server.getResources() == null) {
				File resourcesDir = PassManMigrationUtil.getDestinationConfigDir().getParentFile();
				Resources resources = new Resources(resourcesDir, false);
				Server.setResources(resources);
			}
			MigrationUtil.recordDebugMessage("passmanMigratorStart");
			if (MigrationUtil.isAll(choice)) {
				MigrationUtil.recordMessage("passmanMigratorAllSelected");
				// The false flag means "not selected": every outbound password is copied, and the
				// master password is copied regardless of the migrateMasterPassword input.
				migratePassman(inputData, false);
			}
			if (MigrationUtil.isIndividual(choice)) {
				migratePassman(inputData, true);
			}
			MigrationUtil.recordDebugMessage("passmanMigratorEnd");
			// Both drivers are cleaned up only on this normal path, after migratePassman has
			// returned.
			PassManMigrationUtil.getSourcePassman().cleanup();
			PassManMigrationUtil.getDestinationPassman().cleanup();
		}
		// Catch unexpected errors
		catch (Throwable t) {
			// The event is marked unsuccessful (false) and carries the Throwable's localized
			// message and the Throwable itself.
			MigrationEvent event = new MigrationEvent(migratorName, "configPassman.cnf",
					MigrationUtil.formatMessage("passmanMigratorErrorInMigration"), false, t.getLocalizedMessage(), t);
			MigrationApp.addMigrationEvent(event);
			MigrationUtil.recordError("passmanMigratorErrorInMigration", null, t);
			continueOnError = MigrationUtil.continueOnError(t.getLocalizedMessage());
			if (!continueOnError) {
				return;
			}
		}
	}

	private void migratePassman(IData input, boolean selected) throws Exception {
		File sourceVaultsJson = PassManMigrationUtil.getSourceVaultJson();
		File destVaultsJson = PassManMigrationUtil.getDestVaultJson();
		// The vault file is copied only when the source exists and the destination does not. If
		// createNewFile returns false, nothing is copied.
		if(sourceVaultsJson.exists() && !destVaultsJson.exists()) {
			boolean destVaultsJsonCreated = destVaultsJson.createNewFile();
			if(destVaultsJsonCreated) {
				MigrationUtil.recordMessage("passmanMigratorCopyingFile",
						new Object[]{sourceVaultsJson.getAbsolutePath(), destVaultsJson.getAbsoluteFile()});
				Files.copy(sourceVaultsJson, destVaultsJson);
			}
		}
		
		PassManMigrationDriver sourcePassman = PassManMigrationUtil.getSourcePassman();
		PassManConfig passManConfig = sourcePassman.getConfigData(
				PassManMigrationUtil.getSourceConfigDir());
		// The source master password and expiration interval are read here, before the destination
		// config may be rewritten below.
		WmSecureString srcmpw = sourcePassman.getMasterPassword();
		int mExpirationInterval = sourcePassman.getMasterExpirationInterval();
		Map<String, String> selectedPasswords = null;
		if (!selected) {
			selectedPasswords = sourcePassman.getAllOutboundPasswords();
		} else {
			// Only the keys of passwordHandles are used as handles; their values are ignored. For
			// example, {a:…, b:…} gives the list [a, b]. A missing document gives an empty list.
			IData passwordHandles = IDataUtil.getIData(input.getCursor(), PASSWORD_HANDLES);
			List<String> selectedHandles = new ArrayList<>();
			if (passwordHandles != null) {
				IDataCursor cursor = passwordHandles.getCursor();
				while (cursor.next()) {
					String handle = cursor.getKey();
					selectedHandles.add(handle);
				}
			}
			selectedPasswords = sourcePassman.getOutboundPasswords(selectedHandles);
		}
		PassManMigrationDriver destinationPassman = PassManMigrationUtil.getDestinationPassman();
		PassManConfig destPassManConfig = destinationPassman.getConfigData(
				PassManMigrationUtil.getDestinationConfigDir());
	
		// When the source master-password class name contains the checked substring, the
		// destination configPassman.cnf is replaced. The new file names the AES/ECB/PKCS5
		// master-password class and encryptors. It keeps the destination's store fileName,
		// master-password fileName and repeatLimit only where those are present.
		if(passManConfig.getMasterPasswordClass().contains("entrust")) {
			Properties props = new Properties();
			if(destPassManConfig.getDataStoreParams().get("fileName")!=null) {
				props.put(OUTBOUND_PASS_DIRECTORY_AND_FILE_STORE_KEY, destPassManConfig.getDataStoreParams().get("fileName"));
			}
			props.put(MPW_CLASS_NAME_KEY, "com.talrero.sc.security.passman.impl.masterpw.AesEcbP5MasterPassword");
			if(destPassManConfig.getMasterPasswordParams().get("fileName")!=null) {
				props.put(MAST_PASS_DIRECTORY_AND_FILE_STORE_KEY, destPassManConfig.getMasterPasswordParams().get("fileName"));
			}
			if(destPassManConfig.getMasterPasswordParams().get("repeatLimit")!=null) {
				props.put(MAST_PASSWRD_REPEAT_LIMIT, destPassManConfig.getMasterPasswordParams().get("repeatLimit"));
			}
			props.put(DEFAULT_ENCRYPTOR_KEY, "AesEcbPkcs5");
			props.put(SANITY_ENCRYPTOR_KEY, "AesEcbPkcs5");
			// FileWriter truncates any existing file, so settings not written to props are lost.
			try (FileWriter writer = new FileWriter(PassManMigrationUtil.getDestinationConfigDir() + "/" +"configPassman.cnf")) {
				props.store(writer, "PassManConfigurator changes to use: ");
			}
		}
		// Migrate master password and expiration interval
		WmSecureString dstmpw = destinationPassman.getMasterPassword();
		String migrateMasterPassword = IDataUtil.getString(input.getCursor(), MIGRATE_MASTER_PASSWORD);
		// In "all" mode (selected false) the flag is not consulted.
		if (TRUE.equalsIgnoreCase(migrateMasterPassword) || !selected) {

			// The password is updated only if both source and destination passwords are available.
			// The expiration interval and the success event follow even when it is skipped.
			if (null != srcmpw && null != dstmpw) {
				MigrationUtil.recordDebugMessage("passmanMigratorMasterPassRetrieved");
				destinationPassman.updateMasterPassword(srcmpw, dstmpw);
				MigrationUtil.recordDebugMessage("passmanMigratorMasterPassMigrated");
			}
			MigrationUtil.recordDebugMessage("passmanMigratorMasterPassExpirationIntervalRetrieved");
			destinationPassman.setMasterExpirationInterval(mExpirationInterval);
			MigrationUtil.recordDebugMessage("passmanMigratorMasterPassExpirationIntervalMigrated");
			MigrationEvent event = new MigrationEvent(migratorBean.getName(), "Master Password", 
					"passmanMigratorMasterPasswordSuccess");
			MigrationApp.addMigrationEvent(event);
		}		
		// Migrate outbound passwords
		MigrationUtil.recordDebugMessage("passmanMigratorOutboundPassRetrieved");
		saveDestOutboundPasswords(destinationPassman, selectedPasswords);
	}

	private void saveDestOutboundPasswords(PassManMigrationDriver destinationPassman, Map<String, String> passMap)
			throws PasswordManagerException {
		// Handles are copied into an array before the loop, so iteration runs over that array
		// rather than the map's key set.
		String[] handles = passMap.keySet().toArray(new String[]{});
		for (String handle : handles) {
			// Each plain-text value is wrapped in the com.wm.util.security WmSecureString type
			// that storeOutboundPassword takes. This is not the com.talrero type used for master
			// passwords.
			com.wm.util.security.WmSecureString secureString = new com.wm.util.security.WmSecureString(passMap.get(handle));
			destinationPassman.storeOutboundPassword(handle, secureString);
			// The event is added only after storeOutboundPassword returns. A failure stops the
			// loop, and the remaining handles get no event.
			addHandleMigrationSuccessEvent(handle);
		}
	}

	private void addHandleMigrationSuccessEvent(String handle) {
		MigrationEvent event = new MigrationEvent(migratorBean.getName(), handle, 
				MigrationUtil.formatMessage("passmanMigratorPassHandleSussessEvent", handle));
		MigrationApp.addMigrationEvent(event);
	}
}
