/*
 * Keeps one instance per workspace id. Each instance holds, per package, a map from variable key
 * to value, and each package's outbound password store. Variables are written through put,
 * putWithNewHandle or putFromPackageConfigFile, which create a package's map on first use. Secure
 * values pass through toValue on the anonymous GlobalVariables, whose getStore returns this
 * instance's store for the same package, so a package's store has to be in
 * packageOutboundPasswordStores for its secure values to reach it. The methods that read or change
 * variables synchronize on the instance, while the getters hand out the backing maps as they are.
 */
package com.wm.util;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.PackageOutboundPasswordStore;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The global variables of the packages of one workspace, by package and key. A secure
 * variable keeps a handle in its package's own password store.
 */
public class PackageVariables
{
    /**
     * The workspace id used when none is given, or when null is given.
     */
    private static final String ROOT = "root";

    /**
     * Shared across the JVM; an instance is created on first request and never removed here.
     */
    private static final Map<String, PackageVariables> instances = new ConcurrentHashMap<String, PackageVariables>();

    /**
     * The outer map is concurrent, but each package's inner TreeMap is not; it keeps keys sorted,
     * and the synchronized methods here serialize access to it.
     */
    private final Map<String, Map<String, GlobalVariables.GlobalVariableValue>> pkgGlobalVariables = new ConcurrentHashMap<String, Map<String, GlobalVariables.GlobalVariableValue>>();

    private final Map<String, PackageOutboundPasswordStore> packageOutboundPasswordStores = new ConcurrentHashMap<String, PackageOutboundPasswordStore>();

    private final GlobalVariables secureValues = new GlobalVariables()
    {
        // Points the shared GlobalVariables logic at this instance's store for the package, so
        // each workspace uses its own stores; it returns null when no store is registered.
        protected PasswordManager getStore(String packageName)
        {
            return packageOutboundPasswordStores.get(packageName);
        }
    };

    public static PackageVariables getInstance()
    {
        return getInstance(ROOT);
    }

    public static PackageVariables getInstance(String workspaceId)
    {
        // computeIfAbsent creates at most one instance per id, even when threads race.
        return instances.computeIfAbsent(workspaceId == null ? ROOT : workspaceId, id -> new PackageVariables());
    }

    public Map<String, Map<String, GlobalVariables.GlobalVariableValue>> getPkgGlobalVariables()
    {
        return pkgGlobalVariables;
    }

    public Map<String, PackageOutboundPasswordStore> getPackageOutboundPasswordStores()
    {
        return packageOutboundPasswordStores;
    }

    public void addEntryToPkgGlobalVariablesMap(String packageName)
    {
        // Does nothing if the package already has a map, so existing variables stay.
        pkgGlobalVariables.computeIfAbsent(packageName, p -> new TreeMap<String, GlobalVariables.GlobalVariableValue>());
    }

    private Map<String, GlobalVariables.GlobalVariableValue> variables(String packageName)
    {
        addEntryToPkgGlobalVariablesMap(packageName);
        return pkgGlobalVariables.get(packageName);
    }

    /** Stores the value; a secure one goes to the package's password store under its handle. */
    public synchronized void put(String packageName, String key, String value, boolean isSecure) throws PasswordManagerException
    {
        // The handle depends only on the package and the key, so putting the same secure key again
        // reuses its handle.
        variables(packageName).put(key, secureValues.toValue(packageName, createHandle(packageName, key), value, isSecure));
    }

    /**
     * Like put, but a secure value gets a handle of its own, so the password saved under the
     * handle in globalVariables.cnf stays as it is.
     */
    public synchronized void putWithNewHandle(String packageName, String key, String value, boolean isSecure) throws PasswordManagerException
    {
        // For package P and key k the handle is PASS_HANDLE_PREFIX + ".globalvariable.P.k."
        // followed by a newly generated UUID, so it differs on every call.
        String handle = createHandle(packageName, key) + "." + com.wm.util.text.UUID.generate();
        variables(packageName).put(key, secureValues.toValue(packageName, handle, value, isSecure));
    }

    /** Takes a value as saved in the package's globalVariables.cnf, a handle when secure. */
    public synchronized void putFromPackageConfigFile(String packageName, String key, String value, boolean isSecure)
    {
        // Makes no call to a password store, so it never throws PasswordManagerException and needs
        // no registered store.
        variables(packageName).put(key, new GlobalVariables.GlobalVariableValue(value, isSecure));
    }

    public synchronized GlobalVariables.GlobalVariableValue get(String packageName, String key)
    {
        // Unlike put, this does not create a package map; the null check is needed because
        // ConcurrentHashMap rejects null keys.
        Map<String, GlobalVariables.GlobalVariableValue> vars = packageName == null ? null : pkgGlobalVariables.get(packageName);
        return vars == null ? null : vars.get(key);
    }

    /** Removes the variable, and the password of a secure one. */
    public synchronized GlobalVariables.GlobalVariableValue remove(String packageName, String key) throws PasswordManagerException
    {
        Map<String, GlobalVariables.GlobalVariableValue> vars = pkgGlobalVariables.get(packageName);
        GlobalVariables.GlobalVariableValue value = vars == null ? null : vars.remove(key);
        PasswordManager store = packageOutboundPasswordStores.get(packageName);
        // The password is removed only when the removed value was secure and a store is
        // registered; the value passed to the store is the stored handle.
        if (value != null && value.isSecure() && store != null)
            store.removePassword(value.getValue());
        return value;
    }

    public synchronized void removeAll(String packageName) throws PasswordManagerException
    {
        Map<String, GlobalVariables.GlobalVariableValue> vars = pkgGlobalVariables.get(packageName);
        if (vars != null)
        {
            // Keys are copied to an array first because remove changes the map during the loop; a
            // failing store removal ends the loop and leaves the later keys in place.
            for (String key : vars.keySet().toArray(new String[0]))
                remove(packageName, key);
        }
    }

    public String createHandle(String packageName, String key)
    {
        return PackageOutboundPasswordStore.PASS_HANDLE_PREFIX + ".globalvariable." + packageName + "." + key;
    }

    /** The plain value of a package variable, from the package's password store when secure. */
    public String getDecryptedValue(String key, String packageName)
    {
        GlobalVariables.GlobalVariableValue value = get(packageName, key);
        // Not synchronized itself, though get is; decrypt receives a null store when the package
        // has none registered.
        return value == null ? null : GlobalVariables.decrypt(packageOutboundPasswordStores.get(packageName), value);
    }
}
