/*
 * Asks during a command-line migration which custom jar files to carry over. It looks in the
 * instance's custom jar directory and, in a multi-instance layout, in the shared one under the IS
 * root directory. gatherData prompts only when one of these directories has entries, and builds
 * fileList as paths relative to srcDir, with shared-directory entries prefixed by "../../".
 * getIData and setIData carry migrationChoice and the file array through IData, and confirmData
 * echoes the result.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CmdCustomJarMigratorClient extends CmdBasicMigratorClient 
{
	/**
	 * key to save migrationChoice to iData
	 */
	public static final String MIGRATION_CHOICE = "migrationChoice";	

	/**
	 * The list of files to migrate
	 */
	private List<String> fileList;

	/**
	 * the choice about which sort of migration the user wants
	 */
	private String migrationChoice;
	
	/**
	 * Override this method to gather user input data
	 */
	public void gatherData()  throws MigrationException
	{
		try 
		{
			InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			
			String srcDirName = installationData.getSrcDir();
			
			File srcDir = new File(srcDirName);
			File customJarDir = DirectoryProvider.getCustomJarDir(srcDir);
			File isRootDir = DirectoryProvider.getISRootDir(srcDir);
			// The shared jar directory is found by applying the same lookup to the IS root
			// directory instead of srcDir.
			File commonCustomJarDir = DirectoryProvider.getCustomJarDir(isRootDir);
			
			
			// File.list() returns null for a non-directory or on an I/O error, so the null check
			// must come before the length check; an empty directory also counts as absent.
			boolean customJarExists = customJarDir.exists() && null != customJarDir.list() && customJarDir.list().length!=0;
			// The shared directory counts only in a multi-instance layout, even when it exists and
			// has entries.
			boolean commonCustomJarExists = DirectoryProvider.isMultiInstanceLayout(srcDir) 
						&& commonCustomJarDir.exists() && null != commonCustomJarDir.list() && commonCustomJarDir.list().length!=0;

			// If neither directory has entries, migrationChoice and fileList stay null, getIData
			// writes a null choice, and confirmData returns without printing.
			if (customJarExists || commonCustomJarExists) 
			{
				migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(
						MigrationUtil.formatMessage("cmdCustomJarMigratorMigratePrompt"));
				
				fileList = new ArrayList<String>();
				
				if (MigrationUtil.isIndividual(migrationChoice)) 
				{
					if(customJarExists) {
						String [] customJarFileList = customJarDir.list();
						for( String fileName : customJarFileList) {
							
							boolean isMigrate = MigrationUtil.promptForYesOrNo(
									MigrationUtil.formatMessage("cmdCustomJarMigratorMigrateFilePrompt", 
											MigrationUtil.formatMessage(fileName)));
							
							if(isMigrate) {
								File file = new File(customJarDir, fileName);
								String relativeFileName = MigrationUtil.getRelativeFileName(srcDir, file);
								fileList.add(relativeFileName);
							}
						}
					}
					if(commonCustomJarExists) {
						String [] commonCustomJarFileList = commonCustomJarDir.list();
						for( String fileName : commonCustomJarFileList) {
							
							boolean isMigrate = MigrationUtil.promptForYesOrNo(
									MigrationUtil.formatMessage("cmdCommonCustomJarMigratorMigrateFilePrompt", 
											MigrationUtil.formatMessage(fileName)));
							
							if(isMigrate) {
								File file = new File(commonCustomJarDir, fileName);
								// The name is made relative to isRootDir and prefixed with
								// "../../", so a shared jar is recorded as a path from srcDir up
								// two levels.
								String relativeFileName = "../../"+MigrationUtil.getRelativeFileName(isRootDir, file);
								fileList.add(relativeFileName);
							}
						}
					}
				} 
				else if (MigrationUtil.isAll(migrationChoice)) 
				{
					if(customJarExists) {
						// In "All" mode the directory itself is added, not its individual files.
						String jarListName = MigrationUtil.getRelativeFileName(srcDir, customJarDir);
						fileList.add(jarListName);
					}
					if(commonCustomJarExists) {
						String commonJarListName = "../../"+MigrationUtil.getRelativeFileName(isRootDir, commonCustomJarDir);
						fileList.add(commonJarListName);
					}
				}
			}
		} 
		catch (IOException ex) 
		{
			throw new MigrationException(ex);
		}
	}

	/**
	 * Override this method to get user confirmation of input data
	 */
	public void confirmData() 
	{
		// Nothing is shown when gatherData never prompted.
		if (Strings.isEmpty(migrationChoice)) return;
		
		if (MigrationUtil.isAll(migrationChoice)) 
		{
			displayMessage("customJarAllSelectedConfirm");
		} 
		else if (MigrationUtil.isNone(migrationChoice)) 
		{
			displayMessage("customJarNoneSelectedConfirm");
		} 
		else 
		{
			// Both branches print the same heading; with no chosen files only the heading appears.
			if (null == fileList || fileList.isEmpty()) 
			{
				displayMessage("customJarIndividualSelectedConfirm");
				return;
			}
			
			displayMessage("customJarIndividualSelectedConfirm");
			
			for (String fileName : fileList) 
			{ 
				displayMessage(fileName);
			}
		}
	}

	/**
	 * Override this method to add additional data to the returned IData object
	 * @return IData
	 */
	public IData getIData() 
	{
	    IData data = IDataFactory.create();
	    IDataMap dataMap = new IDataMap(data);
		dataMap.put(MIGRATION_CHOICE, migrationChoice);

		if (fileList!=null) 
		{
			// The list is stored as a String array so that setIData can read it back with
			// getAsStringArray.
			dataMap.put("files", fileList.toArray(new String[fileList.size()]));
		}
		
		return data;
	}

	/**
	 * Override this method to set data from the IData object that is passed in
	 * @param data IData
	 */
	public void setIData(IData data) 
	{
	    IDataMap dataMap = new IDataMap(data);
	    
		migrationChoice = dataMap.getAsString(MIGRATION_CHOICE);
		String[] files = dataMap.getAsStringArray("files");
		
		// A missing or empty array leaves fileList unchanged. Otherwise Arrays.asList gives a
		// fixed-size list backed by the array, so it cannot be added to later.
		if ((files != null) && (files.length > 0)) 
		{
	        fileList = Arrays.asList(files);
		}
	}	
}
