package com.wm.app.b2b.server.streaming;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Reads and writes the per-package streaming.cnf file, whose top-level key holds an array of alias
 * records; every write replaces the whole file with only that key.
 */
class PkgConfigurationIO {
	private static final String STREAMING_CONFIG_FILE = "streaming.cnf";

    private static final String STREAMING_CONFIG = "StreamingConfiguration";

    // Default coder used to read and write the package configuration file.
    private static final IDataXMLCoder _coder = new IDataXMLCoder();

    /**
     * Retrieves the data for the aliases defined in a package.
     * 
     * @param configData Package's streaming configuration data
     * @return An array of IData objects, where each element describes one
     *         connection alias, or <code>null</code> if there is none.
     */
    public static IData[] getAliasesData(IData configData) {
        // Stays null when configData is null or has no StreamingConfiguration array, so callers
        // must treat null as "no aliases".
        IData[] streamingConfig = null;
        if (configData != null) {
            IDataCursor ic = configData.getCursor();
            streamingConfig = IDataUtil.getIDataArray(ic, STREAMING_CONFIG);
            ic.destroy();
        }
        return streamingConfig;
    }

    /**
     * Loads connection aliases from the streaming.cnf config file of a package. 
     * The streaming.cnf config file of a package is loaded as an IData and passed in as "pkgConfigData".
     * "pkgConfigData" will be parsed to a list of IData objects, each of which represents a connection alias.
     * For each IData alias object, it will be used to create a Java connection alias object.
     * 
     * The IData alias object is assumed to have valid connection alias data. In order to tolerate the error
     * case, when creating a java connection alias from IData object, we catch all exceptions and let the
     * loop continue, so that loading is not interrupted by a bad configuration.
     * 
     * @param pkgConfigData
     * @param pkgName
     * @return
     */
    static ConnectionAlias[] loadConfiguration(IData pkgConfigData, String pkgName) {
        com.wm.app.b2b.server.streaming.admin.ConnectionAlias[] aliasArray = null;
        ArrayList<ConnectionAlias> aliasList = new ArrayList<ConnectionAlias>();

        // pkgConfigData must not be null here; getAliasesFromPackage checks this before calling.
        IDataCursor cr = pkgConfigData.getCursor();
        IData[] streamingConfig = IDataUtil.getIDataArray(cr, STREAMING_CONFIG);
        if (streamingConfig == null || streamingConfig.length < 1) {
            JournalLogger.logDebug(6, 179, null);
        } else {
            for (int i = 0; i < streamingConfig.length; i++) {
                ConnectionAlias alias = null;
                IDataCursor ic = streamingConfig[i].getCursor();

                // Tolerate a config file whose package entry doesn't match the containing package.
                String pkgNameInConfigFile = IDataUtil.getString(ic, "package");
                // Only a non-empty package value that differs from pkgName is rewritten, so
                // records with no package entry are left as they are.
                if (pkgNameInConfigFile != null
                        && pkgNameInConfigFile.length() > 0
                        && pkgName != null
                        && !pkgNameInConfigFile.equals(pkgName)) {
                    String aliasName = IDataUtil.getString(ic, "name");
                    JournalLogger.logWarning(8, 179,
                            new String[]{aliasName, pkgName, pkgNameInConfigFile});

                    // The record is changed in place, so the created alias belongs to the package
                    // whose file it came from.
                    IDataUtil.put(ic, "package", pkgName);
                }

                String type = IDataUtil.getString(ic, "type");

                // A record with no type is logged and skipped rather than failing the whole load.
                if (type == null || type.length() < 1) {
                    // this alias is invalid.
                    JournalLogger.logError(999, 179, 
                            new String[] { "Streaming configuration is invalid: Missing 'type'" });
                } else {
                    // We need to catch all exceptions here. See the above function's comment.
                    try {
                        // Throwable is caught so one bad record cannot stop the rest of the
                        // package from loading.
                        alias = ConnectionAlias.createConnectionAlias(streamingConfig[i], type);
                        aliasList.add(alias);
                    } catch (Throwable ex) {
                        String aliasDisplayName = null;
                        // alias is assigned only if creation returned, so the name is read from
                        // the raw record instead; if that is also missing, the array index is
                        // logged.
                        if (alias == null) {
                            ic = streamingConfig[i].getCursor();
                            aliasDisplayName = IDataUtil.getString(ic, "name");
                        } else {
                            aliasDisplayName = alias.getName();
                        }
                        JournalLogger.logError(7, 179,
                                new String[]{(aliasDisplayName == null ? String.valueOf(i) : aliasDisplayName),
                                    ex.toString()});
                        Server.logError(ex);
                    }
                }
            }

            // With no valid aliases the method returns null, not an empty array.
            if (!aliasList.isEmpty()) {
                aliasArray = new com.wm.app.b2b.server.streaming.admin.ConnectionAlias[aliasList.size()];
                aliasList.toArray(aliasArray);
            }
        }

        return aliasArray;
    }

