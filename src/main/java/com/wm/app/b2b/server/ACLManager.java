/*
 * Holds the server's access-control state in static fields and answers authorization questions
 * against it. init loads four maps from asset name to ACL name (execute, read, browse, write) from
 * XML files in the config directory, adds built-in defaults and writes each file back, then loads
 * the service blacklist, the restricted-services settings and the ACL definitions in acls.cnf. As
 * an invoke-chain processor, process runs before a service: it checks port access, the blacklist,
 * the execute ACL, restricted-service rules and tenant ownership in that order, throws on the
 * first denial, and otherwise hands control to the next processor. An ACL name is resolved from
 * explicit map entries, from values stored on services, or by inheritance up the namespace tree,
 * with defaultSystemACL as the last resort. allow then tests the user against that ACL's allow and
 * deny lists, and each save of acls.cnf invokes the registered callback services.
 */
package com.wm.app.b2b.server;

import com.talrero.is.dynamicvariables.DynamicVariablesUtils;
import com.talrero.is.graphql.NSGraphQLDescriptor;
import com.talrero.is.msc.Features;
import com.talrero.is.oauth.OAuthUtil;
import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.deployer.DeployerDataGenerator;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.PortAccessExceptionBundle;
import com.wm.app.b2b.server.util.AccessValidationUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.ValuesUtil;
import com.wm.util.WattPropertyUtils;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class ACLManager implements Serializable, InvokeChainProcessor {
  /**
   * Guard for init: once set, later init calls return at once until terminate clears it.
   */
  static boolean running;
  public static final String ACL_FILE = "acls.cnf";
  public static final String ACLMAP_FILE = "aclmap_sm.cnf";
  public static final String ACLBROWSE_FILE = "acllist.cnf";
  public static final String ACLREAD_FILE = "aclread.cnf";
  public static final String ACLWRITE_FILE = "aclwrite.cnf";
  /**
   * Execute ACL used when no other ACL resolves for a node; init reads it from the system property
   * watt.server.defaultACL, or "Default" if the property is unset.
   */
  public static String defaultSystemACL = null;
  public static final boolean ALLOW = true;
  public static final boolean DENY = false;
  /**
   * Execute ACL map, keyed by the full namespace name of a service or folder, with the ACL name as
   * value; it is persisted to aclmap_sm.cnf.
   */
  private static HashMap aclMap = null;
  /**
   * Browse, read and write ACL maps, in the same name-to-ACL form as aclMap, persisted to
   * acllist.cnf, aclread.cnf and aclwrite.cnf.
   */
  private static Values aclBrowse = null;
  private static Values aclRead = null;
  private static Values aclWrite = null;
  /**
   * Selectors for getAclGroupInh; the private getAclGroup(int, NSNode) uses the literals 0, 1 and
   * 2 with the same meanings.
   */
  private static final int ACL_RAW = -1;
  private static final int ACL_WRITE = 0;
  private static final int ACL_READ = 1;
  private static final int ACL_BROWSE = 2;
  /**
   * Service names to invoke after acls.cnf is saved, keyed by the registered string and holding
   * its NSName.
   */
  private static Hashtable changeCallbacks = new Hashtable();
  /**
   * Result of allow when the ACL or the user cannot be found; read from the "defAccess" entry of
   * acls.cnf.
   */
  static boolean defAccess;
  /**
   * ACL name to ACLGroup; methods that change it lock on the map itself, so replacing the map with
   * a new one also replaces the lock object.
   */
  static HashMap groups;
  public static final String INTERNAL_ACL = "Internal";
  public static final String WEBM_INTERNALDEV_ACL = "WmPrivate";
  public static final String WEBM_DEVELOPERS_ACL = "Developers";
  public static final String WEBM_ADMINISTRATORS_ACL = "Administrators";
  public static final String WEBM_CENTRALADMINISTRATORS_ACL = "CentralAdministrators";
  public static final String WEBM_CENTRALUSERS_ACL = "CentralUsers";
  public static final String WEBM_WMPARTNERS_ACL = "WmPartnersUsers";

  public static final String BLACK_LISTED_SERVICES_KEY = "watt.server.service.blacklist";

  /**
   * Names of services or folders that may never be invoked; a folder entry blocks every service in
   * it.
   */
  private static Set<NSName> serviceBlacklist = null;

  /**
   * Matches names made of digits, "_stage", two digits, "_" and any rest, for example
   * "12_stage01_ops"; ACLs and ACL entries with such names are kept out of saved files when
   * Server.inILive() is true.
   */
  private static final String ILIVE_GROUP_PATTERN = "^[0-9]+_stage[0-9][0-9]_.*$"; 
  private static final String ANONYMOUS = "Anonymous";
  
  /**
   * Creating an instance only runs the static init; every piece of state is static, so all
   * instances share it.
   */
  public ACLManager() {
    init();
  }

  public static void init() {
    init(false);
  }

  public static void init(boolean skipCDS) {
    init(Server.getConfDir(), skipCDS);
  }

  /**
   * Runs once per start: each load step is in its own try block, so a failure in one file does not
   * stop the others from loading.
   */
  public static void init(File configDir, boolean skipCDS) {
    if (!running) {
      try {
        // IOExceptions from the four ACL map files and from acls.cnf are swallowed, so init still
        // completes and the maps keep whatever was loaded before the failure. A map file's load
        // that fails before assigning leaves that map null, and the getters then return null for
        // every name.
        loadAclMap(new File(configDir, "aclmap_sm.cnf"));
      } catch (IOException e) {
        ;
      }

      try {
        loadReadAcl(new File(configDir, "aclread.cnf"));
      } catch (IOException e) {
        ;
      }

      try {
        loadBrowseAcl(new File(configDir, "acllist.cnf"));
      } catch (IOException e) {
        ;
      }

      try {
        loadWriteAcl(new File(configDir, "aclwrite.cnf"));
      } catch (IOException e) {
        ;
      }

      try {
        // Blacklist and restricted-services failures are written to the journal with the full
        // stack trace, unlike the map files above.
        loadServiceBlacklist();
      } catch (IOException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        JournalLogger.log(9, 7, 2, new Object[]{sw.toString()});
      }

      try {
        RestrictedServicesManager.instance().init();
      } catch (IOException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        JournalLogger.log(9, 7, 2, new Object[]{sw.toString()});
      }

      File file = new File(configDir, "acls.cnf");

      try {
        load(file);
      } catch (IOException e) {
        // an unreadable acls.cnf leaves no ACL groups, so every ACL falls back to defAccess
        if (groups == null) {
          groups = new HashMap();
        }
      }

      // Assigned only after the map files have loaded, so the revokeToken default in loadAclMap
      // uses whatever value this field held before this assignment.
      defaultSystemACL = System.getProperty("watt.server.defaultACL", "Default");
      JournalLogger.logInfo(21, 25);
      running = true;
      // CDS ACL setup runs last, after running is set, and can be skipped by the caller.
      if (!skipCDS && Features.isAvailable("CDS")) {
        CDSUserManager.autoConfigAcls();
      }

    }
  }

  /**
   * Drops the loaded maps and ACLs and clears running so the next init reloads them from disk;
   * defaultSystemACL, defAccess and the change callbacks are left as they are.
   */
  public static void terminate() {
    serviceBlacklist = null;
    groups = null;
    aclMap = null;
    aclBrowse = null;
    aclRead = null;
    aclWrite = null;
    running = false;
  }

  /**
   * Checks run in a fixed order: port access for the listener, then the blacklist and the execute
   * ACL, then restricted-service rules, then tenant ownership. The first denial throws a
   * PortAccessException or an AccessException; only when all of them pass is the next processor in
   * the chain called.
   */
  public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
    FlowState savedFlowState = null;
    boolean needAccessCheck = true;
    // Services that check ACLs internally are tested against their execute ACL even when the
    // invoke state asks for no check.
    boolean checkInternalAcls = se.checkAclsInternally();
    boolean isServerThread = false;
    String sourceAddress = "";
    boolean rgConnection = InvokeState.isRGConnection();
    // Selects which security-log message records a port denial on a reverse-gateway connection.
    boolean clientIPEnabled = Config.getBooleanProperty(false, "watt.server.securityLog.eg.enableExternalClientIP");
    InvokeState state = InvokeState.getCurrentState();
    // The remote socket address is used only in the port-denial audit entry; it stays "" with no
    // state or no socket.
    if (state != null && state.getSocket() != null && state.getSocket().getRemoteSocketAddress() != null) {
      sourceAddress = state.getSocket().getRemoteSocketAddress().toString();
    }

    // Without an InvokeState the call is not on a server thread, so needAccessCheck stays true and
    // no listener-based port check runs.
    if (state != null) {
      isServerThread = true;
      savedFlowState = state.getFlowState();
      // A pending string template forces the check even when the state does not request one.
      needAccessCheck = state.needAccessCheck() || state.isStringTemplateEnabled();
      // Cleared for the rest of the chain and for nested invocations; every exit path below sets
      // it again, from needAccessCheck on denial or from status after the chain returns.
      state.setCheckAccess(false);
    }

    NSName svcName = se.getNSName();
    String listenerKey = null;
    if (isServerThread) {
      listenerKey = state.getListenerKey();
    }

    // The port check runs only when a check is needed and the request came in on a known listener.
    if (needAccessCheck && listenerKey != null && !PortManager.hasAccess(listenerKey, svcName)) {
      if (state != null) {
        state.setCheckAccess(needAccessCheck);
      }

      if (AuditLogManager.isSecurityLogEnabled()) {
        if (rgConnection && !clientIPEnabled) {
          AuditLogManager.securityLog("AUTHORIZATION", "231", "FAILURE", new Object[]{se.getNSName(), listenerKey, sourceAddress});
        } else {
          AuditLogManager.securityLog("AUTHORIZATION", "412", "FAILURE", new Object[]{se.getNSName(), listenerKey, sourceAddress});
        }
      }

      JournalLogger.log(2, 7, 4, new Object[]{se.getNSName(), listenerKey});
      throw new PortAccessException(PortAccessExceptionBundle.class, PortAccessExceptionBundle.ACCESS_DENY, "", "");
    } else if (!isBlackListed(se) && !isAccessDenied(checkInternalAcls, needAccessCheck, se)) {
      // Restricted-service denial carries the service's node name in the exception, unlike the
      // generic ACL denial.
      if (isServiceRestricted(se, state)) {
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY_RESTRICTED_SERVICES, "", se.getNSName().getNodeName().toString());
      } else if (!accessTenantSpecificAsset(InvokeState.getCurrentUser(), se)) {
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
      } else {
        // Saved in status so the flow state and the check flag can be restored once the invocation
        // ends.
        status.setSavedFlowState(savedFlowState);
        status.setNeedAccessCheck(needAccessCheck);
        if (state != null) {
          ProtocolInfoIf pii = state.getProtocolInfoIf();
          if (pii != null) {
            Object expectContinue = null;

            // A NullPointerException from the protocol lookup is treated the same as the property
            // being absent.
            try {
              expectContinue = pii.getProtocolProperty("Expect_Continue");
            } catch (NullPointerException e) {
              ;
            }

            // When the request sent Expect: 100-continue, the interim response is written straight
            // to the socket before the service runs, so the client goes on to send the request
            // body.
            if (expectContinue != null && (Boolean)expectContinue) {
              Socket socket = state.getSocket();
              if (socket != null) {
                try {
                  BufferedOutputStream os = new BufferedOutputStream(socket.getOutputStream());
                  os.write("HTTP/1.1 100 Continue\n\n".getBytes());
                  os.flush();
                } catch (IOException ioe) {
                  // The IOException is rethrown as a ServerException that keeps the original stack
                  // trace.
                  ServerException svrEx = new ServerException(ioe.getLocalizedMessage());
                  svrEx.setStackTrace(ioe.getStackTrace());
                  throw svrEx;
                }
              }
            }
          }
        }

        try {
          // Only the next processor is called here; it gets the same iterator and continues the
          // chain itself.
          if (chain.hasNext()) {
            ((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
          }
        } finally {
          if (state != null) {
            // Restored from status rather than the local flag, so a value changed by a downstream
            // processor wins.
            state.setCheckAccess(status.getNeedAccessCheck());
          }

        }

      }
    } else {
      if (state != null) {
        state.setCheckAccess(needAccessCheck);
      }

      boolean isSecurityLogEnabled = AuditLogManager.isSecurityLogEnabled();
      // Claim-set users are logged by claim-set name, OAuth requests without a user, and all other
      // users by the user object.
      if (isSecurityLogEnabled && InvokeState.getCurrentUser() instanceof SystemClaimSet) {
        AuditLogManager.securityLog("AUTHORIZATION", "229", "FAILURE", new Object[]{((SystemClaimSet)InvokeState.getCurrentUser()).getClaimSetName(), svcName});
      } else if (isSecurityLogEnabled) {
        if (OAuthUtil.isOAuthRequest()) {
          AuditLogManager.securityLog("AUTHORIZATION", "340", "FAILURE", new Object[]{svcName});
        } else {
          AuditLogManager.securityLog("AUTHORIZATION", "229", "FAILURE", new Object[]{InvokeState.getCurrentUser(), svcName});
        }
      }

      String username;
      if (InvokeState.getCurrentUser() != null && InvokeState.getCurrentUser() instanceof SystemClaimSet) {
        username = ((SystemClaimSet)InvokeState.getCurrentUser()).getClaimSetName();
        JournalLogger.log(6, 7, 7, new Object[]{username, se.getNSName()});
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
      } else {
        // With no current user, the "Default" user's source name is logged, matching the user that
        // allow checks against in that case.
        username = InvokeState.getCurrentUser() != null ? InvokeState.getCurrentUser().getSourceName() : UserManager.getUser("Default").getSourceName();
        JournalLogger.log(6, 7, 7, new Object[]{username, se.getNSName()});
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
      }
    }
  }

  /**
   * Runs the same checks as process for a given user without throwing or logging an audit entry,
   * and returns true only when every check passes; a port, blacklist, ACL, restriction or tenant
   * denial returns false.
   */
  public static boolean isServiceAccessDenied(User systemClaimSetUser, BaseService se) {
    boolean needAccessCheck = true;
    String listenerKey = null;
    InvokeState state = InvokeState.getCurrentState();
    if (state != null) {
      needAccessCheck = state.needAccessCheck() || state.isStringTemplateEnabled();
      listenerKey = state.getListenerKey();
    }

    NSName svcName = se.getNSName();
    if (needAccessCheck && listenerKey != null && !PortManager.hasAccess(listenerKey, svcName)) {
      return false;
    } else if (!isBlackListed(se) && permitInvoke(systemClaimSetUser, se)) {
      if (isServiceRestricted(se, state)) {
        return false;
      } else {
        return accessTenantSpecificAsset(systemClaimSetUser, se);
      }
    } else {
      return false;
    }
  }

  public static Enumeration groupKeys() {
    return Collections.enumeration(groups.keySet());
  }

  public static boolean getDefault() {
    return defAccess;
  }

  public static void setDefault(boolean def) {
    defAccess = def;
  }

  /**
   * Replaces any ACL of the same name and writes a security-log entry; the overload below stores
   * without logging.
   */
  public static ACLGroup addGroup(ACLGroup entry) {
    synchronized(groups) {
      groups.put(entry.getName(), entry);
    }

    if (AuditLogManager.isSecurityLogEnabled()) {
      AuditLogManager.securityLog("AUTHORIZATION", "21", "SUCCESS", new Object[]{entry.getName()});
    }

    return entry;
  }

  public static ACLGroup addGroup(String group, Group[] allow, Group[] deny) {
    ACLGroup e = new ACLGroup(group, allow, deny);
    synchronized(groups) {
      groups.put(group, e);
      return e;
    }
  }

  /**
   * A null name resolves to the "Default" ACL; an unknown name gives null, which allow treats as
   * defAccess.
   */
  public static ACLGroup getGroup(String groupName) {
    if (groupName == null) {
      groupName = "Default";
    }

    ACLGroup group = (ACLGroup)groups.get(groupName);
    return group;
  }

  /**
   * ACLs that AccessValidationUtils marks as not deletable are left alone; otherwise the ACL is
   * removed and every execute-map entry pointing to it is cleared and saved.
   */
  public static void deleteGroup(String group) throws IOException {
    if (AccessValidationUtils.isACLDeletable(group)) {
      synchronized(groups) {
        groups.remove(group);
      }

      deleteAclFromMap(group);
      if (AuditLogManager.isSecurityLogEnabled()) {
        AuditLogManager.securityLog("AUTHORIZATION", "25", "SUCCESS", new Object[]{group});
      }
    }
  }

  /**
   * Returns the union of the member names from the allow and deny lists of every ACL, or null
   * before acls.cnf has loaded; an empty map gives an empty set.
   */
  public static HashSet getAllGroups() {
    if (groups == null) {
      return null;
    } else {
      HashSet ret = new HashSet();
      synchronized(groups) {
        Iterator i = groups.values().iterator();

        while(true) {
          if (!i.hasNext()) {
            break;
          }

          ACLGroup ag = (ACLGroup)i.next();
          ret.addAll(ag.allow);
          ret.addAll(ag.deny);
        }
      }

      return ret;
    }
  }

  public static boolean allow(String group, User user) {
    ACLGroup entry = getGroup(group);
    if (group != null && entry == null && !defAccess) {
    }

    boolean ret = allow(entry, user);
    return ret;
  }

  /**
   * A user of source 1 is looked up again by name from UserManager, so the check uses the stored
   * user record. A null user is checked as the "Default" user. If the ACL or the resolved user is
   * missing, defAccess decides. Claim-set users skip this lookup and go straight to the ACL's own
   * check.
   */
  public static boolean allow(ACLGroup entry, User user) {
    boolean ret = false;
    if (user instanceof SystemClaimSet) {
      ret = entry.allow(user, defAccess);
    } else {
      if (user == null) {
        user = UserManager.getUser("Default");
      } else if (user.source == 1) {
        user = UserManager.getUser(user.getName());
      }

      if (entry == null || user == null) {
        return defAccess;
      }

      ret = entry.allow(user, defAccess);
      if (!ret) {
        JournalLogger.log(3, 7, 7, new Object[]{user.getSourceName(), entry.getName()});
      } else {
        JournalLogger.log(4, 7, 9, new Object[]{user.getSourceName(), entry.getName()});
      }
    }

    return ret;
  }

  public static boolean load() throws IOException {
    File file = new File(Server.getConfDir(), "acls.cnf");
    return load(file);
  }

  /**
   * Only acts when the file is missing: builds six starting ACLs with defAccess false, writes
   * them, then empties groups so that load fills them from the written file. Example: "Default"
   * allows "Everybody" and denies "Anonymous", so anonymous users are refused on unassigned
   * services.
   */
  public static boolean generateConfigFile(File file) throws IOException {
    boolean result = false;
    if (!file.exists()) {
      defAccess = false;
      groups = new HashMap();
      Group[] default_allow = new Group[]{UserManager.getGroup("Everybody")};
      Group[] default_deny = new Group[]{UserManager.getGroup("Anonymous")};
      addGroup("Default", default_allow, default_deny);
      Group[] administrators_allow = new Group[]{UserManager.getGroup("Administrators")};
      addGroup("Administrators", administrators_allow, (Group[])null);
      Group[] replicators_allow = new Group[]{UserManager.getGroup("Administrators"), UserManager.getGroup("Replicators")};
      addGroup("Replicators", replicators_allow, (Group[])null);
      Group[] developers_allow = new Group[]{UserManager.getGroup("Administrators"), UserManager.getGroup("Developers")};
      addGroup("Developers", developers_allow, (Group[])null);
      Group[] anonymous_allow = new Group[]{UserManager.getGroup("Everybody")};
      addGroup("Anonymous", anonymous_allow, (Group[])null);
      Group[] internal_acl_allow = new Group[]{UserManager.getGroup("Administrators"), UserManager.getGroup("Developers")};
      addGroup("Internal", internal_acl_allow, (Group[])null);
      result = save(file);
      groups = new HashMap();
    }

    return result;
  }

  /**
   * Creates the file with defaults when it is missing, then reads it; a read failure is logged and
   * rethrown, leaving the earlier groups and defAccess in place.
   */
  protected static boolean load(File file) throws IOException {
    generateConfigFile(file);

    try {
      Values v = (new XMLCoder(true)).readFromFile(file);
      // Boolean.valueOf gives true only for "true" in any letter case, so a missing or misspelled
      // entry means deny by default.
      defAccess = Boolean.valueOf((String)v.get("defAccess"));
      groups = ValuesUtil.getHashMap((Values)v.get("groups"));
      return true;
    } catch (IOException e) {
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logDebug(17, 14, o);
      throw e;
    }
  }

  public static boolean isRunning() {
    return running;
  }

  /**
   * Reads an existing file into the static state without generating defaults or setting running;
   * it throws if the file is missing or unreadable.
   */
  public static void initOffline(File file) throws IOException {
    try {
      Values v = (new XMLCoder(true)).readFromFile(file);
      defAccess = Boolean.valueOf((String)v.get("defAccess"));
      groups = ValuesUtil.getHashMap((Values)v.get("groups"));
    } catch (IOException e) {
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logDebug(17, 14, o);
      throw e;
    }
  }

  public static void initOffline(File file, boolean createFile) throws IOException {
    if (createFile) {
      load(file);
    } else {
      initOffline(file);
    }

  }

  public static boolean save() throws IOException {
    File file = new File(Server.getConfDir(), "acls.cnf");
    return save(file);
  }

  /**
   * Writes defAccess and the ACLs, then runs the change callbacks. When Server.inILive() is true,
   * the file gets a filtered copy of the ACLs and the in-memory map is left whole.
   */
  protected static boolean save(File file) throws IOException {
    try {
      Map mapToSave = groups;
      if(Server.inILive()) {
        mapToSave = removeILiveGroups(groups);
      }
      Object[][] o = new Object[][]{{"defAccess", Boolean.toString(defAccess)}, {"groups", ValuesUtil.getValues(mapToSave)}};
      (new XMLCoder(true)).writeToFile(file, new Values(o));
      notifyChange();
      return true;
    } catch (IOException e) {
      Server.logError(e);
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logCritical(17, 14, o);
      throw e;
    }
  }

  /**
   * Copies the name-to-ACL entries, skipping any whose ACL is in ILiveUserManager's ACL list or
   * matches ILIVE_GROUP_PATTERN; entries with a null value are kept.
   */
  private static Values removeILiveACLs(Values input){
    IData data = input.getIData();
    IDataCursor dc = data.getCursor();
    Values output = new Values();
    
    String[] excludeACLsList = ILiveUserManager.getILiveACLsList();
    HashSet<String> excludeACLs = new HashSet<String>();
    for(String excludeACL : excludeACLsList) {
      excludeACLs.add(excludeACL);
    }    
    
    while (dc.next()) {
      String key = dc.getKey();
      String value = (String)dc.getValue();
      if (value != null && (excludeACLs.contains(value) || value.matches(ILIVE_GROUP_PATTERN))) {
        continue;
      }
      output.put(key, value);
    }
    
    return output;
  }
  
  /**
   * Builds a copy of the ACLs that leaves out ACLs named in the iLive ACL list or matching
   * ILIVE_GROUP_PATTERN. From the rest it drops allow and deny members that contain any iLive
   * group name as a substring, for example "ops" in "devops".
   */
  private static Map removeILiveGroups(HashMap groups){
    if (groups == null) {
      return null;
    }
    
    ArrayList allow = null;
    ArrayList deny = null;
    ACLGroup aclGrp = null;
    Map localGroups = new HashMap();
    
    String[] excludeGroupsList = ILiveUserManager.getILiveGroupsList();
    String[] excludeACLsList = ILiveUserManager.getILiveACLsList();
    synchronized(groups) {
      Iterator i = groups.values().iterator();
      while(i.hasNext()) {
        ACLGroup ag = (ACLGroup)i.next();
        boolean iLiveACLFound = false;
        for (String acl : excludeACLsList) {
          if(acl.equals(ag.getName()) || ag.getName().matches(ILIVE_GROUP_PATTERN)) {
            iLiveACLFound = true;
            break;
          }
        }
        if (iLiveACLFound) {
          continue;
        }
        if(ag.allow != null) {
          allow = new ArrayList();
          Iterator itr = ag.allow.iterator();
          while(itr.hasNext()) {
            String grp = (String)itr.next();
            boolean iLiveAllowGrpFound = false;
            for(String group : excludeGroupsList) {
              if(grp.indexOf(group) >= 0) {
                iLiveAllowGrpFound = true;
              }
            }
            if(!iLiveAllowGrpFound) {
              allow.add(grp);
            }
          }
        }
        if(ag.deny != null) {
          deny = new ArrayList();
          Iterator itr = ag.deny.iterator();
          while(itr.hasNext()) {
            String grp = (String)itr.next();
            boolean iLiveDenyGrpFound = false;
            for(String group : excludeGroupsList) {
              if(grp.indexOf(group) >= 0) {
                iLiveDenyGrpFound = true;
              }
            }
            if(!iLiveDenyGrpFound) {
              deny.add(grp);
            }
          }
        }
        aclGrp = new ACLGroup(ag.getName());
        aclGrp.allow = allow;
        aclGrp.deny = deny;
        localGroups.put(ag.getName(), aclGrp);
      }
    }
    return localGroups;
  }
  
  /**
   * Takes a deleted user group out of the allow and deny lists of every ACL; the number of
   * removals is summed and logged only when it is above zero.
   */
  public static void groupDeleted(Group userGroup) {
    String userGroupName = userGroup.getSourceName();
    int count = 0;
    Enumeration allKeys = Collections.enumeration(groups.keySet());

    while(allKeys.hasMoreElements()) {
      String groupName = (String)allKeys.nextElement();
      ACLGroup group = (ACLGroup)groups.get(groupName);
      count += group.remove(userGroupName);
    }

    if (count > 0) {
      JournalLogger.logDebugPlus(2, 2, 18, new Object[]{userGroup, Integer.valueOf(count)});
    }

  }

  /**
   * Resolves the execute ACL by node type. A service returns its stored ACL. A folder uses its
   * explicit map entry, or else the inherited one, and counts as inherited and internally checked
   * only when that value is non-empty. A web-service descriptor, WebSocket endpoint or GraphQL
   * descriptor is always checked internally and falls back to getInhAcl. Any other node type uses
   * its explicit entry only. Anything still null becomes defaultSystemACL, marked as inherited. An
   * unknown name returns null and leaves result untouched.
   */
  public static String getAclGroup(String name, Values result) {
    NSNode node = Namespace.current().getNode(name);
    if (node == null) {
      return null;
    } else {
      boolean inh = false;
      boolean checkInternalAcls = false;
      String aclGrp = null;
      if (node instanceof BaseService) {
        aclGrp = ((BaseService)node).getAclGroup();
        inh = ((BaseService)node).isInhAcl();
        checkInternalAcls = ((BaseService)node).checkAclsInternally();
      } else if (node instanceof Interface) {
        aclGrp = getAuthAclGroup(name);
        if (aclGrp == null) {
          aclGrp = BaseService.getInhAcl(node);
          if (aclGrp != null && aclGrp.length() > 0) {
            inh = true;
          }

          checkInternalAcls = inh;
        }
      } else if (node instanceof NSWSDescriptor || node instanceof NSWebSocketEndpoint || node instanceof NSGraphQLDescriptor) {
        checkInternalAcls = true;
        aclGrp = getAuthAclGroup(name);
        if (aclGrp == null) {
          aclGrp = getInhAcl(node);
          inh = true;
        }
      } else {
        aclGrp = getAuthAclGroup(name);
      }

      if (aclGrp == null) {
        aclGrp = defaultSystemACL;
        inh = true;
      }

      if (result != null) {
        result.put("acl", aclGrp);
        result.put("inhAcl", inh);
        result.put("check_internal_acls", checkInternalAcls);
      }

      return aclGrp;
    }
  }

  /**
   * Walks from the named node up through getParentForAnyNode and records each level's own ACL of
   * the chosen kind under that level's full name. Example: for "a.b:svc" with only "a" mapped to
   * X, the result is {"a": X}, plus "" entries for "a.b" and "a.b:svc" when the deployer property
   * createAclPkgCnfFile is "true". An unknown name gives an empty map.
   */
  private static Map<String, String> getAclGroupInh(String name, int aclType) {
    HashMap<String, String> acls = new HashMap<>();
    Namespace currentNamespace = Namespace.current();
    NSNode nsNode = currentNamespace.getNode(NSName.create(name));

    String acl = null;
    for (; nsNode != null; nsNode = currentNamespace.getParentForAnyNode(nsNode)) {
      String namespaceNode = nsNode.getNSName().getFullName();
      switch (aclType) {
        case ACL_RAW:
          acl = getAuthAclGroup(namespaceNode);
          break;
        case ACL_WRITE:
          acl = getWriteAuthAclGroup(namespaceNode);
          break;
        case ACL_READ:
          acl = getReadAuthAclGroup(namespaceNode);
          break;
        case ACL_BROWSE:
          acl = getBrowseAuthAclGroup(namespaceNode);
          break;
      }

      if (acl != null) {
        acls.put(namespaceNode, acl);
      } else {
        Map<String, String> commonProperties = DeployerDataGenerator.getCommonProperties();
        if (commonProperties.containsKey("createAclPkgCnfFile")) {
          boolean addEmptyEntry = Boolean.valueOf(commonProperties.get("createAclPkgCnfFile")).booleanValue();
          if (addEmptyEntry) {
            acls.put(namespaceNode, "");
          }
        }
      } 
    }
    return acls;

  }

  /**
   * Explicit execute entry only, with no inheritance; null before the map has loaded.
   */
  public static String getAuthAclGroup(String name) {
    if (name != null && aclMap != null) {
      return (String)aclMap.get(name);
    } else {
      return null;
    }
  }

  public static Map<String, String> getAuthAclGroupInh(String name) {
    return getAclGroupInh(name, ACL_RAW);
  }

  public static String getAclGroup(String name) {
    return getAclGroup(name, (Values)null);
  }

  /**
   * A null ACL removes the entry. The value is also pushed to the matching BaseService, so its
   * stored execute ACL stays in step with the map. The map is not saved here, and nothing changes
   * when the map has not loaded.
   */
  public static String setAclGroup(String name, String aclgroup) {
    if (name != null && aclMap != null) {
      synchronized(aclMap) {
        if (aclgroup == null) {
          aclMap.remove(name);
        } else {
          aclMap.put(name, aclgroup);
        }
      }

      BaseService.setAclGroup(name, aclgroup, false);
      JournalLogger.logDebugPlus(1, 1, 34, new Object[]{name, aclgroup});
      return aclgroup;
    } else {
      return null;
    }
  }

  public static boolean aclInUse(String aclGroup) {
    return aclInUse(aclGroup, false);
  }

  /**
   * Looks only at the execute map unless checkAll is set; then read, write and browse entries, and
   * package browse ACLs, also count as a use.
   */
  public static boolean aclInUse(String aclGroup, boolean checkAll) {
    if (aclGroup == null) {
      return false;
    } else {
      Iterator it = aclMap.values().iterator();

      while(it.hasNext()) {
        Object mapacl = it.next();
        if (aclGroup.equals(mapacl)) {
          it = null;
          return true;
        }
      }

      return checkAll && (aclReadInUse(aclGroup) || aclWriteInUse(aclGroup) || aclBrowseInUse(aclGroup));
    }
  }

  /**
   * Clears every execute-map name assigned to the ACL and rewrites aclmap_sm.cnf after each match;
   * the loop walks a Values built from aclMap while setAclGroup changes aclMap.
   */
  public static void deleteAclFromMap(String aclGroup) throws IOException {
    if (aclGroup == null) {
      return;
    }
    IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
    while (ic.next()) {
      Object mapacl = ic.getValue();
      if (aclGroup.equals(mapacl)) {
        String name = ic.getKey();
        if (name != null) {
          setAclGroup(name, null);
        }
        saveAclMap(new File(Server.getConfDir(), ACLMAP_FILE));
      }
    }
    ic.destroy();
  }
  
  /**
   * Reads the file if it exists; a read error is logged and rethrown. A default is then added only
   * for names the file lacks, so file values win, a default name removed from the file comes back
   * on the next load, and a name listed twice in defaults keeps its first value.
   */
  private static Values loadGenericAclMap( File file, String[][] defaults ) throws IOException{
    Values vals = null;
    if (file.exists()) {
      try {
        XMLCoder coder = new XMLCoder(true);
        vals = coder.readFromFile(file);
      } catch (IOException e) {
        Object[] o = new Object[]{e.toString(), file.toString()};
        JournalLogger.logDebug(17, 14, o);
        throw e;
      }
    }
    if (vals == null) {
      vals = new Values();
    }
    for(int i = 0; i < defaults.length; ++i) {
      if (vals.get(defaults[i][0]) == null) {
        vals.put(defaults[i][0], defaults[i][1]);
      }
    }
    return vals;
  }    

  /**
   * Entries are either folder names such as "wm.server" or service names such as "wm.server:ping";
   * a service entry overrides the ACL its folder would pass on.
   */
  public static boolean loadAclMap(File file) throws IOException {
    String[][] defaults = {
    	{"wm", "Internal"},
        {"pub", "Internal"},
        {"pub.oauth:authorize", ANONYMOUS},
        {"pub.oauth:getToken", ANONYMOUS},
        {"pub.oauth:getAccessToken", ANONYMOUS},
        {"pub.oauth:refreshAccessToken", ANONYMOUS},
        {"pub.oauth:revokeToken", defaultSystemACL},
        {"wm.server.admin", "Administrators"},
        {"wm.server.cache", "Administrators"},
        {"wm.server.cache:resetCache", "Developers"},
        {"wm.server.cluster", "Administrators"},
        {"wm.server.jdbcpool", "Administrators"},
        {"wm.server.dispatcher.adminui", "Administrators"},
        {"wm.server.ns.adminui", "Administrators"},
        {"wm.server.query", "Administrators"},
        {"wm.server.query:getFeatures", "Developers"},
        {"wm.server.query:getSettings", "Developers"},
        {"wm.server.query:getSetting", "Developers"},
        {"wm.server.packages", "Administrators"},
        {"wm.server.packages:packageCreate", "Developers"},
        {"wm.server.packages:packageDelete", "Developers"},
        {"wm.server.packages:packageReload", "Developers"},
        {"wm.server.packages:packageReloadPartial", "Developers"},
        {"wm.server.packages:packageActivate", "Developers"},
        {"wm.server.packages:packageInfo", "Developers"},
        {"wm.server.packages:packageList", "Developers"},
        {"wm.server.packages:getDependenciesList", "Developers"},
        {"wm.server.packages:packageSettings", "Developers"},
        {"wm.server.packages:setPackageInfo", "Developers"},
        {"wm.server.services", "Administrators"},
        {"wm.server.access", "Administrators"},
        {"wm.server.portAccess", "Administrators"},
        {"wm.server.ldap", "Administrators"},
        {"wm.server.net.listeners", "Administrators"},
        {"wm.server.net.listeners:getPrimaryListener", "Developers"},
        {"wm.server.net.ftp", "Administrators"},
        {"wm.server.net.http", "Administrators"},
        {"wm.server.net.https", "Administrators"},
        {"wm.server.security", "Administrators"},
        {"wm.server.security.openid:codeCallback", ANONYMOUS},
        {"wm.server.security.openid:implicitCallback", ANONYMOUS},
        {"wm.server.internalOutboundPasswords", "Administrators"},
        {"wm.server.net:changeIPAccessType", "Administrators"},
        {"wm.server.net:ipRuleAdd", "Administrators"},
        {"wm.server.net:ipRuleDelete", "Administrators"},
        {"wm.server.net:ipRuleList", "Administrators"},
        {"wm.server.auditing", "Administrators"},
        {"wm.server.xarecovery", "Administrators"},
        {"wm.server.triggers", "Administrators"},
        {"wm.server.mimetypes", "Administrators"},
        {"wm.server.proxy", "Administrators"},
        {"wm.server.httpUrlAlias", "Administrators"},
        {"wm.server.httpUrlAlias:validate", "Developers"},
        {"wm.server.services:serviceInfo", "Developers"},
        {"wm.server.services:serviceInfoSet", "Developers"},
        {"wm.server.services:validateAllowedHTTPMethodsWithRESTResource", "Developers"},
        {"wm.server.access.adminui", "Administrators"},
        {"wm.server.cache.adminui", "Administrators"},
        {"wm.server.packages.adminui", "Administrators"},
        {"wm.server.query.adminui", "Administrators"},
        {"wm.server.replicator.adminui", "Administrators"},
        {"wm.server.services.adminui", "Administrators"},
        {"wm.server.xidl.adminui", "Administrators"},
        {"wm.server.ports:listListeners", "Administrators"},
        {"wm.server.quiesce:isDisableQuiescePort", "Administrators"},
        {"wm.server.quiesce:getCurrentMode", "Administrators"},
        {"wm.server.quiesce:getQuiescePort", "Administrators"},
        {"wm.server.quiesce:setQuiescePort", "Administrators"},
        {"wm.server.quiesce:setQuiesceMode", "Administrators"},
        {"wm.server.quiesce:setActiveMode", "Administrators"},
        {"wm.server:getSessionID", "Administrators"},
        {"wm.server.services:getTemplateEncoding", "Developers"},
        {"wm.server.services:loadTemplate", "Developers"},
        {"wm.server.services:saveTemplate", "Developers"},
        {"wm.server.access:aclList", "Developers"},
        {"wm.server.access:userAclList", "Developers"},
        {"wm.server.ns", "Developers"},
        {"wm.server.nsimpl", "Developers"},
        {"wm.dev.xservermanager", "Replicators"},
        {"wm.server.codegen", "Developers"},
        {"wm.server.flow", "Developers"},
        {"wm.server.util", "Internal"},
        {"wm.server.util:remoteInvoke", "Default"},
        {"wm.server.util:getPackageFile", "Replicators"},
        {"wm.server.util:putPackageFile", "Replicators"},
        {"wm.server.replicator", "Administrators"},
        {"wm.server.replicator:subscriptionAdd", "Replicators"},
        {"wm.server.replicator:subscriptionCancel", "Replicators"},
        {"wm.server.replicator:queryPublisherForPackageInfo", "Replicators"},
        {"wm.server.replicator:getReleasedPkgInfo", "Replicators"},
        {"wm.server.replicator:queryPublisherForPackages", "Replicators"},
        {"wm.server.replicator:queryAvailablePackages", "Replicators"},
        {"wm.server.replicator:subscriberAdd", "Replicators"},
        {"wm.server.replicator:subscriberCancel", "Replicators"},
        {"wm.server.replicator:packageSendZip", "Replicators"},
        {"wm.server.replicator:register", "Replicators"},
        {"wm.server.replicator:unregister", "Replicators"},
        {"wm.server.replicator:pullPackage", "Replicators"},
        {"wm.server.remote", "Administrators"},
        {"wm.server.remote:connectAndStartTx", "Default"},
        {"wm.server.remote:invoke", "Default"},
        {"wm.server.remote:invokeGD", "Default"},
        {"wm.server.remote:retrieve", "Default"},
        {"wm.dev.util", "Developers"},
        {"wm.dev.recording", "Developers"},
        {"wm.server.query:getSystemAttributes", "Developers"},
        {"wm.server.schema", "Developers"},
        {"wm.server.jndi", "Administrators"},
        {"wm.server.jndi:getJNDIAliasData", "Developers"},
        {"wm.server.event", "Developers"},
        {"wm.server.flowGen", "Developers"},
        {"wm.server.record", "Developers"},
        {"wm.server:reflect", "Developers"},
        {"wm.server.schema", "Developers"},
        {"wm.server.schedule", "Administrators"},
        {"wm.server.ui", "Administrators"},
        {"wm.server.tx:init", "Administrators"},
        {"wm.server.tx:resetOutbound", "Administrators"},
        {"wm.server.tx:sendTxErrorMail", "Administrators"},
        {"wm.server.tx:shutdown", "Administrators"},
        {"wm.server.tx:start", "Administrators"},
        {"wm.server.tx:restart", "Administrators"},
        {"wm.server.tx:execute", "Administrators"},
        {"wm.server.tx:end", "Administrators"},
        {"wm.server.web", "Developers"},
        {"wm.server.web:DocCacheClear", "Default"},
        {"wm.server.xidl", "Developers"},
        {"wm.server:connect", ANONYMOUS},
        {"wm.server:disconnect", ANONYMOUS},
        {"wm.server:noop", ANONYMOUS},
        {"wm.server:ping", ANONYMOUS},
        {"wm.server:getServerNodes", ANONYMOUS},
        {"wm.server:getClusterNodes",ANONYMOUS},
        {"wm.server:login", ANONYMOUS},
        {"wm.server:logout", ANONYMOUS},
        {"wm.server.universalName", "Developers"},
        {"wm.server.wsdl", "Developers"},
        {"wm.server.wsdl:getWSDL", ANONYMOUS},
        {"wm.server.publish", "Developers"},
        {"wm.server.ed", "Developers"},
        {"wm.server.dispatcher", "Developers"},
        {"wm.server.dispatcher.adminui", "Administrators"},
        {"wm.broker.sync", "Developers"},
        {"wm.broker.util", "Developers"},
        {"pub.storage:listLocks", "Administrators"},
        {"pub.storage:releaseLocks", "Administrators"},
        {"wm.PartnerMgr.gateway.admin", "Administrators"},
        {"wm.PartnerMgr.xtn.admin", "Administrators"},
        {"wm.PartnerMgr.xtn:listAll", "Administrators"},
        {"wm.PartnerMgr.xtn:get", "Administrators"},
        {"wm.PartnerMgr.xtn:getAuditLog", "Administrators"},
        {"wm.PartnerMgr.xtn:delete", "Administrators"},
        {"wm.PartnerMgr.xtn:deleteAll", "Administrators"},
        {"sample", "Developers"},
        {"tutorial", "Developers"},
        {"wm.xslt", "Administrators"},
        {"wm.xslt.File:read", "Developers"},
        {"wm.xslt.File:save", "Administrators"},
        {"wm.xslt.Service:create", "Developers"},
        {"wm.server.soap:envelope", ANONYMOUS},
        {"wm.server.soap:rpc", ANONYMOUS},
        {"wm.server.soap:list", "Developers"},
        {"wm.admin.controller:execute", ANONYMOUS},
        {"wm.administrator.admin", "CentralAdministrators"},
        {"wm.administrator.user", "CentralUsers"},
        {"wm.administrator.repo", "Internal"},
        {"wm.administrator.docTypes", "Internal"},
        {"wm.administrator.util", "Internal"},
        {"wm.administrator.admin:initialize", "Internal"},        
        {"wm.administrator.admin:removeUser", "Administrators"},
        {"wm.administrator.admin:removeUsers", "Administrators"},        
        {"wm.administrator.admin:addAllUsers", "Administrators"},        
        {"wm.administrator.util:getCurrentUser", "CentralUsers"},
        {"wm.administratorResource.admin", "CentralAdministrators"},
        {"wm.administratorResource.user", "CentralUsers"},
        {"wm.administratorResource.docTypes", "Internal"},                
        {"wm.administratorResource.admin:initialize", "Internal"},
        {"wm.art", "Developers"},
        {"wm.art.adapter", "Internal"},
        {"wm.art.error", "Internal"},
        {"wm.Mainframe", "Developers"},
        {"MainframeSampleServices", "Developers"},
        {"wm.prt", "Developers"},
        {"pub.prt", "Internal"},
        {"omi", "Administrators"},
        {"wm.ism", "Administrators"},
        {"wm.server.VCS:isEnabled", "Developers"},
        {"wm.tomcat", "Administrators"},
        {"wm.server.deployer.spi", "Administrators" },
        {"pub.cache.admin", "Administrators"},
        {"wm.server.ehcache.admin", "Administrators"},
        {"wm.server.csrfguard:getCSRFSecretToken", ANONYMOUS},        
        {"wm.server.csrfguard:isCSRFGuardEnabled", ANONYMOUS}, 
        {"wm.server.csrfguard:replaceSpecialCharacters", ANONYMOUS},
        {"wm.server.sftpclient", "Administrators"},
        {"wm.server:ntlmclient", "Administrators"},
        {"wm.server.globalvariables", "Administrators"},
        {"wm.server.integrationlive.admin", "Administrators"},
        {"wm.server.integrationlive.tenants", "Administrators"},
        {"wm.client.scaffolding", "Administrators"},
        {"wm.client.integrationlive.account:isEdgeServerConnected", ANONYMOUS},
        {"wm.client.integrationlive.account:sendEdgeStatusToCloud", ANONYMOUS},
        {"pub.vault", "Developers"},
        {"wm.server.vault", "Administrators" },
        {"wm.server.vault.connection", "Administrators" }};

    Values vals = loadGenericAclMap( file, defaults );

    // Replaces the whole execute map, so any change made in memory but not saved is lost.
    aclMap = ValuesUtil.getHashMap(vals);

    // Applied after the file and defaults, so the two health and metrics entries are reset on
    // every load whatever the file holds.
    checkContainerAcls(aclMap);

    // Writes the merged map back, so the file on disk always contains the defaults after a load.
    return saveAclMap(file);
  }

  /*
  * Set the ACLs of the health and metrics endpoints from the environment, defaulting to Administrators
  */
  public static void checkContainerAcls(Map vals){
    // An environment variable that is set but empty is still used as the ACL name; only an unset
    // one falls back to "Administrators".
    vals.put("wm.server.query:getServerHealth", System.getenv("SAG_IS_HEALTH_ENDPOINT_ACL") == null? "Administrators": System.getenv("SAG_IS_HEALTH_ENDPOINT_ACL"));
    vals.put("wm.server.query:getPrometheusStats", System.getenv("SAG_IS_METRICS_ENDPOINT_ACL") == null? "Administrators": System.getenv("SAG_IS_METRICS_ENDPOINT_ACL"));
  }

  public static boolean saveAclMap(File file) throws IOException {
    try {
      XMLCoder coder = new XMLCoder(true);
      Values vals = ValuesUtil.getValues(aclMap);
      Values valsToSave = vals;
      // Filters only the written copy; the in-memory map keeps its iLive entries.
      if (Server.inILive()) {
        valsToSave = removeILiveACLs(vals);
      }
      
      coder.writeToFile(file, valsToSave);
      return true;
    } catch (IOException e) {
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logDebug(17, 14, o);
      throw e;
    }
  }

  /**
   * Browse defaults work the same way as the execute ones: the file wins, missing names are filled
   * in, and the file is rewritten.
   */
  public static boolean loadBrowseAcl(File file) throws IOException {
    String[][] defaults = {
        {"pub", "Developers"},
        {"pub.cluster", "WmPrivate"},
        {"pub.date:currentDate", "WmPrivate"},
        {"pub.date:dateBuild", "WmPrivate"},
        {"pub.date:dateTimeBuild", "WmPrivate"},
        {"pub.date:incrementDate", "WmPrivate"},
        {"pub.jms.wmjms", "WmPrivate"},
        {"pub.list:appendToRecordList", "WmPrivate"},
        {"pub.list:appendToRecordListItem", "WmPrivate"},
        {"pub.list:copyListItem", "WmPrivate"},
        {"pub.list:getListItem", "WmPrivate"},
        {"pub.list:getRecordListItem", "WmPrivate"},
        {"pub.list:getStringListItem", "WmPrivate"},
        {"pub.list:setListItem", "WmPrivate"},
        {"pub.list:setRecordListItem", "WmPrivate"},
        {"pub.list:setStringListItem", "WmPrivate"},
        {"pub.list:stringListToRecordList", "WmPrivate"},
        {"pub.oauth:getAccessToken", "WmPrivate"},
        {"pub.oauth:refreshAccessToken", "WmPrivate"},
        {"pub.record", "WmPrivate"},
        {"pub.table", "WmPrivate"},
        {"pub.web", "WmPrivate"},
        {"pub.smime:getContentType", "WmPrivate"},
        {"pub.smime:createSignedData", "WmPrivate"},
        {"pub.smime:createSignedAndEncryptedData", "WmPrivate"},
        {"pub.smime:processEncryptedData", "WmPrivate"},
        {"pub.security:setKeyAndChain", "WmPrivate"},
        {"pub.security.pkcs7:sign", "WmPrivate"},
        {"pub.storage:startup", "WmPrivate"},
        {"pub.storage:shutdown", "WmPrivate"},
        {"pub.sync:shutdown", "WmPrivate"},
        {"pub.client.sftp:shutdown", "WmPrivate"},
        {"sample", "Developers"},
        {"tutorial", "Developers"},
        {"win32", "Developers"},
        {"wm.PartnerMgr", "Developers"},
        {"wm.server", "Administrators"},
        {"wm.server.outboundPasswords", "WmPrivate"},
        {"wm.dev", "Administrators"},
        {"wm.broker", "Administrators"},
        {"wm.xslt", "Administrators"},
        {"pub.event.audit", "WmPrivate"},
        {"pub.event.exception", "WmPrivate"},
        {"pub.event.sessionEnd", "WmPrivate"},
        {"pub.event.sessionExpire", "WmPrivate"},
        {"pub.event.sessionStart", "WmPrivate"},
        {"pub.event.stats", "WmPrivate"},
        {"wm.administrator", "Administrators"},
        {"wm.administratorResource", "Administrators"},
        {"wm.art", "Administrators"},
        {"wm.Mainframe", "Developers"},
        {"MainframeSampleServices", "Developers"},
        {"pub.security.reverseInvoke", "WmPrivate"},
        {"wm.prt", "Administrators"},
        {"pub.prt", "Developers"},
        {"pub.uddi", "Developers"},
        {"pub.uddi.client.util", "WmPrivate"},
        {"pub.publish:syncToBroker", "WmPrivate"},
        {"pub.json:validate", "WmPrivate"},
        {"omi", "Administrators"},
        {"wm.ism", "Administrators"},
        {"pub.soap.handler:addHeaderElement", "WmPrivate"},
        {"pub.soap.handler:getHeaderElement", "WmPrivate"},
        {"pub.soap.handler:removeHeaderElement", "WmPrivate"},
        {"pub.soap.handler:registerConsumer", "WmPrivate"},
        {"pub.soap.handler:registerProvider", "WmPrivate"},
        {"pub.soap.processor", "WmPrivate"},
        {"pub.client:soapRPC", "WmPrivate"},
        {"pub.client:soapHTTP", "WmPrivate"},
        {"pub.soap.utils:resetWSDEffectivePolicy", "WmPrivate"},
        {"pub.soap.utils:setWSDEffectivePolicy", "WmPrivate"},
        {"pub.string:documentArrayToStringTable", "WmPrivate"},
        {"pub.string:stringTableToDocumentArray", "WmPrivate"},
        {"pub.utils:toObjectArray", "WmPrivate"},
        {"wm.server.deployer:export", "Administrators"},
        {"pub.cache.admin", "Administrators"},
        {"wm.server.ehcache.admin", "Administrators"},
        {"wm.server.csrfguard", "Administrators"},
        {"wm.server.sftpclient", "Administrators"},
        {"wm.server:ntlmclient", "Administrators"},
        {"wm.server.globalvariables", "Administrators"},
        {"wm.server.net.websocket:init", "WmPrivate"},
        {"wm.server.net.websocket:shutdown", "WmPrivate"},
        {"pub.vault:setup", "WmPrivate"},
        {"pub.vault:teardown", "WmPrivate"},
        {"pub.vault", "Developers"},
        {"wm.server.vault", "Administrators" },
        {"wm.server.vault.connection", "Administrators" },
        {"pub.string:isNullOrBlank", "WmPrivate"},
        {"pub.flow:setResponse", "WmPrivate"},
        {"pub.flow:setResponse2", "WmPrivate"},
        {"pub.flow:setResponseHeader", "WmPrivate"},
        {"pub.flow:setResponseHeaders", "WmPrivate"},
        {"pub.flow:setResponseCode", "WmPrivate"},
        {"pub.json:documentToJSONString", "WmPrivate"},
    };

    aclBrowse = loadGenericAclMap( file, defaults );
    return saveBrowseAcl(file);
  }

  public static boolean saveBrowseAcl(File file) throws IOException {
    try {
      XMLCoder coder = new XMLCoder();
      Values valsToSave = aclBrowse;
      if (Server.inILive()) {
        valsToSave = removeILiveACLs(aclBrowse);
      }
      coder.writeToFile(file, valsToSave);
      return true;
    } catch (IOException e) {
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logDebug(17, 14, o);
      throw e;
    }
  }

  /**
   * Same resolution shape as getAclGroup, for browse ACLs: services use their stored values,
   * folders their explicit or inherited entry, and other nodes their explicit entry or the nearest
   * ancestor folder's entry, with defaultSystemACL last.
   */
  public static String getBrowseAclGroup(String name, Values result) {
    NSNode node = Namespace.current().getNode(name);
    if (node == null) {
      return null;
    } else {
      boolean inh = false;
      String aclGrp = null;
      if (node instanceof BaseService) {
        aclGrp = ((BaseService)node).getBrowseAclGroup();
        inh = ((BaseService)node).isBrowseInhAcl();
      } else if (node instanceof Interface) {
        aclGrp = getBrowseAuthAclGroup(name);
        if (aclGrp == null) {
          aclGrp = BaseService.getBrowseInhAcl(node);
          if (aclGrp != null && aclGrp.length() > 0) {
            inh = true;
          }
        }
      } else {
        Values res = getBrowseAuthAclGroup(node);
        aclGrp = res.getString("browseaclgroup");
        // The Boolean cast is safe because getBrowseAuthAclGroup(NSNode) always stores a Boolean
        // under this key.
        inh = (Boolean)res.get("inhbrowseAcl");
      }

      if (aclGrp == null) {
        aclGrp = defaultSystemACL;
        inh = true;
      }

      if (result != null) {
        result.put("browseaclgroup", aclGrp);
        result.put("inhbrowseAcl", inh);
      }

      return aclGrp;
    }
  }
  

  public static String getBrowseAuthAclGroup(String name) {
    if (name != null && aclBrowse != null) {
      return (String)aclBrowse.get(name);
    } else {
      return null;
    }
  }

  public static Map<String, String> getBrowseAuthAclGroupInh(String name) {
    return getAclGroupInh(name, ACL_BROWSE);
  }

  /**
   * Climbs from the node through its enclosing folders and returns the first explicit ACL of the
   * chosen kind (0 write, 1 read, 2 browse). The climb ends when a name has no interface part, has
   * no parent, or its parent is not in the namespace; any other type value finds nothing.
   */
  private static String getAclGroup(int aclType, NSNode node) {
    String aclGrp = null;

    NSName parentName;
    for(NSNode target = node; target != null; target = Namespace.current().getNode(parentName)) {
      Name parent = target.getNSName().getInterfaceName();
      if (parent == null) {
        break;
      }

      String folder = parent.toString();
      switch(aclType) {
      case 0:
        aclGrp = getWriteAuthAclGroup(folder);
        break;
      case 1:
        aclGrp = getReadAuthAclGroup(folder);
        break;
      case 2:
        aclGrp = getBrowseAuthAclGroup(folder);
      }

      if (aclGrp != null) {
        break;
      }

      parentName = target.getNSName().getParent();
      if (parentName == null) {
        break;
      }
    }

    return aclGrp;
 
  }

  /**
   * Explicit entry for the node itself first; only if that is missing is the ancestor lookup used,
   * and then the result is marked as inherited when one is found.
   */
  private static Values getBrowseAuthAclGroup(NSNode node) {
    boolean inh = false;
    String aclGrp = getBrowseAuthAclGroup(node.getNSName().toString());
    if (aclGrp == null) {
      aclGrp = getAclGroup(2, node);
      if (aclGrp != null) {
        inh = true;
      }
    }

    Object[][] o = new Object[][]{{"browseaclgroup", aclGrp}, {"inhbrowseAcl", inh}};
    return new Values(o);
  }

  public static String getBrowseAclGroup(String name) {
    return getBrowseAclGroup(name, (Values)null);
  }

  /**
   * Same contract as setAclGroup, for the browse map and the service's stored browse ACL; this map
   * is not locked during the change.
   */
  public static String setBrowseAclGroup(String name, String aclgroup) {
    if (name != null && aclBrowse != null) {
      if (aclgroup == null) {
        aclBrowse.remove(name);
      } else {
        aclBrowse.put(name, aclgroup);
      }

      BaseService.setBrowseAclGroup(name, aclgroup, false);
      JournalLogger.logDebugPlus(1, 4, 34, new Object[]{name, aclgroup});
      return aclgroup;
    } else {
      return null;
    }
  }

  /**
   * Counts a package manifest's browse ACL as a use as well as entries in the browse map.
   */
  public static boolean aclBrowseInUse(String aclGroup) {
    if (aclGroup == null) {
      return false;
    } else {
      IDataCursor ic = aclBrowse.getCursor();

      while(ic.next()) {
        Object mapacl = ic.getValue();
        if (aclGroup.equals(mapacl)) {
          ic.destroy();
          return true;
        }
      }

      ic.destroy();
      Package[] pkgList = PackageManager.getAllPackages();
      Package currentPackage = null;

      for(int i = 0; i < pkgList.length; ++i) {
        currentPackage = pkgList[i];
        if (aclGroup.equals(currentPackage.getManifest().getBrowseAcl())) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Rewrites acllist.cnf after each entry that matched, and the cursor runs over aclBrowse while
   * it is changed.
   */
  public static void deleteBrowseAclFromMap(String aclGroup) throws IOException {
    if (aclGroup == null) {
      return;
    }
    IDataCursor ic = aclBrowse.getCursor();
    while (ic.next()) {
      Object mapacl = ic.getValue();
      if (aclGroup.equals(mapacl)) {
        String name = ic.getKey();
        if (name != null) {
          setBrowseAclGroup(name, null);
        }
        saveBrowseAcl(new File(Server.getConfDir(), ACLBROWSE_FILE));
      }
    }
    ic.destroy();
  }
  
  
  /**
   * Read defaults: the file wins, missing names are filled in, and the file is rewritten after the
   * merge.
   */
  public static boolean loadReadAcl(File file) throws IOException {
    String[][] defaults = {
	{"pub", "Developers"},
        {"pub.broker", "WmPrivate"},
        {"pub.client", "WmPrivate"},
        {"pub.cluster", "WmPrivate"},
        {"pub.date", "WmPrivate"},
        {"pub.db", "WmPrivate"},
        {"pub.document", "WmPrivate"},
        {"pub.event", "WmPrivate"},
        {"pub.file", "WmPrivate"},
        {"pub.flow", "WmPrivate"},
        {"pub.io", "WmPrivate"},
        {"pub.list", "WmPrivate"},
        {"pub.math", "WmPrivate"},
        {"pub.mime", "WmPrivate"},
        {"pub.list", "WmPrivate"},
        {"pub.packages", "WmPrivate"},
        {"pub.publish", "WmPrivate"},
        {"pub.record", "WmPrivate"},
        {"pub.hashtable", "WmPrivate"},
        {"pub.remote", "WmPrivate"},
        {"pub.replicator", "WmPrivate"},
        {"pub.report", "WmPrivate"},
        {"pub.scheduler", "WmPrivate"},
        {"pub.schema", "WmPrivate"},
        {"pub.security", "WmPrivate"},
        {"pub.smime", "WmPrivate"},
        {"pub.soap", "WmPrivate"},
        {"pub.storage", "WmPrivate"},
        {"pub.string", "WmPrivate"},
        {"pub.sync", "WmPrivate"},
        {"pub.synchronization", "WmPrivate"},
        {"pub.table", "WmPrivate"},
        {"pub.universalName", "WmPrivate"},
        {"pub.web", "WmPrivate"},
        {"pub.xml", "WmPrivate"},
        {"pub.xslt", "WmPrivate"},
        {"sample", "Developers"},
        {"tutorial", "Developers"},
        {"win32", "WmPrivate"},
        {"wm.dev", "WmPrivate"},
        {"wm.PartnerMgr", "WmPartnersUsers"},
        {"wm.PartnerMgr.gateway", "WmPrivate"},
        {"wm.PartnerMgr.xtn", "WmPrivate"},
        {"wm.server", "WmPrivate"},
        {"wm.broker", "WmPrivate"},
        {"wm.xslt", "WmPrivate"},
        {"wm.administrator", "WmPrivate"},
        {"wm.administratorResource", "WmPrivate"},
        {"pub.art", "WmPrivate"},
        {"wm.art", "WmPrivate"},
        {"wm.Mainframe", "Developers"},
        {"MainframeSampleServices", "Developers"},
        {"wm.prt", "WmPrivate"},
        {"pub.prt", "WmPrivate"},
        {"pub.uddi", "WmPrivate"},
        {"omi", "WmPrivate"},
        {"wm.ism", "WmPrivate"},
        {"wm.server.deployer.spi", "Administrators" },
        {"pub.cache.admin", "Administrators"},
        {"wm.server.ehcache.admin", "Administrators"},
        {"wm.server.csrfguard", "Administrators"},        
        {"wm.server.sftpclient", "Administrators"},
        {"wm.server:ntlmclient", "Administrators"},
        {"wm.server.globalvariables", "Administrators"}};

    aclRead = loadGenericAclMap( file, defaults );
    return saveReadAcl(file);
  }

  public static boolean saveReadAcl(File file) throws IOException {
    try {
      XMLCoder coder = new XMLCoder();
      Values valsToSave = aclRead;
      if (Server.inILive()) {
        valsToSave = removeILiveACLs(aclRead);
      }
      coder.writeToFile(file, valsToSave);
      return true;
    } catch (IOException e) {
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logDebug(17, 14, o);
      throw e;
    }
  }

  /**
   * Read ACLs resolve by node type. Specification services and records are always "Anonymous" and
   * not inherited. Other services use their stored value, and folders their explicit or inherited
   * entry. A web-service descriptor returns its explicit entry, or "Anonymous" when it has none.
   * Any other node uses its explicit entry or the nearest folder's, with defaultSystemACL last.
   */
  public static String getReadAclGroup(String name, Values result) {
    NSNode node = Namespace.current().getNode(name);
    if (node == null) {
      return null;
    } else {
      NSType nodeType = node.getNodeTypeObj();
      boolean inh = false;
      String aclGrp = null;
      if (nodeType.equals(NSService.TYPE)) {
        BaseService srv = (BaseService)node;
        NSServiceType stype = srv.getServiceType();
        if (stype.isSpecService()) {
          aclGrp = ANONYMOUS;
          inh = false;
        } else {
          aclGrp = srv.getReadAclGroup();
          inh = srv.isReadInhAcl();
        }
      } else if (nodeType.equals(NSInterface.TYPE)) {
        aclGrp = getReadAuthAclGroup(name);
        if (aclGrp == null) {
          aclGrp = BaseService.getReadInhAcl(node);
          if (aclGrp != null && aclGrp.length() > 0) {
            inh = true;
          }
        }
      } else if (nodeType.equals(NSRecord.TYPE)) {
        aclGrp = ANONYMOUS;
        inh = false;
      } else if (nodeType.equals(NSWSDescriptor.TYPE)) {
        aclGrp = getReadAuthAclGroup(node.getNSName().toString());
        if (aclGrp != null) {
          // An explicit entry exists here, so this returns that same entry with inherited set to
          // false.
          Values res = getReadAuthAclGroup(node);
          aclGrp = res.getString("readaclgroup");
          inh = res.getBoolean("inhreadAcl");
        } else {
          aclGrp = ANONYMOUS;
          inh = false;
        }
      } else {
        Values res = getReadAuthAclGroup(node);
        aclGrp = res.getString("readaclgroup");
        inh = res.getBoolean("inhreadAcl");
      }

      if (aclGrp == null) {
        aclGrp = defaultSystemACL;
        inh = true;
      }

      if (result != null) {
        result.put("readaclgroup", aclGrp);
        result.put("inhreadAcl", inh);
      }

      return aclGrp;
    }
  }
  /**
   * The node's explicit read entry, or the nearest enclosing folder's entry marked as inherited.
   */
  private static Values getReadAuthAclGroup(NSNode node) {
    boolean inh = false;
    String aclGrp = getReadAuthAclGroup(node.getNSName().toString());
    if (aclGrp == null) {
      aclGrp = getAclGroup(1, node);
      if (aclGrp != null) {
        inh = true;
      }
    }

    Object[][] o = new Object[][]{{"readaclgroup", aclGrp}, {"inhreadAcl", inh}};
    return new Values(o);
  }

  public static String getReadAuthAclGroup(String name) {
    if (name != null && aclRead != null) {
      String acl = (String)aclRead.get(name);
      return acl;
    } else {
      return null;
    }
  }

  public static Map<String, String> getReadAuthAclGroupInh(String name) {
    return getAclGroupInh(name, ACL_READ);
  }

  public static String getReadAclGroup(String name) {
    return getReadAclGroup(name, (Values)null);
  }

  public static String setReadAclGroup(String name, String aclgroup) {
    if (name != null && aclRead != null) {
      if (aclgroup == null) {
        aclRead.remove(name);
      } else {
        aclRead.put(name, aclgroup);
      }

      BaseService.setReadAclGroup(name, aclgroup, false);
      JournalLogger.logDebugPlus(1, 3, 34, new Object[]{name, aclgroup});
      return aclgroup;
    } else {
      return null;
    }
  }

  public static boolean aclReadInUse(String aclGroup) {
    if (aclGroup == null) {
      return false;
    } else {
      IDataCursor ic = aclRead.getCursor();

      while(ic.next()) {
        Object mapacl = ic.getValue();
        if (aclGroup.equals(mapacl)) {
          ic.destroy();
          return true;
        }
      }

      ic.destroy();
      return false;
    }
  }

  
  /**
   * Returns the name of the package holding an asset that uses the given ACL
   * 
   * @param aclGroup
   * @return pkg name
   */  
  public static String getAclInUsePackage(String aclGroup) {
    // Finds the first execute-map asset using the ACL and returns its package. If that gives
    // nothing, it tries the browse, read and write maps in that order. Only the first matching
    // name in each map is looked at, and a name not found in the namespace gives no package.
    if (aclGroup == null) {
      return null;
    }
    String assetName = null;
    IDataCursor ic = ValuesUtil.getValues(aclMap).getCursor();
    while (ic.next()) {
      Object mapacl = ic.getValue();
      if (aclGroup.equals(mapacl)) {
        assetName = ic.getKey();
        break;
      }
    }
    ic.destroy();
    String pkg = null;    
    if (assetName != null) {
      NSNode node = Namespace.current().getNode(assetName);
      if (node != null) {		
        pkg = getPackageFromNode(node);		
      }
    }
    if (pkg == null) {
      pkg = getPackageFromAclValues(aclBrowse, aclGroup);  
    }
    if (pkg == null) {
      pkg = getPackageFromAclValues(aclRead, aclGroup);
    }
    if (pkg == null) {
      pkg = getPackageFromAclValues(aclWrite, aclGroup);
    }	
    return pkg;
    
  }
  /**
   * Uses the node's own package when it has one; otherwise it asks each loaded package whether it
   * holds the node and returns the first match.
   */
  private static String getPackageFromNode(NSNode node) {	
    if (node == null) {
      return null;
    }
    if (node.getPackage() != null) {
      return node.getPackage().getName();
    } else {
            Package[] allPackages = PackageManager.getAllPackages();
            for(Package pkg : allPackages) {
              if(PackageManager.isPkgNode(node, pkg)) {
                 return pkg.getName();
              }
            }
    }
    return null;
  }
  
  private static String getPackageFromAclValues(Values aclmap, String aclGroup) {
    if (aclGroup == null) {
      return null;
    }
    IDataCursor ic = aclmap.getCursor();
    String assetName = null;
    while (ic.next()) {
      Object mapacl = ic.getValue();
      if (aclGroup.equals(mapacl)) {
        assetName = ic.getKey();
        break;
      }
    }
    String pkg = null;				
    if (assetName != null) {
      NSNode node = Namespace.current().getNode(assetName);
      if (node != null) {
        pkg = getPackageFromNode(node);		
      }
    }
    return pkg;
  }
  
  /**
   * Unlike the browse version, this saves aclread.cnf only when the matched name is non-null.
   */
  public static void deleteReadAclFromMap(String aclGroup) throws IOException {
    if (aclGroup == null) {
      return;
    }
    IDataCursor ic = aclRead.getCursor();
    while (ic.next()) {
      Object mapacl = ic.getValue();
      if (aclGroup.equals(mapacl)) {
        String name = ic.getKey();
        if (name != null) {
          setReadAclGroup(name, null);
          saveReadAcl(new File(Server.getConfDir(), ACLREAD_FILE));
        }
      }
    }
    ic.destroy();
  }  
  
  /**
   * Write defaults, merged with the file and written back in the same way as the other maps.
   */
  public static boolean loadWriteAcl(File file) throws IOException {
    String[][] defaults = { 
	{"pub", "Developers"},
        {"pub.broker", "WmPrivate"},
        {"pub.cache", "WmPrivate"},
        {"pub.client", "WmPrivate"},
        {"pub.cluster", "WmPrivate"},
        {"pub.date", "WmPrivate"},
        {"pub.db", "WmPrivate"},
        {"pub.document", "WmPrivate"},
        {"pub.event", "WmPrivate"},
        {"pub.file", "WmPrivate"},
        {"pub.flow", "WmPrivate"},
        {"pub.io", "WmPrivate"},
        {"pub.list", "WmPrivate"},
        {"pub.math", "WmPrivate"},
        {"pub.mime", "WmPrivate"},
        {"pub.packages", "WmPrivate"},
        {"pub.publish", "WmPrivate"},
        {"pub.record", "WmPrivate"},
        {"pub.hashtable", "WmPrivate"},
        {"pub.remote", "WmPrivate"},
        {"pub.replicator", "WmPrivate"},
        {"pub.report", "WmPrivate"},
        {"pub.scheduler", "WmPrivate"},
        {"pub.schema", "WmPrivate"},
        {"pub.security", "WmPrivate"},
        {"pub.smime", "WmPrivate"},
        {"pub.soap", "WmPrivate"},
        {"pub.storage", "WmPrivate"},
        {"pub.string", "WmPrivate"},
        {"pub.sync", "WmPrivate"},
        {"pub.synchronization", "WmPrivate"},
        {"pub.table", "WmPrivate"},
        {"pub.universalName", "WmPrivate"},
        {"pub.web", "WmPrivate"},
        {"pub.xml", "WmPrivate"},
        {"pub.xslt", "WmPrivate"},
        {"sample", "Developers"},
        {"tutorial", "Developers"},
        {"win32", "WmPrivate"},
        {"wm.PartnerMgr", "WmPartnersUsers"},
        {"wm.PartnerMgr.gateway", "WmPrivate"},
        {"wm.PartnerMgr.xtn", "WmPrivate"},
        {"wm.server", "WmPrivate"},
        {"wm.dev", "WmPrivate"},
        {"wm.broker", "WmPrivate"},
        {"wm.xslt", "WmPrivate"},
        {"wm.admin", "WmPrivate"},
        {"wm.administrator", "Administrators"},
        {"wm.administratorResource", "WmPrivate"},
        {"pub.art", "WmPrivate"},
        {"wm.art", "WmPrivate"},
        {"wm.Mainframe", "Developers"},
        {"MainframeSampleServices", "Developers"},
        {"wm.prt", "WmPrivate"},
        {"pub.prt", "WmPrivate"},
        {"pub.uddi", "WmPrivate"},
        {"omi", "WmPrivate"},
        {"wm.ism", "WmPrivate"},
        {"wm.server.deployer.spi", "Administrators" }};

    aclWrite = loadGenericAclMap( file, defaults );
    return saveWriteAcl(file);
  }

  public static boolean saveWriteAcl(File file) throws IOException {

    try {
      XMLCoder coder = new XMLCoder();
      Values valsToSave = aclWrite;
      if (Server.inILive()) {
        valsToSave = removeILiveACLs(aclWrite);
      }
      coder.writeToFile(file, valsToSave);
      return true;
    } catch (IOException e) {
      Object[] o = new Object[]{e.toString(), file.toString()};
      JournalLogger.logDebug(17, 14, o);
      throw e;
    }
  }

  /**
   * Resolves write ACLs in the same way as browse ACLs: services use their stored value, folders
   * their explicit or inherited entry, other nodes their own or the nearest folder's entry, and
   * then defaultSystemACL.
   */
  public static String getWriteAclGroup(String name, Values result) {
    NSNode node = Namespace.current().getNode(name);
    if (node == null) {
      return null;
    } else {
      boolean inh = false;
      String aclGrp = null;
      if (node instanceof BaseService) {
        aclGrp = ((BaseService)node).getWriteAclGroup();
        inh = ((BaseService)node).isWriteInhAcl();
      } else if (node instanceof Interface) {
        aclGrp = getWriteAuthAclGroup(name);
        if (aclGrp == null) {
          aclGrp = BaseService.getWriteInhAcl(node);
          if (aclGrp != null && aclGrp.length() > 0) {
            inh = true;
          }
        }
      } else {
        Values res = getWriteAuthAclGroup(node);
        aclGrp = res.getString("writeaclgroup");
        inh = (Boolean)res.get("inhwriteAcl");
      }

      if (aclGrp == null) {
        aclGrp = defaultSystemACL;
        inh = true;
      }

      if (result != null) {
        result.put("writeaclgroup", aclGrp);
        result.put("inhwriteAcl", inh);
      }

      return aclGrp;
    }
  }
  /**
   * The node's explicit write entry, or the nearest enclosing folder's entry marked as inherited.
   */
  private static Values getWriteAuthAclGroup(NSNode node) {
    boolean inh = false;
    String aclGrp = getWriteAuthAclGroup(node.getNSName().toString());
    if (aclGrp == null) {
      aclGrp = getAclGroup(0, node);
      if (aclGrp != null) {
        inh = true;
      }
    }

    Object[][] o = new Object[][]{{"writeaclgroup", aclGrp}, {"inhwriteAcl", inh}};
    return new Values(o);
  }

  public static String getWriteAuthAclGroup(String name) {
    if (name != null && aclWrite != null) {
      return (String)aclWrite.get(name);
    } else {
      return null;
    }
  }

  public static Map<String, String> getWriteAuthAclGroupInh(String name) {
    return getAclGroupInh(name, ACL_WRITE);
  }

  public static String getWriteAclGroup(String name) {
    return getWriteAclGroup(name, (Values)null);
  }

  /**
   * Same contract as setReadAclGroup for the write map and the service's stored write ACL.
   */
  public static String setWriteAclGroup(String name, String aclgroup) {
    if (name != null && aclWrite != null) {
      if (aclgroup == null) {
        aclWrite.remove(name);
      } else {
        aclWrite.put(name, aclgroup);
      }

      BaseService.setWriteAclGroup(name, aclgroup, false);
      JournalLogger.logDebugPlus(1, 2, 34, new Object[]{name, aclgroup});
      return aclgroup;
    } else {
      return null;
    }
  }

  public static boolean aclWriteInUse(String aclGroup) {
    if (aclGroup == null) {
      return false;
    } else {
      IDataCursor ic = aclWrite.getCursor();

      while(ic.next()) {
        Object mapacl = ic.getValue();
        if (aclGroup.equals(mapacl)) {
          ic.destroy();
          return true;
        }
      }

      ic.destroy();
      return false;
    }
  }

  /**
   * The property value is parsed by WattPropertyUtils.parseAsFileOrSet. Names that pass
   * NSName.validateName become blacklist entries and the rest are logged one by one. The
   * LinkedHashSet keeps the given order and drops repeats, and the final count is logged when the
   * property is non-empty.
   */
  private static void loadServiceBlacklist() throws IOException {
    String wattProperty = System.getProperty("watt.server.service.blacklist");
    serviceBlacklist = new LinkedHashSet<>();
    Set<String> names = WattPropertyUtils.parseAsFileOrSet(wattProperty);
    if(names != null) {
      names.forEach(name -> {
        if(NSName.validateName(name) == null) {
          serviceBlacklist.add(NSName.create(name));
        } else {
          JournalLogger.log(10, 7, 2, new Object[]{name});
        }
      });
    }

    if(wattProperty != null && wattProperty.length() > 0) {
      JournalLogger.log(8, 7, 5, new Object[]{serviceBlacklist.size(), "watt.server.service.blacklist"});
    }

  }

  /**
   * Walks the blacklist until one entry matches. A folder entry matches every service in that
   * folder, and a service entry matches only that exact name. A name without an interface part is
   * never blacklisted, and each match is logged.
   */
  private static boolean isBlackListed(NSService se) {
    boolean retFlag = false;
    if (se != null) {
      Iterator<NSName> names = getServiceBlacklist().iterator();
      NSName name = null;
      NSName serviceName = se.getNSName();
      if (serviceName != null && serviceName.getInterfaceName() != null) {
        do {
          if (!names.hasNext()) {
            break;
          }

          name = names.next();
          if (name.isInterface()) {
            retFlag = serviceName.getInterfaceNSName().equals(name);
          } else {
            retFlag = serviceName.equals(name);
          }
        } while(!retFlag);
      }

      if (retFlag) {
        JournalLogger.log(7, 7, 4, new Object[]{se.getNSName()});
      }
    }

    return retFlag;
  }

  /**
   * Java services outside system packages follow the global Java-service setting: ALL allows them,
   * RESTRICTED allows only names in the allowed set, and any other setting restricts them. Every
   * other service is restricted only when it is in the restricted set and not in the allowed set,
   * and only when its direct caller is not from a system package.
   */
  private static boolean isServiceRestricted(NSService se, InvokeState state) {
    boolean isServiceRestricted = false;
    String serviceName = se.getNSName().toString();
    Set<String> restrictedServices = RestrictedServicesManager.instance().getRestrictedServices();
    Set<String> allowedServices = RestrictedServicesManager.instance().getAllowedServices();
    if (!se.getPackage().isSystemPackage() && se.getServiceType().isJavaService()) {
      switch (RestrictedServicesManager.instance().getJavaServiceSetting()) {
        case ALL:
          isServiceRestricted = false;
          break;
        case RESTRICTED:
          isServiceRestricted = !allowedServices.contains(serviceName);
          break;
        default:
          return true;
      }
    } else if (!isCalledBySystemService(state) && restrictedServices.contains(serviceName)) {
      isServiceRestricted = true;
      if (allowedServices.contains(serviceName)) {
        isServiceRestricted = false;
      }
    }


    return isServiceRestricted;
  }

  /**
   * The invoked service is on top of the call stack, so with one entry there is no caller;
   * otherwise the entry below the top is the direct caller, and its package decides the result.
   */
  private static boolean isCalledBySystemService(InvokeState state) {
    if (state != null) {
      Stack<?> callStack = state.getCallStack();
      if (callStack.size() == 1) {
        return false;
      } else {
        NSService parentService = (NSService) callStack.elementAt(callStack.size() - 2);
        return parentService.getPackage().isSystemPackage();
      }
    }
    return false;
  }

  /**
   * Creates an empty set on demand, so blacklist checks before init or after terminate find
   * nothing rather than failing.
   */
  private static Set<NSName> getServiceBlacklist() {
    if (serviceBlacklist == null) {
      serviceBlacklist = new LinkedHashSet<>();
    }

    return serviceBlacklist;
  }

  private static boolean isAccessDenied(boolean checkInternalAcls, boolean needAccessCheck, BaseService se) {
    return (checkInternalAcls || needAccessCheck) && !permitInvoke(InvokeState.getCurrentUser(), se);
  }

  /**
   * A null or non-BaseService service has no ACL name, so getGroup resolves the "Default" ACL for
   * it.
   */
  public static boolean permitInvoke(User user, NSService se) {
    String aclGroup = null;
    if (isBlackListed(se)) {
      return false;
    } else {
      if (se != null && se instanceof BaseService) {
        aclGroup = ((BaseService)se).getAclGroup();
      }

      return allow(aclGroup, user);
    }
  }

  /**
   * Outside iLive, or for administrators, every asset is allowed. Otherwise the package name is
   * split on runs of underscores, and exactly three parts mark the middle one as the owning
   * tenant. Example: "Pkg_42_Util" gives tenant "42", which must equal the invoking tenant. Access
   * is allowed when either tenant ID is absent.
   */
  public static boolean accessTenantSpecificAsset(User user, NSService se) {
    boolean isILive = Server.inILive();
    if (!isILive) {
      return true;
    } else {
      user = user != null ? user : UserManager.getUser("Default");
      if (user.isAdministrator()) {
        return true;
      } else {
        String pkgName = getPackageFromNode(se);
        String tenantIdInPkg = null;
        String[] tokens = pkgName.split("[_]+");
        if (tokens.length == 3) {
          tenantIdInPkg = tokens[1];
        }
        String tenantId = InvokeState.getCurrentState().getTenantID();
        boolean accessTenantAsset = tenantIdInPkg == null || tenantId == null || tenantIdInPkg.equals(tenantId);
        if (!accessTenantAsset) {
          JournalLogger.log(5, 7, 7, new Object[]{user.getSourceName(), tenantId, pkgName});
        }
        return accessTenantAsset;
      }
    }
  }
  
  /**
  * Check if the current user is authorized to execute a given node.
  * 
  * @param nodeName
  * @return authorization status
  */ 
  
  public static boolean executeAcl(String nodeName) {
    // Only nodes flagged for internal ACL checks are tested; every other node, including unknown
    // ones, returns true.
    boolean ret = true;
    Values acls = new Values();
    String acl = getAclGroup(nodeName, acls);
    if (acls.getBoolean("check_internal_acls")) {
      ACLGroup executeAclGroup = getGroup(acl);
      InvokeState.getCurrentState();
      User user = InvokeState.getCurrentUser();
      ret = allow(executeAclGroup, user);
    }
    return ret;
  }
  
  /**
   * Check if the current user is authorized to browse a given node.
   * 
   * @param nodeName
   * @return authorization status
   */ 
  
	public static boolean browseAcl(String nodeName) {
		InvokeState.getCurrentState();
		User user = InvokeState.getCurrentUser();
		// An ACL name with no definition makes getGroup return null, so allow falls back to
		// defAccess.
		String bAcl = getBrowseAclGroup(nodeName);
		ACLGroup browseAclGroup = getGroup(bAcl);
		boolean ret = allow(browseAclGroup, user);
		return ret;
	}
	
	 /**
	 * Check if the current user is authorized to browse a given package,
	 * using the browse ACL of the package manifest.
	 * 
	 * @param packageName
	 * @return authorization status, true if the package does not exist
	 */ 	
	
	public static boolean browsePackageAcl(String packageName) {
		// The manifest's browse ACL is resolved through getGroup, so a null ACL name checks
		// against "Default".
		boolean ret = true;	
		Package pkgobj = PackageManager.getPackage(packageName);
		if(pkgobj != null){
			String aclname = pkgobj.getManifest().getBrowseAcl();
			ACLGroup browseAclGroup = getGroup(aclname);
			InvokeState.getCurrentState();
			User user = InvokeState.getCurrentUser();
			ret = allow(browseAclGroup, user);	
		}
		return ret;
	}	
	
	/**
     * Check if the current user is authorized to read a given node.
     * 
     * @param nodeName
     * @return authorization status
     */ 
    
	public static boolean readAcl(String nodeName) {
		InvokeState.getCurrentState();
		User user = InvokeState.getCurrentUser();
		String bAcl = getReadAclGroup(nodeName);
		ACLGroup readAclGroup = getGroup(bAcl);
		boolean ret = allow(readAclGroup, user);
		return ret;
	}
	
	/**
     * Check if the current user is authorized to write to a given node.
     * 
     * @param nodeName
     * @return authorization status
     */ 
    
    public static boolean writeAcl(String nodeName) {
        InvokeState.getCurrentState();
        User user = InvokeState.getCurrentUser();
        String bAcl = getWriteAclGroup(nodeName);
        ACLGroup writeAclGroup = getGroup(bAcl);
        boolean ret = allow(writeAclGroup, user);
        return ret;
    }
    
    /**
     * Check write access for the given name; if it has no write ACL group
     * (it is not found in the namespace), the check moves up to its parent.
     * 
     * @param ifcName
     * @return true if access is allowed, false otherwise
     */ 
    
    public static boolean writeAclExtendedCheck(NSName ifcName){    
      
       // base condition
       if(ifcName ==  null){
        // Reached after climbing past the top level without finding any node in the namespace.
        return false;
       }
       
       // getWriteAclGroup returns null only for names not in the namespace, so the climb stops at
       // the first existing ancestor and applies writeAcl to it.
       if(getWriteAclGroup(ifcName.toString()) != null) {
            return writeAcl(ifcName.toString());
        } else {
         return writeAclExtendedCheck(ifcName.getParent());
        }
    }

  /**
   * Registering the same name again replaces the earlier entry; NSName.create runs once here
   * instead of on every notification.
   */
  public static void registerChangeCallback(String name) {
    NSName serviceName = NSName.create(name);
    changeCallbacks.put(name, serviceName);
  }

  public static void unregisterChangeCallback(String name) {
    changeCallbacks.remove(name);
  }

  /**
   * Invokes each registered service synchronously with an empty pipeline; a failing callback is
   * logged and skipped so the rest still run. Hashtable enumeration order is not defined.
   */
  protected static void notifyChange() {
    Enumeration c = changeCallbacks.elements();
    while(c.hasMoreElements()) {
      NSName service = (NSName)c.nextElement();

      try {
        ServiceManager.invoke(service, (IData)IDataFactory.create(), false);
      } catch (Exception e) {
        Object[] o = new Object[]{service.getValue(), e.toString()};
        JournalLogger.logDebug(21, 14, o);
      }
    }

  }

  /**
   * Climbs through the parent nodes and returns the nearest ancestor's explicit execute entry, or
   * null at the top; the node's own entry is not checked.
   */
  public static String getInhAcl(NSNode node) {
    NSNode psn = Namespace.current().getParentNode(node);
    if (psn == null) {
      return null;
    } else {
      String inhAcl = getAuthAclGroup(psn.getNSName().toString());
      if (inhAcl == null) {
        inhAcl = getInhAcl(psn);
      }

      return inhAcl;
    }
  }
  
  public static void cleanNonLocalGroupsOffline() {
    removeOfflineSuffix(groups);
  }
  
  /**
   * In each ACL, allow and deny members ending in "@--@" are collected first and changed
   * afterwards, so the lists are not edited while they are being enumerated. Each one is removed,
   * and the name without the suffix is passed to DynamicVariablesUtils.addGroup with addAllow or
   * addDeny as the callback; for example "Ops@--@" passes "Ops".
   */
  public static void removeOfflineSuffix(Map groups) {
    groups.forEach((key, value) -> {
      ACLGroup aclGroup = (ACLGroup)value;
      final Enumeration<String> allowList = aclGroup.getAllowList();
      List<String> toRemove = new ArrayList<String>();
      
      while(allowList.hasMoreElements()) {
        final String currentGroup = allowList.nextElement();
        if(currentGroup.endsWith("@--@")) {
          toRemove.add(currentGroup);
        }
      }
      
      if(!toRemove.isEmpty()) {        
        toRemove.forEach((group) -> {
          aclGroup.removeAllow(group);
          DynamicVariablesUtils.addGroup(group.replace("@--@", ""), aclGroup::addAllow);
        });
        // Emptied so that the deny pass below acts only on the deny members it collects.
        toRemove.clear();
      }
      
      final Enumeration<String> denyList = aclGroup.getDenyList();
      while(denyList.hasMoreElements()) {
        final String currentGroup = denyList.nextElement();
        if(currentGroup.endsWith("@--@")) {
          toRemove.add(currentGroup);
        }
      }
      
      if(!toRemove.isEmpty()) {
        toRemove.forEach((group) -> {
          aclGroup.removeDeny(group);
          DynamicVariablesUtils.addGroup(group.replace("@--@", ""), aclGroup::addDeny);
        });
      }
      
    });
  }
}
