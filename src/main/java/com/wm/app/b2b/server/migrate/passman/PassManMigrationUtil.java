/*
 * Keeps lazily created, process-wide values for the source and destination config directories and
 * for a password manager driver on each, all derived from the installation data in MigrationApp.
 * Each getter builds its value on the first call and returns the cached one afterwards, so later
 * changes to the installation data are not picked up. It also turns store file names given
 * relative to a server directory into absolute paths.
 */
package com.wm.app.b2b.server.migrate.passman;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.passman.PasswordManagerException;

import java.io.File;

public class PassManMigrationUtil
{
	private static File srcConfigDir;
	private static File destConfigDir;
	private static PassManMigrationDriver srcPassmanDriver;
	private static PassManMigrationDriver destPassmanDriver;	
	
	public static File getSourceConfigDir()
	{
		if(srcConfigDir != null)
			return srcConfigDir;
		
		InstallationData installationData =
				MigrationApp.getUserFeedbackProvider().getInstallationData();
		String srcDir = installationData.getSrcDir();		
		srcConfigDir = DirectoryProvider.getConfigDir(new File(srcDir));
		MigrationUtil.recordDebugMessage("passmanMigratorSrcConfigDir", srcConfigDir.getAbsolutePath());
		return srcConfigDir;
	}
	
	public static File getDestinationConfigDir()
	{
		if(destConfigDir != null)
			return destConfigDir;
		
		InstallationData installationData =
				MigrationApp.getUserFeedbackProvider().getInstallationData();
		String destDir = installationData.getDestDir();
		destConfigDir = DirectoryProvider.getConfigDir(new File(destDir));
		MigrationUtil.recordDebugMessage("passmanMigratorDestConfigDir", destConfigDir.getAbsolutePath());
		return destConfigDir;
	}
	
	public static PassManMigrationDriver getSourcePassman() throws PasswordManagerException
	{
		if(srcPassmanDriver != null)
			return srcPassmanDriver;
		
		// The driver constructor replaces the server-wide Resources, so the previous ones are
		// saved here and restored in finally, whether construction succeeds or throws.
		final Resources oldResources = Server.getResources();
		try
		{
		    final File sourceConfigDir = getSourceConfigDir();
		    final Resources newResources = new Resources(sourceConfigDir.getParentFile(), false);
		    Server.setResources(newResources);
		    // If construction throws, the field stays null and the next call tries again.
		    srcPassmanDriver = new PassManMigrationDriver(sourceConfigDir);
		} finally
		{
		    Server.setResources(oldResources);
		}
		return srcPassmanDriver;
	}
	public static File getSourceVaultJson()
			throws PasswordManagerException {
		final File sourceConfigDir = getSourceConfigDir();
		return new File(sourceConfigDir, "vaults.json");
	}
	public static PassManMigrationDriver getDestinationPassman() throws PasswordManagerException
	{
		if(destPassmanDriver != null)
			return destPassmanDriver;
		
		// Unlike the source path, nothing is restored here, so Resources stay rooted at the
		// destination config's parent after the first call.
		destPassmanDriver = new PassManMigrationDriver(getDestinationConfigDir());
		return destPassmanDriver;
	}
	public static File getDestVaultJson() throws PasswordManagerException
	{
		final File destConfigDir = getDestinationConfigDir();
		return new File(destConfigDir, "vaults.json");

	}

	public static File getAbsoluteFile(File configDir, String fName)
	{
	    return new File(getAbsoluteFilename(configDir, fName));
	}
	
	public static String getAbsoluteFilename(File configDir, String fName)
	{
		// The server directory is the config directory's parent. Example: configDir /x/IS/config
		// with "config/a.cnf" gives "/x/IS/config/a.cnf"; "files/a.cnf" and null are returned
		// unchanged.
		String serverDir = new File(configDir.getParent()).getAbsolutePath();
		
		if ((fName != null) && (fName.startsWith("config")))
		{
			StringBuffer newName = new StringBuffer(serverDir);
			newName.append(File.separatorChar);
			newName.append(fName);
			return newName.toString();
		}
		
		return fName;
	}

}
