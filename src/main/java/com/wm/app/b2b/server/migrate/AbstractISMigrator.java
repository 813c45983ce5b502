package com.wm.app.b2b.server.migrate;

import com.talrero.platform.migration.migrators.AbstractMigrator;
import com.talrero.platform.migration.migrators.Constants;
import com.wm.app.b2b.server.migrate.cmd.CmdLineProcessor;
import com.wm.app.b2b.server.migrate.cmd.CmdLineToolMigrationDriver;
import com.wm.data.IData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Base for Integration Server migrators. It rewrites the migrator's source and destination to
 * installation directories and records the source profile folder and the destination as given.
 */
public abstract class AbstractISMigrator extends MigrationBase {

	//Constants
	private static final String INTEGRATION_SERVER_FOLDER = "IntegrationServer";
	/**
	 * The folder under the installation that contains the profiles. If the
	 * calculated profile folder exists under it in the source installation,
	 * that path is used; otherwise the source directory is used.
	 */
	public static final String PROFILES_FOLDER = "profiles";
	/**
	 * The absolute path to the source profiles directory. This is <source
	 * installation path>/profiles/IS_<name of source instance> OR <source
	 * installation path>/profiles/IS if not under an instance, or the
	 * source directory if that folder does not exist
	 */
	public String srcProfileDir;
	/**
	 * The destination directory as it was originally given, before it was
	 * replaced by the destination installation directory.
	 */
	public String destProfileDir;

	/**
	 * The name of the folder that contains the instances of the product. The
	 * source instance directory must have a path element with this name in it.
	 */
	private static final String INSTANCE_FOLDER_NAME = "instances";
	/**
	 * The name of the profiles folder in non-instance installations. If given
	 * instance support, then "IS" will be prepended to "_<name of source
	 * instance>"
	 */
	private static final String IS_FOLDER_NAME = "IS";

	/**
	 * This method will set correct Installation Directories for External
	 * (source to destination)
	 * 
	 * @param postDataForInstallation
	 * @param migrator
	 * @throws MigrationException
	 */
	public void setInstallationDirectory(IData postDataForInstallation,
			AbstractMigrator migrator) throws MigrationException {
		InstallationData installationData = migrator.getInstallationData();
		setInstallationDirectory(postDataForInstallation, installationData);

	}

	/**
	 * The profile folder name must be worked out from the source directory as given, before it is
	 * replaced by the installation directory below. Afterwards the path may no longer contain the
	 * instances element.
	 */
	public void setInstallationDirectory(IData postDataForInstallation,
			InstallationData installationData) throws MigrationException {

		/* Profile folder is IS_ for instances otherwise IS directly under profiles */
		String srcProfileFolderName = getProfileFolderName(installationData
				.getSrcDir());
		/*
		 * Ultimately, we need the source installation directory and the
		 * destination installation directory. The data we get from the system
		 * may be these already or it may be the source and destination profile
		 * directories, depending on the instance layout.
		 */
		String srcDir = installationData.getSrcDir();
		// For example, a source of <install>/profiles/IS_dev/config walks up to <install>, because
		// that is the first folder listing profiles.
		srcDir = getInstallationDir(new File(srcDir)).getAbsolutePath();
		String destDir = installationData.getDestDir();
		destDir = getInstallationDir(new File(destDir)).getAbsolutePath();
		/*
		 * Remember the original destination directory, since it was correct,
		 * even if it has an IS folder in it below profiles
		 */
		destProfileDir = installationData.getDestDir();
		/*
		 * then set the migrator's installation data to point to the
		 * installation directories.
		 */
		installationData.setSrcDir(srcDir);
		// From here on, getSrcDir and getDestDir return installation directories. destProfileDir
		// keeps the destination as it was given.
		installationData.setDestDir(destDir);
		/*
		 * having set the installation directory, we will see if the calculated
		 * profiles source folder is really under profiles and if not, then we
		 * will fall back to use the source installation directory
		 */
		String srcProfileDirTemp = srcDir + Constants.FILE_SEPARATOR + PROFILES_FOLDER
				+ Constants.FILE_SEPARATOR + srcProfileFolderName;
		// If the calculated folder does not exist under the source installation's profiles folder,
		// the source installation directory is used instead.
		if (new File(srcProfileDirTemp).exists()) {
			srcProfileDir = srcProfileDirTemp;
		} else {
			// The source directory has already been overwritten, so this fallback is the source
			// installation directory, not the directory originally given.
			srcProfileDir = installationData.getSrcDir();

		}
	}

	/**
	 * This method will identify installation directory out of given temporary
	 * installation directory
	 * 
	 * @param instanceDir
	 * @return
	 */
	public File getInstallationDir(File instanceDir) {
		/*
		 * The installation directory is the first folder, starting at the
		 * given one and walking up, that contains either IntegrationServer or
		 * profiles.
		 */
		String[] filenames = instanceDir.list();
		@SuppressWarnings("unchecked")
		ArrayList<String> filenameList = new ArrayList(Arrays.asList(filenames));
		// The given directory itself is checked first. The walk stops at the first folder that
		// lists either name.
		while (!filenameList.contains(INTEGRATION_SERVER_FOLDER)
				&& !filenameList.contains(PROFILES_FOLDER)) {
			instanceDir = instanceDir.getParentFile();
			String[] tempFilenames = instanceDir.list();
			filenames = tempFilenames;
			// walk up the directory tree
			@SuppressWarnings("unchecked")
			ArrayList<String> temp = new ArrayList(
					Arrays.asList(filenames));
			filenameList = temp;
		}
		return instanceDir;
	}

