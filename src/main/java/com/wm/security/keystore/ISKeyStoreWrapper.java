/*
 * Loads one store's definition and password from an alias config file at construction, so the
 * getters afterwards only read final fields. The constructor parses the file with XMLCoder and
 * turns the XML string under "securityConfigParams" into SecurityConfigParams. It keeps the first
 * key store or trust store config, depending on the flag. The password then comes from the file
 * when it is non-empty, else from a password store lookup through ISKeyStoresHelper by the
 * config's name.
 */
package com.wm.security.keystore;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.StoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.xml.DocHelper;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A key store or trust store as its config file (&lt;alias&gt;_ks_config.xml or _ts_config.xml)
 * describes it: the store definition under "securityConfigParams", and its password: the file's
 * ("password") when it holds one, else the one in the password store.
 */
public class ISKeyStoreWrapper {

    private final StoreConfig config;
    private final WmSecureString password;
    private final boolean hsm;

    ISKeyStoreWrapper(String configFileName, boolean keyStore) throws ServerException {
        Values values;
        try {
            // A missing or unreadable file surfaces as a ServerException wrapping the IOException.
            values = new XMLCoder(true).readFromFile(new File(configFileName));
        } catch (IOException e) {
            throw new ServerException(e);
        }
        String xml = (String) values.get("securityConfigParams");
        if (xml == null) {
            throw new ServerException("No store definition in " + configFileName);
        }
        SecurityConfigParams params = XmlParamsConverter.configFromXml(DocHelper.parse(xml.getBytes(StandardCharsets.UTF_8)));
        // Only the first config the collection's iterator yields is kept; any further stores in
        // the same definition are ignored.
        StoreConfig c = keyStore ? first(params.getKeyStoreConfigs().values()) : first(params.getTrustStoreConfigs().values());
        if (c == null) {
            throw new ServerException("No " + (keyStore ? "keystore" : "truststore") + " in " + configFileName);
        }
        config = c;
        String filePassword = (String) values.get("password");
        // The stored password is fetched even when the file holds one; a failed or empty lookup
        // comes back as null rather than throwing.
        WmSecureString stored = keyStore ? ISKeyStoresHelper.getKeystorePassword(config.getName())
                : ISKeyStoresHelper.getTrustStorePassword(config.getName());
        // Precedence is a non-empty file password, then the stored one, then a secure string built
        // from null, so password is never a null reference.
        password = filePassword != null && !filePassword.isEmpty() ? new WmSecureString(filePassword)
                : stored != null ? stored : new WmSecureString((String) null);
        // Boolean.parseBoolean gives true only for "true" in any case, so an absent isHsm key
        // reads as false.
        hsm = Boolean.parseBoolean((String) values.get("isHsm"));
    }

    private static StoreConfig first(java.util.Collection<? extends StoreConfig> configs) {
        return configs.isEmpty() ? null : configs.iterator().next();
    }

    public StoreConfig getConfig() {
        return config;
    }

    public WmSecureString getPassword() {
        return password;
    }

    public String getProviderName() {
        return config.getProvider();
    }

    public boolean isHsm() {
        return hsm;
    }
}
