/*
 * Holds the settings of one JDBC connection pool and moves them between this object and IData
 * maps: setFromData reads keys, and getAsData writes them back with the password replaced by its
 * handle. Passwords are kept in the PasswordManager given through setPasswordManager, under a
 * handle built from the pool alias, so that manager must be set before setFromData, setPassword or
 * getPassword for passwords to be stored or resolved. getURLWithParams builds the connection URL
 * in stages: removeCustomParams strips the ReAuthenticateUser parameter, getUrlWithSSLParams adds
 * keystore-based SSL settings for jdbc:wm URLs, and the spy and snoop strings are appended last.
 * URL stripping and re-authentication parsing each cache their result for the last URL seen.
 */
package com.wm.app.jdbc;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;
import com.wm.util.text.Strings;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class JDBCConnPoolConfig implements IJDBCConnPoolConfig {

    private String _alias = null;
    private int _minConns = 0;
    private int _maxConns = 10;
    /**
     * Default idle timeout is 60000 milliseconds, that is 60 seconds, as read back by
     * getIdleTimeout.
     */
    private int _expireTime = 60000;
    private String _dbURL = null;
    private String _userid = null;
    /**
     * Plain password cached in memory; getAsData never exports it, and getPassword fills it lazily
     * from _pswdHandle when it is still null.
     */
    private String _pswd = null;
    /**
     * Key under which the password is stored in _pwMgr; this, not the password, is what getAsData
     * writes out.
     */
    private String _pswdHandle = null;
    private String _driverAlias = null;
    private String _description = null;
    private String _spyParms = null;
    private String _snoopParms = null;
    private boolean _spyEnabled = false;
    private boolean _snoopEnabled = false;
    private int _poolThreshold = 0;
    private int _waitingThread = 0;

    /**
     * Value read from the URL's ReAuthenticateUser parameter: null until a parse succeeds, and
     * empty when the URL was parsed but has no such user.
     */
    private String reAuthenticationUser = null;
    /**
     * prevURL and urlWithoutCustomParams form a single-entry cache for removeCustomParams, keyed
     * on the exact input URL string.
     */
    private String prevURL = null;
    /**
     * URL that parseReAuthenticationUser last parsed; getReAuthenticationUser parses again when
     * _dbURL differs from it.
     */
    private String reAuthPrevURL = null;
    private String urlWithoutCustomParams = null;
    /**
     * Lower-cased once so URL parameter names can be matched case-insensitively against
     * lower-cased URLs.
     */
    private static final String REAUTHENTICATE_USER_LOWER = "ReAuthenticateUser".toLowerCase();

    private boolean sslEnabled = false;
    private String keystoreAlias = null;
    private String keyAlias = null;
    private String truststoreAlias = null;
    private String tlsVersion = null;
    /**
     * Recomputed from the jdbc:wm prefix whenever a non-null URL is set; SSL URL parameters and
     * validate's SSL checks apply only while it is true.
     */
    private boolean usingDataDirect = false;

    /**
     * Transient, so Java serialization does not carry it; while it is null, password storing,
     * removal and handle resolution do nothing or return null.
     */
    private transient PasswordManager _pwMgr = null;

    /**
     * Key names shared by setFromData and getAsData, so a map written by getAsData can be read
     * back by setFromData.
     */
    private static final String ALIAS       = "alias";
    private static final String MINCONNS    = "minConns";
    private static final String MAXCONNS    = "maxConns";
    private static final String EXPIRETIME  = "expireTime";
    private static final String DBURL       = "dbURL";
    private static final String USERID      = "userid";
    private static final String PSWD        = "pswd";
    private static final String PSWD_HANDLE = "pswdHandle";
    private static final String DRIVERALIAS = "driverAlias";
    private static final String DESCRIPTION = "description";
    private static final String SPYPARMS = "spyparms";
    private static final String SPYENABLED ="spyenabled";
    private static final String SNOOPPARMS = "snoopparms";
    private static final String SNOOPENABLED = "snoopenabled";
    private static final String POOLTHRESHOLD = "poolThreshold";
    private static final String WAITINGTHREAD = "waitingThread";

    private static final String USE_SSL = "useSSL";
    private static final String KEYSTORE_ALIAS = "keystoreAlias";
    private static final String KEY_ALIAS = "keyAlias";
    private static final String TRUSTSTORE_ALIAS = "truststoreAlias";
    private static final String TLS_VERSION = "tlsVersion";

    /**
     * Prefixes of URL parameters, each including its '=', which getUrlWithSSLParams appends
     * directly before the value.
     */
    private static final String ENC_METHOD = "EncryptionMethod=";
    private static final String CRYPTO_PROTO_VER = "CryptoProtocolVersion=";
    private static final String TRUSTSTORE_PATH = "Truststore=";
    private static final String TRUSTSTORE_PWD = "TruststorePassword=";
    private static final String KEYSTORE_PATH = "Keystore=";
    private static final String KEYSTORE_PWD = "KeystorePassword=";
    private static final String KEY_PWD = "KeyPassword=";
    private static final String DD_URL_PREFIX = "jdbc:wm";
    /**
     * Placed between the manager's admin handle prefix and the pool alias to form local pool
     * password handles.
     */
    private static final String LOCAL_HANDLE_INFIX = ".jdbc.";
    /**
     * Server property names whose values are the fallback spy and snoop parameter strings used
     * when none are given.
     */
    private static final String WATT_PARM_SPY_DEFAULT = "watt.server.jdbc.datadirect.spy.default";
    private static final String WATT_PARM_SNOOP_DEFAULT = "watt.server.jdbc.datadirect.snoop.default";

    /**
     * Sets the password manager.
     *
     * @param pwMgr
     */
    public void setPasswordManager(PasswordManager pwMgr) {
        _pwMgr = pwMgr;
    }

    public PasswordManager getPasswordManager() {
        return _pwMgr;
    }

    /**
     * Sets the ConnPoolConfig properties from an IData Object.
     *
     * @param data
     */
    public void setFromData(IData data) {
        // Walks every entry in order; unknown keys are skipped, and a value of the wrong type
        // fails its cast with an exception. When both pswdHandle and pswd are present, whichever
        // comes later sets _pswd.
        IDataCursor cursor = data.getCursor();

        String key = null;
        while ( cursor.next() ) {
            key=cursor.getKey();
            if ( key.equals(ALIAS) ) {
                _alias = (String) cursor.getValue();
            } else if ( key.equals(MINCONNS) ) {
                _minConns = ((Integer) cursor.getValue()).intValue();
            } else if ( key.equals(MAXCONNS) ) {
                _maxConns = ((Integer) cursor.getValue()).intValue();
            } else if ( key.equals(EXPIRETIME) ) {
                _expireTime = ((Integer) cursor.getValue()).intValue();
            } else if ( key.equals(DBURL) ) {
                _dbURL = (String) cursor.getValue();
                // Unlike setURL, the URL is stored untrimmed here; it is trimmed later by
                // getAsData or when getUrlWithSSLParams builds a URL.
                if (this._dbURL != null) {
                    usingDataDirect = this._dbURL.startsWith(DD_URL_PREFIX);
                }
            } else if ( key.equals(USERID) ) {
                _userid = (String) cursor.getValue();
            } else if ( key.equals(PSWD_HANDLE) ) {
                // password handle
                _pswdHandle = (String) cursor.getValue();
                // Resolution happens at once, so _pwMgr must already be set; otherwise _pswd
                // becomes null here and getPassword will try again later.
                _pswd = resolvePasswordHandle(_pswdHandle);
            } else if ( key.equals(PSWD) ) {
                // password given as raw bytes
                _pswd = "";
                // The raw password arrives as a byte array decoded as UTF-8; an empty array leaves
                // the password as the empty string rather than null.
                byte[] b = (byte[])cursor.getValue();
                if (b.length > 0) {
                    _pswd = new String(b, StandardCharsets.UTF_8);
                }
            } else if ( key.equals(DRIVERALIAS) ) {
                _driverAlias = (String) cursor.getValue();
            } else if ( key.equals(DESCRIPTION) ) {
                _description = (String)cursor.getValue();
            } else if (key.equals(SPYENABLED)){
                _spyEnabled = ((Boolean)cursor.getValue()).booleanValue();
            } else if (key.equals(SPYPARMS)){
                setSpyParms((String)cursor.getValue());
            } else if (key.equals(SNOOPENABLED)){
                _snoopEnabled = ((Boolean)cursor.getValue()).booleanValue();
            } else if (key.equals(SNOOPPARMS)){
                setSnoopParms((String)cursor.getValue());
            } else if (key.equals(POOLTHRESHOLD)){
                setPoolThreshold(((Integer) cursor.getValue()).intValue());
            } else if (key.equals(WAITINGTHREAD)){
                setWaitingThread(((Integer) cursor.getValue()).intValue());
            } else if (key.equals(USE_SSL)){
                setSSLEnabled((boolean) cursor.getValue());
            } else if (key.equals(TRUSTSTORE_ALIAS)) {
                setTruststoreAlias((String) cursor.getValue());
            } else if (key.equals(TLS_VERSION)) {
                setTlsVersion((String) cursor.getValue());
            } else if (key.equals(KEYSTORE_ALIAS)) {
                setKeystoreAlias((String) cursor.getValue());
            } else if (key.equals(KEY_ALIAS)) {
                setKeyAlias((String) cursor.getValue());
            }
        }

        cursor.destroy();

        // Runs after the loop so that _alias is known whatever the key order. A raw password that
        // came without a handle is stored under a new handle built from the alias; when a handle
        // was supplied, the raw password is not stored again.
        if ( _pswdHandle == null ) {
            if ( _pswd != null ) {
               // save password with new handle
               _pswdHandle = createHandle(_alias);
               savePassword(_pswdHandle, _pswd);
            }
        }
    }

    /**
     * Convert ConnPoolConfig properties to IData
     *
     * @return
     */
    public IData getAsData() {
        IData data = JDBCBasicData.create();
        final IDataCursor cursor = data.getCursor();
        // Trims the stored URL itself as a side effect, so later getURL calls also see the trimmed
        // value.
        if (_dbURL != null) {
            _dbURL = _dbURL.trim();
        }
        cursor.insertAfter(ALIAS, _alias);
        cursor.insertAfter(MINCONNS, _minConns);
        cursor.insertAfter(MAXCONNS, _maxConns);
        cursor.insertAfter(EXPIRETIME, _expireTime);
        cursor.insertAfter(DBURL, _dbURL);
        cursor.insertAfter(USERID, _userid);
        cursor.insertAfter(PSWD_HANDLE, _pswdHandle);
        cursor.insertAfter(DRIVERALIAS, _driverAlias);
        cursor.insertAfter(DESCRIPTION, _description);
        cursor.insertAfter(SPYENABLED, _spyEnabled);
        cursor.insertAfter(SPYPARMS, _spyParms);
        cursor.insertAfter(SNOOPENABLED, _snoopEnabled);
        cursor.insertAfter(SNOOPPARMS, _snoopParms);
        cursor.insertAfter(POOLTHRESHOLD, _poolThreshold);
        cursor.insertAfter(WAITINGTHREAD, _waitingThread);
        cursor.insertAfter(USE_SSL, sslEnabled);
        cursor.insertAfter(TRUSTSTORE_ALIAS, truststoreAlias);
        cursor.insertAfter(TLS_VERSION, tlsVersion);
        cursor.insertAfter(KEYSTORE_ALIAS, keystoreAlias);
        cursor.insertAfter(KEY_ALIAS, keyAlias);

        cursor.destroy();
        return data;
    }

    /**
     * Gets the alias name for this connection pool configuration
     *
     * @return
     */
    public String getName() {
        return _alias;
    }

    /**
     * Sets the alias for this connection pool configuration
     *
     * @param name
     */
    public void setName(String name) {
        _alias = name;
    }


    /**
     * Gets the JDBC driver URL String without additional parameters
     *
     * @return JDBC driver URL
     */
    public String getURL() {
        return _dbURL;
    }

    /**
     * Returns the URL string with the additional parameter strings appended for
     * spy and snoop..
     *
     * @return
     */
    public String getURLWithParams() {
        String urlParams = getUrlWithSSLParams() +
                (isSpyEnabled() ? ";" + getSpyParms().trim() : "") +
                (isSnoopEnabled() ? ";" + getSnoopParms().trim() : "");
        return urlParams;

    }

    /**
     * returns the URL string including SSL params
     *
     * @return
     */
    public String getUrlWithSSLParams() {
        // A null or empty URL is returned unchanged, with no SSL parameters added.
        if (Strings.isEmpty(_dbURL)) {
            return _dbURL;
        }

        // The custom parameter is stripped first and a trailing ';' is ensured, so each appended
        // parameter below is separated from what comes before it.
        String dbUrl = removeCustomParams(_dbURL.trim());
        dbUrl = dbUrl.endsWith(";") ? dbUrl : dbUrl.concat(";");
        StringBuilder currentUrl = new StringBuilder(removeCustomParams(dbUrl));

        if (isUsingDataDirect() && isSSLEnabled()) {
            currentUrl.append(ENC_METHOD).append("SSL;");

            // Any failure in the keystore lookups is only logged at debug level; the URL keeps
            // whatever parameters were appended before the failure.
            try {
                ISKeyStoreManager keyMgr = ISKeyStoreManager.getInstance();

                if (!Strings.isEmpty(getTlsVersion())) {
                    currentUrl.append(CRYPTO_PROTO_VER).append(getTlsVersion()).append(";");
                }

                if (!Strings.isEmpty(getTruststoreAlias())) {
                    // The store's IData supplies "handle", used to fetch the store password, and
                    // "keyStoreLocation", turned into a canonical absolute path for the driver.
                    IDataMap storeMap = new IDataMap(keyMgr.getTrustStoreAsIData(getTruststoreAlias()));
                    String pwdHandle = storeMap.getAsString("handle");
                    String storeFilePath = new File(storeMap.getAsString("keyStoreLocation")).getCanonicalPath();

                    currentUrl.append(TRUSTSTORE_PATH).append(storeFilePath).append(";");
                    currentUrl.append(TRUSTSTORE_PWD).append(retrievePassword(pwdHandle)).append(";");
                }

                if (!Strings.isEmpty(getKeystoreAlias())) {
                    IDataMap storeMap = new IDataMap(keyMgr.getKeyStoreAsIData(getKeystoreAlias()));
                    String pwdHandle = storeMap.getAsString("handle");
                    String storeFilePath = new File(storeMap.getAsString("keyStoreLocation")).getCanonicalPath();

                    currentUrl.append(KEYSTORE_PATH).append(storeFilePath).append(";");
                    currentUrl.append(KEYSTORE_PWD).append(retrievePassword(pwdHandle)).append(";");

                    // A key password is added only when the configured key alias equals an entry's
                    // "keyAlias" and that entry has a non-empty handle.
                    if (!Strings.isEmpty(getKeyAlias())) {
                        IData[] aliases = storeMap.getAsIDataArray("configuredKeyAliases");

                        for (IData alias : aliases) {
                            IDataMap aliasMap = new IDataMap(alias);

                            if (getKeyAlias().equals(aliasMap.getAsString("keyAlias"))) {
                                pwdHandle = aliasMap.getAsString("handle");
                                if (!Strings.isEmpty(pwdHandle)) {
                                    currentUrl.append(KEY_PWD).append(retrievePassword(pwdHandle)).append(";");
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                JournalLogger.logDebug(43, 96, new Object[]{e});
            }
        }

        // Drops the final separator, so the result never ends with ';'.
        if (currentUrl.toString().endsWith(";")) {
            currentUrl.deleteCharAt(currentUrl.lastIndexOf(";"));
        }
        return currentUrl.toString();
    }

    /**
     * Reads from the static OutboundPasswordManager rather than _pwMgr, and returns null when
     * nothing is stored under the handle.
     */
    private String retrievePassword(String pwdHandle) throws PasswordManagerException {
        WmSecureString pwdString = OutboundPasswordManager.retrievePassword(pwdHandle);

        if (pwdString != null) {
            return pwdString.toString();
        }
        return null;
    }
    
    /**
     * Splits the URL on ';' and each entry on '='. An entry whose key text equals a case label
     * either sets the matching SSL field or is dropped, while every other entry is copied back, so
     * the result is the remaining entries joined by ';' with no trailing separator.
     */
    private String cleanSSLParams(String dbUrl) {
        String[] urlParams = dbUrl.split(";");
        StringBuilder sb = new StringBuilder();
        for (String param : urlParams) {
            String[] keyParam = param.split("=");
            switch (keyParam[0]) {
                case USE_SSL:
                case ENC_METHOD:
                    setSSLEnabled(true);
                    break;
                case CRYPTO_PROTO_VER:
                case TLS_VERSION:
                    setTlsVersion(keyParam[1] != null ? keyParam[1] : null);
                    break;
                case TRUSTSTORE_ALIAS:
                    setTruststoreAlias(keyParam[1] != null ? keyParam[1] : null);
                    break;
                case TRUSTSTORE_PATH:
                case TRUSTSTORE_PWD:
                case KEYSTORE_PATH:
                case KEY_PWD:
                    break;
                case KEYSTORE_ALIAS:
                    setKeystoreAlias(keyParam[1] != null ? keyParam[1] : null);
                    break;
                case KEY_ALIAS:
                    setKeyAlias(keyParam[1] != null ? keyParam[1] : null);
                    break;
                default:
                    sb.append(param).append(";");
            }
        }

        if (sb.toString().endsWith(";")) {
            sb.deleteCharAt(sb.lastIndexOf(";"));
        }
        return sb.toString();
    }

    /**
     * Sets the JDBC driver URL
     *
     * @param url
     */
    public void setURL(String url) {
        // A null URL is ignored and the previous one is kept; otherwise the URL is trimmed before
        // the jdbc:wm prefix check.
        if (url != null) {
            this._dbURL = url.trim();
            usingDataDirect = this._dbURL.startsWith(DD_URL_PREFIX);
        }
    }

    /**
     * Gets the user name
     *
     * @return
     */
    public String getUserid() {
        return _userid;
    }

    /**
     * Sets the user name
     *
     * @param name
     */
    public void setUserid(String name) {
        _userid = name;
    }

    /**
     * Gets the password handle
     *
     * @return
     */
    public String getPasswordHandle() {
        return _pswdHandle;
    }

    /**
     * Retrieves the password
     *
     * @return
     */
    public String getPassword() {
        // A null result is not cached as a miss, so every later call resolves the handle again
        // until one succeeds.
        if (_pswd == null) {
            // need to retrieve it first.  might be null if not found
            _pswd = resolvePasswordHandle(_pswdHandle);
        }
        return _pswd;
    }
    
    /**
     * Creates a handle from the alias only when none exists, so changing a password reuses the
     * pool's existing handle. Without a password manager the password is kept only in memory.
     */
    public void setPassword(String pswd) {
        _pswd = pswd;
        if (_pswdHandle == null) {
            _pswdHandle = createHandle(_alias);
        }
        savePassword(_pswdHandle, _pswd);
    }

    /**
     * Sets the password handle.
     *
     * @param handle
     */
    public void setPasswordHandle(String handle) {
        // Does not clear the cached _pswd, so getPassword keeps returning the old password until
        // it is replaced.
        _pswdHandle = handle;
    }

    /**
     * Gets the minimum number of connections
     *
     * @return
     */
    public int getMinConn() {
        return _minConns;
    }

    /**
     * Sets the minimum number of connections
     *
     * @param min
     */
    public void setMinConn(int min) {
        _minConns = min;
    }

    /**
     * Gets the maximum number of connections
     *
     * @return
     */
    public int getMaxConn() {
        return _maxConns;
    }

    /**
     * Sets the maximum number of connections
     *
     * @param max
     */
    public void setMaxConn(int max) {
        _maxConns = max;
    }

    /**
     * Gets the idle timeout in milliseconds.
     *
     * @return
     */
    public int getIdleTimeout() {
        return _expireTime;
    }

    /**
     * Sets the idle timeout in milliseconds.
     *
     * @param ms
     */
    public void setIdleTimeout(int ms) {
        _expireTime = ms;
    }

    /**
     * Gets the JDBC driver alias.
     *
     * @return
     */
    public String getDriverAlias() {
        return _driverAlias;
    }

    /**
     * Sets the JDBC driver alias.
     *
     * @param alias JDBC driver alias
     */
    public void setDriverAlias(String alias) {
        _driverAlias = alias;
    }

    /**
     * Gets the pool description.
     *
     * @return
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Sets the pool description
     *
     * @param desc
     */
    public void setDescription(String desc) {
        _description = desc;
    }

    public boolean isSpyEnabled() {
        return _spyEnabled;
    }

    public void setSpyEnabled(boolean enabled) {
        this._spyEnabled = enabled;
    }

    public boolean isSnoopEnabled() {
        return _snoopEnabled;
    }

    public void setSnoopEnabled(boolean enabled) {
        this._snoopEnabled = enabled;
    }

    public String getSpyParms() {
        return _spyParms;
    }

    /**
     * An empty or null value falls back to the server default, with ${pool_alias_name} replaced by
     * the filename-safe alias; if that default is empty too, the previous _spyParms is kept.
     */
    public void setSpyParms(String parms) {
        if (parms != null && parms.length() > 0) {
            _spyParms = parms;
        } else {
            String defparms = Config.getProperty("", WATT_PARM_SPY_DEFAULT);
            if (defparms.length() > 0) {
                _spyParms = defparms;
                _spyParms = _spyParms.replace("${pool_alias_name}", createValidFilename());
            }
        }
    }

    public String getSnoopParms() {
        return _snoopParms;
    }

    /**
     * Same fallback as setSpyParms, using the snoop default property.
     */
    public void setSnoopParms(String parms) {
        if (parms != null && parms.length() > 0) {
            _snoopParms = parms;
        } else {
            String defparms = Config.getProperty("", WATT_PARM_SNOOP_DEFAULT);
            if (defparms.length() > 0) {
                _snoopParms = defparms;
                _snoopParms = _snoopParms.replace("${pool_alias_name}", createValidFilename());
            }
        }
    }

    /**
     * Provides a valid filename and removes all illegal characters  from the alias
     * Replaced with an '_'
     *
     * @return
     */
    private String createValidFilename() {
        // Every character other than ASCII letters, digits, '.' and '-' becomes '_'; for example
        // "my pool#1" becomes "my_pool_1". _alias must be non-null.
        return _alias.replaceAll("[^a-zA-Z0-9.-]", "_");
    }

    public void cleanup() {
        // Deletes the stored password under the current handle from the password manager; the
        // in-memory fields stay as they are.
        removePassword(_pswdHandle);
    }

    /*
     * Resolves password handle and returns the password.  Returns null if no
     * password manager is available or retrieval fails; returns the handle
     * itself if no password is stored for it.
     */
    private String resolvePasswordHandle(String inHandle) {
        String returnPass = null;

        if (_pwMgr == null) {
            returnPass = null;
        } else {
            try {
                // Sanitizing first lets a handle written under an unsanitized alias find the entry
                // that createHandle stored under the sanitized alias.
                String sanitizedHandle = sanitizeHandle(inHandle);
                WmSecureString secPw = _pwMgr.retrievePassword(sanitizedHandle);

                returnPass = secPw == null ? sanitizedHandle : secPw.toString();
            } catch (PasswordManagerException pme) {
                // fall thru.  return null if error
                returnPass = null;
            }
        }
        return returnPass;
    }

    /*
     * sanitize the handle here if necessary
     */
    private String sanitizeHandle(String handle) {
        if (handle == null) {
            return handle;
        }

        // With no manager the prefix is empty, so any handle matches and the whole handle is
        // treated as a pool name.
        String prefix = _pwMgr != null ? _pwMgr.adminHandlePrefix() + LOCAL_HANDLE_INFIX : "";

        // do nothing if not a local jdbc handle
        if (handle.startsWith(prefix)) {
            // Example: with prefix "P.jdbc.", the handle "P.jdbc.name" keeps its prefix and only
            // "name" is passed through EncUtil.sanitizePoolNameIfNeeded.
            String poolName = handle.substring(prefix.length());
            String sanitizedPoolName = EncUtil.sanitizePoolNameIfNeeded(poolName);
            return prefix + sanitizedPoolName;
        }

        return handle;
    }

    /**
     * A null password is never stored, and storage errors are swallowed, so a caller cannot tell
     * whether the password reached the manager.
     */
    private void savePassword(String inHandle, String inPw) {
        if (inPw == null) {
            return;
        }

        if (_pwMgr != null) {
            WmSecureString secPw = new WmSecureString(inPw);
            try {
                _pwMgr.storePassword(inHandle, secPw);
            } catch (PasswordManagerException e) {
                // fall thru.. nothing to do here
            }
        }
    }

    private void removePassword( String inHandle ) {
        if ( _pwMgr != null ) {
            try {
                _pwMgr.removePassword( inHandle );
            } catch (PasswordManagerException e) {
                // fall thru.. nothing to do here
            }
        }
    }

    /**
     * Builds adminHandlePrefix + ".jdbc." + sanitized alias, the same local form that
     * sanitizeHandle recognizes when it resolves the handle later.
     */
    private String createHandle(String inAlias) {
        String localPrefix = null;

        if (_pwMgr != null) {
            localPrefix = _pwMgr.adminHandlePrefix() + LOCAL_HANDLE_INFIX;
        }

        String sanitizedAlias = EncUtil.sanitizePoolNameIfNeeded(inAlias);
        return localPrefix + sanitizedAlias;
    }

    public int getPoolThreshold() {
        return _poolThreshold;
    }

    public void setPoolThreshold(int threshold) {
        _poolThreshold = threshold;
    }

    public int getWaitingThread(){
        return _waitingThread;
    }

    public void setWaitingThread(int threadCnt) {
         _waitingThread = threadCnt;
    }

    public boolean isSSLEnabled() {
        return sslEnabled;
    }

    public void setSSLEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public String getTruststoreAlias() {
        return truststoreAlias;
    }

    public void setTruststoreAlias(String truststoreAlias) {
        this.truststoreAlias = truststoreAlias;
    }

    public String getTlsVersion() {
        return tlsVersion;
    }

    public void setTlsVersion(String tlsVersion) {
        this.tlsVersion = tlsVersion;
    }

    public boolean isUsingDataDirect() {
        return usingDataDirect;
    }

    /**
     * Overrides the flag computed from the URL; the next setURL or dbURL entry in setFromData
     * recomputes it.
     */
    public void setUsingDataDirect(boolean usingDataDirect) {
        this.usingDataDirect = usingDataDirect;
    }

    /**
     * Checks the SSL settings only for jdbc:wm URLs with SSL on. A TLS version and a truststore
     * alias are required, and a keystore alias and a key alias must be given together. Every check
     * runs and logs its own problem before returning; for example, a keystore alias without a key
     * alias gives false.
     */
    public boolean validate() {
        boolean valid = true;

        if (isUsingDataDirect() && isSSLEnabled()) {
            if (Strings.isEmpty(getTlsVersion())) {
                JournalLogger.logDebug(42, 96);
                valid = false;
            }

            if (Strings.isEmpty(getTruststoreAlias())) {
                JournalLogger.logDebug(39, 96);
                valid = false;
            }

            if (!Strings.isEmpty(getKeystoreAlias())) {
                if (Strings.isEmpty(getKeyAlias())) {
                    JournalLogger.logDebug(41, 96);
                    valid = false;
                }
            } else if (!Strings.isEmpty(getKeyAlias())) {
                JournalLogger.logDebug(40, 96);
                valid = false;
            }
        }

        return valid;
    }

    /**
     * Sets the user for re-authentication.
     *
     * @param  reAuthenicationUser
     */
    public void setReAuthenticationUser(String reAuthenicationUser) {
        this.reAuthenticationUser = reAuthenicationUser;
    }

    /**
     * Returns the ReAuthenticateUser value parsed from the current URL.
     *
     * @return
     */
	public String getReAuthenticationUser() {
	    // Parses again when nothing is cached or the URL changed since the last parse. A URL
	    // without ';' leaves the value untouched, so the result can still be null.
	    if ((reAuthenticationUser == null) || (!_dbURL.equals(reAuthPrevURL))) {
	        parseReAuthenticationUser(_dbURL);

            if (!Strings.isEmpty(reAuthenticationUser)) {
                JournalLogger.logDebugPlus(4, 34, 96, reAuthenticationUser);
            }
        }

        return reAuthenticationUser;
    }

	/**
     * Parse the given DB connection string for the ReAuthenticateUser custom parameter.
     */
    private void parseReAuthenticationUser(String url) {
        // A URL without ';' has no parameters; returning early leaves reAuthPrevURL unchanged, so
        // the same URL is parsed again on the next call.
        if (Strings.isEmpty(url) || !url.contains(";")) {
            return;
        }

        // A quick case-insensitive substring test; an empty user marks the URL as parsed with no
        // re-authentication user.
        if(!url.toLowerCase().contains(REAUTHENTICATE_USER_LOWER)) {
            reAuthenticationUser = "";
            reAuthPrevURL = url;
            return;
        }

        Map<String, String> params = new HashMap<>();
        String[] entries = url.split(";");

        for (String entry : entries) {
            String[] splitEntry = entry.split("=");

            if (splitEntry.length > 1) {
                params.put(splitEntry[0].toLowerCase(), splitEntry[1]);
            }
        }

        String reAuthUser = params.get(REAUTHENTICATE_USER_LOWER);

        if (Strings.isEmpty(reAuthUser)) {
            reAuthenticationUser = "";
        } else {
            reAuthenticationUser = reAuthUser;
        }

        reAuthPrevURL = url;
    }

    /**
     * Parse the given connection string and removes the ReAuthenticateUser
     * custom parameter. The result is cached for the last URL seen.
     */
    private String removeCustomParams(String url) {
        if (Strings.isEmpty(url)) {
            return url;
        }

        // Returns the cached result only when the input is the exact same string as the previous
        // call.
        if ((urlWithoutCustomParams != null) && url.equals(prevURL)) {
            return urlWithoutCustomParams;
        }

        // Finds only the first case-insensitive occurrence of the parameter name; later
        // occurrences stay in the URL.
        int idx = url.toLowerCase().indexOf(REAUTHENTICATE_USER_LOWER);

        if (idx < 0) {
            // No matching parameters
            urlWithoutCustomParams = url;
        } else {
            StringBuilder sb = new StringBuilder();
            int endIdx = url.toLowerCase().indexOf(";", idx);
            sb.append(url.substring(0, idx - 1));

            // When the parameter is last, or is followed only by a final ';', nothing after it is
            // appended; both "…;ReAuthenticateUser=u" and "…;ReAuthenticateUser=u;" reduce to the
            // part before it.
            if ((endIdx > 0) && (endIdx + 1) < url.length()) {
                sb.append(url.substring(endIdx));
            }

            urlWithoutCustomParams = sb.toString();

            JournalLogger.logDebugPlus(32, 96, url);
            JournalLogger.logDebugPlus(4, 33, 96, urlWithoutCustomParams);
        }

        // Records the input so that a repeated call with the same URL takes the cached branch
        // above.
        prevURL = url;
        return urlWithoutCustomParams;
    }
 }