	/**
	 * Given the profile from which we are migrating, return the folder that
	 * contains the Integration Server data
	 * 
	 * @param instanceDirName
	 * @return
	 */
	private String getProfileFolderName(final String instanceDirName) {
		String instanceName;
		// This is a case-sensitive substring test on the whole path, so any path element
		// containing "instances" takes the instance branch.
		if (instanceDirName == null
				|| !instanceDirName.contains(INSTANCE_FOLDER_NAME)) {
			/* If we are not running under an instance, just use "IS" */
			instanceName = IS_FOLDER_NAME;
		} else {
			/*
			 * If we are running under an instance, use "IS_" followed by the
			 * name of the folder directly below the instances folder.
			 */
			File instanceDir = new File(instanceDirName);
			instanceName = null;
			// This match is case-insensitive. It walks up, remembering each folder name, until it
			// reaches the instances folder. The last name kept is the folder directly below it.
			// For example, <install>/instances/dev/config gives "IS_dev".
			while (!instanceDir.getName().equalsIgnoreCase(INSTANCE_FOLDER_NAME)) {
				instanceName = instanceDir.getName();
				instanceDir = instanceDir.getParentFile();
			}
			instanceName = "IS_" + instanceName;
		}
		return instanceName;
	}
	
	/**
	 * The presence of the -skipPlatformCompatCheck argument as a command-line argument
	 * which makes migrations to skip the source-to-target platform compatibility checks.
	 */
	protected boolean isSkipPlatformCompatibilityCheck() {
		// determines if the command line argument -skipPlatformCompatCheck was supplied
			// By default we assume it is FALSE, we will change this value ONLY if the MigrationApp provides us the relevant information
			final UserFeedbackProvider feedbackProvider = MigrationApp.getUserFeedbackProvider();
			// Only the command-line driver can report the flag. Any other feedback provider means
			// the check is not skipped.
			if ( feedbackProvider instanceof CmdLineToolMigrationDriver ) {
				final CmdLineToolMigrationDriver migrationDriver = (CmdLineToolMigrationDriver) feedbackProvider;
				// we can determine if the argument was provided
				// The CmdLineToolMigrationDriver instance should have a field called cmdLineProcessor
				// We have to read from it to check if the -skipPlatformCompatCheck argument was provided
				final String CMD_LINE_PROCESSOR_FIELD = "cmdLineProcessor";
				try {
					// The driver's private field is read by name through reflection. If the field
					// is renamed, this ends in the NoSuchFieldException branch and the check is
					// treated as not skipped.
					final Field cmdLineProcessorField = CmdLineToolMigrationDriver.class.getDeclaredField(CMD_LINE_PROCESSOR_FIELD);
					// make the field readable
					cmdLineProcessorField.setAccessible(true);
					Object cmdLineProcessor = cmdLineProcessorField.get(migrationDriver);
					if ( cmdLineProcessor instanceof CmdLineProcessor ) {
						final CmdLineProcessor cmdLineProcessor2 = (CmdLineProcessor) cmdLineProcessor;
						final String[] cmdArgs = cmdLineProcessor2.getArgs();
						// A driver without arguments is treated as not skipping the check.
						if ( cmdArgs == null ) {
							MigrationUtil.recordDebugMessage("No migration arguments specified (null)");
							return false;
						} else {
							for ( int i = 0; i < cmdArgs.length; i++ ) {
								// The flag matches case-insensitively at any position in the
								// argument list. The first match returns true.
								if ( "-skipPlatformCompatCheck".equalsIgnoreCase(cmdArgs[i]) ) {
									return true;
								}
							}
							// here we did not find the -skipPlatformCompatCheck argument
							MigrationUtil.recordDebugMessage(String.format("No '%s' migration driver argument specified, assuming false.", "-skipPlatformCompatCheck"));
							return false;
						}
					} else {
						// migrationDriver.cmdLineProcessor field is not an instance of CmdLineProcessor
						MigrationUtil.recordDebugMessage(String.format("Migration driver's '%s' field (%s) is not an instance of %s . Cannot check if %s argument is specified, assuming false"
								, CMD_LINE_PROCESSOR_FIELD
								, cmdLineProcessor.getClass().getName()
								, CmdLineProcessor.class.getName()
								, "-skipPlatformCompatCheck"));
						return false;
					}
				} catch (NoSuchFieldException e) {
					//ignore if field does not exist
					MigrationUtil.recordDebugMessage(String.format("Migration driver instance (%s) does not define a '%s' field. Cannot check if %s argument is specified, assuming false"
							, migrationDriver.getClass().getName()
							, CMD_LINE_PROCESSOR_FIELD
							, "-skipPlatformCompatCheck"));
					return false;
				} catch (SecurityException | IllegalAccessException | IllegalArgumentException | NullPointerException e) {
					//ignore if the field cannot be read
					MigrationUtil.recordDebugMessage(String.format("Cannot read '%s' field of Migration driver instance (%s), reason: %s. Cannot check if %s argument is specified, assuming false"
							, CMD_LINE_PROCESSOR_FIELD
							, migrationDriver.getClass().getName()
							, e.getMessage()
							, "-skipPlatformCompatCheck"));
					return false;
				}
			} else {
				// in case we are not using the CmdLineToolMigrationDriver, then we assume the check is not skipped
				MigrationUtil.recordDebugMessage(String.format("UserFeedbackProvider (%s) is not an instance of %s, cannot check if %s argument is specified, assuming FALSE."
						, feedbackProvider.getClass().getName()
						, CmdLineToolMigrationDriver.class.getName()
						, "-skipPlatformCompatCheck"));
				return false;
			}
	}
}
