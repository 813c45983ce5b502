/*
 * Brings the password manager for a config name in line with the vault connections listed in
 * vaults.json. process reloads VaultConnectionCache, checks that the primary enabled vault is
 * reachable, and seeds that vault's secret if it has none. It then either creates passman.cnf,
 * vault-backed or from defaults, or loads the existing file. When an existing config does not
 * already use the primary vault's proxy data store, a vault-backed config is saved in its place
 * and, unless copying is disabled, the stored passwords are moved from the old manager to the new
 * one.
 */
package com.wm.app.b2b.server.vault;

import com.talrero.is.vault.logging.VaultLogUtil;
import com.talrero.is.vault.passman.DataStoreProxy;
import com.talrero.is.vault.spi.VaultConnection;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.PassManFactory;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.net.NetException;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class PassManConfigurator {

    public static final String SECRET_CREATION_TIME = "secret.creationTime";
    /**
     * Canonical name of the proxy data store class. A config counts as vault-backed when its data
     * store class equals this, which is the name PassManBuilder sets.
     */
    public static final String DATA_STORE_PROXY = DataStoreProxy.class.getCanonicalName();
    public static final String PACKAGE = "package";
    public static final String ALIAS = "alias";

    /**
     * Defaults both isGlobal and canCopy to true.
     */
    public static PassMan process(File configDir, String configName) throws Exception {
        return process(configDir, configName, true);
    }

    public static PassMan process(File configDir, String configName, boolean isGlobal) throws Exception {
        return process(configDir, configName, isGlobal, true);
    }

    public static PassMan process(File configDir, String configName, boolean isGlobal, boolean canCopy) throws Exception {
        try {
            // Reloads vaults.json first, so the primary lookup below, and later VaultDelegateImpl
            // calls, see the current connections.
            VaultConnectionCache.refresh();

            Optional<VaultConnection> opt = VaultConnectionCache.getPrimary();
            VaultLogUtil.info("PassManConfigurator: Primary vault connection found? " + opt.isPresent());

            if (opt.isPresent()) {
                VaultConnection primaryVCC = opt.get();

                // Only a thrown exception stops processing; a ping that returns false is just
                // logged.
                try {
                    boolean ping = primaryVCC.operations().ping();
                    VaultLogUtil.info("PassManConfigurator: Primary vault connection is reachable? " + ping);
                } catch (Exception e) {
                    throw new NetException("Primary vault connection is not reachable, reason: " + e.getMessage());
                }

                boolean isSecretPresent;
                // A null secret and a failed read are both treated as absent, so either case leads
                // to writing a new secret.
                try {
                    isSecretPresent = primaryVCC.operations().getSecret() != null;
                    VaultLogUtil.info("PassManConfigurator: Primary vault connection secret is present: " + isSecretPresent);
                } catch (Exception e) {
                    VaultLogUtil.info("PassManConfigurator: Primary vault connection secret is absent, reason: " + e.getMessage());
                    isSecretPresent = false;
                }

                if (!isSecretPresent) {
                    Map<String, String> kv = new HashMap<>();
                    // The seeded secret has a single entry, secret.creationTime, holding the
                    // current ZonedDateTime in its text form.
                    kv.put(SECRET_CREATION_TIME, ZonedDateTime.now().toString());
                    VaultLogUtil.info("PassManConfigurator: Creating primary vault connection secret with data: " + kv);
                    primaryVCC.operations().upsertSecret(kv);
                }
            }

            File passManCnf = new File(configDir, "passman.cnf");
            VaultLogUtil.info("PassManConfigurator: passman.cnf exists? " + passManCnf.exists());

            PassManConfig conf;
            // First run for this directory: the config is vault-backed when a primary connection
            // exists, and otherwise comes from OPMConfig defaults. It is saved and returned with
            // no reconciliation and no copying.
            if (!passManCnf.exists()) {
                if (opt.isPresent()) {
                    VaultConnection vaultConnProp = opt.get();
                    String primaryAlias = vaultConnProp.alias();
                    VaultLogUtil.info("PassManConfigurator: Using primary vault alias: " + primaryAlias);
                    conf = PassManBuilder.getVaultPassManConf(configName, primaryAlias);
                } else {
                    OPMConfig opmConf = new OPMConfig(configDir, Server.inILive());
                    VaultLogUtil.info("PassManConfigurator: Loading defaults!");
                    conf = opmConf.asPassManConfig();
                }
                VaultLogUtil.info("PassManConfigurator: Saving passman!");
                PassManBuilder.savePassMan(configDir, conf);
                PassManFactory.removePassMan(configName);
                PassMan currPassMan = PassManFactory.create(configName, conf);
                return currPassMan;
            }

            // From here on, passman.cnf exists and is read through OPMConfig.
            OPMConfig opmConf = new OPMConfig(configDir, Server.inILive());
            conf = opmConf.asPassManConfig();

            // Migration for iLive: replace a legacy encryptor configuration with the AES defaults
            // GUARD: Only migrate if NOT already migrated (check if encryptor is not AesEcbPkcs5)
            if (Server.inILive()) {
                String currentEncryptorCode = conf.getDefaultEncryptorCode();
                VaultLogUtil.info("PassManConfigurator: Current encryptor code: " + currentEncryptorCode);
                
                // Only migrate if not already AesEcbPkcs5
                if (!"AesEcbPkcs5".equals(currentEncryptorCode)) {
                    VaultLogUtil.info("PassManConfigurator: Legacy encryptor detected for iLive; migrating to AES defaults");
                    // The backup name is the full path plus ".migrated.bak", so /cfg/passman.cnf
                    // becomes /cfg/passman.cnf.migrated.bak. If the rename fails, the original
                    // file is deleted instead.
                    File backupFile = new File(passManCnf.getAbsolutePath() + ".migrated.bak");
                    if (passManCnf.renameTo(backupFile)) {
                        VaultLogUtil.info("PassManConfigurator: Backed up legacy config to " + backupFile.getName());
                    } else {
                        VaultLogUtil.info("PassManConfigurator: Warning - Could not backup config file, deleting instead");
                        passManCnf.delete();
                    }
                    // Regenerate the configuration and save it
                    conf = opmConf.asPassManConfig();
                    VaultLogUtil.info("PassManConfigurator: Saving AES passman config for iLive");
                    // The config is rebuilt from the same OPMConfig after passman.cnf has been
                    // moved away, then written back as both files.
                    PassManBuilder.savePassMan(configDir, conf);
                }
            }

            // Throws NullPointerException if the config has no data store class; the catch below
            // logs it and rethrows.
            boolean isConfigured = conf.getDataStoreClass().equals(DATA_STORE_PROXY);
            VaultLogUtil.info("PassManConfigurator: Is dataStoreProxy configured? " + isConfigured);

            // Non-global calls, and runs with no primary connection, skip reconciliation and
            // simply recreate the manager from the loaded config.
            if (opt.isPresent() && isGlobal) {
                VaultConnection primaryVCC = opt.get();
                String primaryAlias = primaryVCC.alias();
                // A missing alias parameter gives null, which never equals primaryAlias and so
                // forces reconciliation.
                String passManVCCAlias = (String) conf.getDataStoreParams().get(ALIAS);
                VaultLogUtil.info("PassManConfigurator: DataStoreAlias? " + passManVCCAlias);

                // The config already points at the primary vault, so the manager is created
                // directly, without the removePassMan call the other branches make.
                if (isConfigured && primaryAlias.equals(passManVCCAlias)) {
                    VaultLogUtil.info("PassManConfigurator: Reconciliation not needed!");
                    PassMan currPassMan = PassManFactory.create(configName, conf);
                    return currPassMan;
                } else {
                    // Order matters here. The manager for the old config is created first so its
                    // passwords can still be read. Then the vault-backed config replaces the old
                    // one on disk and in the factory, and only after that are the passwords copied
                    // into the new manager.
                    PassManFactory.removePassMan(configName);
                    PassMan currPassMan = PassManFactory.create(configName, conf);
                    conf = PassManBuilder.getVaultPassManConf(configName, primaryAlias);
                    VaultLogUtil.info("PassManConfigurator: Saving passman!");
                    PassManBuilder.savePassMan(configDir, conf);
                    PassManFactory.removePassMan(configName);
                    PassMan newPassMan = PassManFactory.create(configName, conf);
                    // With canCopy false, the new manager starts without the old passwords, even
                    // though passman.cnf already points at the vault.
                    if (canCopy) {
                        VaultLogUtil.info("PassManConfigurator: Copying the secrets...");
                        PassManUtil.copySecret(currPassMan, newPassMan);
                    }
                    return newPassMan;
                }
            } else {
                PassManFactory.removePassMan(configName);
                PassMan currPassMan = PassManFactory.create(configName, conf);
                return currPassMan;
            }

        } catch (Exception e) {
            // Every failure is logged under the name PassManConfigurator.run() and rethrown
            // unchanged.
            OutboundPasswordAdministrator.logExceptionError("PassManConfigurator.run()", e);
            throw e;
        }
    }
}
