/*
 * Resolves configuration values once, at class load, into public constants. Each key is looked up
 * first as a file of the same name in a secrets directory, then from the environment or system
 * properties, and encrypted values are decrypted.
 */
package com.talrero.wmio.commons.util;

import com.wm.util.CipherUtil;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;

public class ISApplicationProperties {

    /**
     * Must stay declared above the constants, because static fields initialize in textual order
     * and every getValue call reads this path. The directory comes from SECRET_PATH when that
     * variable is set.
     */
    private static final String secretPath = System.getenv("SECRET_PATH") != null ? System.getenv("SECRET_PATH") : "/etc/secrets/";

    public static final String TENANT_ID = getValue("TENANT_ID");
    public static final String ENV_GIT_KEYS_DIR = getValue("GIT_KEYS_DIR");
    public static final String ENV_GIT_HOST_NAME = getValue("GIT_HOST");
    public static final String ENV_GIT_USER_NAME = getValue("GIT_USER_NAME");
    public static final String ENV_GIT_ORG_NAME = getValue("GIT_ORGANIZATION_NAME");
    public static final String ENV_GIT_PORT = getValue("GIT_PORT");
    public static final String ENV_ADD_REPO_PREFIX = getValue("GIT_REPO_ADD_PREFIX");

    public static final String ENV_GIT_PASSWORD = getValue("GIT_PASSWORD");

    public static final String HOSTNAME = getValue("HOSTNAME");

    public static final String ENV_DRT_SERVICE_AND_PORT = getValue("DRT_SERVICE_AND_PORT");
    public static final String ENV_CRT_SERVICE_AND_PORT = getValue("CRT_SERVICE_AND_PORT");

    public static final String ENV_NAME = getValue("ENV_NAME");

    private static String getValue(String key) {
        return getValue(key, null);
    }

    /*
     * Reads the value from the secret file first, then from the environment
     * variable, then from the system property. Encrypted values are decrypted.
     */
    private static String getValue(final String key, final String defaultValue) {
        String value = readK8SSecretFile(key);
        if (StringUtils.isBlank(value)) {
            value = loadPropertyAsString(key);
        }

        // If decryption fails, the warning is logged and the still-encrypted value is returned
        // unchanged.
        if (value != null && CipherUtil.isEncrypted(value)) {
            try {
                value = CipherUtil.decrypt(value);
            } catch (Exception e) {
                JournalLogger.logWarning(9999, 21, key + " is encrypted, but could not decrypt it", e);
            }
        }
        // A missing value yields defaultValue, which is null for every constant here.
        return value != null ? value : defaultValue;
    }

    private static String readK8SSecretFile(String key) {
        File secretFile = new File(secretPath, key);
        String value = null;
        try {
            if (!secretFile.exists())
                return null;
            // The file contents are used whole, decoded with the platform default charset and
            // keeping any trailing newline; a blank file falls through to the environment.
            value = new String(Files.readAllBytes(secretFile.toPath()));
        } catch (IOException e) {
            JournalLogger.logWarning(9999, 21, "Could not read file at " + secretPath + key, e);
        }

        return value;
    }

    private static String loadPropertyAsString(String key) {
        String valueStr = System.getenv(key);

        // An environment variable that is set but blank gives way to the system property of the
        // same name.
        if (StringUtils.isBlank(valueStr)) {
            valueStr = System.getProperty(key);
        }
        return valueStr;
    }

}
