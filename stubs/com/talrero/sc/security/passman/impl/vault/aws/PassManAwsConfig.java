// Stand-in for the maker's password manager: configuration of a PassMan kept in an AWS vault.
package com.talrero.sc.security.passman.impl.vault.aws;

import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.vault.aws.config.VaultConfigAws;

/**
 * Names the AWS vault a PassMan would keep its secrets in. No data store for it can be had here,
 * so building a PassMan of it fails.
 */
public class PassManAwsConfig extends PassManConfig {

    private final VaultConfigAws vaultConfig;

    public PassManAwsConfig(VaultConfigAws vaultConfig) {
        this.vaultConfig = vaultConfig;
        setConfigName("aws");
    }

    public VaultConfigAws getVaultConfig() {
        return vaultConfig;
    }
}
