/*
 * Collects, during a command-line migration run, which configuration files to carry over and how
 * certain server properties and monitor settings should be set, then passes those answers on as
 * IData. gatherData asks for All, None or Individual unless the run is an over-install, and notes
 * whether server.cnf or monitor.cnf is included. Only then does it ask for property defaults and
 * monitor settings. gatherPropertySettings records only properties missing from the source
 * server.cnf. getIData and setIData round-trip migrationChoice, configFiles, propertyValues and
 * monitorConfigValues, so confirmData and isSelected work on either prompted or restored state.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.ConfigMigrator;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class CmdConfigMigratorClient  extends CmdAbstractMigratorClient
{
	/**
	 * Key under which getIData stores the Values map of property name to chosen value, and from
	 * which setIData reads it back.
	 */
	public static final String KEY_MIGR_CFG_VALS = "migrateCfgPropVals";

	/**
	 * Key for the monitor Values, which hold propertyChoice, an optional retentionDays and
	 * disableMonitoring.
	 */
	public static final String KEY_MIGR_MONITOR_CFG_VALS = "migrateMonitorCfgVals";

	public static final String TRUE = "true";

	public static final String FALSE = "false";

	public static final String WARNING = "warning";

	public static final String EXCEPTION = "exception";

	/**
	 * Starts as "All", so if gatherData never prompts (an over-install), isSelected returns true
	 * and confirmData shows the all-selected message.
	 */
	private String migrationChoice = "All";

	/**
	 * One of "New", "Existing" or "Choose". gatherMonitorSettings copies it, so if monitor
	 * settings are gathered without server.cnf settings, the copied value is this initial "New".
	 */
	private String propertyChoice = "New";
	
	/**
	 * Stays null unless gatherPropertySettings ran or setIData restored it; getIData leaves the
	 * key out while it is null.
	 */
	private Values propertyValues = null;
	
	private Values monitorConfigValues = null;
	
	/**
	 * Set only by gatherMonitorSettings and not restored by setIData, so in an instance filled
	 * only through setIData it stays false.
	 */
	boolean disableMonitoring = false;
	
	/**
	 * Relative names of individually chosen files; null until gatherData runs on a
	 * non-over-install or setIData sees a "configs" entry.
	 */
	private List<String> configFiles;
	
	//Properties for which prompt will be asked , only if user chooses "Choose" to migrate configs -> property -> Choose setting for each
	Set<PropertySettings> propertySet = new HashSet<PropertySettings>();
    
	//List of properties that needs this migration -------------
	//1
	public CmdConfigMigratorClient() 
	{
		// Each entry holds a name, the allowed values, an old default and a new default, with
		// chained setters. In "Choose" mode prompts follow the HashSet's iteration order, which
		// need not match the order in which entries are added here.
		PropertySettings listRequestVars = new PropertySettings("watt.server.http.listRequestVars");
		listRequestVars.setValues(new String [] { "always" , "asNeeded" , "error" , "never"}).setOldDefault("always").setNewDefault("asNeeded");
		propertySet.add(listRequestVars);
		//2
		PropertySettings timeoutEnabled = new PropertySettings("watt.server.threadKill.timeout.enabled");
		timeoutEnabled.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(timeoutEnabled);
		//3
		PropertySettings useAcceptHeader = new PropertySettings("watt.server.http.useAcceptHeader");
		useAcceptHeader.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(useAcceptHeader);
		//4
		PropertySettings keepDuplicates = new PropertySettings("watt.server.xml.xmlNodeToDocument.keepDuplicates");
		keepDuplicates.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(keepDuplicates);
		//5
		PropertySettings errorOnStartup = new PropertySettings("watt.server.cluster.action.errorOnStartup");
		errorOnStartup.setValues(new String [] { "shutdown" , "standalone" , "quiesce"}).setOldDefault("shutdown").setNewDefault("standalone");
		propertySet.add(errorOnStartup);
		//6
		PropertySettings http401ThrowEx = new PropertySettings("watt.net.http401.throwException");
		http401ThrowEx.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(http401ThrowEx);
		//7
		PropertySettings http5xxThrowEx = new PropertySettings("watt.net.http501-599.throwException");
		http5xxThrowEx.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(FALSE);
		propertySet.add(http5xxThrowEx);
		//8
		PropertySettings listNull = new PropertySettings("watt.server.service.list.treatEmptyAsNull");
		// Old and new defaults are both true here, so "New" and "Existing" write the same value.
		listNull.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(TRUE);
		propertySet.add(listNull);
		//9
		PropertySettings checkWhitelist = new PropertySettings("watt.server.checkWhitelist");
		checkWhitelist.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(checkWhitelist);
		//10
		PropertySettings savePipelineToFile = new PropertySettings("watt.server.checkPath.savePipelineToFile");
		savePipelineToFile.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(savePipelineToFile);
		//11
		PropertySettings restorePipelineFromFile = new PropertySettings("watt.server.checkPath.restorePipelineFromFile");
		restorePipelineFromFile.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(restorePipelineFromFile);

		PropertySettings defaultAccept = new PropertySettings("watt.net.default.accept");
		defaultAccept.setValues(new String [] { "" , "image/gif, */*"}).setOldDefault("image/gif, */*").setNewDefault("");
		propertySet.add(defaultAccept);
		
		PropertySettings statsAsCSV = new PropertySettings("watt.server.stats.logfile.csv");
		statsAsCSV.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(statsAsCSV);
		
		PropertySettings statsExcludedIntf = new PropertySettings("watt.server.stats.packages.exclude");
		statsExcludedIntf.setValues(new String [] { "" , "Wm*"}).setOldDefault("").setNewDefault("Wm*");
		propertySet.add(statsExcludedIntf);
		
		PropertySettings iDataBinEncoderMap = new PropertySettings("watt.server.idatacoder.legacy");
		iDataBinEncoderMap.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(FALSE);
		propertySet.add(iDataBinEncoderMap);
		
		PropertySettings ignoreNullFields = new PropertySettings("watt.server.rest.includeNullFieldsInResponse");
		ignoreNullFields.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(FALSE);
		propertySet.add(ignoreNullFields);
		
		PropertySettings displayDirectories = new PropertySettings("watt.server.displayDirectories");
		displayDirectories.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(FALSE);
		propertySet.add(displayDirectories);
		
		PropertySettings hideNSAndAdminFolder = new PropertySettings("watt.net.ftp.hide.folders");
		hideNSAndAdminFolder.setValues(new String [] { TRUE , FALSE}).setOldDefault(FALSE).setNewDefault(TRUE);
		propertySet.add(hideNSAndAdminFolder);
		
		PropertySettings showOAuthTokens = new PropertySettings("watt.server.oauth.showTokens");
		showOAuthTokens.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(FALSE);
		propertySet.add(showOAuthTokens);
		
		PropertySettings createBakFiles = new PropertySettings("watt.server.ns.backupFlows");
		createBakFiles.setValues(new String [] { TRUE , FALSE}).setOldDefault(TRUE).setNewDefault(FALSE);
		propertySet.add(createBakFiles);
		
		PropertySettings pathTraversalViolationAction = new PropertySettings("watt.server.file.pathViolation.action");
		pathTraversalViolationAction.setValues(new String [] { "none" , WARNING , EXCEPTION}).setOldDefault(WARNING).setNewDefault(EXCEPTION);
		propertySet.add(pathTraversalViolationAction);
	}
	
	/**
	 * Override this method to get user confirmation of input data
	 */
	public void confirmData() 
	{		
		if (MigrationUtil.isAll(migrationChoice)) 
		{
			displayMessage("cfgMigrationAllSelectedConfirm");
		} 
		else if (MigrationUtil.isNone(migrationChoice)) 
		{
			displayMessage("cfgMigrationNoneSelectedConfirm");
		} 
		else 
		{
			displayMessage("cfgMigrationIndividualSelecteConfirm");
			
			for (String configName : configFiles) 
			{
				displayMessage(configName);
			}
		}
		
		  // The monitoring line is printed even when gatherData never reached
		  // gatherMonitorSettings; disableMonitoring is then simply still false.
		  if(disableMonitoring){
		  	displayMessage("statisticsDataCollectorMigratorDisableSelectedConfirm");
		  }
		  else{
			  displayMessage("statisticsDataCollectorMigratorDisableNotSelectedConfirm");
		  }

	}

    public void gatherData() throws MigrationException 
	{
		final InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		boolean migratingServerCnf = false;
		boolean migratingMonitorCnf = false;

		try {
			// On an over-install no file prompt is shown: migrationChoice keeps its default,
			// configFiles is left as it was, and both property and monitor settings are always
			// gathered below.
			if (! installationData.isOverInstall()) 
			{
				configFiles = new ArrayList<String>();
				
				migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(
						MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfigs", 
								System.getProperty("watt.migrate.product.name")));
				
				if (MigrationUtil.isIndividual(migrationChoice)) 
				{
					final File srcDir = new File(installationData.getSrcDir());
					// Each listed file is shown to the user as a name relative to srcDir, and that
					// relative name is what gets stored.
					final List<File> configs = ConfigMigrator.getListOfConfigFiles(srcDir, new File(installationData.getDestDir()));
					
					for (File individualFile : configs) 
					{
						final String fileName = MigrationUtil.getRelativeFileName(srcDir, individualFile);
						
						boolean migrateFile = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfig", 
								fileName));
						
						if (migrateFile) 
						{
							configFiles.add(fileName);
							
							// Suffix match, so a name such as "config/server.cnf" sets the flag,
							// as would any other name ending in "server.cnf".
							if (fileName.endsWith("server.cnf")) {
								migratingServerCnf = true;
							}
							
							if(fileName.endsWith("monitor.cnf")) {
								migratingMonitorCnf = true;
							}
						}
					}
				}
				else if(MigrationUtil.isAll(migrationChoice))
				{
					// "All" counts as including both files, so both setting prompts follow; "None"
					// leaves both flags false and skips them.
					migratingServerCnf = true;
					migratingMonitorCnf = true;
				}
			}
			// Property settings must come before monitor settings, because gatherMonitorSettings
			// copies propertyChoice as set here.
			if(migratingServerCnf || installationData.isOverInstall()) {
				gatherPropertySettings() ;
			}

			if(migratingMonitorCnf || installationData.isOverInstall()) {
				gatherMonitorSettings() ;
			}
		} 
		catch (IOException ex) 
		{
			// Prompt and file I/O failures leave this method as MigrationException; fields set
			// before the failure keep their values.
			throw new MigrationException(ex);
		}
    }

    private void gatherPropertySettings() throws IOException {


    	propertyChoice = MigrationUtil.promptForNewOrExistingOrChoose(MigrationUtil.formatMessage("cmdCfgMigrationPromptPropDefaults"));

		propertyValues = new Values();

		// Fallback relative path, resolved against the working directory when no listed config
		// ends in "server.cnf"; loadWattProperties then reads whatever that path holds.
		File serverCnfFile = new File("server.cnf");

		final InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		final File srcDir = new File(installationData.getSrcDir());
		final List<File> configs = ConfigMigrator.getListOfConfigFiles(srcDir, new File(installationData.getDestDir()));
		

		for (File individualFile : configs)
		{
			// The first match wins because of the break.
			if(individualFile.getAbsolutePath().endsWith("server.cnf")){
				serverCnfFile = individualFile;
				break;
			}
		}

		Properties prop = MigrationUtil.loadWattProperties(serverCnfFile);

		Iterator<PropertySettings> iter = propertySet.iterator();
		while (iter.hasNext()) 
		{
			PropertySettings propertyDetail = iter.next();
			
			// Properties already present in the source server.cnf are skipped, so their current
			// value stays and propertyValues gets no entry. Example: if watt.server.checkWhitelist
			// is absent and the choice is "New", the entry is "true"; with "Existing" it is
			// "false".
			if (prop.getProperty(propertyDetail.getName()) == null) 
			{ 
				//If the property do not exist in the server.cnf already
				if ("New".equalsIgnoreCase(propertyChoice)) 
				{
					propertyValues.put(propertyDetail.getName(), propertyDetail.getNewDefault());
				} 
				else if ("Existing".equalsIgnoreCase(propertyChoice)) 
				{
					propertyValues.put(propertyDetail.getName(), propertyDetail.getOldDefault());
				} 
				else if ("Choose".equalsIgnoreCase(propertyChoice)) 
				{
					// In "Choose" mode the user is prompted once per missing property and the
					// answer goes into propertyValues through getPropertySetting.
					getPropertySetting(propertyDetail.getName(), propertyDetail.isNew(), propertyDetail.getValues(), propertyDetail.getOldDefault(), propertyDetail.getNewDefault());
				}
			}
		}
    }

	
	private void getPropertySetting(String name, boolean newProp, String[] values, String oldDefault,
			String newDefault) throws IOException 
	{
		// The returned value is stored as-is under the property name, replacing any earlier entry
		// for that name.
		String val = MigrationUtil.promptForPropertySetting(name, newProp, values, oldDefault, newDefault);
		propertyValues.put(name,val);
	}

	private void gatherMonitorSettings() throws IOException {
		//monitor settings
		try {
			monitorConfigValues = new Values();
			// propertyChoice is recorded so that whatever reads these values knows which default
			// mode the user picked.
			monitorConfigValues.put("propertyChoice", propertyChoice);

			if ("Choose".equalsIgnoreCase(propertyChoice)) 
			{
				// The retention-days prompt appears only in "Choose" mode, with old default "30"
				// and new default "2". In "New" or "Existing" mode no retentionDays key is stored.
				PropertySettings retentionDaysProperty = new PropertySettings("statisticsDataCollectorMigratorRetentionDays");
				retentionDaysProperty.setValues(new String [] { "30" , "2"}).setOldDefault("30").setNewDefault("2");
				String retentionDays =  MigrationUtil.promptForPropertySetting(retentionDaysProperty.getName(), false, retentionDaysProperty.getValues(), retentionDaysProperty.getOldDefault(), retentionDaysProperty.getNewDefault());
				monitorConfigValues.put("retentionDays", retentionDays);           
			}
			
			// The disable question is always asked, whatever propertyChoice is.
			disableMonitoring = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("statisticsDataCollectorMigratorPromptDisable"));
			monitorConfigValues.put("disableMonitoring", Boolean.valueOf(disableMonitoring));
		} catch (IOException e) {
			// Wraps the failure in a new IOException with the original as its cause, so callers
			// still see only IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Override this method to add additional data to the returned IData object
	 * @return IData
	 */
    public IData getIData() 
	{
		final Values values = new Values();
		// "migrateConfigs" is always written, even when no prompt ran, so setIData always gets
		// back a choice.
		values.put("migrateConfigs", migrationChoice);
		
		// Chosen files are written only in individual mode, each stored with its name as both key
		// and value.
		if (MigrationUtil.isIndividual(migrationChoice)) 
		{
			Values configsValues = new Values();
			
			if (configFiles != null) 
			{
				for (String fileName : configFiles) 
				{
					configsValues.put(fileName, fileName);
				}
				values.put("configs", configsValues);
			}
		}	

		if(propertyValues != null)
		{
			values.put(KEY_MIGR_CFG_VALS, propertyValues);
		}
		
		if(monitorConfigValues != null)
		{
			values.put(KEY_MIGR_MONITOR_CFG_VALS, monitorConfigValues);
		}
		
		return values;
    }

	/**
	 * Override this method to set data from the IData object that is passed in
	 * @param data IData
	 */
    public void setIData(IData data) 
	{
		// Walks the top-level entries in order; keys other than the four handled here are ignored.
		IDataCursor cursor = data.getCursor();
		String key;
		Object value;
		
		while (cursor.next()) 
		{
			key = cursor.getKey();
			value = cursor.getValue();
			
			if (key.equals("migrateConfigs")) 
			{
				migrationChoice = value.toString();
			}
			else if (key.equals("configs")) 
			{
				IData configsData = (IData)value;
				IDataCursor configsCursor = configsData.getCursor();
				
				while (configsCursor.next()) 
				{
					// The list is created lazily and appended to, not replaced, so calling
					// setIData again adds to the names already held.
					if (configFiles == null) 
					{
						configFiles = new ArrayList<String>();
					}
					
					configFiles.add(configsCursor.getValue().toString());
				}
			}	
			else if (key.equals(KEY_MIGR_CFG_VALS)) 
			{
				// Assumes the value is the Values instance that getIData wrote; any other IData
				// type fails the cast.
				propertyValues = (Values) cursor.getValue();
			}	
			else if (key.equals(KEY_MIGR_MONITOR_CFG_VALS)) 
			{
				monitorConfigValues = (Values) cursor.getValue();
			}
		}	
		// Frees the outer cursor after all entries are read.
		cursor.destroy();	
    }

	/**
	 * Override this method to determine whether or not CmdTool was actually selected
	 * This method is commonly used to check if all migration was specified or just individual files
	 * @return boolean
	 */
	public boolean isSelected() 
	{
		// Any choice other than None counts as selected, including an individual choice with no
		// files picked.
		if (MigrationUtil.isNone(migrationChoice)) return false;
		return true;
	}
}
