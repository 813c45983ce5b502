/*
 * Keeps each key store or trust store alias as files, either in the server's keystore folder or in
 * a package folder loaded into packageStores, and turns an alias into a loaded KeyStore. create
 * writes the store body, the alias file and the config file, then stores the passwords through the
 * server's password manager. read and isKeyStore look for an alias in the server folder first,
 * then among package files, then as a config file alone. Stores are loaded from file on every
 * call, with the password that ISKeyStoresHelper returns. packageStores is the singleton's only
 * mutable state.
 */
package com.wm.security.keystore;

import com.talrero.sc.security.keystoreaccessor.api.config.KeyStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.SecurityConfigParams;
import com.talrero.sc.security.keystoreaccessor.api.config.TrustStoreConfig;
import com.talrero.sc.security.keystoreaccessor.api.config.XmlParamsConverter;
import com.talrero.sc.security.passman.PasswordManager;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.resources.ISKeyStoreBundle;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key store and trust store aliases of the server. Each alias is kept in
 * config/security/keystore/&lt;alias&gt;_ks.cnf (key stores) or &lt;alias&gt;_ts.cnf (trust
 * stores): its type, provider and file location; its passwords are kept in the outbound
 * password store (see ISKeyStoresHelper).
 */
public class ISKeyStoreManager {

    /**
     * Alias files are named by the alias, lower-cased with Locale.ROOT, plus a suffix. So "MyKS"
     * as a key store becomes myks_ks.cnf, and aliases that differ only in case share one file.
     */
    private static final String KS = "_ks.cnf";
    private static final String TS = "_ts.cnf";
    /**
     * These are the suffixes writeConfigFile uses. read, isKeyStore and names also accept an alias
     * that has only such a config file.
     */
    private static final String KS_CONFIG = "_ks_config.xml";
    private static final String TS_CONFIG = "_ts_config.xml";

    private static final ISKeyStoreManager instance = new ISKeyStoreManager();

    /** The alias files loaded from packages, by file name (see loadPackageStores). */
    private final Map<String, File> packageStores = new ConcurrentHashMap<String, File>();

    public static ISKeyStoreManager getInstance() {
        return instance;
    }

    /** The package of the current invoke's tenant, whose stores and passwords it uses; null outside a tenant. */
    public String getTenantPackageName() throws ServerException {
        // A null or blank tenant id both mean no tenant. Otherwise the package name comes from
        // CommonsUtil, called with the tenant id and a constant second argument.
        String tenant = InvokeState.getCurrentState().getTenantID();
        return tenant == null || tenant.isEmpty() ? null : CommonsUtil.getTenantPackageName(tenant, "stage00");
    }

