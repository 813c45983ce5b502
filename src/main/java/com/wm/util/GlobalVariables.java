/*
 * Keeps variables sorted by key in a TreeMap behind one lock. put sends a secure value to the
 * outbound password store and keeps only its handle, and putFromFile takes values already in that
 * form. remove and getDecryptedValue reach back into the store by that handle. getInstance creates
 * the shared instance lazily, and after shutdown the next call starts with an empty one.
 */
package com.wm.util;

import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.OutboundPasswordStore;
import com.wm.util.security.WmSecureString;

import java.util.Map;
import java.util.TreeMap;

/**
 * The server's global variables by key. A secure variable keeps only a password handle; its
 * value lives in the outbound password store under that handle.
 */
public class GlobalVariables
{
    /**
     * A handle is the store's admin prefix, then this infix, then the key, so for key "dbPass" it
     * ends in ".globalvariable.dbPass".
     */
    private static final String HANDLE_INFIX = ".globalvariable.";

    private static GlobalVariables instance = null;

    private final Map<String, GlobalVariableValue> variables = new TreeMap<String, GlobalVariableValue>();

    public static synchronized GlobalVariables getInstance()
    {
        if (instance == null)
            instance = new GlobalVariables();
        return instance;
    }

    public static synchronized void shutdown()
    {
        instance = null;
    }

    /** The value of a variable: plain text, or the password handle of a secure one. */
    public static class GlobalVariableValue
    {
        private final String value;
        private final boolean secure;

        public GlobalVariableValue(String value, boolean secure)
        {
            this.value = value;
            this.secure = secure;
        }

        public String getValue()
        {
            return value;
        }

        public boolean isSecure()
        {
            return secure;
        }
    }

    /**
     * The package name is ignored here; being protected, the method can be overridden to pick
     * another store.
     */
    protected PasswordManager getStore(String packageName)
    {
        return OutboundPasswordStore.getStore();
    }

    /** Stores the value; a secure one goes to the password store under the key's handle. */
    public synchronized void put(String key, String value, boolean isSecure) throws PasswordManagerException
    {
        // For a secure value the password is stored before the map changes, so if storing fails
        // the previous value stays in place.
        variables.put(key, toValue(null, createHandle(key), value, isSecure));
    }

    /** Takes a value as saved in globalVariables.cnf, where a secure value is already a handle. */
    public synchronized void putFromFile(String key, String value, boolean isSecure)
    {
        variables.put(key, new GlobalVariableValue(value, isSecure));
    }

    GlobalVariableValue toValue(String packageName, String handle, String value, boolean isSecure) throws PasswordManagerException
    {
        if (!isSecure)
            return new GlobalVariableValue(value, false);
        // A null value is stored as an empty password, so it later comes back as "" rather than
        // null.
        getStore(packageName).storePassword(handle, new WmSecureString(value == null ? "" : value));
        return new GlobalVariableValue(handle, true);
    }

    public synchronized GlobalVariableValue get(String key)
    {
        return variables.get(key);
    }

    /** Removes the variable, and the password of a secure one. */
    public synchronized GlobalVariableValue remove(String key) throws PasswordManagerException
    {
        GlobalVariableValue value = variables.remove(key);
        // The map entry is already gone when the store call runs, so a store failure leaves the
        // variable removed but its password kept.
        if (value != null && value.isSecure())
            getStore(null).removePassword(value.getValue());
        return value;
    }

    public synchronized void removeAll() throws PasswordManagerException
    {
        // listKeys returns a new array, so removing entries does not disturb this loop; a store
        // failure stops the loop with the remaining keys still present.
        for (String key : listKeys())
            remove(key);
    }

    public synchronized String[] listKeys()
    {
        return variables.keySet().toArray(new String[0]);
    }

    public synchronized boolean keyExists(String key)
    {
        return variables.containsKey(key);
    }

    public String createHandle(String key) throws PasswordManagerException
    {
        return getStore(null).adminHandlePrefix() + HANDLE_INFIX + key;
    }

    /** The plain value of a secure variable from the password store. */
    public String getDecryptedValue(String key)
    {
        GlobalVariableValue value = get(key);
        // A plain variable's value comes back as it is, and an unknown key gives null.
        return value == null ? null : decrypt(getStore(null), value);
    }

    static String decrypt(PasswordManager store, GlobalVariableValue value)
    {
        if (!value.isSecure())
            return value.getValue();
        try
        {
            WmSecureString pw = store.retrievePassword(value.getValue());
            return pw == null ? null : pw.toString();
        }
        catch (PasswordManagerException e)
        {
            // Store failures become an unchecked IllegalStateException, so callers do not have to
            // declare PasswordManagerException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
