/*
 * Carries SFTP client alias settings from a source server installation to the destination. migrate
 * reads the source sftpUserAliases.cnf and sftpServerAliases.cnf, treating a missing file or key
 * as an empty list. It loads the source server.cnf into SFTPClientSelfMigrator before any alias is
 * handled. Key exchange and proxy settings move from each user alias onto the server alias it
 * names, and server aliases that no user alias names get defaults. The temp and identities
 * directories are then copied, and both alias lists are merged into the destination files, with
 * destination entries winning on a name clash.
 */
package com.wm.app.b2b.server.migrate;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.b2b.server.sftp.client.SFTPClientCommonConfig;
import com.wm.app.b2b.server.sftp.client.SFTPClientException;
import com.wm.app.b2b.server.sftp.client.common.SFTPClientSelfMigrator;
import com.wm.data.IData;
import com.wm.util.IDataRegistry;
import com.wm.util.ValidationException;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class SFTPClientMigrator extends MigrationBase {

    /**
     * Comma-separated default key exchange list, given to server aliases that no user alias
     * references and that have neither a key exchange nor a proxy setting.
     */
    private final String kex = "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1";
    /**
     * Source server.cnf properties, loaded in migrate and handed to SFTPClientSelfMigrator.
     */
    private Properties srcWattProps;

    public void migrate(IData inputData) throws Exception {
        MigrationEvent event = null;
        String migratorName = migratorBean.getName();
        try {
            MigrationUtil.recordDebugMessage("sftpClientMigratorStart");
            InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
            String srcDir = installationData.getSrcDir();
            File srcConfigDir = getConfigDir(srcDir);
            File srcSftpDir = new File(srcConfigDir, "sftp");
            MigrationUtil.recordDebugMessage("sftpClientMigratorSrcSftpDir", srcSftpDir.getAbsolutePath());
            // With no source sftp directory there is nothing to migrate, and the method returns
            // without recording an end event.
            if (!srcSftpDir.exists())
                return;
            File srcUserAliasCnf = new File(srcSftpDir, "sftpUserAliases.cnf");
            MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasesCnf", srcUserAliasCnf.getAbsolutePath());
            IData[] sftpUserAliases = null;
            if (srcUserAliasCnf.exists()) {
                MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasesCnfExists");
                IDataRegistry userAliasesRegistry = new IDataRegistry(srcUserAliasCnf, new IDataXMLCoder());
                sftpUserAliases = (IData[]) userAliasesRegistry.get("SFTPUserAliases");
            }
            if (sftpUserAliases == null)
                sftpUserAliases = new IData[0];
            File srcServerAliasCnf = new File(srcSftpDir, "sftpServerAliases.cnf");
            MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasesCnf", srcServerAliasCnf.getAbsolutePath());
            IData[] sftpServerAliases = null;
            if (srcServerAliasCnf.exists()) {
                MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasesCnfExists");
                IDataRegistry serverAliasesRegistry = new IDataRegistry(srcServerAliasCnf, new IDataXMLCoder());
                sftpServerAliases = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
            }
            if (sftpServerAliases == null)
                sftpServerAliases = new IData[0];
            // Both calls come before the alias loops, so every migrateJschWattProperties call runs
            // after the source configuration and the default client configuration are loaded.
            srcWattProps = MigrationUtil.loadWattProperties(new File(srcConfigDir, "server.cnf"));
            SFTPClientSelfMigrator.setServerConfiguration(srcWattProps);
            SFTPClientCommonConfig.loadDefaultConfiguration();
            // Holds the server alias names already processed, so a server alias shared by several
            // user aliases is updated and migrated once, from the first user alias that names it.
            // Example: users u1 and u2 both name s1; s1 takes u1's settings, and u2's settings are
            // dropped when updateUserAlias strips them.
            Set<String> migratedServerAliases = new HashSet<String>();
            for (IData userAlias : sftpUserAliases) {
                IDataMap userAliasMap = new IDataMap(userAlias);
                String serverAliasName = userAliasMap.getAsString("sftpServerAlias");
                if (!migratedServerAliases.contains(serverAliasName)) {
                    IData serverAlias = getServerAlias(serverAliasName, sftpServerAliases);
                    if (serverAlias != null) {
                        updateServerAlias(userAlias, serverAlias);
                        SFTPClientSelfMigrator.migrateJschWattProperties(new IDataMap(serverAlias));
                        migratedServerAliases.add(serverAliasName);
                    }
                }
                // Runs for every user alias, even when its server alias was not found, so the key
                // exchange and proxy keys are removed from all user aliases.
                updateUserAlias(userAlias);
            }
            for (IData serverAlias : sftpServerAliases) {
                IDataMap serverAliasMap = new IDataMap(serverAlias);
                String alias = serverAliasMap.getAsString("alias");
                if (!migratedServerAliases.contains(alias)) {
                    // Defaults apply only when both keys are absent; if either one exists, the
                    // alias keeps what it has.
                    if (!serverAliasMap.containsKey("preferredKeyExchangeAlgorithm") && !serverAliasMap.containsKey("proxyAlias")) {
                        serverAliasMap.put("preferredKeyExchangeAlgorithm", kex);
                        serverAliasMap.put("proxyAlias", null);
                    }
                    SFTPClientSelfMigrator.migrateJschWattProperties(serverAliasMap);
                    migratedServerAliases.add(alias);
                    MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasUpdated", alias);
                }
            }
            String destDir = installationData.getDestDir();
            File destConfigDir = getConfigDir(destDir);
            File destSftpDir = new File(destConfigDir, "sftp");
            // Directories are copied before the alias files are written; an empty alias list
            // leaves the matching destination file untouched.
            migrateTempAndIdentitiesDir(srcSftpDir, destSftpDir);
            if (sftpServerAliases.length > 0)
                migrateSftpServerAliases(destSftpDir, sftpServerAliases);
            if (sftpUserAliases.length > 0)
                migrateSftpUserAliases(destSftpDir, sftpUserAliases);
            MigrationUtil.recordDebugMessage("sftpClientMigratorEnd");
            event = new MigrationEvent(migratorName, "sftpclient", "sftpClientMigratorEndEvent");
            MigrationApp.addMigrationEvent(event);
        } catch (Throwable th) {
            // Failures are recorded as a failed event and an error instead of being thrown to the
            // caller.
            event = new MigrationEvent(migratorName, "sftpclient", MigrationUtil.formatMessage("sftpClientMigratorErrorEvent"), false, th.getLocalizedMessage(), th);
            MigrationApp.addMigrationEvent(event);
            MigrationUtil.recordError("sftpClientMigratorError", null, th);
            boolean continueOnError = MigrationUtil.continueOnError(th.getLocalizedMessage());
            if (!continueOnError)
                return;
        }
    }

    /**
     * Copies the temp and identities directories with MigrationUtil.backup. When the source temp
     * directory is missing, only the destination sftp directory is created, not a temp directory.
     * A missing identities directory yields an empty destination identities directory.
     */
    private void migrateTempAndIdentitiesDir(File srcSftpDir, File destSftpDir) throws IOException {
        File srcTempDir = new File(srcSftpDir, "temp");
        File destTempDir = new File(destSftpDir, "temp");
        if (srcTempDir.exists()) {
            MigrationUtil.backup(srcTempDir, destTempDir);
        } else {
            destSftpDir.mkdirs();
        }
        File srcIdentitiesDir = new File(srcSftpDir, "identities");
        File destIdentitiesDir = new File(destSftpDir, "identities");
        if (srcIdentitiesDir.exists()) {
            MigrationUtil.backup(srcIdentitiesDir, destIdentitiesDir);
        } else {
            destIdentitiesDir.mkdirs();
        }
    }

    /**
     * Merges source server aliases into the destination file by alias name. Source entries whose
     * name already exists in the destination are dropped and all destination entries are appended,
     * so destination values win. Example: source [a, b] and destination [b, c] reduce the source
     * to [a], which then becomes [a, b, c], with b taken from the destination. With no destination
     * entries the source array is written as is.
     */
    private void migrateSftpServerAliases(File destSftpDir, IData[] srcSftpServerAliases) throws SFTPClientException, ValidationException, IOException {
        IData[] destSftpServerAliases = null;
        File destServerAliasCnf = new File(destSftpDir, "sftpServerAliases.cnf");
        if (destServerAliasCnf.exists()) {
            IDataRegistry serverAliasesRegistry = new IDataRegistry(destServerAliasCnf, new IDataXMLCoder());
            destSftpServerAliases = (IData[]) serverAliasesRegistry.get("SFTPServerAliases");
            MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasesAlreadyPresent", Integer.valueOf((destSftpServerAliases != null) ? destSftpServerAliases.length : 0));
        }
        if (destSftpServerAliases == null)
            destSftpServerAliases = new IData[0];
        if (destSftpServerAliases.length > 0) {
            List<IData> srcSftpServerAliasesList = new ArrayList<IData>(Arrays.asList(srcSftpServerAliases));
            for (IData destSftpAlias : destSftpServerAliases) {
                IDataMap destSftpAliasMap = new IDataMap(destSftpAlias);
                String destAlias = destSftpAliasMap.getAsString("alias");
                // The size check only skips the iterator once every source entry has already been
                // dropped.
                if (srcSftpServerAliasesList.size() > 0) {
                    Iterator<IData> itr = srcSftpServerAliasesList.iterator();
                    while (itr.hasNext()) {
                        IData srcSftpServerAlias = itr.next();
                        IDataMap srcSftpAliasMap = new IDataMap(srcSftpServerAlias);
                        String srcAlias = srcSftpAliasMap.getAsString("alias");
                        if (srcAlias.equals(destAlias)) {
                            itr.remove();
                            MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasAlreadyPresent", srcAlias);
                        }
                    }
                }
            }
            srcSftpServerAliasesList.addAll(new ArrayList<IData>(Arrays.asList(destSftpServerAliases)));
            srcSftpServerAliases = srcSftpServerAliasesList.toArray(new IData[0]);
        }
        // The merged array is put under SFTPServerAliases and written to the destination file.
        IDataRegistry serverAliasesRegistry = new IDataRegistry(destServerAliasCnf, new IDataXMLCoder());
        serverAliasesRegistry.put("SFTPServerAliases", srcSftpServerAliases);
        serverAliasesRegistry.writeToFile();
    }

    /**
     * Same merge as migrateSftpServerAliases, applied to user aliases in sftpUserAliases.cnf;
     * destination user aliases win on a name clash.
     */
    private void migrateSftpUserAliases(File destSftpDir, IData[] sftpUserAliases) {
        IData[] destSftpUserAliases = null;
        File destUserAliasCnf = new File(destSftpDir, "sftpUserAliases.cnf");
        if (destUserAliasCnf.exists()) {
            IDataRegistry serverAliasesRegistry = new IDataRegistry(destUserAliasCnf, new IDataXMLCoder());
            destSftpUserAliases = (IData[]) serverAliasesRegistry.get("SFTPUserAliases");
            MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasesAlreadyPresent", Integer.valueOf((destSftpUserAliases != null) ? destSftpUserAliases.length : 0));
        }
        if (destSftpUserAliases == null)
            destSftpUserAliases = new IData[0];
        if (destSftpUserAliases.length > 0) {
            List<IData> srcSftpUserAliasesList = new ArrayList<IData>(Arrays.asList(sftpUserAliases));
            for (IData destSftpAlias : destSftpUserAliases) {
                IDataMap destSftpAliasMap = new IDataMap(destSftpAlias);
                String destAlias = destSftpAliasMap.getAsString("alias");
                if (srcSftpUserAliasesList.size() > 0) {
                    Iterator<IData> itr = srcSftpUserAliasesList.iterator();
                    while (itr.hasNext()) {
                        IData srcSftpServerAlias = itr.next();
                        IDataMap srcSftpAliasMap = new IDataMap(srcSftpServerAlias);
                        String srcAlias = srcSftpAliasMap.getAsString("alias");
                        if (srcAlias.equals(destAlias)) {
                            itr.remove();
                            MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasAlreadyPresent", srcAlias);
                        }
                    }
                }
            }
            srcSftpUserAliasesList.addAll(new ArrayList<IData>(Arrays.asList(destSftpUserAliases)));
            sftpUserAliases = srcSftpUserAliasesList.toArray(new IData[0]);
        }
        IDataRegistry userAliasesRegistry = new IDataRegistry(destUserAliasCnf, new IDataXMLCoder());
        userAliasesRegistry.put("SFTPUserAliases", sftpUserAliases);
        userAliasesRegistry.writeToFile();
    }

    private File getConfigDir(String svrDir) {
        return DirectoryProvider.getConfigDir(new File(svrDir));
    }

    /**
     * Strips the key exchange and proxy settings from a user alias after they have been offered to
     * its server alias.
     */
    private void updateUserAlias(IData userAlias) {
        IDataMap userAliasMap = new IDataMap(userAlias);
        userAliasMap.remove("preferredKeyExchangeAlgorithm");
        userAliasMap.remove("proxyAlias");
        String alias = userAliasMap.getAsString("alias");
        MigrationUtil.recordDebugMessage("sftpClientMigratorUserAliasUpdated", alias);
    }

    /**
     * Passes the server alias to migrateMACForV2 first, then copies the user alias's key exchange
     * and proxy values onto it. The copy is skipped only when the server alias already has both
     * keys and the user alias has neither. In every other case the server values are overwritten,
     * with null where the user alias lacks a key. Example: the server has both keys and the user
     * has only proxyAlias, so the server gets the user's proxy and a null key exchange.
     */
    private void updateServerAlias(IData userAlias, IData serverAlias) {
        IDataMap userAliasMap = new IDataMap(userAlias);
        IDataMap serverAliasMap = new IDataMap(serverAlias);
        SFTPClientSelfMigrator.migrateMACForV2(serverAliasMap);
        if (serverAliasMap.containsKey("preferredKeyExchangeAlgorithm") && !userAliasMap.containsKey("preferredKeyExchangeAlgorithm") && serverAliasMap.containsKey("proxyAlias") && !userAliasMap.containsKey("proxyAlias"))
            return;
        String preferredKeyExchangeAlgorithm = userAliasMap.getAsString("preferredKeyExchangeAlgorithm");
        String proxyAlias = userAliasMap.getAsString("proxyAlias");
        serverAliasMap.put("preferredKeyExchangeAlgorithm", preferredKeyExchangeAlgorithm);
        serverAliasMap.put("proxyAlias", proxyAlias);
        String alias = serverAliasMap.getAsString("alias");
        MigrationUtil.recordDebugMessage("sftpClientMigratorServerAliasUpdated", alias);
    }

    /**
     * Linear search that returns the first server alias whose name exactly matches
     * (case-sensitive), or null when none does.
     */
    private IData getServerAlias(String serverAliasName, IData[] sftpServerAliases) {
        for (IData serverAlias : sftpServerAliases) {
            IDataMap serverAliasMap = new IDataMap(serverAlias);
            String alias = serverAliasMap.getAsString("alias");
            if (alias.equals(serverAliasName))
                return serverAlias;
        }
        return null;
    }
}
