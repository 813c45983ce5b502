package com.talrero.is.dynamicvariables;

import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.app.b2b.server.ldap.LGroup;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

public final class DynamicVariablesUtils {

    /**
     * Both maps are static HashMaps with no locking and are shared across the server.
     */
    private static final Map<String, String> acdlToDynamicVariablesMap = new HashMap<>();
    private static final Map<String, Map<String, String>> propertyNameMappings = new HashMap<>();

    private DynamicVariablesUtils() {
        // Private constructor to hide the implicit public one
    }

    /**
     * Utility method to add a mapping between an ACDL asset type and the Dynamic Variables type used for replacement.
     *
     * @param deployerType Deployer asset type name
     * @param dynamicVariablesType Dynamic Variables type name
     */
    public static void addACDLToDynamicVariablesMap(String deployerType, String dynamicVariablesType) {
        acdlToDynamicVariablesMap.put(deployerType, dynamicVariablesType);
    }

    /**
     * Utility method to check if a type is supported by Dynamic Variables replacement.
     *
     * @param deployerAssetType Deployer asset type name
     * @return true if Dynamic Variables replacement is supported on this type, false if not supported
     */
    public static boolean dynamicVariablesSupported(String deployerAssetType) {
        return acdlToDynamicVariablesMap.containsKey(deployerAssetType);
    }

    /**
     * Method responsible for the conversion from deployer asset type to dynamic variables asset type.
     *
     * @param deployerAssetType
     *
     * @return corresponding DynamicVariableType for provided deployerAssetType, or the argument if no mapping is found
     * @throws DynamicVariablesException
     */
    public static String getDynamicVariablesAssetType(String deployerAssetType) throws DynamicVariablesException {
        // An empty mapping triggers delayed initialisation, which is expected to fill it before
        // the lookup below.
        if (acdlToDynamicVariablesMap.isEmpty()) {
            DynamicVariablesManager.delayedInit(Server.getResources());
        }
        // Unknown types map to themselves, so the result is never null for a non-null argument.
        return acdlToDynamicVariablesMap.getOrDefault(deployerAssetType, deployerAssetType);
    }

    /**
     * Utility method to add a mapping between the name of the properties used by the deployer and IData.
     *
     * @param deployerAssetType Deployer asset type name
     * @param propertyMappings Map with pairs of {dynamicVariables property name, deployer property name}
     */
    public static void addPropertyMappings(String deployerAssetType, Map<String, String> propertyMappings) {
        propertyNameMappings.put(deployerAssetType, propertyMappings);
    }

    /**
     * Utility method to return the property mappings if there are any for the asset type.
     *
     * @param deployerAssetType Deployer asset type name
     * @return Map with pairs of {dynamicVariables property name, deployer property name} or null
     */
    public static Map<String, String> getPropertyMappings(String deployerAssetType) {
        return propertyNameMappings.get(deployerAssetType);
    }

    /**
     * Utility method to put a value into a Properties object if it's not null.
     *
     * @param p Properties object
     * @param name Property name
     * @param value Property value
     */
    public static void putIfNotNull(Properties p, String name, Object value) {
        if (value != null) {
            p.put(name, value);
        }
    }

    public static void addGroup(String group, Consumer<Group> setter) {

        // A null or empty name, or no setter, does nothing.
        if (group == null || group.isEmpty() || setter == null) {
            return;
        }

        // decide which group type we need to create
        if (group.toLowerCase().contains(DynamicVariablesConstants.LDAP_PREFIX)) {
            setter.accept(new LGroup(group.substring(
                    group.toLowerCase().indexOf(DynamicVariablesConstants.LDAP_PREFIX) + DynamicVariablesConstants.LDAP_PREFIX.length()), ""));
        } else if (group.toLowerCase().contains(DynamicVariablesConstants.CDS_PREFIX)) {
            setter.accept(new CDSGroup(
                    group.substring(group.toLowerCase().indexOf(DynamicVariablesConstants.CDS_PREFIX) + DynamicVariablesConstants.CDS_PREFIX.length())));
        } else if (group.toLowerCase().contains(DynamicVariablesConstants.LOCAL_PREFIX)) {
            setter.accept(new Group(group.substring(
                    group.toLowerCase().indexOf(DynamicVariablesConstants.LOCAL_PREFIX) + DynamicVariablesConstants.LOCAL_PREFIX.length())));
        } else {
            // With no prefix the whole string becomes a local group name.
            setter.accept(new Group(group));
        }
    }

    public static String decrypt(String passValue) throws DynamicVariablesConfigException {
        try {
            DynamicVariablesEncryptor encryptor = DynamicVariablesEncryptor.instance();
            // Values that are not encrypted are returned unchanged.
            if (encryptor.isEncrypted(passValue)) {
                passValue = encryptor.decryptData(passValue);
            }
        } catch (DynamicVariablesEncryptionException e) {
            throw new DynamicVariablesConfigException(e);
        }
        return passValue;
    }

    public static String retrievePassword(String handle) {
        String returnPass = null;
        try {
            WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
            if (secPw != null) {
                returnPass = secPw.toString();
            }
        } catch (PasswordManagerException pme) {
            JournalLogger.logError(90,
                    134,
                    handle,
                    pme);
        }
        return returnPass;
    }
}
