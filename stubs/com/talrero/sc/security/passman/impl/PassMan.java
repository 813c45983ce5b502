// Stand-in for the maker's password manager: outbound passwords kept encrypted under a master password.
package com.talrero.sc.security.passman.impl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.datastore.DataStore;
import com.talrero.sc.security.passman.encryption.Encryptor;
import com.talrero.sc.security.passman.masterpw.MasterPassword;

/**
 * Passwords by handle, each encrypted under the master password by one of the configured
 * encryptors and kept in the data store. A known entry (the sanity entry) tells whether the
 * master password still opens the store; internal entries hold the master password's expiry
 * interval (days) and when it was last changed.
 */
public class PassMan implements PasswordManager {

    static final String INTERNAL_PREFIX = "wm.passman.core.";
    static final String SANITY_HANDLE = INTERNAL_PREFIX + "sanityCheck";
    static final String SANITY_VALUE = "secuwityIsVewyVewyImpowtant";
    static final String EXPIRE_INTERVAL_HANDLE = INTERNAL_PREFIX + "expireInterval";
    static final String LAST_CHANGED_HANDLE = INTERNAL_PREFIX + "expireLastChangedDate";
    static final String NONE_CODE = "None";
    static final int DEFAULT_EXPIRE_DAYS = 90;
    /** Days before expiry from which the master password counts as expiring soon. */
    static final int EXPIRES_SOON_DAYS = 14;

    public static final int MPW_STATE_ACTIVE = 0;
    public static final int MPW_STATE_EXPIRED = 1;
    public static final int MPW_STATE_EXPIRING_SOON = 2;
    public static final int MPW_STATE_INVALID = 3;

    private final String id;
    private final DataStore _ds;
    private final MasterPassword _mpw;
    private final Map<String, Encryptor> _encryptors = new LinkedHashMap<String, Encryptor>();
    private final String defaultCode;
    private final String sanityCode;

    PassMan(String id, PassManConfig config) throws PasswordManagerException {
        this.id = id;
        _ds = (DataStore) build(config.getDataStoreClass(), config.getDataStoreParams());
        _mpw = (MasterPassword) build(config.getMasterPasswordClass(), config.getMasterPasswordParams());
        for (String cls : config.listEncryptorClassNames()) {
            Encryptor e = (Encryptor) build(cls, config.getEncryptorParams(cls));
            _encryptors.put(e.getCode(), e);
        }
        defaultCode = config.getDefaultEncryptorCode();
        sanityCode = config.getSanityEncryptorCode() != null ? config.getSanityEncryptorCode() : defaultCode;
        if (_ds.retrieve(SANITY_HANDLE) == null) {
            _ds.store(SANITY_HANDLE, encryptor(sanityCode).encrypt(new WmSecureString(SANITY_VALUE), _mpw.retrieve()));
        }
        if (_ds.retrieve(EXPIRE_INTERVAL_HANDLE) == null) {
            _ds.store(EXPIRE_INTERVAL_HANDLE, new PasswordWrapper(String.valueOf(DEFAULT_EXPIRE_DAYS), NONE_CODE));
            _ds.store(LAST_CHANGED_HANDLE, new PasswordWrapper(String.valueOf(System.currentTimeMillis()), NONE_CODE));
        }
    }

    /** Makes an instance of a configured class and sets its parameters as bean properties. */
    private static Object build(String className, Map<String, String> params) throws PasswordManagerException {
        if (className == null) {
            throw new PasswordManagerException("Password manager configuration names no class");
        }
        try {
            Object o = Class.forName(className).getDeclaredConstructor().newInstance();
            if (params != null) {
                // "alias" last: a vault proxy resolves its alias within the package set before it
                List<String> keys = new ArrayList<String>(params.keySet());
                if (keys.remove("alias")) {
                    keys.add("alias");
                }
                for (String k : keys) {
                    setProperty(o, k, params.get(k));
                }
            }
            return o;
        } catch (PasswordManagerException e) {
            throw e;
        } catch (Exception e) {
            throw new PasswordManagerException("Cannot set up " + className + ": " + e, e);
        }
    }

