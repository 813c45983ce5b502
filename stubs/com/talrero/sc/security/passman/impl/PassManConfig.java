// Stand-in for the maker's password manager: its configuration (data store, master password, encryptors).
package com.talrero.sc.security.passman.impl;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which classes a PassMan is built of, each with its parameters (bean properties): the data
 * store, the master password keeper and the encryptors, and the codes of the encryptors new
 * passwords and the sanity entry are stored with.
 */
public class PassManConfig {

    private String configName;
    private String dataStoreClass;
    private Map<String, String> dataStoreParams = new HashMap<String, String>();
    private String masterPasswordClass;
    private Map<String, String> masterPasswordParams = new HashMap<String, String>();
    private final Map<String, Map<String, String>> encryptors = new LinkedHashMap<String, Map<String, String>>();
    private String defaultEncryptorCode;
    private String sanityEncryptorCode;

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setDataStore(String className, Map params) {
        dataStoreClass = className;
        dataStoreParams = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }

    public String getDataStoreClass() {
        return dataStoreClass;
    }

    /** The data store's parameters; changes to the map change the configuration. */
    public Map<String, String> getDataStoreParams() {
        return dataStoreParams;
    }

    public void setMasterPassword(String className, Map params) {
        masterPasswordClass = className;
        masterPasswordParams = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
    }

    public String getMasterPasswordClass() {
        return masterPasswordClass;
    }

    public Map<String, String> getMasterPasswordParams() {
        return masterPasswordParams;
    }

    public void addEncryptor(String className, Map params) {
        encryptors.put(className, params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
    }

    public String[] listEncryptorClassNames() {
        return encryptors.keySet().toArray(new String[0]);
    }

    public Map<String, String> getEncryptorParams(String className) {
        return encryptors.get(className);
    }

    public String getDefaultEncryptorCode() {
        return defaultEncryptorCode;
    }

    public void setDefaultEncryptorCode(String code) {
        defaultEncryptorCode = code;
    }

    public String getSanityEncryptorCode() {
        return sanityEncryptorCode;
    }

    public void setSanityEncryptorCode(String code) {
        sanityEncryptorCode = code;
    }
}
