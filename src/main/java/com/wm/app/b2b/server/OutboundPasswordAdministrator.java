/*
 * Manages the server's outbound password store: it builds one shared store at startup, hands it to
 * the outbound password pool and routes all master-password and handle operations through it. init
 * picks the backend once per process: a secrets vault when the SECRET_MANAGEMENT_MODE environment
 * variable says so, otherwise the configuration directory, and then runs a sanity check before
 * initializing OutboundPasswordManager. Most public getters call init lazily when the shared store
 * is still null. Separate per-package stores are built on demand, cached by an id that carries the
 * current workspace, and used for package-level master password changes on an iLive server.
 */
package com.wm.app.b2b.server;

import com.talrero.is.alert.AlertConstants;
import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.scaffolding.security.ModelEncryptException;
import com.talrero.is.scaffolding.security.ModelEncryptor;
import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManConfig;
import com.talrero.sc.security.passman.impl.PassManFactory;
import com.talrero.sc.security.passman.impl.vault.aws.PassManAwsConfig;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.talrero.vault.aws.config.VaultConfigAws;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.app.b2b.server.vault.PassManConfigurator;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.CipherUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class OutboundPasswordAdministrator {
    /**
     * Handles starting with this prefix are dropped from listHandles unless the caller's prefix
     * itself starts with it.
     */
    private static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";
    /**
     * Handles starting with this prefix are removed from every handle list this class returns.
     */
    private static final String DIGEST_HANDLE_PREFIX = "wm.is.digest";
    public final static String EXPIRE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    private static final int MSG_MAJOR_CODE = 14;
    private static final String EXPIRED_MSG_CODE = "14.25";
    private static final String EXPIRE_SOON_MSG_CODE = "14.26";
    /**
     * Message keys in SVR_BUNDLE, chosen by getMasterStatusMessage from the store's reported
     * state.
     */
    private static final String MPW_STATE_INVALID_CODE = "14.40";
    private static final String MPW_STATE_EXPIRED_CODE = "14.41";
    private static final String MPW_STATE_EXPIRING_SOON_CODE = "14.42";
    private static final String MPW_STATE_ACTIVE_CODE = "14.43";
    private static final String MSG_CODE_PREFIX = MSG_MAJOR_CODE + ".";
    private static final String EMAIL_BUNDLE_NAME = "com.wm.app.b2b.server.resources.EmailMessageBundle";
    /**
     * Both bundles are loaded when the class initializes, so a missing bundle fails class loading
     * rather than a later call.
     */
    private static final ResourceBundle EMAIL_BUNDLE = ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);
    private static final String SVR_BUNDLE_NAME = "com.wm.resources.B2BServMsgBundle";
    private static final ResourceBundle SVR_BUNDLE =
        ResourceBundle.getBundle(SVR_BUNDLE_NAME);
    /**
     * Cache of package stores keyed by getPkgPassManId, so the same package in different
     * workspaces gets separate entries.
     */
    private static Map<String, PassMan> _pkgPassManagers = new HashMap<String, PassMan>();
    /**
     * Filled at most once by getPackageListFromFileSystem for the root workspace, and never reset
     * in this class.
     */
    private static List<String> packageListFromFileSystem = null;
    private static final String PKG_PASSMAN_ID_PREFIX = "wm.is.pkg.";

    /**
     * Values compared with gPassman.getMasterPasswordState(); any other value is treated as active
     * by getMasterStatusMessage.
     */
    private static final int MPW_STATE_ACTIVE = 0;
    private static final int MPW_STATE_EXPIRED = 1;
    private static final int MPW_STATE_EXPIRING_SOON = 2;
    private static final int MPW_STATE_INVALID = 3;
    /**
     * Used as the expected old password by initializePkgPassman and as the comparison value in
     * isMasterDefault.
     */
    private static final String DEFAULT_MASTER_PASSWORD = "manage";

    /**
     * Shared store, read without locking by the getters; volatile makes a write from init,
     * shutdown, setPassMan or initWithAbsolutePathnames visible to other threads.
     */
    private static volatile PassMan gPassman = null;

    /**
     * All members are static, so the class is never instantiated.
     */
    private OutboundPasswordAdministrator() {}

    /**
     * Uses the server's configuration directory.
     */
    public static void init() throws PasswordManagerException {
        init(Server.getConfDir());
    }

    /**
     * Reads the variable on every call, logging which way the decision went. The value is trimmed
     * and compared without case, so " Vault " selects vault mode; null, blank, any other value or
     * a SecurityException all give false.
     */
    private static boolean isVaultMode() {
        String v = null;
        try {
            v = Env.getenv("SECRET_MANAGEMENT_MODE");
        } catch (SecurityException se) {
            JournalLogger.logWarning(79, MSG_MAJOR_CODE,
                    "SECRET_MANAGEMENT_MODE");
            return false;
        }
        if (v == null || v.trim().isEmpty()) {
            JournalLogger.logInfo(79, MSG_MAJOR_CODE,
                    "SECRET_MANAGEMENT_MODE");
            return false;
        }
        String mode = v.trim();
        if (MODE_VAULT.equalsIgnoreCase(mode)) { // vault
            JournalLogger.logInfo(80, MSG_MAJOR_CODE,
                    "SECRET_MANAGEMENT_MODE");
            return true;
        }
        JournalLogger.logInfo(79, MSG_MAJOR_CODE,
                "SECRET_MANAGEMENT_MODE");
        return false; // default if not vault
    }

    // public boolean for callers
    public static boolean isVaultEnabled() { return isVaultMode(); }

    /**
     * The null check under the class lock makes repeated or concurrent calls build the store only
     * once; shutdown clears it so a later call builds it again.
     */
    public static synchronized void init(File inConfigDir) throws PasswordManagerException {
        if (gPassman != null) {
            return; // already initialized
        }

        // In vault mode any failure is rethrown and the configuration-based store is not tried.
        boolean vaultRequested = isVaultMode();

        if (vaultRequested) {
            // Fail-fast: no fallback. If something is off, let it throw.

            try {
                gPassman = buildVaultPassMan(); // may throw
                JournalLogger.logInfo(81, MSG_MAJOR_CODE);
            } catch (Exception e) {
                logExceptionError("Vault initialization failed", e);
                throw new PasswordManagerException("Vault mode required; initialization failed.", e);
            }
        } else {
            // Config-based OPM init
            try {
                gPassman = PassManConfigurator.process(inConfigDir, "default");
                JournalLogger.logInfo(82, MSG_MAJOR_CODE);
            } catch (Exception e) {
                logExceptionError("PassManConfigurator.process(...)", e);
                throw new PasswordManagerException(e);
            }
        }

        // Must follow assignment of gPassman; when the check fails here it alerts but does not
        // throw, so initialization still completes.
        conductSanityCheck();

        // Init the pool with whichever PassMan we have.
        OutboundPasswordManager.init(gPassman);
    }

    /**
     * Each character outside letters, digits and / _ + = . @ - becomes one hyphen, so "my pool#1"
     * becomes "my-pool-1"; a null alias throws NullPointerException.
     */
    public static String toVaultSecretKey(String alias) {
        // allow common secret chars; convert anything else to '-'
        return alias.replaceAll("[^A-Za-z0-9/_+=.@\\-]", "-");
    }

    /**
     * Pool names pass through unchanged unless vault mode is on.
     */
    public static String sanitizePoolNameForVault(String poolName) {
        if (isVaultEnabled()) {
            return toVaultSecretKey(poolName);
        }
        return poolName;
    }


    private static final String MODE_VAULT = "vault";
    /**
     * Environment variable names read by buildVaultPassMan.
     */
    private static final String ENV_AWS_ROLE_ARN = "SECRETS_VAULT_AWS_ROLE_ARN";
    private static final String ENV_AWS_PREFIX = "SECRETS_VAULT_AWS_PREFIX";
    private static final String ENV_CAPABILITY = "CAPABILITY";
    private static final String ENV_INSTANCE_ID = "INSTANCE_ID";
    private static final String ENV_AWS_SCHEMA = "SECRETS_VAULT_AWS_SCHEMA";
    private static final String ENV_AWS_DURATION_SECONDS = "SECRETS_VAULT_AWS_DURATION_SECONDS";

    /**
     * Used when the matching variable is unset or blank; defaults are returned without trimming.
     */
    private static final String DEFAULT_AWS_PREFIX    = "iwhi";
    private static final String DEFAULT_AWS_SCHEMA    = "app-secrets-v1";
    private static final String DEFAULT_CAPABILITY    = "wm-int";

    /**
     * Returns the tenant id of the current invocation, or null when there is no current invoke
     * state.
     */
    private static String getCurrentInstanceId() {
        String sessionTenantId = null;
        InvokeState currentState = InvokeState.getCurrentState();
        if(currentState!=null){
            sessionTenantId = currentState.getTenantID();
        }
        return sessionTenantId;
    }

    /**
     * A SecurityException is logged and turned into null, so callers treat a forbidden variable as
     * unset.
     */
    private static String safeGetenv(final String name) {
        try {
            return Env.getenv(name);
        } catch (SecurityException se) {
            JournalLogger.logInfo(83, MSG_MAJOR_CODE,
                    name);
            return null;
        }
    }

    /**
     * Returns the trimmed value; an unset, empty or whitespace-only variable stops vault setup
     * with IllegalStateException.
     */
    private static String requireEnv(final String name) {
        String v = safeGetenv(name);
        if (v == null || v.isBlank()) {
            throw new IllegalStateException("Vault mode requires environment variable '" + name + "' but it is missing or blank.");
        }
        return v.trim();
    }

    /**
     * The default may itself be null, as with the instance id, so callers must check the result.
     */
    private static String getEnvOrDefault(final String name, final String defaultValue) {
        final String v = safeGetenv(name);
        return (v == null || v.isBlank()) ? defaultValue : v.trim();
    }

    /**
     * Build a PassMan backed by AWS Vault using env vars.
     * Required: SECRETS_VAULT_AWS_ROLE_ARN, INSTANCE_ID (or the current tenant id)
     * Optional: SECRETS_VAULT_AWS_PREFIX, SECRETS_VAULT_AWS_SCHEMA, CAPABILITY
     */
    private static PassMan buildVaultPassMan() throws Exception {
        // Mandatory
        final String roleARN = requireEnv(ENV_AWS_ROLE_ARN);
        // The role ARN is read first, so a missing role fails before any other variable is looked
        // at.
        final String prefix  = getEnvOrDefault(ENV_AWS_PREFIX, DEFAULT_AWS_PREFIX);
        // INSTANCE_ID wins when set; otherwise the current tenant id is used, and if both are
        // absent the check below throws.
        final String instanceId = getEnvOrDefault(ENV_INSTANCE_ID,getCurrentInstanceId());
        if (Strings.isBlank(instanceId)) {
            throw new PasswordManagerException(
                    "INSTANCE_ID is required (runtime-derived) but is null/blank; cannot initialize Vault-backed PassMan.",
                    new IllegalStateException("INSTANCE_ID missing")
            );
        }
        final String capability = getEnvOrDefault(ENV_CAPABILITY, DEFAULT_CAPABILITY);

        // (Optional)
        final String schema = getEnvOrDefault(ENV_AWS_SCHEMA, DEFAULT_AWS_SCHEMA);

        // Collects the values into the vault configuration; the factory call below builds the
        // store from it.
        VaultConfigAws.Builder builder = VaultConfigAws.builder().
                prefix(prefix).
                schema(schema).
                roleArn(roleARN).
                instanceId(instanceId).
                capability(capability);

        VaultConfigAws awsCfg = builder.build();
        PassManAwsConfig pmAwsCfg = new PassManAwsConfig(awsCfg);
        return PassManFactory.create(pmAwsCfg);
    }

    /** Environment variable access. */
    static final class Env {
        /**
         * Every environment read in this class goes through this method.
         */
        static String getenv(String key) { return System.getenv(key); }
    }





    /**
     * Converts the library's checked exception into the server's PasswordManagerException after
     * logging it.
     */
    private static PassMan createPassMan(String passmanID, PassManConfig configData)
            throws PasswordManagerException {
        try {
            return PassManFactory.create(passmanID, configData);
        } catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
            logExceptionError("PasswordManagerFactory.create()", pme);
            throw new PasswordManagerException(pme);
        }
    }

    /**
     * Validates the package first, so a null or unknown package throws instead of returning false.
     */
    public static boolean isPkgPassManExist(String pkgName) throws PasswordManagerException {

        validatePackage(pkgName);
        String pkgPassManId = getPkgPassManId(pkgName);
        return _pkgPassManagers.containsKey(pkgPassManId);
    }

    public static PassMan getPassMan() {
        return gPassman;
    }

    /**
     * Returns the cached store for the package if present; otherwise builds one from the package's
     * configuration directory, caches it under the workspace-qualified id and returns it.
     */
    public static PassMan getPkgPassMan(String pkgName)
            throws PasswordManagerException {

        if (isPkgPassManExist(pkgName)) {
            return _pkgPassManagers.get(getPkgPassManId(pkgName));
        }

        String pkgPassManId = getPkgPassManId(pkgName);
        File pkgConfigDir = Server.getResources().getPackageConfigDir(pkgName);
        File installedPassManCnf = Server.getResources().getConfigDir();
        PassManConfig configData = new OPMConfig(pkgConfigDir, Server.inILive()).asPassManConfig();
        // When the package's default encryptor code contains this marker, the package
        // configuration is replaced by the server's installed configuration.
        if (configData.getDefaultEncryptorCode().contains("Entrust")) {
            configData = new OPMConfig(installedPassManCnf, Server.inILive()).asPassManConfig();
        }
        PassMan pkgPassMan = createPassMan(pkgPassManId, configData);
        // On iLive the package store's master expiration interval is forced to 0 whenever it is
        // not already 0.
        if (Server.inILive()) {
            int interval = pkgPassMan.getMasterExpirationInterval();
            if (interval != 0) {
                pkgPassMan.setMasterExpirationInterval(0);
            }
        }
        _pkgPassManagers.put(pkgPassManId, pkgPassMan);
        return pkgPassMan;
    }

    /**
     * Requires a current invoke state. In a multi-workspace server outside the root, workspace
     * "ws1" and package "Foo" give "ws1.wm.is.pkg.Foo"; otherwise the id is "wm.is.pkg.Foo".
     */
    public static String getPkgPassManId(String pkgName) {

        String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
        if (Server.isMultiWorkspace && !"_ROOT".equals(workspaceId)) {
            return workspaceId + "." + PKG_PASSMAN_ID_PREFIX + pkgName;
        }
        return PKG_PASSMAN_ID_PREFIX + pkgName;
    }

    /**
     * The id depends on the current workspace, so this must run in the same workspace context as
     * the getPkgPassMan call that created the store.
     */
    public static void removePkgPassMan(String pkgName) {
        PassManFactory.removePassMan(getPkgPassManId(pkgName));
        _pkgPassManagers.remove(getPkgPassManId(pkgName));

    }

    /**
     * Replaces the shared store without checking whether one exists, after making its data-store
     * and master-password file names absolute; used when the files must be found outside the
     * server's own working directory.
     */
    public static void initWithAbsolutePathnames(File inConfigDir)
    throws PasswordManagerException {
        PassManConfig configData = getConfigData(inConfigDir);

        Map datastoreMap = configData.getDataStoreParams();
        String datastoreClass = configData.getDataStoreClass();
        String opwStore = (String) datastoreMap.get("fileName");
        // Relative names starting with "config" are rooted at the parent of inConfigDir; other
        // names are left as they are.
        String absoluteOPWFilename = getAbsoluteFilename(inConfigDir, opwStore);
        if (absoluteOPWFilename != null) {
            datastoreMap.put("fileName", absoluteOPWFilename);
            configData.setDataStore(datastoreClass, datastoreMap);
        }

        Map mpwMap = configData.getMasterPasswordParams();
        String mpwClass = configData.getMasterPasswordClass();
        String mpwFile = (String) mpwMap.get("fileName");
        String absoluteMPWFilename = getAbsoluteFilename(inConfigDir, mpwFile);
        if (absoluteMPWFilename != null) {
            mpwMap.put("fileName", absoluteMPWFilename);
            configData.setMasterPassword(mpwClass, mpwMap);
        }

        try {
            gPassman = PassManFactory.create(configData);
        } catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
            logExceptionError("PasswordManagerFactory.create()", pme);
            throw new PasswordManagerException(pme);
        }

        // Offline mode makes a failed sanity check throw instead of sending mail and alerts.
        conductSanityCheck(true);

        OutboundPasswordManager.init(gPassman);
    }

    /**
     * With configDir /opt/is/config and fName "config/pw.dat", serverDir is /opt/is and the result
     * is /opt/is/config/pw.dat. The parent is resolved before the null check, so configDir must
     * have a parent path.
     */
    private static String getAbsoluteFilename(File configDir, String fName) {

        String serverDir = new File(configDir.getParent()).getAbsolutePath();

        if ((fName == null) || (!fName.startsWith("config"))) {
            return fName;
        }

        StringBuilder newName = new StringBuilder(serverDir);
        newName.append(File.separatorChar);
        newName.append(fName);
        return newName.toString();

    }

    //
    // Master Password Management
    //
    public static String getMasterExpiredMessage()
            throws PasswordManagerException {
        Date expDate = getMasterLastChangedDate();
        int expireInterval = getMasterExpirationInterval();
        // Placeholder {0} gets the last change date and {1} the interval in text form.
        Object[] params = {expDate, String.valueOf(expireInterval)};
        String msgForm = SVR_BUNDLE.getString(EXPIRED_MSG_CODE);
        return MessageFormat.format(msgForm, params);
    }

    public static String getMasterExpiringSoonMessage()
            throws PasswordManagerException {
        int daysToExpire = getDaysUntilMasterExpires();
        Object[] params = {String.valueOf(daysToExpire)};
        String msgForm = SVR_BUNDLE.getString(EXPIRE_SOON_MSG_CODE);
        return MessageFormat.format(msgForm, params);
    }

    //
    // handle inspection
    //
    public static String[] listHandles()
            throws PasswordManagerException {
        return listHandles(null);
    }

    public static String[] listAdminHandles()
            throws PasswordManagerException {

        return listHandles(ADMIN_HANDLE_PREFIX);
    }

    /**
     * Digest handles are always removed; admin handles are removed too unless inPrefix starts with
     * the admin prefix. With a null prefix and handles "wm.is.admin.a", "pool1", "wm.is.digest.b",
     * only "pool1" is returned.
     */
    public static String [] listHandles(String inPrefix)
            throws PasswordManagerException {

        // Lazy initialization, repeated in most public methods below, so they work even before the
        // server called init.
        if (gPassman == null) init();

        String [] tempArray, returnArray;
        try
        {
            tempArray = removePasswdDigestHandles(gPassman.listHandles(inPrefix));
        } catch (com.talrero.sc.security.passman.PasswordManagerException pme)
        {
            logExceptionError("listHandles("+inPrefix+")", pme);
            throw new PasswordManagerException(pme);
        }

        returnArray = tempArray;
        if ((inPrefix == null) || !inPrefix.startsWith(ADMIN_HANDLE_PREFIX)) {
            List<String> newList = new ArrayList<>();
            for (int ndx = 0; ndx < tempArray.length; ndx++) {
                if (!tempArray[ndx].startsWith(ADMIN_HANDLE_PREFIX)) newList.add(tempArray[ndx]);
            }
            returnArray = newList.toArray(new String[0]);
        }
        return returnArray;
    }

    /**
     * Unlike listHandles, admin handles are kept here; only digest handles are removed.
     */
    public static String[] listInternalHandles()
    throws PasswordManagerException {

        if (gPassman == null) init();

        String[] returnArray;
        try
        {
            returnArray = removePasswdDigestHandles(gPassman.listInternalHandles());
        } catch (com.talrero.sc.security.passman.PasswordManagerException pme)
        {
            logExceptionError("listHandles()", pme);
            throw new PasswordManagerException(pme);
        }

        return returnArray;
    }

    public static String[] listEncryptors()
            throws PasswordManagerException {
        if (gPassman == null) {
            init();
        }
        return gPassman.listEncryptors();
    }

    /**
     * Returns the count reported by the store.
     */
    public static int resetAllPasswords()
            throws PasswordManagerException {
        if (gPassman == null) {
            init();
        }
        int returnCount = 0;
        try {
            returnCount = gPassman.resetAllPasswords();
        } catch (com.talrero.sc.security.passman.PasswordManagerException pme) {
            logExceptionError("resetAllPasswords()", pme);
            throw new PasswordManagerException(pme);
        }
        return returnCount;
    }


    //
    // sanity checks
    //
    public static boolean verifyMasterPassword(WmSecureString inPw)
            throws PasswordManagerException {

        if (gPassman == null) init();
        // The server's secure string is copied character by character into the library's secure
        // string type.
        return gPassman.verifyMasterPassword(new com.talrero.sc.WmSecureString(inPw.getChars()));
    }

    /**
     * Only on iLive: sets a package store's first real master password, expecting the store still
     * to hold DEFAULT_MASTER_PASSWORD.
     */
    public static void initializePkgPassman(String pkgName, WmSecureString inNewPw)
            throws PasswordManagerException {
        if (Server.inILive()) {
            updateMasterPassword(pkgName, new WmSecureString(DEFAULT_MASTER_PASSWORD), inNewPw);
        } else {
            throw new UnsupportedOperationException("initializePkgPassman supported only in iLive server");
        }
    }

    /**
     * Order matters: models are re-encrypted first and a failure there aborts before the store
     * changes; OAuth client secrets are re-encrypted next, with failures only logged; then the
     * store is updated, the cipher key switched, stale master-password alerts acknowledged and a
     * critical entry logged.
     */
    public static int updateMasterPassword(
            com.talrero.sc.WmSecureString inOldPw,
            com.talrero.sc.WmSecureString inNewPw,
            boolean inDadaCloud)
            throws PasswordManagerException {

        int rc = 0;
        if (gPassman == null) init();
        if (inDadaCloud) {
            ModelEncryptor modelEncryptor = new ModelEncryptor(inNewPw);
            try {
                modelEncryptor.reencryptModels();
            } catch (ModelEncryptException e) {
                throw new UnsupportedOperationException();
            }
        }
        ConfigStore store = ConfigStore.getInstance();
        // Secrets are re-encrypted only when the config store exists, is initialized and has at
        // least one client registration.
        if (store != null && store.isInitialized() && store.listClientRegistrations() != null && store.listClientRegistrations().length > 0) {
            try {
                store.getPersistor().reencryptSecrets((inNewPw));
            } catch (Exception e) {
                JournalLogger.logError(86, MSG_MAJOR_CODE, new Object[] {e.getMessage()});
            }
        }

        // Returns the store's result code unchanged to the caller.
        rc = gPassman.updateMasterPassword(inOldPw, inNewPw);
        if (inDadaCloud) {
            // the models now hold their secrets encrypted with the new master password
            CipherUtil.setMasterPasswordEncryptionKey(inNewPw);
        }

        // the following will auto-acknowledge other masterPW expiry notifications,
        // which will be stale after the update, and will be regenerated by the
        // next check
        Server.autoAcknowledgeNotifications(new int[] {
            AlertConstants.Channel.MasterPassword.getId()
        });

        Object[] params = {};
        JournalLogger.logCritical(30, MSG_MAJOR_CODE, params);
        return rc;
    }

    public static int updateMasterPassword(WmSecureString inOldPw, WmSecureString inNewPw)
    throws PasswordManagerException{
         // Server-wide change without model re-encryption.
         return OutboundPasswordAdministrator.updateMasterPassword(new com.talrero.sc.WmSecureString(inOldPw.getChars()),new com.talrero.sc.WmSecureString(inNewPw.getChars()),false);
    }

    /**
     * A null name throws with key 14.62; a name missing from the namespace list, or from the file
     * system list when the namespace list is empty, throws with key 14.59 and the name as
     * argument.
     */
    private static void validatePackage(String pkgName) throws PasswordManagerException {
        if (pkgName == null) {
            throw new PasswordManagerException("14.62", SVR_BUNDLE_NAME);
        }
        List<String> packageList = Namespace.current().getAllPackagesList();
        if (packageList.isEmpty()) {
            packageList = getPackageListFromFileSystem();
        }
        if (!packageList.contains(pkgName)) {
            throw new PasswordManagerException("14.59", SVR_BUNDLE_NAME, new String[]{pkgName});
        }
    }

    /**
     * Outside the root workspace the list is read fresh on each call; for the root it is read once
     * and reused thereafter.
     */
    public static List<String> getPackageListFromFileSystem() {
        if (Server.isMultiWorkspace) {
            String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
            if (!"_ROOT".equals(workspaceId)) {
                return Arrays.asList(Server.getResources().getPackageList());
            }
        }
        if (packageListFromFileSystem == null) {
            packageListFromFileSystem = Arrays.asList(Server.getResources().getPackageList());
        }
        return packageListFromFileSystem;
    }

    /**
     * Off iLive the package name is ignored and the server-wide master password is changed
     * instead.
     */
    public static int updateMasterPassword(String pkgName, WmSecureString inOldPw, WmSecureString inNewPw)
            throws PasswordManagerException {
        if (!Server.inILive()) {
            return updateMasterPassword(inOldPw, inNewPw);
        }

        int rc = 0;
        // Builds and caches the package store if needed, which also validates the package.
        PassMan pkgPassMan = getPkgPassMan(pkgName);

        rc = pkgPassMan.updateMasterPassword(new com.talrero.sc.WmSecureString(inOldPw.getChars()),new com.talrero.sc.WmSecureString(inNewPw.getChars()));

        JournalLogger.logInfo(60, MSG_MAJOR_CODE, pkgName);
        return rc;
    }

    /**
     * Initializes from the given configuration directory with absolute file names only when no
     * store exists yet, then changes the master password.
     */
    public static int migrateMasterPassword(WmSecureString inOldPw, WmSecureString inNewPw, String ISConfigDir, boolean isOverInstall)
            throws PasswordManagerException {
        if (gPassman == null)
            initWithAbsolutePathnames(new File(ISConfigDir));

        int rc = gPassman.updateMasterPassword(new com.talrero.sc.WmSecureString(inOldPw.getChars()),new com.talrero.sc.WmSecureString(inNewPw.getChars()));

        Object[] params = {};
        JournalLogger.logCritical(30, MSG_MAJOR_CODE, params);
        return rc;
    }

    public static int getMasterExpirationInterval()
            throws PasswordManagerException {
        if (gPassman == null) init();
        return gPassman.getMasterExpirationInterval();
    }

    public static void setMasterExpirationInterval(int inInterval)
            throws PasswordManagerException {
        if (gPassman == null) init();
        gPassman.setMasterExpirationInterval(inInterval);
    }

    public static Date getMasterLastChangedDate()
            throws PasswordManagerException {
        if (gPassman == null) init();
        return gPassman.getMasterLastChangedDate();
    }

    public static Date getMasterExpirationDate()
            throws PasswordManagerException {
        if (gPassman == null) init();
        return gPassman.getMasterExpirationDate();
    }

    public static int getDaysUntilMasterExpires()
            throws PasswordManagerException {
        if (gPassman == null) init();
        return gPassman.daysToMasterExpiration();
    }

    /**
     * True only for the expired state; expiring soon counts as false.
     */
    public static boolean isMasterExpired()
            throws PasswordManagerException {
        if (gPassman == null) init();
        int mpwState = gPassman.getMasterPasswordState();
        return mpwState == MPW_STATE_EXPIRED;
    }

    /**
     * Compares the text forms of the stored and default passwords; any failure while reading the
     * store is logged and reported as false.
     */
    public static boolean isMasterDefault()
            throws PasswordManagerException {
        if (gPassman == null) init();
        try {
            MasterPassword mpw = gPassman.getMasterPasswordStore();
            com.talrero.sc.WmSecureString currentPwd = mpw.retrieve();
            WmSecureString defaultPwd = new WmSecureString(DEFAULT_MASTER_PASSWORD);
            return (defaultPwd.toString().equals(currentPwd.toString()));
        } catch (Exception e) {
            Server.logError(e);
            return false;
        }
    }

    /**
     * True only for the expiring-soon state.
     */
    public static boolean doesMasterExpireSoon()
            throws PasswordManagerException {
        if (gPassman == null) init();
        int mpwState = gPassman.getMasterPasswordState();
        return mpwState == MPW_STATE_EXPIRING_SOON;
    }

    public static String getMasterStatusMessage()
            throws PasswordManagerException {
        if (gPassman == null) init();
        int mpwState = gPassman.getMasterPasswordState();
        String returnMsgId;
        // Expired, expiring soon and invalid map to their own message keys; every other state,
        // including active, maps to the active key.
        switch (mpwState) {
            case MPW_STATE_EXPIRED:
                returnMsgId = MPW_STATE_EXPIRED_CODE;
                break;
            case MPW_STATE_EXPIRING_SOON:
                returnMsgId = MPW_STATE_EXPIRING_SOON_CODE;
                break;
            case MPW_STATE_INVALID:
                returnMsgId = MPW_STATE_INVALID_CODE;
                break;
            default:
                // assume everything else is "active"
                returnMsgId = MPW_STATE_ACTIVE_CODE;
        }
        return SVR_BUNDLE.getString(returnMsgId);
    }

    //
    // sanity checks
    //
    public static boolean getSanityFlag() {
        // Does not call init, so the shared store must already be set.
        return gPassman.sanityCheck();
    }

    // client api
    public static IData dumpConfigData()
            throws PasswordManagerException {
        // A null directory makes getConfigData read the server's configuration directory, so this
        // shows the stored configuration rather than the live store's state.
        PassManConfig passManConfig = getConfigData(null);
        IData returnData = IDataFactory.create();
        OPMConfig.dump(passManConfig, returnData);
        return returnData;
    }

    // private methods

    private static void conductSanityCheck()
    throws PasswordManagerException {
        conductSanityCheck(false);
    }

    /**
     * Open master-password alerts are acknowledged before the check, so only a failure of this run
     * leaves a new alert. Offline a failure throws; online it sends mail, emits a critical alert
     * and logs, then returns normally.
     */
    private static void conductSanityCheck(boolean offline)
    throws PasswordManagerException {
        if (gPassman == null) init();
        // the following will auto-acknowledge other sanity check notifications,
        // which will be stale after the check comes back, fails, and alerts
        Server.autoAcknowledgeNotifications(new int[] {
            AlertConstants.Channel.MasterPassword.getId()
        });
        if (gPassman.sanityCheck() == false) {
            if (offline) {
                throw new PasswordManagerException(new Exception("Password Manager sanity check failed. No outbound passwords can be decrypted."));
            }
            // Notify the user that the sanity check failed.
            Object[] params = {};
            String msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_SUBJECT;
            String subjectForm = EMAIL_BUNDLE.getString(msgId);
            String subject = MessageFormat.format(subjectForm, params);
            msgId = EmailMessageBundle.OPE_MASTER_FAILS_SANITY_BODY;
            String bodyForm = EMAIL_BUNDLE.getString(msgId);
            String body = MessageFormat.format(bodyForm, params);
            Server.sendMail(subject, body);

            Server.emitAlert(AlertConstants.Channel.MasterPassword.getId(), AlertConstants.Severity.Critical, subject, body);

            JournalLogger.logCritical(29, MSG_MAJOR_CODE);
        }
    }


    public static PassManConfig getConfigData(File inConfigDir)
            throws PasswordManagerException {
        // A null directory means the server's configuration directory.
        File dir = (inConfigDir == null) ? Server.getConfDir() : inConfigDir;
        return new OPMConfig(dir).asPassManConfig();
    }

    /**
     * Log parameters are the source label, the exception's class name and its message, in that
     * order.
     */
    public static void logExceptionError(String inSource, Exception inCause) {
        String[] msgParams = new String[3];
        msgParams[0] = inSource;
        msgParams[1] = inCause.getClass().getName();
        msgParams[2] = inCause.getMessage();
        JournalLogger.logCritical(39, MSG_MAJOR_CODE, msgParams);
    }

    /**
     * Keeps the order of the remaining handles and returns a new array.
     */
    private static String[] removePasswdDigestHandles(String[] handles) {
        ArrayList<String> newList = new ArrayList<String>();
        for(int ndx = 0; ndx < handles.length; ndx++) {
            if(!handles[ndx].startsWith(DIGEST_HANDLE_PREFIX)) newList.add(handles[ndx]);
        }
        return newList.toArray(new String[0]);
    }

    /**
     * Replaces the shared store directly, without a sanity check and without reinitializing the
     * outbound password pool.
     */
    public static void setPassMan(PassMan newPassMan) {
        gPassman = newPassMan;
    }

    /**
     * Lets go of the password store, so that the next init (a restart, another server home)
     * builds it again from the configuration.
     */
    public static synchronized void shutdown() {
        gPassman = null;
        // Also drops the factory's entry under "default", the same name init passes to
        // PassManConfigurator.process.
        PassManFactory.removePassMan("default");
    }
}