    /**
     * The package's alias configuration to be changed and written back: empty when the file is
     * missing; an existing file that cannot be read is left untouched and the change refused.
     */
    private static IData readForChange(File cnfFile) throws StreamingSubsystemException {
        IData configData = readFromFile(cnfFile);
        if (configData == null) {
            if (cnfFile.exists()) {
                throw new StreamingSubsystemException(new IOException(
                        "Cannot read alias configuration from package config file " + cnfFile));
            }
            configData = IDataFactory.create();
        }
        return configData;
    }

    /**
     * Actually read an IData from the specified package config file.
     * 
     * @param pkgConfigFile
     * @return 
     */
    private static IData readFromFile(File pkgConfigFile) {
        IData configData = null;

        // A missing file is normal for a package without aliases, so it is logged only at debug
        // level and null is returned.
        if (!pkgConfigFile.exists()) {
            JournalLogger.logDebugPlus(2, 3, 179,
                    new String[] { pkgConfigFile.getPath() });
        } else {
            try {
                // Parse failures are logged and turned into a null result; callers never see the
                // exception.
                configData = _coder.readFromFile(pkgConfigFile);
                if (configData == null) {
                    JournalLogger.logError(5, 179,
                            new String[] { pkgConfigFile.getPath() });
                }
            } catch (Exception ex) {
                JournalLogger.logError(4, 179,
                        new String[] { pkgConfigFile.getPath(), ex.toString() });
            }
        }

        return configData;
    }

    /**
     * writes the provided config data to the specified file.
     * 
     * @param configData
     * @param pkgConfigFile
     * @throws IOException
     */
    private static void writeToFile(IData configData, File pkgConfigFile) throws IOException {
        _coder.writeToFile(pkgConfigFile, configData);
    }

