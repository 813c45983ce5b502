/*
 * Keeps an ordered list of LDAP server configurations, a cache of looked-up users and a map of
 * groups by name, and stores all of it as XML in one config file. One instance registers itself in
 * a static field during initialize or initializeOffline, and both set the config file before
 * anything is read or written. loadSettings either migrates an old properties-format file or
 * decodes the XML file, and passes the result to setFromData. Most mutators are synchronized and
 * end in saveSettings, which prunes groups that no ACL uses before writing getAsData back to the
 * file. User and group lookups walk the server list from index 0, and the first server that
 * matches wins.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPUserManagerV2 implements JNDIManagerIf, IDataCodable, IDataPortable {

  /**
   * Set by initialize or initializeOffline and cleared by shutdown, so getInstance returns null
   * before startup and after shutdown, and a second initialize is refused while it is set.
   */
  private static LDAPUserManagerV2 gSingleton;
  private static final String secEventType = "AUTHENTICATION";
  private static final String SUCCESS = "SUCCESS";

  public static LDAPUserManagerV2 getInstance() {
    return (gSingleton);
  }

  public static final String LDAP_CONFIG_FILE = "ldap.cnf";
  /**
   * Stays null until initialize or initializeOffline assigns it, and loading, migration and saving
   * all use it, so those steps must run after it is set.
   */
  private File ldapConfigFile = null;
  /**
   * Set when reading the file throws and cleared when setFromData receives non-null data; while it
   * is set, setFromData and shutdown skip writing, so an unreadable file is not overwritten with
   * defaults. A missing file is not a failure: data is then null and the defaults get saved.
   */
  private boolean configReadFailed = false;

  public static final String CONFIG_FILE_RECORD_KEY = "ConfiguredServers";

  public final static int DEFAULT_CACHE_SIZE = 10;
  public final static long DEFAULT_CACHE_TTL_IN_MINUTES = 60;
  public final static long DEFAULT_CRED_TTL_IN_MINUTES = 60;

  /**
   * Position is priority: index 0 is tried first by authenticateUser, getUser, bind, isMember and
   * the listing methods. setFromData may replace the whole vector.
   */
  private Vector<ConfiguredServer> gConfiguredServers;
  private int gCacheSize = DEFAULT_CACHE_SIZE;
  private long gCacheTTL = DEFAULT_CACHE_TTL_IN_MINUTES;// TTL in minutes
  /**
   * Only stored, audited and persisted under CacheExpire; nothing else in this class reads it.
   */
  private long gCacheExpire = DEFAULT_CRED_TTL_IN_MINUTES;
  /**
   * Rebuilt on each setFromData and left null when Cache.getCacheManager() returns null, which is
   * why every use checks it for null first.
   */
  private transient Cache gCache;


  public long getCacheExpire() {
    return gCacheExpire;
  }

  /**
   * The audit entry is written only when the value changes, but the settings are saved even when
   * it does not.
   */
  public synchronized void setCacheExpire(long cacheExpire) {

    if (gCacheExpire != cacheExpire && AuditLogManager.isSecurityLogEnabled()) {
      AuditLogManager.securityLog(secEventType, "177", SUCCESS,
          new Object[] { gCacheExpire, cacheExpire });
    }

    gCacheExpire = cacheExpire;

    saveSettings();
  }

  /**
   * The new server goes to the end of the list, so it is tried after every existing one.
   */
  public synchronized void addConfiguredServer(ConfiguredServer cs) {
    debug("LUM.addConfiguredServer: " + cs);
    gConfiguredServers.addElement(cs);

    if (AuditLogManager.isSecurityLogEnabled()) {
      Values data = new Values();
      data = Values.use(cs.getAsData());
      String str = data.toString();
      AuditLogManager.securityLog(secEventType, "172", SUCCESS,
          new Object[] { cs.getURL(), str });
    }
    saveSettings();
  }

  /**
   * Leaves the list untouched; saving serializes whatever the list holds, so changes already made
   * to an element in the list are what get written.
   */
  public synchronized void updateConfiguredServer(ConfiguredServer cs) {
    debug("LUM.updateConfiguredServer: " + cs);

    if (AuditLogManager.isSecurityLogEnabled()) {
      Values data = new Values();
      data = Values.use(cs.getAsData());
      String str = data.toString();
      AuditLogManager.securityLog(secEventType, "174", SUCCESS,
          new Object[] { cs.getURL(), str });
    }

    saveSettings();
  }

  /**
   * Returns null, not an exception, for an index outside 0..size-1.
   */
  public synchronized ConfiguredServer getConfiguredServer(int i) {
    debug("LUM.getConfiguredServer: " + i);

    if (i < 0 || i >= gConfiguredServers.size()) {
      debug("LUM.getConfiguredServer: no such configured server: " + i);
      return (null);
    }

    return ((ConfiguredServer) gConfiguredServers.elementAt(i));
  }

  /**
   * The server is cleaned up before it leaves the list, and every later server's index then drops
   * by one.
   */
  public synchronized void deleteConfiguredServer(int i) {
    debug("LUM.deleteConfiguredServer: " + i);

    if (i < 0 || i >= gConfiguredServers.size()) {
      debug("LUM.deleteConfiguredServer: no such configured server: " + i);
      return;
    }

    ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
    if (AuditLogManager.isSecurityLogEnabled()) {
      if (AuditLogManager.isSecurityLogEnabled())
        AuditLogManager.securityLog(secEventType, "173", SUCCESS,
            new Object[] { cs.getURL() });
    }

    cs.cleanup();
    cs = null;

    gConfiguredServers.removeElementAt(i);

    saveSettings();
  }

  /**
   * Swaps the server with the one above it; for the list [A,B,C], increasePriority(2) gives
   * [A,C,B], and index 0 is left alone.
   */
  public synchronized void increasePriority(int i) {
    debug("LUM.increasePriority: " + i);

    if (i < 0 || i >= gConfiguredServers.size()) {
      debug("LUM.increasePriority: no such configured server: " + i);
      return;
    }

    if (i == 0) {
      debug("LUM.increasePriority: already top priority");
      return; // Already top priority
    }

    ConfiguredServer csA = gConfiguredServers.elementAt(i);
    ConfiguredServer csB = gConfiguredServers.elementAt(i - 1);

    gConfiguredServers.setElementAt(csB, i);
    gConfiguredServers.setElementAt(csA, i - 1);

    saveSettings();
  }

  /**
   * Swaps the server with the one below it; for [A,B,C], decreasePriority(0) gives [B,A,C], and
   * the last index is left alone.
   */
  public synchronized void decreasePriority(int i) {
    debug("LUM.decreasePriority: " + i);

    if (i < 0 || i >= gConfiguredServers.size()) {
      debug("LUM.decreasePriority: no such configured server: " + i);
      return;
    }

    if ((i + 1) == gConfiguredServers.size()) {
      debug("LUM.decreasePriority: already lowest priority");
      return; // Already lowest priority
    }

    ConfiguredServer csA = gConfiguredServers.elementAt(i);
    ConfiguredServer csB = gConfiguredServers.elementAt(i + 1);

    gConfiguredServers.setElementAt(csB, i);
    gConfiguredServers.setElementAt(csA, i + 1);

    saveSettings();
  }

  /**
   * Migration is tried only when the provider property still names the older manager class. If
   * upgradeFromOldLUM returns false, the same file is then read as XML. Migration rewrites that
   * property first, so later startups skip this branch.
   */
  private void loadSettings() {
    debug("LUM.loadSettings");
    String jndiFactory = Config.getProperty("watt.server.jndi.provider");
    if (jndiFactory != null && jndiFactory.equals("com.wm.app.b2b.server.LDAPUserManager") && upgradeFromOldLUM()) {
      return;
    }
    IData data = getFormDataFromConfigFile();
    setFromData(data);
  }

  /**
   * Returns null when the file does not exist or cannot be decoded; both failure paths set
   * configReadFailed and log the error.
   */
  private IData getFormDataFromConfigFile() {
    IData data = null;
    try {
      IDataXMLCoder coder = new IDataXMLCoder();
      File f = ldapConfigFile;
      if (f.exists()) {
        data = coder.readFromFile(f);
      }
      debug("LUM.loadSettings: " + data);
    } catch (IOException e) {
      configReadFailed = true;
      JournalLogger.logError(2, 2, e.getLocalizedMessage());
      debug(e);
    } catch (Throwable e) {
      configReadFailed = true;
      JournalLogger.logError(2, 2, e.getLocalizedMessage());
      debug(e);
    }
    return data;
  }

  /**
   * Reads the old file as java.util.Properties and builds one server record and its groups from
   * it. Returns false if the file is missing, cannot be loaded or the root lookup fails. The
   * provider property has already been updated by the time any of these returns happen.
   */
  private boolean upgradeFromOldLUM() {

    // point the JNDI provider setting at this manager
    Config.setProperty("watt.server.jndi.provider", "com.wm.app.b2b.server.ldap.LDAPUserManagerV2");

    File ldapConf = ldapConfigFile;
    if (!ldapConf.exists()) {
      return false;
    }

    Properties props = new Properties();
    try {
      // read in the old config file
      FileInputStream fis = new FileInputStream(ldapConf);
      props.load(fis);
      fis.close();
    } catch (Exception e) {
      debug(e);
      return false;
    }

    // transfer the dn escape properties
    String[] saved = new String[] { "watt.server.ldap.DNescapeChars", "watt.server.ldap.DNescapePairs",
        "watt.server.ldap.DNstripQuotes", "watt.server.ldap.DNescapeURL", };

    // Copies each DN escaping setting into the server config under the same key.
    for (int i = 0; i < saved.length; i++) {
      Config.setProperty(saved[i], props.get(saved[i]));
    }
    JournalLogger.logInfo(29, 2);

    String url = (String) props.get("watt.server.ldap.server");
    String root = (String) props.get("watt.server.ldap.directoryRoot");
    String uidp = (String) props.get("watt.server.ldap.attr.userId");
    String memp = (String) props.get("watt.server.ldap.attr.member");
    String gidp = (String) props.get("watt.server.ldap.attr.groupId");
    String uroot = (String) props.get("watt.server.ldap.userRoot");
    String groot = (String) props.get("watt.server.ldap.groupRoot");
    String gfilt = (String) props.get("watt.server.ldap.groupFilter");
    String prin = (String) props.get("watt.server.ldap.security.principal");
    String cred = (String) props.get("watt.server.ldap.security.credential");

    // Missing URL, user-id or member attributes are only logged, and migration carries on with
    // whatever values are present.
    if (url == null || url.length() == 0 || uidp == null || uidp.length() == 0 || memp == null || memp.length() == 0) {
      JournalLogger.logError(30, 2);
    }

    // convert the old root dn into the new naming context as url
    if (root != null) {
      // Opens a JNDI context on the old URL and looks up the old root to get its full name in the
      // namespace.
      try {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);

        InitialDirContext ctx = new InitialDirContext(env);
        long startTime = System.nanoTime();
        DirContext c = (DirContext) ctx.lookup(root);
        long elapsedTime = System.nanoTime() - startTime;
        if (debugEnabled()) {
          debug("LDAP context lookup took: " + TimeUnit.NANOSECONDS.toMillis(elapsedTime) + " ms");
        }
        String ns = c.getNameInNamespace();
        int idx = url.indexOf('/', 8);
        if (idx == -1) {
          url = url + "/" + ns;
        } else {
          url = url.substring(0, idx + 1) + ns;
        }
        JournalLogger.logInfo(31, 2, new Object[] { url });
      } catch (NamingException e) {
        debug(e);
        return false;
      }
    }

    // create a new LDAP server record
    setFromData(null);

    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();
    // Builds the record from the old property values; any key whose property was absent is
    // inserted with a null value.
    c.insertAfter("url", url);
    c.insertAfter("prin", prin);
    c.insertAfter("cred", cred);
    c.insertAfter("uidprop", uidp);
    c.insertAfter("userrootdn", uroot);
    c.insertAfter("mattr", memp);
    c.destroy();

    // addConfiguredServer appends the migrated server, audits it and saves the file.
    ConfiguredServer cs = new ConfiguredServer();
    cs.setFromData(data);
    addConfiguredServer(cs);

    // Migrate groups
    if (gidp == null) {
      gidp = uidp;
    }

    // The result is read as group name to DN string. Each pair becomes an LGroup tied to the new
    // server's UUID, and addGroup saves after every one.
    IData grdata = cs.findGroups(groot, gfilt, gidp);

    c = grdata.getCursor();
    while (c.next()) {
      String groupName = c.getKey();
      String groupdn = (String) c.getValue();
      LGroup group = new LGroup(groupName, groupdn, cs.getUUID());
      addGroup(group);
    }
    c.destroy();

    JournalLogger.logInfo(32, 2);

    return true;
  }

  /**
   * Pruning runs before each write, so the file never holds groups that the current ACLs do not
   * reference. A write failure is only logged, and the in-memory change stays in place.
   */
  private void saveSettings() {
    debug("LUM.saveSettings");

    pruneGroups();

    try {
      IDataXMLCoder coder = new IDataXMLCoder();
      File f = ldapConfigFile;
      coder.writeToFile(f, getAsData());
    } catch (IOException e) {
      JournalLogger.logError(3, 2, e.getLocalizedMessage());
      debug(e);
    }
  }

  /**
   * The new capacity is applied to the live cache at once and then persisted; with no cache only
   * the stored value changes.
   */
  public synchronized void setCacheSize(int cs) {

    debug("LUM.setCacheSize: " + cs);

    if (getCacheSize() != cs && AuditLogManager.isSecurityLogEnabled()) {
      AuditLogManager.securityLog(secEventType, "175", SUCCESS,
          new Object[] { getCacheSize(), cs });
    }

    if (gCache != null)
      gCache.setCapacity(cs);

    gCacheSize = cs;
    saveSettings();
  }

  public int getCacheSize() {
    return (gCacheSize);
  }

  /**
   * The TTL reaches the live cache at once and is persisted in minutes, like gCacheTTL.
   */
  public synchronized void setCacheTTL(long ttl) {

    debug("LUM.setCacheTTL: " + ttl);

    if (getCacheTTL() != ttl && AuditLogManager.isSecurityLogEnabled()) {
      AuditLogManager.securityLog(secEventType, "176", SUCCESS,
          new Object[] { getCacheTTL(), ttl });
    }

    if (gCache != null)
      gCache.setTTL(ttl);

    gCacheTTL = ttl;
    saveSettings();
  }

  /**
   * Only empties the in-memory cache; nothing is saved, and it does nothing when caching is off.
   */
  public synchronized void clearCache() {
    if (gCache != null) gCache.clear();
  }

  public long getCacheTTL() {
    return (gCacheTTL);
  }

  @Override
  public synchronized IData getAsData() {
    IData data = IDataFactory.create();
    IDataCursor c = data.getCursor();

    c.insertAfter("CacheSize", String.valueOf(getCacheSize()));
    c.insertAfter("CacheTTL", String.valueOf(getCacheTTL()));
    c.insertAfter("CacheExpire", String.valueOf(getCacheExpire()));

    List<IData> configServerList = new ArrayList<IData>();
    for (ConfiguredServer configServer : gConfiguredServers) {
      configServerList.add(configServer.getAsData());
    }
    c.insertAfter(CONFIG_FILE_RECORD_KEY, configServerList.toArray(new IData[configServerList.size()]));

    c.insertAfter("Groups", gGroups);

    c.destroy();
    return (data);
  }

  /**
   * A missing key leaves the current value. A key with a null value resets to the default;
   * CacheExpire falls back to DEFAULT_CACHE_TTL_IN_MINUTES, which equals the credential default. A
   * value such as "25" for CacheSize becomes 25, while a non-numeric string throws
   * NumberFormatException.
   */
  public synchronized void setFromData(IData data) {
    debug("LUM.setFromData: " + data);

    if (data != null) {
      configReadFailed = false;
      IDataCursor c = data.getCursor();
      if (c.first("CacheSize")) {
        Object value = c.getValue();

        if (value != null) {
          gCacheSize = Integer.parseInt(value.toString());
        } else {
          gCacheSize = DEFAULT_CACHE_SIZE;
        }
      }
      if (c.first("CacheTTL")) {
        Object value = c.getValue();

        if (value != null) {
          gCacheTTL = Long.parseLong(value.toString());
        } else {
          gCacheTTL = DEFAULT_CACHE_TTL_IN_MINUTES;
        }
      }
      if (c.first("CacheExpire")) {
        Object value = c.getValue();
        if (value != null) {
          gCacheExpire = Long.parseLong(value.toString());
        } else {
          gCacheExpire = DEFAULT_CACHE_TTL_IN_MINUTES;
        }
      }
      // The value is a Vector when data comes from memory and an IData[] when it was decoded from
      // the file. Any other type leaves the current list unchanged.
      if (c.first(CONFIG_FILE_RECORD_KEY)) {
        Object value = c.getValue();
        if (value instanceof Vector) {
          gConfiguredServers = (Vector<ConfiguredServer>)value;
        } else if (value instanceof IData[]) {
          gConfiguredServers = new Vector<ConfiguredServer>();
          IData[] configuredServers = (IData[]) value;
          for (IData configuredServerAsData : configuredServers) {
            ConfiguredServer server = new ConfiguredServer();
            server.setFromData(configuredServerAsData);
            gConfiguredServers.add(server);
          }
        }
      }
      if (c.first("Groups")) {
        gGroups = (IData) c.getValue();
      }
      c.destroy();
    }

    // A fresh cache is built on every call, so every cached user is dropped when settings are
    // reloaded.
    if (Cache.getCacheManager() != null) {
      gCache = new Cache(gCacheSize, gCacheTTL);
    } else {
      // if cache is OFF, do not create LDAPCache
      gCache = null;
    }

    // Guarantees a non-null list for the lookups and for addConfiguredServer when no data or
    // server key was supplied.
    if (gConfiguredServers == null)
      gConfiguredServers = new Vector<ConfiguredServer>();

    // Loading settings writes them straight back, which also prunes groups no longer referenced by
    // any ACL; a config file that could not be read is left as it is.
    if (!configReadFailed)
      saveSettings();
  }

  public void setIData(IData idata) {
    setFromData(idata);
  }

  @Override
  public IData getIData() {
    return getAsData();
  }

  /**
   * Returns false if an instance is already registered. The cache configuration and manager are
   * initialised before loadSettings because setFromData decides from Cache.getCacheManager()
   * whether to build the user cache.
   */
  @Override
  public synchronized boolean initialize() {
    if (gSingleton != null)
      return false;

    JournalLogger.logInfo(1, 2);

    gSingleton = this;

    ldapConfigFile = Server.getResources().getConfigFile(LDAP_CONFIG_FILE);
    CacheManagerConfig.init();
    CacheManager.init();
    loadSettings();

    return true;
  }

  /**
   * Loads the given file directly: there is no migration and no cache subsystem initialisation, so
   * the user cache exists only if a cache manager is already present.
   */
  public synchronized boolean initializeOffline(File configFile) {
    if (gSingleton != null)
      return false;

    JournalLogger.logInfo(1, 2);

    gSingleton = this;

    ldapConfigFile = configFile;
    IData data = getFormDataFromConfigFile();
    setFromData(data);

    return true;
  }

  /**
   * Writes the settings unless the last read failed, then clears the singleton so initialize can
   * run again, and logs the server URLs.
   */
  @Override
  public synchronized void shutdown() {
    if (!configReadFailed)
      saveSettings();
    gSingleton = null;
    JournalLogger.logInfo(4, 2, gConfiguredServers.stream().map(ConfiguredServer::getURL).collect(Collectors.toList()));
  }

  /**
   * For each server in priority order, it looks up the user's DN and, if one is found, binds with
   * the supplied password, stopping at the first successful bind. A server whose lookup returns
   * null is skipped. Returns null when no server accepts the user. A successful user goes into the
   * cache with email, cn and sn.
   */
  public LUser authenticateUser(String username, String guess) {
    LUser user = null;
    Iterator servers = gConfiguredServers.listIterator();
    boolean found = false;
    while (servers.hasNext() && !found) {
      ConfiguredServer server = (ConfiguredServer) servers.next();

      Map<String, String> result = server.getDNFromUid(username);

      String dn = null;
      if (result != null) {
        dn = result.get("dn");
        found = server.bind(dn, guess);
      }

      String logMessage = "User \"" + username + "\" with dn =\"" + dn + "\" bound to \"" + server.getURL() + "\"? "
          + found;
      JournalLogger.logDebug(0, 2, logMessage);

      if (found) {
        user = new LUser(username, dn, server);
        user.setEmail(result.get("email"));
        user.setProperty("cn", result.get("cn"));
        user.setProperty("sn", result.get("sn"));

        if (gCache != null) {
          gCache.put(username, user);
        }
      }
    }
    return user;
  }

  /**
   * Binds using the DN and server UUID stored on the given User, which must be non-null. Only the
   * server whose UUID matches, ignoring case, is tried. A missing or empty UUID, no matching
   * server or a failed bind all fall back to the full search in the two-argument method.
   */
  public LUser authenticateUser(String username, String guess, User user) {
    LUser luser = null;
    boolean found = false;

    String dn = (String) user.getProperty("ldap.user.dn");

    ConfiguredServer server = null;

    String uuid = (String) user.getProperty("ldap.user.configuredserver.id");
    if (uuid != null && !uuid.equals("")) {
      Iterator servers = gConfiguredServers.listIterator();
      while (servers.hasNext()) {
        server = (ConfiguredServer) servers.next();

        if (server.getUUID().equalsIgnoreCase(uuid)) {
          found = server.bind(dn, guess);
          break;
        }
      }
      if (found) {
        String logMessage = "User \"" + username + "\" with dn =\"" + dn + "\" bound to \"" + server.getURL()
            + "\"? " + found;
        JournalLogger.logDebug(0, 2, logMessage);

        luser = new LUser(username, dn, server);
        // The email comes from the stored User, not from a directory lookup.
        luser.setEmail(user.getEmail());

        if (gCache != null) {
          gCache.put(username, luser);
        }

        return luser;

      } else {
        return authenticateUser(username, guess);
      }
    } else {
      return authenticateUser(username, guess);
    }

  }

  @Override
  public User getUser(String name) {

    boolean db = debugEnabled();
    if (db)
      debug("LUM.getUser: " + name);

    LUser u = null;

    if (gCache != null) {
      u = (LUser) gCache.get(name);
    }

    if (u == null) {
      if (db)
        debug("LUM.getUser: not cached: " + name);

      if (gConfiguredServers != null && gConfiguredServers.size() != 0) {

        for (int i = 0; i < gConfiguredServers.size(); i++) {
          String dn = null;

          ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);

          Map<String, String> result = cs.getDNFromUid(name);

          if (result != null) {
            dn = result.get("dn");
          }
          if (dn != null) {
            u = new LUser(name, dn, cs);
            u.setEmail(result.get("email"));
            u.setProperty("cn", result.get("cn"));
            u.setProperty("sn", result.get("sn"));
            u.setProperty("ldap.user.configuredserver.id", cs.getUUID());
            u.setProperty("ldap.user.dn", dn);

            break;
          }
        }

        if (u != null) {
          if (gCache != null) {
            gCache.put(name, u);
            debug("LUM.getUser: caching: " + name);
          }
        }
      } else {
        JournalLogger.logWarning(5, 2);
        return (null);
      }
    } else {
      if (db)
        debug("LUM.getUser: cached: " + name);
    }

    if (db)
      debug("LUM.getUser: " + name + " returning: " + u);

    return (u);
  }

  /**
   * Tries the preferred server first and then the rest in list order. The identity check skips the
   * preferred server so it is not bound twice. Returns false straight away if the DN or password
   * is null.
   */
  protected boolean bind(ConfiguredServer def, String dn, String guess) {

    boolean db = debugEnabled();
    if (db) {
      debug("LUM.bind: dn=" + dn + ", pw" + (guess == null ? "=null" : ".length=" + guess.length()));
    }

    if (dn == null || guess == null) {
      return (false);
    }
    // try default server first
    if (def != null) {
      if (def.bind(dn, guess)) {
        return (true);
      }
    }

    // try other servers
    if (gConfiguredServers != null && gConfiguredServers.size() != 0) {
      for (int i = 0; i < gConfiguredServers.size(); i++) {
        ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);

        if (cs == def) {
          continue;
        }

        if (cs.bind(dn, guess)) {
          return (true);
        }
      }
    } else {
      JournalLogger.logWarning(5, 2);
    }

    return (false);
  }

  /**
   * Uses the same order as bind: the preferred server first, then the others in priority order,
   * with the preferred one skipped by identity. Any server that confirms membership ends the
   * search with true.
   */
  protected boolean isMember(ConfiguredServer def, LUser user, LGroup group) {
    boolean db = debugEnabled();
    if (db) {
      debug("LUM.isMember: user=" + user + ", group=" + group);
    }
    if (user == null || group == null) {
      return (false);
    }
    // try default server first
    if (def != null) {
      if (def.isMember(user, group)) {
        return (true);
      }
    }
    // try other servers
    if (gConfiguredServers != null && gConfiguredServers.size() != 0) {
      for (int i = 0; i < gConfiguredServers.size(); i++) {
        ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.elementAt(i);
        if (cs == def) {
          continue;
        }
        if (cs.isMember(user, group)) {
          return (true);
        }
      }
    } else {
      JournalLogger.logWarning(5, 2);
    }

    return (false);
  }

  @Override
  public Enumeration listUsers() {
    debug("LUM.listUsers: this method not implemented by design.");
    return (null);
  }

  /**
   * Maps each user id to the URL of the first, highest-priority server that lists it, so later
   * duplicates are ignored. An exception stops the loop, but the ids gathered so far are still
   * returned.
   */
  public Map<String, String> listLDAPUsers(String searchString) {
    Map<String, String> userMap = new HashMap<String, String>();
    if (gConfiguredServers == null)
      return userMap;

    try {
      for (int i = 0; i < gConfiguredServers.size(); i++) {
        ConfiguredServer cs = gConfiguredServers.get(i);
        String serverAlias = cs.getURL();
        List<String> users = cs.listUsers(searchString);
        for (int count = 0; count < users.size(); count++) {
          String userId = users.get(count);
          if (!userMap.containsKey(userId))
            userMap.put(userId, serverAlias);
        }
      }
    } catch (Exception e) {
      JournalLogger.logError(40, 2, e.getLocalizedMessage());
      Server.logError(e);
    }
    return userMap;
  }

  /**
   * Same mapping as the search variant, but lists every user each server returns and sends the
   * exception trace to debug logging.
   */
  public HashMap listLDAPUsers() {
    HashMap map = new HashMap();
    if (gConfiguredServers == null)
      return map;

    try {
      for (int i = 0; i < gConfiguredServers.size(); i++) {
        ConfiguredServer cs = gConfiguredServers.get(i);
        String serverAlias = cs.getURL();
        ArrayList users = cs.listUsers();
        for (int count = 0; count < users.size(); count++) {
          String userId = (String) users.get(count);
          if (!map.containsKey(userId))
            map.put(userId, serverAlias);
        }
      }
    } catch (Exception e) {
      JournalLogger.logError(40, 2, e.getLocalizedMessage());
      debug(e);
    }
    return map;
  }

  /**
   * Group name to LGroup; it is persisted under "Groups" and, on each save, pruned of names that
   * have no "LDAP/"-prefixed ACL group.
   */
  private IData gGroups = IDataFactory.create();

  @Override
  public synchronized Group getGroup(String name) {

    debug("LUM.getGroup: " + name);

    IDataCursor c = gGroups.getCursor();

    LGroup g = null;

    if (c.first(name)) {
      g = (LGroup) c.getValue();
      if ((g != null) && (g.getSource() != 3))
        g.setSource(3);

    }

    c.destroy();
    debug("LUM.getGroup: " + name + " returns " + g);

    return (g);

  }


  /**
   * A group name may carry its DN in brackets with '|' in place of commas:
   * "Admins[cn=Admins|ou=groups|dc=corp]" gives the name "Admins" and the DN
   * "cn=Admins,ou=groups,dc=corp". A name not yet in gGroups is parsed and stored, and the file is
   * written directly without pruning. Returns null when no bracketed form is found.
   */
  public synchronized Group getGroup(String name, boolean mapGroup) {

    if (!mapGroup) {
      return (getGroup(name));
    }

    debug("LUM.getGroup: " + name);
    String groupName = name;

    IDataCursor c = gGroups.getCursor();

    LGroup g = null;

    if (c.first(groupName)) {
      g = (LGroup) c.getValue();
      c.destroy();

    } else {
      String DN = "";
      int len = groupName.indexOf("[");
      if (len < 0) {
        // A plain name is searched on all servers; each result overwrites name, so the last result
        // returned is the one parsed below.
        Vector<IData> list = searchGroups(groupName);
        for (int i = 0; i < list.size(); i++) {
          IData grp = (IData) list.get(i);
          IDataCursor cr = grp.getCursor();
          if (cr.first("name")) {
            name = (String) cr.getValue();
            cr.destroy();
          }
        }

      }

      len = name.indexOf("[");
      if (len >= 0) {
        groupName = name.substring(0, len);
        DN = name.substring(len + 1, name.length() - 1);
        DN = DN.replace('|', ',');

        g = new LGroup(groupName, DN);
        c.insertAfter(g.getName(), g);
        c.destroy();

        try {
          IDataXMLCoder coder = new IDataXMLCoder();
          File f = ldapConfigFile;
          coder.writeToFile(f, getAsData());
        } catch (IOException e) {
          JournalLogger.logError(3, 2, e.getLocalizedMessage());
          debug(e);
        }

      }
    }

    debug("LUM.getGroup: " + name + " returns " + g);

    return g;
  }

  /**
   * Replaces an entry with the same name or appends a new one, then saves, which also prunes it if
   * no ACL uses it.
   */
  protected synchronized void addGroup(LGroup group) {

    debug("LUM.addGroup: " + group.getName());

    IDataCursor c = gGroups.getCursor();

    if (c.first(group.getName())) {
      c.setValue(group);

    } else {
      c.insertAfter(group.getName(), group);
    }

    c.destroy();
    saveSettings();
  }

  /**
   * Skipped when the ACL group set is null or empty, so nothing is removed then. Entry "Admins" is
   * kept only if the ACL groups contain "LDAP/Admins".
   */
  private void pruneGroups() {

    /*
     * cycle through the group cache and remove any entries not present in the acls
     */
    HashSet allgroups = ACLManager.getAllGroups();

    if (allgroups == null || allgroups.isEmpty()) {
      return;
    }

    IDataCursor c = gGroups.getCursor();

    while (c.next()) {
      String k = "LDAP/" + c.getKey();

      if (!allgroups.contains(k)) {
        debug("LUM.pruneGroups: LGroup " + k + " isn't mapped to any ACL, so it is being removed from the group cache.");
        c.delete();

        // After a delete the cursor moves back one entry, or to home when none precedes it, before
        // the loop's next() advances it again.
        if (!c.previous()) {
          c.home();
        }
      }
    }

    c.destroy();
  }

  @Override
  public Enumeration listGroups() {
    debug("LUM.listGroups: this method not implemented by design.");
    return (null);
  }

  @Override
  public DirContext getDirContext() {
    debug("LUM.getDirContext: this method not implemented by design.");
    return (null);
  }

  @Override
  public Values getConfiguration() {
    debug("LUM.getConfiguration: this method not implemented by design.");
    return (null);
  }

  @Override
  public Vector<IData> searchGroups(String searchString) {
    Vector<IData> groups_roles = new Vector<IData>();

    try {
      for (int i = 0; i < gConfiguredServers.size(); i++) {
        ConfiguredServer cs = gConfiguredServers.get(i);
        Vector<IData> list = cs.searchGroups(searchString);
        if (list != null)
          groups_roles.addAll(list);
      }
    } catch (Exception e) {
      JournalLogger.logError(41, 2, e.getLocalizedMessage());
      debug(e);
    }
    return groups_roles;
  }

  /**
   * Parses each result name in the "name[dn]" form used by getGroup and tags the group with its
   * server's UUID. Names without '[' are skipped.
   */
  private List<LGroup> getLGroups(String searchString) {
    List<LGroup> groups_roles = new ArrayList();
    try {
      for (int i = 0; i < gConfiguredServers.size(); i++) {
        ConfiguredServer cs = gConfiguredServers.get(i);
        Vector<IData> list = cs.searchGroups(searchString);
        if (list != null) {
          for (int ii = 0; ii < list.size(); ii++) {
            IData grp = list.get(ii);
            IDataCursor cr = grp.getCursor();
            if (cr.first("name")) {
              String name = (String) cr.getValue();
              cr.destroy();
              int len = name.indexOf("[");
              if (len >= 0) {
                String groupName = name.substring(0, len);
                String DN = name.substring(len + 1, name.length() - 1);
                DN = DN.replace('|', ',');
                LGroup grp_entry = new LGroup(groupName, DN, cs.getUUID());
                groups_roles.add(grp_entry);
              }

            }
          }
        }
      }
    } catch (Exception e) {
      JournalLogger.logError(41, 2, e.getLocalizedMessage());
      debug(e);
    }
    return groups_roles;
  }

  /**
   * Returns the first parsed group, which comes from the highest-priority server with a match, or
   * null when there is none.
   */
  public LGroup searchGroup(String searchString) {
    List<LGroup> lGrp = getLGroups(searchString);
    if (lGrp != null && !lGrp.isEmpty()) {
      LGroup g = lGrp.get(0);
      return g;
    }
    return null;
  }

  /**
   * Uses the same two arguments that debugEnabled checks, so callers can test debugEnabled first
   * and skip building costly messages.
   */
  public static void debug(String s) {
    JournalLogger.log(0, 2, 10, s);
  }

  /**
   * The full stack trace is captured as a string and logged as one debug message.
   */
  public static void debug(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter wr = new PrintWriter(sw);
    t.printStackTrace(wr);
    debug(sw.toString());
  }

  public static void error(String s) {
    JournalLogger.log(0, 2, 1, s);
  }

  public static void error(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter wr = new PrintWriter(sw);
    t.printStackTrace(wr);
    error(sw.toString());
  }

  public static boolean debugEnabled() {
    return JournalLogger.isLogEnabled(2, 10);
  }

  /**
   * Returns the live vector itself, so changes made through it are written only at the next save.
   */
  public Vector<ConfiguredServer> getConfiguredServers() {
    return this.gConfiguredServers;
  }

  /**
   * Collects groups from every server in order; the same group name reported by two servers
   * appears twice.
   */
  public List<String> getUserGroups(LUser user) {
    List<String> groups = new ArrayList<String>();

    if (gConfiguredServers == null || gConfiguredServers.size() == 0)
      return groups;

    for (int i = 0; i < gConfiguredServers.size(); i++) {
      ConfiguredServer cs = gConfiguredServers.elementAt(i);

      List<String> userGroups = cs.retrieveAllGroupsForUser(user);

      if (userGroups != null && !userGroups.isEmpty())
        groups.addAll(userGroups);

    }
    return groups;
  }

}