    private static void setProperty(Object o, String key, Object value) throws Exception {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : o.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                Class<?> t = m.getParameterTypes()[0];
                m.invoke(o, t == int.class ? Integer.valueOf(String.valueOf(value)) : value);
                return;
            }
        }
    }

    private Encryptor encryptor(String code) throws PasswordManagerException {
        Encryptor e = _encryptors.get(code == null ? defaultCode : code);
        if (e == null) {
            throw new PasswordManagerException("No encryptor with code " + code + " in password manager " + id);
        }
        return e;
    }

    private static boolean isInternal(String handle) {
        return handle.startsWith(INTERNAL_PREFIX);
    }

    // ---- passwords

    public boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        return storePassword(handle, password, null);
    }

    public boolean storePassword(String handle, WmSecureString password, String code) throws PasswordManagerException {
        Encryptor e = encryptor(code);
        if (!e.isUseAllowed()) {
            throw new PasswordManagerException("Encryptor " + e.getCode() + " may not be used");
        }
        _ds.store(handle, e.encrypt(password == null ? new WmSecureString("") : password, _mpw.retrieve()));
        return true;
    }

    public WmSecureString retrievePassword(String handle) {
        PasswordWrapper w = _ds.retrieve(handle);
        if (w == null) {
            return null;
        }
        return encryptor(w.getEncryptionCode()).decrypt(w, _mpw.retrieve());
    }

    public String retrieveEncryptionCode(String handle) {
        PasswordWrapper w = _ds.retrieve(handle);
        return w == null ? null : w.getEncryptionCode();
    }

    public boolean removePassword(String handle) throws PasswordManagerException {
        return _ds.remove(handle) != null;
    }

    public boolean handleInUse(String handle) {
        try {
            return _ds.retrieve(handle) != null;
        } catch (PasswordManagerException e) {
            return false;
        }
    }

    /** The handles of stored passwords (internal entries left out). */
    public String[] listHandles() {
        List<String> out = new ArrayList<String>();
        for (String h : _ds.listHandles()) {
            if (!isInternal(h)) {
                out.add(h);
            }
        }
        return out.toArray(new String[0]);
    }

    public String[] listHandles(String prefix) {
        List<String> out = new ArrayList<String>();
        for (String h : listHandles()) {
            if (prefix == null || h.startsWith(prefix)) {
                out.add(h);
            }
        }
        return out.toArray(new String[0]);
    }

    public String[] listInternalHandles() {
        List<String> out = new ArrayList<String>();
        for (String h : _ds.listHandles()) {
            if (isInternal(h)) {
                out.add(h);
            }
        }
        return out.toArray(new String[0]);
    }

    public String[] listEncryptors() {
        return _encryptors.keySet().toArray(new String[0]);
    }

    /**
     * Drops every stored password and sets the sanity entry up again under the current master
     * password: what is left when the old master password is lost. Returns how many were dropped.
     */
    public int resetAllPasswords() throws PasswordManagerException {
        String[] handles = listHandles();
        _ds.beginTransaction();
        try {
            for (String h : handles) {
                _ds.remove(h);
            }
            _ds.store(SANITY_HANDLE, encryptor(sanityCode).encrypt(new WmSecureString(SANITY_VALUE), _mpw.retrieve()));
            _ds.commitTransaction();
        } catch (RuntimeException e) {
            _ds.rollbackTransaction();
            throw e;
        }
        return handles.length;
    }

    // ---- master password

    public MasterPassword getMasterPasswordStore() {
        return _mpw;
    }

    public boolean verifyMasterPassword(WmSecureString password) {
        return password != null && password.equals(_mpw.retrieve());
    }

    /** True when the master password opens the store (the sanity entry decrypts to its value). */
    public boolean sanityCheck() {
        try {
            PasswordWrapper w = _ds.retrieve(SANITY_HANDLE);
            return w != null && SANITY_VALUE.equals(encryptor(w.getEncryptionCode()).decrypt(w, _mpw.retrieve()).toString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Makes newPw the master password: every stored password is encrypted again under it.
     * Returns the number of passwords encrypted again.
     */
    public synchronized int updateMasterPassword(WmSecureString oldPw, WmSecureString newPw) throws PasswordManagerException {
        WmSecureString current = _mpw.retrieve();
        if (oldPw == null || !oldPw.equals(current)) {
            throw new PasswordManagerException("The current master password given is not correct");
        }
        if (newPw == null || newPw.length() == 0 || !_mpw.validateNewMaster(newPw)) {
            throw new PasswordManagerException("The new master password may not be used");
        }
        int count = 0;
        _ds.beginTransaction();
        try {
            for (String h : _ds.listHandles()) {
                PasswordWrapper w = _ds.retrieve(h);
                if (w == null || NONE_CODE.equals(w.getEncryptionCode())) {
                    continue;
                }
                Encryptor e = encryptor(w.getEncryptionCode());
                _ds.store(h, e.encrypt(e.decrypt(w, current), newPw));
                if (!isInternal(h)) {
                    count++;
                }
            }
            _ds.store(LAST_CHANGED_HANDLE, new PasswordWrapper(String.valueOf(System.currentTimeMillis()), NONE_CODE));
            _mpw.store(newPw);
            _ds.commitTransaction();
        } catch (RuntimeException e) {
            _ds.rollbackTransaction();
            throw e;
        }
        return count;
    }

    /** Days the master password is good for after a change; 0 means it does not expire. */
    public int getMasterExpirationInterval() throws PasswordManagerException {
        PasswordWrapper w = _ds.retrieve(EXPIRE_INTERVAL_HANDLE);
        return w == null ? DEFAULT_EXPIRE_DAYS : Integer.parseInt(w.getPassword());
    }

    public void setMasterExpirationInterval(int days) throws PasswordManagerException {
        _ds.store(EXPIRE_INTERVAL_HANDLE, new PasswordWrapper(String.valueOf(days), NONE_CODE));
    }

    public Date getMasterLastChangedDate() {
        PasswordWrapper w = _ds.retrieve(LAST_CHANGED_HANDLE);
        return w == null ? null : new Date(Long.parseLong(w.getPassword()));
    }

    /** When the master password expires; null when it does not. */
    public Date getMasterExpirationDate() {
        int days = getMasterExpirationInterval();
        Date changed = getMasterLastChangedDate();
        if (days <= 0 || changed == null) {
            return null;
        }
        return new Date(changed.getTime() + days * 86400000L);
    }

    /** Whole days until the master password expires (negative once it has); MAX_VALUE if never. */
    public int daysToMasterExpiration() {
        Date exp = getMasterExpirationDate();
        if (exp == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floorDiv(exp.getTime() - System.currentTimeMillis() + 86399999L, 86400000L);
    }

    public int getMasterPasswordState() {
        if (!sanityCheck()) {
            return MPW_STATE_INVALID;
        }
        if (getMasterExpirationDate() == null) {
            return MPW_STATE_ACTIVE;
        }
        int days = daysToMasterExpiration();
        if (days < 0) {
            return MPW_STATE_EXPIRED;
        }
        return days <= EXPIRES_SOON_DAYS ? MPW_STATE_EXPIRING_SOON : MPW_STATE_ACTIVE;
    }
}