    /**
     * Adds the given alias to the overall config of the package in which the alias resides.
     *
     * @param alias
     * @throws StreamingSubsystemException
     */
    static void addToPackage(ConnectionAlias alias) throws StreamingSubsystemException {
        // force is true so the package config directory is created when it does not exist yet.
        File cnfFile = getAliasConfigFile(alias.getPackage(), true);
        if (cnfFile == null) {
            JournalLogger.logError(999, 179,
                    "Cannot add configuration for alias " + alias.getName() + " to package " + alias.getPackage());
            return;
        }
        // A missing file is treated as an empty configuration, so adding still produces a file.
        IData configData = readForChange(cnfFile);
        IData[] originalConfigItems = getAliasesData(configData);

        IData[] newConfigItems;
        if (originalConfigItems == null) {
            newConfigItems = new IData[1];
            newConfigItems[0] = alias.getAsData(false);
        } else {
            // The new alias is appended after the existing records; nothing checks whether an
            // alias with the same name is already present.
            newConfigItems = new IData[originalConfigItems.length + 1];
            System.arraycopy(originalConfigItems, 0, newConfigItems, 0, originalConfigItems.length);
            newConfigItems[newConfigItems.length - 1] = alias.getAsData(false);
        }
        
        // A fresh IData is written, so any other top-level keys in the old file are dropped.
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, STREAMING_CONFIG, newConfigItems);
        cr.destroy();
        saveToPackage(cnfFile, config);
    }

    /**
     * Removes the given alias from the overall config of the package in which the alias resides.
     * 
     * @param alias
     *            The connection alias to remove
     */
    static void removeFromPackage(ConnectionAlias alias) throws StreamingSubsystemException {
        removeFromPackage(alias.getName(), alias.getPackage());
    }

    /**
     * Removes the given alias from the overall config of the package in which the alias resides.
     * 
     * @param aliasName
     * @param pkgName
     * @throws StreamingSubsystemException
     */
    static void removeFromPackage(String aliasName, String pkgName) throws StreamingSubsystemException {
        File cnfFile = getAliasConfigFile(pkgName, true);
        if (cnfFile == null) {
            JournalLogger.logError(999, 179,
                    "Cannot remove configuration for alias " + aliasName + " from package " + pkgName);
            return;
        }
        
        IData configData = readFromFile(cnfFile);
        if (configData == null) {
            configData = IDataFactory.create();
        }
        
        IData[] originalConfigItems = getAliasesData(configData);
        // Nothing is written when there are no records, so a missing file stays missing.
        if (originalConfigItems == null || originalConfigItems.length == 0) {
            // there are currently no entries for this package so there's nothing to remove
            return;
        }
        
        // unroll the array into a vector, skipping the one stored for this alias
        Vector<IData> configItemsToKeep = new Vector<IData>();
        for (int i = 0; i < originalConfigItems.length; i++) {
            IData originalConfigItem = originalConfigItems[i];
            IDataCursor aliasCursor = originalConfigItem.getCursor();
            String aliasItemName = IDataUtil.getString(aliasCursor, "name");
            
            // skip -- not necessary to copy if the alias names matched
            if (!aliasName.equals(aliasItemName)) {
                configItemsToKeep.add(originalConfigItem);
            }
        }
        
        // If all records were removed, an empty array is still written rather than deleting the
        // file.
        IData[] newConfigItems = new IData[configItemsToKeep.size()];
        configItemsToKeep.copyInto(newConfigItems);
        
        // write out the configuration again
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, STREAMING_CONFIG, newConfigItems);
        cr.destroy();
        saveToPackage(cnfFile, config);
    }

    /**
     * Updates the overall package configuration for this alias.
     * 
     * @param alias
     * @throws StreamingSubsystemException
     */
    static void updateInPackage(ConnectionAlias alias) throws StreamingSubsystemException {
        String updateAliasName = alias.getName();
        File cnfFile = getAliasConfigFile(alias.getPackage(), true);
        if (cnfFile == null) {
            JournalLogger.logError(999, 179,
                    "Cannot update configuration for alias " + alias.getName() + " in package " + alias.getPackage());
            return;
        }
        // a missing file is not an update situation, but we can tolerate it
        IData configData = readForChange(cnfFile);
        IData[] originalConfigItems = getAliasesData(configData);
        
        IData[] newConfigItems;
        
        // With no existing records the alias is written as the only entry, so an update also
        // creates it.
        if (originalConfigItems == null || originalConfigItems.length == 0) {
            newConfigItems = new IData[1];
            newConfigItems[0] = alias.getAsData(false);
            originalConfigItems = newConfigItems;
        } else {
            for (int i = 0; i < originalConfigItems.length; i++) {
                IData originalConfigItem = originalConfigItems[i];
                IDataCursor aliasCursor = originalConfigItem.getCursor();
                String aliasName = IDataUtil.getString(aliasCursor, "name");
                // All records with the matching name are replaced in place; if none match, the
                // file is rewritten unchanged and the alias is not added.
                if (updateAliasName.equals(aliasName)) {
                    originalConfigItems[i] = alias.getAsData(false);
                }
            }
        }
        IData config = IDataFactory.create();
        IDataCursor cr = config.getCursor();
        IDataUtil.put(cr, STREAMING_CONFIG, originalConfigItems);
        cr.destroy();
        saveToPackage(cnfFile, config);
    }

    /**
     * Merge the given alias configuration into the overall configuration for the containing package.
     *
     * @param cnfFile
     *            The File in which the overall configuration will be saved.
     * @param aliases
     *            The data containing the new configuration the caller wishes to add.
     * @throws StreamingSubsystemException
     */
    static void saveToPackage(File cnfFile, IData aliases) throws StreamingSubsystemException {
        try {
            // IOException is wrapped so callers handle a single StreamingSubsystemException type.
            writeToFile(aliases, cnfFile);
        } catch (IOException ioe) {
            throw new StreamingSubsystemException(ioe);
        }
    }

    /**
     * Retrieves a list of connection aliases from the configuration files in a specific package.
     * 
     * @param pkgName
     * @return
     */
    static ConnectionAlias[] getAliasesFromPackage(String pkgName) {
        // force is false so reading never creates directories.
        File pkgConfigFile = getAliasConfigFile(pkgName, false);
        if (pkgConfigFile == null) {
            JournalLogger.logError(999, 179,
                    "Cannot read alias configuration from package " + pkgName);
            return null;
        }
        IData pkgConfig = readFromFile(pkgConfigFile);
        if (pkgConfig == null) {
            JournalLogger.logError(999, 179,
                    "Cannot read alias configuration from package config file " + pkgConfigFile);
            return null;
        }
        return PkgConfigurationIO.loadConfiguration(pkgConfig, pkgName);
    }

    /**
     * Returns the File that contains the configuration settings for a package.
     * 
     * @param pkg
     *            The package
     * @param force
     *            if true, will try to construct the directory chain in order to locate the file.
     * @return the File if it exists or is successfully created (or <code>null</code> if the file
     *         cannot be found and the force argument is <code>false</code>).
     */
    static File getAliasConfigFile(String pkg, boolean force) {
        Resources srvResources = Server.getResources();
        // Without force, a separate Resources on the same root is used, presumably so lookup has
        // no side effect of creating directories; the false argument is taken as it stands.
        if (!force)
            srvResources = new Resources(srvResources.getRootDir(), false);

        File configDir = srvResources.getPackageConfigDir(pkg);
        if (!configDir.exists()) {
            if (!force)
                return null;
            // Only mkdir is used, so creation fails and null is returned if a parent directory is
            // missing.
            if (!configDir.mkdir()) {
                return null;
            }
        }

        // The returned File may not exist yet; only its directory is guaranteed.
        return new File(configDir, STREAMING_CONFIG_FILE);
    }    
}
