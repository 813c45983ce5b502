/*
 * Implements the password store on top of the connection that AbstractProxy holds, treating each
 * handle as a subkey of the connection's secret. The sanity-check handle and the internal handles
 * are answered locally. When the connection's secrets cache is enabled and a cache manager exists,
 * reads go through the package-and-alias cache and writes update it, each under a lock on the
 * cache object. Every failure is logged and rethrown as a DataStorageException with its own
 * message code.
 */
package com.talrero.is.vault.passman;

import com.talrero.is.vault.logging.VaultExceptionMessageBundle;
import com.talrero.is.vault.logging.VaultLogUtil;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.datastore.DataStorageException;
import com.talrero.sc.security.passman.datastore.DataStore;
import com.wm.app.b2b.server.Server;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

public class DataStoreProxy extends AbstractProxy implements DataStore {

    /**
     * Marks wrappers for internal handles; values from the vault carry the connection alias as
     * their code instead.
     */
    public static final String NOOP_ENC_CODE = "None";
    private static final Map<String, String> INTERNAL_HANDLES = new HashMap<>();

    static {

        // Fixed once at class load, so the last-changed date is the load time in milliseconds and
        // changes with every reload of the class.
        INTERNAL_HANDLES.put("wm.passman.core.expireInterval", String.valueOf(90));
        INTERNAL_HANDLES.put("wm.passman.core.expireLastChangedDate",
                String.valueOf(System.currentTimeMillis()));
    }

    public PasswordWrapper retrieve(String inHandle) throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: Retrieve called for handle: " + inHandle);
        final String secretValue;
        try {
            // Answered without reading the vault, but connection() must still be set, or the call
            // fails with code "9".
            if ("wm.passman.core.sanityCheck".equals(inHandle)) {
                // handle is for decrypt sanity check
                var sanityCheckPw = "secuwityIsVewyVewyImpowtant";
                return new PasswordWrapper(sanityCheckPw, connection().alias());
            } else if (INTERNAL_HANDLES.containsKey(inHandle)) {
                String value = INTERNAL_HANDLES.get(inHandle);
                return new PasswordWrapper(value, NOOP_ENC_CODE);
            }
            if (connection().secretsCache().enabled()) {
                // try cache
                var optional = CacheUtil.getCache(pkg(), connection());
                if (optional.isPresent()) {
                    var cache = optional.get();
                    // Holding the lock across lookup, vault read and put means that concurrent
                    // misses for one handle load it from the vault only once.
                    synchronized (cache) {
                        var element = cache.get(inHandle);
                        if (element != null) {
                            var objectValue = element.getObjectValue();
                            // An element holding null yields null here, so the method returns null
                            // without a vault call.
                            secretValue = objectValue != null ? objectValue.toString() : null;
                        } else {
                            secretValue = connection().operations().getSecretSubkey(inHandle);
                            // A null result from the vault is cached as well, so later retrieves
                            // return null from the cache until the entry expires or is replaced by
                            // a store.
                            cache.put(new Element(inHandle, secretValue));
                        }
                    }
                } else {
                    secretValue = connection().operations().getSecretSubkey(inHandle);
                }
            } else {
                secretValue = connection().operations().getSecretSubkey(inHandle);
            }

            // A missing secret returns null rather than throwing.
            if (secretValue == null) {
                VaultLogUtil.trace("DataStoreProxy: retrieve for handle: " + inHandle + ", lookup returned null");
                return null;
            }
            // Values stored encrypted (as the configuration variables move them) are decrypted
            // before return, as the vault delegate reads them.
            if (connection().operations().isEncrypted(secretValue)) {
                return new PasswordWrapper(connection().operations().decrypt(secretValue), connection().alias());
            }
            return new PasswordWrapper(secretValue, connection().alias());
        } catch (Exception e) {
            Server.logError(e);
            throw new DataStorageException("9", VaultExceptionMessageBundle.class.getName(),
                    new Object[]{e.getMessage()}, this.getClass().getClassLoader());
        }

    }

    public void store(String inHandle, PasswordWrapper inWrapper) throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: Store called for handle: " + inHandle);
        try {
            // Writes to the sanity-check and internal handles are dropped without error.
            if ("wm.passman.core.sanityCheck".equals(inHandle) || INTERNAL_HANDLES.containsKey(inHandle)) {
                return;
            }

            // plain text
            var secretValue = inWrapper.getPassword();
            // The vault is written first, so a failed write leaves the cache as it was.
            connection().operations().setSecretSubkey(inHandle, secretValue);

            if (connection().secretsCache().enabled()) {
                var optional = CacheUtil.getCache(pkg(), connection());
                if (optional.isPresent()) {
                    var cache = optional.get();
                    synchronized (cache) {
                        // The plain value given by the caller is what the cache holds afterwards.
                        var element = cache.get(inHandle);
                        if (element != null) {
                            cache.remove(element);
                        }
                        cache.put(new Element(inHandle, secretValue));
                    }
                }
            }
        } catch (Exception e) {
            Server.logError(e);
            throw new DataStorageException("8", VaultExceptionMessageBundle.class.getName(),
                    new Object[]{e.getMessage()}, this.getClass().getClassLoader());
        }
    }

    public PasswordWrapper remove(String inHandle) throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: Remove called for handle: " + inHandle);
        try {
            // Reads the current value first; this may load it into the cache just before it is
            // evicted. The result, possibly null, is returned to the caller.
            var value = retrieve(inHandle);
            if (connection().secretsCache().enabled()) {
                var optional = CacheUtil.getCache(pkg(), connection());
                if (optional.isPresent()) {
                    var cache = optional.get();
                    synchronized (cache) {
                        var element = cache.get(inHandle);
                        if (element != null) {
                            cache.remove(inHandle);
                        }
                    }
                }
            }
            // The cache entry is evicted before the vault call, so if the vault removal fails the
            // next retrieve reads the vault again.
            connection().operations().removeSecretSubkey(inHandle);
            return value;
        } catch (Exception e) {
            Server.logError(e);
            throw new DataStorageException("10", VaultExceptionMessageBundle.class.getName(),
                    new Object[]{e.getMessage()}, this.getClass().getClassLoader());
        }
    }

    public String[] listHandles() throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: listHandles called");
        try {
            Map<String, String> secret = connection().operations().getSecret();
            // No secret at all lists as an empty array; internal handles are never listed.
            if (secret == null) {
                VaultLogUtil.trace("DataStoreProxy: getSecret() returned null");
                return new String[0];
            }
            return secret.keySet().toArray(String[]::new);
        } catch (Exception e) {
            Server.logError(e);
            throw new DataStorageException("7", VaultExceptionMessageBundle.class.getName(),
                    new Object[]{e.getMessage()}, this.getClass().getClassLoader());
        }
    }

    public String getAlias() throws Exception {

        var alias = connection().alias();
        VaultLogUtil.trace("DataStoreProxy:getAlias returned: " + alias);
        return alias;
    }

    /**
     * The transaction methods only trace, since each store and remove takes effect at once; a
     * rollback undoes nothing.
     */
    public void beginTransaction() throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: beginTransaction");
    }

    public void commitTransaction() throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: commitTransaction");
    }

    public void rollbackTransaction() throws DataStorageException {

        VaultLogUtil.trace("DataStoreProxy: rollbackTransaction");
    }
}
