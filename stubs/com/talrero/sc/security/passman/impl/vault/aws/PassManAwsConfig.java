// Stand-in for the maker's password manager: configuration of a PassMan kept in an AWS vault.
package com.talrero.sc.security.passman.impl.vault.aws;

import com.talrero.is.vault.passman.MasterPasswordProxy;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.datastore.DefaultDataStore;
import com.talrero.sc.security.passman.impl.encryption.EncryptorImpl;
import com.talrero.vault.aws.config.VaultConfigAws;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Map;

/**
 * Names the AWS vault a PassMan keeps its secrets in. That vault cannot be had here, so its secret
 * is kept on this machine, in the file prefix-capability-instanceId.dat of the server's config
 * directory, its entries as they are given (as the vault connections of vaults.json keep them)
 * under the vaults' fixed master password.
 */
public class PassManAwsConfig extends PassManConfig {

    public PassManAwsConfig(VaultConfigAws vaultConfig) {
        setDataStore(DefaultDataStore.class.getName(), Map.of("fileName", new File(Server.getConfDir(),
                vaultConfig.getPrefix() + "-" + vaultConfig.getCapability() + "-" + vaultConfig.getInstanceId() + ".dat").getPath()));
        setMasterPassword(MasterPasswordProxy.class.getName(), null);
        addEncryptor(EncryptorImpl.class.getName(), null);
        setDefaultEncryptorCode(new EncryptorImpl().getCode());
    }
}
