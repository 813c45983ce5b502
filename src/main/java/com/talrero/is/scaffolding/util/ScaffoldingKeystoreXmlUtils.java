package com.talrero.is.scaffolding.util;

import com.talrero.is.scaffolding.config.KeystoreType;
import com.talrero.sc.security.keystoreaccessor.api.config.KeyStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.xml.DocHelper;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

/**
 * Utility methods for carrying out tasks involving keystore/truststore XML files 
 *
 */
public final class ScaffoldingKeystoreXmlUtils {
    public static final String SCAFFOLDING_STORES_DIR = "scaffoldingStores";

    private ScaffoldingKeystoreXmlUtils() {}

    /**
     * Retrieves the location of a keystore from a keystore XML file
     * 
     * @param configFile    absolute path to the keystore XML file
     * @param alias         keystore alias sought
     * @return              location of the keystore
     * @throws ServiceException
     */
    public static String getKeyStoreLocation(File configFile, String alias) throws ServiceException {
        final SecurityConfigParams configParams = readConfigFile(configFile);
        final KeyStoreConfig config = configParams.getKeyStoreConfig(alias);

        if(config != null) {
            return config.getLocation();
        }

        // An alias absent from the file yields an empty string, not null, so callers must test for
        // emptiness.
        return "";
    }

    /**
     * Retrieves the location of a truststore from a truststore XML file
     * 
     * @param configFile    absolute path to the truststore XML file
     * @param alias         truststore alias sought
     * @return              location of the truststore
     * @throws ServiceException
     */
    public static String getTrustStoreLocation(File configFile, String alias) throws ServiceException {
        final SecurityConfigParams configParams = readConfigFile(configFile);
        final TrustStoreConfig config = configParams.getTrustStoreConfig(alias);

        if(config != null) {
            return config.getLocation();
        }

        // An alias absent from the file yields an empty string, not null, as with keystores.
        return "";
    }

    /**
     * Retrieves the absolute path of the scaffolding locations for keystores/truststores 
     * 
     * @param alias     keystore/truststore alias
     * @param storeType keystore/truststore
     * @param format    store format, e.g. JKS or PKCS#12
     * @return          absolute path
     */
    public static Path getScaffoldingStorePath(String alias, KeystoreType storeType, String format) {
        final String storePrefix;
        final String fileExtension;
        switch(storeType) {
            case KEYSTORE:
                storePrefix = "ks_";
                break;

            case TRUSTSTORE:
                storePrefix = "ts_";
                break;

            default:
                throw new UnsupportedOperationException("Unknown store type " + storeType);
        }

        // Lower-casing first makes the format match case-insensitive, so "PKCS12" and "pkcs12"
        // both give ".p12".
        final String formatLower = format.toLowerCase();
        switch (formatLower) {
            case "pkcs":
                fileExtension = ".p12";
                break;

            case "pkcs12":
                fileExtension = ".p12";
                break;

            case "uber":
                fileExtension = ".ubr";
                break;

            default:
                // Any other format becomes its own lower-cased extension, for example "JKS" gives
                // ".jks".
                fileExtension = "." + formatLower;
        }
        
        // Resulting path is <transient config dir>/scaffoldingStores/<prefix><alias><ext>, for
        // example ks_myAlias.p12 for a PKCS12 keystore with alias "myAlias".
        return Path.of(Server.getResources().getTransientConfigDir().toString(), SCAFFOLDING_STORES_DIR, storePrefix + alias + fileExtension);
    }

    /**
     * Reads a keystore/truststore XML file and returns the configuration parameters
     * 
     * @param configFile    absolute path of the keystore/truststore XML file
     * @return              security configuration parameters
     * @throws ServiceException
     */
    public static SecurityConfigParams readConfigFile(File configFile) throws ServiceException {
        final XMLCoder coder = new XMLCoder(true);
        try {
            final Values completeConfig = coder.readFromFile(configFile);
            // The security parameters are held as an XML string under "securityConfigParams"
            // inside the coded file and are parsed a second time below.
            final String secConfigString = (String) completeConfig.get("securityConfigParams");

            // If the key is absent, secConfigString is null and this line throws
            // NullPointerException rather than ServiceException.
            return XmlParamsConverter.configFromXml(DocHelper.parse(secConfigString.getBytes()));
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }
}