    /** The folder of the alias files, made when create is set. */
    public static File resolveKeyStoreDir(boolean create) {
        File dir = new File(Server.getResources().getSecurityDir(), "keystore");
        // Only the writing paths pass true. Lookups pass false, so reading never creates the
        // folder, and a missing folder simply leaves every file absent.
        if (create) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Defines (or redefines) a key store alias from keyStoreName, keyStoreDescription,
     * keyStoreType, keyStoreProvider, keyStoreLocation, keyStorePassword and
     * keyAliasesAndKeyPasswords {keyAliases, keyPasswords}; a keyStoreBody (bytes) is written to
     * the location.
     */
    public void createKeyStore(IData in) throws ServerException {
        create(in, true);
    }

    /** Defines (or redefines) a trust store alias, as createKeyStore does. */
    public void createTrustStore(IData in) throws ServerException {
        create(in, false);
    }

    private void create(IData in, boolean keyStore) throws ServerException {
        IDataCursor c = in.getCursor();
        String name = IDataUtil.getString(c, "keyStoreName");
        // A blank name is refused before anything is written. The cursor is released first because
        // the throw skips the later destroy.
        if (name == null || name.trim().length() == 0) {
            c.destroy();
            throw new ServerException("keyStoreName is required");
        }
        String location = IDataUtil.getString(c, "keyStoreLocation");
        Object body = IDataUtil.get(c, "keyStoreBody");
        String password = IDataUtil.getString(c, "keyStorePassword");
        IData keys = IDataUtil.getIData(c, "keyAliasesAndKeyPasswords");
        // The cursor is released once these fields are read; the remaining fields are read below
        // through fresh cursors of in.
        c.destroy();
        try {
            // The body overwrites the file at location. Without bytes, location must already name
            // a store file, or later loads fail.
            if (body instanceof byte[] && location != null) {
                try (OutputStream out = new FileOutputStream(location)) {
                    out.write((byte[]) body);
                }
            }
            // The definition never carries passwords, so the alias file holds only name,
            // description, type, provider, location and the isHsm flag.
            IData def = IDataFactory.create(new Object[][] {
                {"keyStoreName", name},
                {"keyStoreDescription", IDataUtil.getString(in.getCursor(), "keyStoreDescription")},
                {"keyStoreType", IDataUtil.getString(in.getCursor(), "keyStoreType")},
                {"keyStoreProvider", IDataUtil.getString(in.getCursor(), "keyStoreProvider")},
                {"keyStoreLocation", location},
                {"isHsm", IDataUtil.getString(in.getCursor(), "isHsm")}});
            // The file name is lower-cased, but keyStoreName keeps the given case, and that is the
            // name that names() reports in listings.
            new IDataXMLCoder().writeToFile(new File(resolveKeyStoreDir(true), name.toLowerCase(Locale.ROOT) + (keyStore ? KS : TS)), def);
            // The config file is written from the same values, so after a successful create both
            // files describe the store the same way.
            writeConfigFile(name, IDataUtil.getString(def.getCursor(), "keyStoreType"),
                    IDataUtil.getString(def.getCursor(), "keyStoreProvider"), location, keyStore);
            // Passwords always go to the server's manager, never to a package's.
            PasswordManager pm = ISKeyStoreAccessorUtil.getKeystorePasswordManager();
            // A null password, or no manager, stores nothing and leaves any stored password in
            // place. refreshStore relies on this, since its definition carries no password.
            if (password != null && pm != null) {
                pm.storePassword(keyStore ? ISKeyStoresHelper.getKeystorePasswordHandle(name)
                        : ISKeyStoresHelper.getTruststorePasswordHandle(name), new WmSecureString(password));
            }
            if (keys != null && pm != null) {
                String[] aliases = IDataUtil.getStringArray(keys.getCursor(), "keyAliases");
                String[] passwords = IDataUtil.getStringArray(keys.getCursor(), "keyPasswords");
                // Aliases and passwords pair by index, and the loop stops at the shorter array.
                // For example, aliases [a, b, c] with passwords [p, q] store p for a and q for b,
                // and c gets nothing.
                for (int i = 0; aliases != null && passwords != null && i < aliases.length && i < passwords.length; i++) {
                    // The handle is built from "name.alias", the same composite name that
                    // getAliasPassword asks ISKeyStoresHelper for.
                    pm.storePassword(ISKeyStoresHelper.getKeystorePasswordHandle(name + "." + aliases[i]),
                            new WmSecureString(passwords[i]));
                }
            }
        } catch (Exception e) {
            // Any failure is wrapped. Files written by earlier steps stay, and passwords stored
            // before the failure are kept.
            throw new ServerException(e);
        }
    }

    private IData read(String alias, boolean keyStore) throws ServerException {
        if (alias == null) {
            throw new ServerException("No key store alias given");
        }
        // The lookup order is the server folder, then a package file of the same name, then a
        // config file alone. So a server alias hides a package alias of the same name.
        File f = new File(resolveKeyStoreDir(false), alias.toLowerCase(Locale.ROOT) + (keyStore ? KS : TS));
        if (!f.isFile() && packageStores.containsKey(alias.toLowerCase(Locale.ROOT) + (keyStore ? KS : TS))) {
            f = packageStores.get(alias.toLowerCase(Locale.ROOT) + (keyStore ? KS : TS));
        }
        // A config-only alias has its definition rebuilt from its config file on every read.
        if (!f.isFile() && new File(resolveKeyStoreDir(false), alias.toLowerCase(Locale.ROOT) + (keyStore ? KS_CONFIG : TS_CONFIG)).isFile()) {
            return definition(null, alias, keyStore); // an alias of the configuration variables has only its config file
        }
        if (!f.isFile()) {
            throw new ServerException((keyStore ? "Key store" : "Trust store") + " alias " + alias + " does not exist");
        }
        try {
            return new IDataXMLCoder().readFromFile(f);
        } catch (IOException e) {
            throw new ServerException(e);
        }
    }

    boolean isKeyStore(String alias) {
        // Checks the same three places as read. Callers treat any other alias as a trust store, so
        // an unknown alias takes the trust store path.
        return alias != null && (new File(resolveKeyStoreDir(false), alias.toLowerCase(Locale.ROOT) + KS).isFile()
                || packageStores.containsKey(alias.toLowerCase(Locale.ROOT) + KS)
                || new File(resolveKeyStoreDir(false), alias.toLowerCase(Locale.ROOT) + KS_CONFIG).isFile());
    }

    /**
     * Writes the alias config file (&lt;alias&gt;_ks_config.xml or _ts_config.xml): the store
     * definition, as XML, under "securityConfigParams".
     */
    private static void writeConfigFile(String name, String type, String provider, String location, boolean keyStore)
            throws IOException {
        // The params object holds exactly one config, either a key store or a trust store one,
        // which XmlParamsConverter turns into the securityConfigParams value.
        SecurityConfigParams params =
                new SecurityConfigParams();
        if (keyStore) {
            params.addKeyStoreConfig(new KeyStoreConfig(name, type, provider, location));
        } else {
            params.addTrustStoreConfig(new TrustStoreConfig(name, type, provider, location));
        }
        Values v = new Values();
        v.put("securityConfigParams", XmlParamsConverter.configToXml(params));
        new XMLCoder(true).writeToFile(
                new File(resolveKeyStoreDir(true), name.toLowerCase(Locale.ROOT) + (keyStore ? KS_CONFIG : TS_CONFIG)), v);
    }

    /** The config file of a key store alias, in dir (the key store folder when null). */
    public String getKeyStoreConfigFileName(String dir, String alias) throws ServerException {
        return configFileName(dir, alias, KS_CONFIG);
    }

    /** The config file of a trust store alias, in dir (the key store folder when null). */
    public String getTrustStoreConfigFileName(String dir, String alias) throws ServerException {
        return configFileName(dir, alias, TS_CONFIG);
    }

    private static String configFileName(String dir, String alias, String suffix) throws ServerException {
        // The alias is lower-cased as in create, and a missing file throws ServerException naming
        // the full path.
        File f = new File(dir == null ? resolveKeyStoreDir(false) : new File(dir), alias.toLowerCase(Locale.ROOT) + suffix);
        if (!f.isFile()) {
            throw new ServerException("No config file " + f);
        }
        return f.getPath();
    }

    /**
     * Defines the alias again from its config file (see getKeyStoreConfigFileName): the store's
     * type, provider and location; its passwords stay in the password store.
     */
    public void refreshStore(String dir, String alias, boolean keyStore, boolean reload) throws ServerException {
        // The rebuilt definition has no body, password or key passwords, so only the alias file
        // and config file are rewritten and stored passwords stay. A definition read from another
        // dir is written into the server folder.
        create(definition(dir, alias, keyStore), keyStore);
    }

    /** The alias's definition (as in its alias file) that its config file gives. */
    private IData definition(String dir, String alias, boolean keyStore) throws ServerException {
        String file = keyStore ? getKeyStoreConfigFileName(dir, alias) : getTrustStoreConfigFileName(dir, alias);
        // The wrapper parses the config file. Type and location come from its config, while
        // provider and HSM flag come from the wrapper itself; isHsm is stored as the text "true"
        // or "false".
        ISKeyStoreWrapper w = keyStore ? ISKeyStoresHelper.getInstance().getKeyStoreWrapper(file)
                : ISKeyStoresHelper.getInstance().getTrustStoreWrapper(file);
        return IDataFactory.create(new Object[][] {
                {"keyStoreName", alias},
                {"keyStoreType", w.getConfig().getType()},
                {"keyStoreProvider", w.getProviderName()},
                {"keyStoreLocation", w.getConfig().getLocation()},
                {"isHsm", String.valueOf(w.isHsm())}});
    }

    public ResourceBundle getKeyStoreBundle() {
        // Looked up by class name with the default locale on each call; ResourceBundle caches the
        // loaded bundle.
        return ResourceBundle.getBundle(ISKeyStoreBundle.class.getName());
    }

    public static String getString(ResourceBundle bundle, String key, Object[] args) {
        // Formats with MessageFormat, so an apostrophe in a bundle text must be doubled. A missing
        // key throws MissingResourceException.
        return MessageFormat.format(bundle.getString(key), args);
    }

    public IData getKeyStoreAsIData(String alias) throws ServerException {
        return read(alias, true);
    }

    public IData getTrustStoreAsIData(String alias) throws ServerException {
        return read(alias, false);
    }

    private KeyStore load(IData def, WmSecureString password) throws ServerException {
        IDataCursor c = def.getCursor();
        String type = IDataUtil.getString(c, "keyStoreType");
        String location = IDataUtil.getString(c, "keyStoreLocation");
        c.destroy();
        // The store file is opened on every call, so changes to it are seen at once. A null
        // location fails here and is wrapped as ServerException.
        try (InputStream in = new FileInputStream(location)) {
            // A definition without a type falls back to the JVM's default keystore type.
            KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
            // A null password is passed on as null, which KeyStore.load accepts.
            ks.load(in, password == null ? null : password.getChars());
            return ks;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    public KeyStore getKeyStore(String alias) throws ServerException {
        // The password is requested under the alias as given, while the file lookup lower-cases
        // it.
        return load(getKeyStoreAsIData(alias), ISKeyStoresHelper.getKeystorePassword(alias));
    }

    public KeyStore getTrustStore(String alias) throws ServerException {
        return load(getTrustStoreAsIData(alias), ISKeyStoresHelper.getTrustStorePassword(alias));
    }

    /** A certificate of a trust store. */
    public Certificate getCertifcate(String trustStoreAlias, String certAlias) throws ServerException {
        try {
            // Only trust stores are searched here; an alias without that certificate gives null.
            return getTrustStore(trustStoreAlias).getCertificate(certAlias);
        } catch (KeyStoreException e) {
            throw new ServerException(e);
        }
    }

    /** The password of a key of a key store, else the key store's own password. */
    public char[] getAliasPassword(String keyStoreAlias, String keyAlias) throws ServerException {
        // For store "ks" and key "k", the password stored for "ks.k" is tried first, then the one
        // for "ks". The result is null when neither exists.
        WmSecureString s = ISKeyStoresHelper.getKeystorePassword(keyStoreAlias + "." + keyAlias);
        if (s == null) {
            s = ISKeyStoresHelper.getKeystorePassword(keyStoreAlias);
        }
        return s == null ? null : s.getChars();
    }

    public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias) throws ServerException {
        try {
            char[] pw = getAliasPassword(keyStoreAlias, keyAlias);
            KeyStore.Entry e = getKeyStore(keyStoreAlias).getEntry(keyAlias,
                    new KeyStore.PasswordProtection(pw == null ? new char[0] : pw));
            // An absent alias, or an entry that is not a private key such as a trusted
            // certificate, gives null rather than an error.
            return e instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) e : null;
        } catch (ServerException e) {
            // A ServerException from the lookups passes through unchanged, so it is not wrapped
            // twice.
            throw e;
        } catch (Exception e) {
            throw new ServerException(e);
        }
    }

    /**
     * Loads the key store and trust store aliases a package ships, in its
     * config/security/keystore folder (alias files as the server's own); an alias of the server
     * of the same name is kept in front of the package's.
     */
    public void loadPackageStores(String pkgName) {
        File[] files = packageKeyStoreDir(pkgName).listFiles();
        // listFiles returns null for a missing folder, so a package without store files loads
        // nothing.
        if (files == null) {
            return;
        }
        // The lock keeps one package's puts together relative to unLoadPackageStores, which takes
        // the same lock.
        synchronized (packageStores) {
            for (File f : files) {
                String name = f.getName().toLowerCase(Locale.ROOT);
                // Only alias files are kept. A package's config-only aliases appear in
                // listPackage, but read does not find them.
                if (f.isFile() && (name.endsWith(KS) || name.endsWith(TS))) {
                    // Keys are lower-cased file names, so a later package with the same alias file
                    // name replaces the earlier package's entry.
                    packageStores.put(name, f);
                }
            }
        }
    }

    /** Drops the aliases loaded from a package (see loadPackageStores). */
    public void unLoadPackageStores(String pkgName) {
        File dir = packageKeyStoreDir(pkgName).getAbsoluteFile();
        synchronized (packageStores) {
            // Entries are removed by folder, not by name, so an alias whose entry another package
            // has since replaced is kept.
            packageStores.values().removeIf(f -> dir.equals(f.getAbsoluteFile().getParentFile()));
        }
    }

    private static File packageKeyStoreDir(String pkgName) {
        return new File(new File(Server.getResources().getPackagesDir(), pkgName),
                "config" + File.separator + "security" + File.separator + "keystore");
    }

    /** Reads again the alias files of every package of the server. */
    public void loadAllStores() {
        // Clearing first drops the aliases of removed packages. Packages load in list order, so
        // the last one with a given file name wins.
        packageStores.clear();
        String[] pkgs = Server.getResources().getPackageList();
        for (int i = 0; pkgs != null && i < pkgs.length; i++) {
            loadPackageStores(pkgs[i]);
        }
    }

    /** The key store aliases a package defines. */
    public String[] listKeyStoreNames(String packageName) throws ServerException {
        return listPackage(packageName, KS);
    }

    /** The trust store aliases a package defines. */
    public String[] listTrustStoreNames(String packageName) throws ServerException {
        return listPackage(packageName, TS);
    }

    private static String[] listPackage(String packageName, String suffix) {
        // A missing package folder gives an empty list rather than an error.
        File[] files = packageKeyStoreDir(packageName).listFiles();
        List<File> list = new ArrayList<File>();
        if (files != null) {
            Collections.addAll(list, files);
        }
        return names(list, suffix);
    }

    /** The sorted alias names of the alias files with the suffix, and of the config files that have none. */
    private static String[] names(List<File> files, String suffix) {
        List<String> out = new ArrayList<String>();
        // A config file is only counted when no alias file for the same alias sits beside it, so
        // an alias is never listed twice from one folder.
        String config = KS.equals(suffix) ? KS_CONFIG : TS_CONFIG;
        for (File f : files) {
            try {
                if (f.getName().endsWith(suffix)) {
                    // The listed name is the keyStoreName inside the file, in its original case,
                    // not the file name.
                    out.add(IDataUtil.getString(new IDataXMLCoder().readFromFile(f).getCursor(), "keyStoreName"));
                } else if (f.getName().endsWith(config) && !new File(f.getParentFile(), f.getName().replace(config, suffix)).isFile()) {
                    out.add(new ISKeyStoreWrapper(f.getPath(), KS.equals(suffix)).getConfig().getName());
                }
            } catch (IOException | ServerException e) {
                // an unreadable alias file is left out
            }
        }
        // Sorting uses String natural order, so upper-case names come before lower-case ones.
        Collections.sort(out);
        return out.toArray(new String[0]);
    }

    public String[] listKeyStoreNames() throws ServerException {
        return list(KS);
    }

    public String[] listTrustStoreNames() throws ServerException {
        return list(TS);
    }

    private String[] list(String suffix) {
        List<File> files = new ArrayList<File>();
        // The server folder comes first. A package file is added only when the server folder lacks
        // a file of that name, or when the folder cannot be listed at all.
        File[] own = resolveKeyStoreDir(false).listFiles();
        if (own != null) {
            Collections.addAll(files, own);
        }
        for (Map.Entry<String, File> e : packageStores.entrySet()) {
            if (own == null || !new File(resolveKeyStoreDir(false), e.getKey()).isFile()) {
                files.add(e.getValue());
            }
        }
        return names(files, suffix);
    }

    public String[] listKeyAliases(String keyStoreAlias) throws ServerException {
        try {
            // Loads the store and lists its entry aliases in the order the KeyStore enumerates
            // them.
            return Collections.list(getKeyStore(keyStoreAlias).aliases()).toArray(new String[0]);
        } catch (KeyStoreException e) {
            throw new ServerException(e);
        }
    }
}
