/*
 * Builds a PassManConfig whose data store, master password and encryptor are all proxy classes
 * bound to one vault alias, and writes such a config into a config directory. getVaultPassManConf
 * produces the config. savePassMan writes it as two files: configPassman.cnf as a properties file
 * first, then passman.cnf as IData XML. If the first write throws, passman.cnf is not written.
 */
package com.wm.app.b2b.server.vault;

import com.talrero.is.vault.passman.DataStoreProxy;
import com.talrero.is.vault.passman.EncryptorProxy;
import com.talrero.is.vault.passman.MasterPasswordProxy;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Map;
import java.util.Properties;

public class PassManBuilder {

    /**
     * Variant without a package, so the parameter map carries only the alias.
     */
    public static PassManConfig getVaultPassManConf(String configName, String alias) {
        return getVaultPassManConf(configName, null, alias);
    }

    public static PassManConfig getVaultPassManConf(String configName, String pkg, String alias) {
        PassManConfig conf = new PassManConfig();
        conf.setConfigName(configName);
        // The same alias serves as both the default and the sanity encryptor code, so both name
        // the one proxy encryptor added below.
        conf.setDefaultEncryptorCode(alias);
        conf.setSanityEncryptorCode(alias);
        Map<String, String> params;
        // Map.of rejects null keys and values, so a null alias throws NullPointerException here; a
        // null pkg is simply left out of the map.
        if (pkg != null) {
            params = Map.of(
                    "package", pkg,
                    "alias", alias
            );
        } else {
            params = Map.of(
                    "alias", alias
            );
        }
        // All three components receive the same immutable map, so they point at the same package
        // and alias.
        conf.setDataStore(DataStoreProxy.class.getCanonicalName(), params);
        conf.setMasterPassword(MasterPasswordProxy.class.getCanonicalName(), params);
        conf.addEncryptor(EncryptorProxy.class.getCanonicalName(), params);
        return conf;
    }

    public static void savePassMan(File configDir, PassManConfig conf) throws Exception {
        saveConfigPassManCnf(configDir, conf);
        savePassManCnf(configDir, conf);
    }

    private static void saveConfigPassManCnf(File configDir, PassManConfig conf) throws Exception {
        Properties props = new Properties();
        Map<String, String> dataStoreParams = conf.getDataStoreParams();
        // Properties rejects null values, so every parameter value and getter result written here
        // must be non-null. Each data-store parameter is prefixed; for example, alias becomes
        // outbound.password.store.field.alias.
        dataStoreParams.forEach((k, v) -> props.put("outbound.password.store.field." + k, v));
        props.put("MasterPasswordClass", conf.getMasterPasswordClass());
        Map<String, String> masterPasswordParams = conf.getMasterPasswordParams();
        masterPasswordParams.forEach((k, v) -> props.put("master.password.field." + k, v));
        props.put("default.encryptor", conf.getDefaultEncryptorCode());
        props.put("sanity.encryptor", conf.getSanityEncryptorCode());
        try (FileWriter writer = new FileWriter(configDir + "/" + "configPassman.cnf")) {
            String configName = conf.getConfigName();
            props.store(writer, "PassManConfigurator changes to use: " + configName);
        }
    }

    private static void savePassManCnf(File configDir, PassManConfig conf) throws Exception {
        File file = new File(configDir, "passman.cnf");
        try (FileOutputStream fos = new FileOutputStream(file)) {
            IDataXMLCoder coder = new IDataXMLCoder();
            // passman.cnf holds the whole config, converted to IData by OPMConfig and encoded as
            // XML; the output stream truncates any earlier file.
            IData data = OPMConfig.configToIData(conf);
            coder.encode(fos, data);
        }
    }
}
