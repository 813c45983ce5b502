/*
 * Base of the server's service kinds: it holds every per-service node setting with its default,
 * turns them to and from node values through toData and fromData, and keeps the four access lists,
 * execute, browse, read and write. invoke forwards to the kind's baseInvoke. Settings are read
 * from values when a service is built and written back through getNodeValues. Each access list is
 * the service's own ACLManager entry, else the nearest folder's, else the default; refreshAcls
 * reruns initAcl for a node and everything below it.
 */
package com.wm.app.b2b.server;

import java.io.File;

import com.talrero.g11n.util.iContext;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.OStoreException;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.AuditableNSNode;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * A service of the server: its node settings (node.ndf) and its access control lists. Each kind
 * of service (java, flow, spec, ...) implements baseInvoke.
 */
public abstract class BaseService extends NSService implements AuditableNSNode {

    /**
     * Key names in the node values; renaming one stops fromData from finding values stored under
     * the old name.
     */
    static final String KEY_STATELESS = "stateless";
    static final String KEY_SIGTYPE = "svc_sigtype";
    static final String KEY_CACHING = "caching";
    static final String KEY_CACHE_TTL = "cache_ttl";
    static final String KEY_PREFETCH = "prefetch";
    static final String KEY_PREFETCH_LEVEL = "prefetch_level";
    static final String KEY_AUDIT_OPTION = "auditoption";
    static final String KEY_AUDIT_SETTINGS = "auditsettings";
    static final String KEY_RETRY_MAX = "retry_max";
    static final String KEY_RETRY_INTERVAL = "retry_interval";
    static final String KEY_TEMPLATE = "template";
    static final String KEY_TEMPLATE_TYPE = "template_type";
    static final String KEY_TEMPLATE_ENCODING = "template_encoding";
    static final String KEY_XML_FORMAT = "xml_format";
    static final String KEY_HTTP_METHODS = "http_methods";
    static final String KEY_CIRCUIT_BREAKER = "circuit_breaker_enabled";
    static final String KEY_CIRCUIT_BREAKER_TIMEOUT = "circuit_breaker_timeout";
    static final String KEY_CONCURRENT_LIMIT = "concurrent_request_limit";
    static final String KEY_ORIGIN_URI = "originURI";
    static final String KEY_HINTS = "node_hints";
    static final String KEY_ICONTEXT = "icontext_policy";

    /** The package name, for services made before their package is known. */
    protected String gPackageName;
    /** The web service descriptor and REST descriptor the service was generated from. */
    protected String gParentWSD;
    protected String gParentRAD;

    private boolean stateless;
    private String sigtype;
    private boolean cacheEnabled;
    /**
     * These defaults match fromData's fallbacks: a cache TTL of 15 and prefetch level 1 when the
     * values give none.
     */
    private int cacheTTL = 15;
    private boolean prefetchEnabled;
    private int prefetchLevel = 1;
    private int auditOption;
    /**
     * Starts as an empty AuditSettings, and fromData puts a new empty one in place when the values
     * hold none.
     */
    private AuditSettings auditSettings = new AuditSettings();
    private int retryMax;
    private long retryInterval;
    private String template;
    private String templateType;
    private String templateEncoding;
    private String xmlFormat;
    /**
     * Null means every HTTP method is accepted; an empty array accepts none.
     */
    private String[] httpMethods;
    private boolean circuitBreakerEnabled;
    /** Seconds a run through the circuit breaker may take before it counts as failed; 0 for no limit. */
    private int circuitBreakerTimeout;
    private ConcurrentRequestLimitConfig concurrentRequestLimit;
    private String originURI;
    private Values hints;
    private String iContextPolicy;

    private boolean systemService;
    /**
     * Starts true; only setAvailable changes it.
     */
    private boolean available = true;
    private String loadErr;

    /**
     * Each list name is paired with a flag that is true when the name came from a folder or the
     * default rather than the service's own entry; initAcl sets all eight.
     */
    private String aclGroup;
    private boolean inhAcl;
    private String browseAclGroup;
    private boolean browseInhAcl;
    private String readAclGroup;
    private boolean readInhAcl;
    private String writeAclGroup;
    private boolean writeInhAcl;
    private boolean checkAclsInternally;

    protected BaseService(Package pkg, NSName name, NSServiceType type) {
        // The service joins the current namespace; gPackageName is kept so getPackageName has a
        // value while no package object is attached.
        super(Namespace.current(), pkg, name, type);
        if (pkg != null) {
            gPackageName = pkg.getName();
        }
    }

    protected BaseService(NSName name, NSServiceType type, String pkgName) {
        super(Namespace.current(), null, name, type);
        gPackageName = pkgName;
    }

    protected BaseService(Values vals, String pkgName) {
        super(Namespace.current(), null, null, null);
        gPackageName = pkgName;
        if (vals != null) {
            // Only this constructor reads the values here; the one taking values alone leaves that
            // to the subclass.
            fromData(vals);
        }
    }

    /** The values are left for the subclass to read (setValues). */
    protected BaseService(Values vals) {
        super(Namespace.current(), null, null, null);
    }

    public abstract Values baseInvoke(Values pipe) throws Exception;

    public abstract IData baseInvoke(IData pipe) throws Exception;

    @Override
    public Values invoke(Values input) throws Exception {
        return baseInvoke(input);
    }

    @Override
    public IData invoke(IData input) throws Exception {
        return baseInvoke(input);
    }

    // ---------------------------------------------------------------- node values

    /** The node.ndf form of the service: its settings, without what a kind keeps in files of its own (a flow). */
    public Values getNodeValues() {
        return toData();
    }

    public void setNodeValues(Values vals) {
        if (vals != null) {
            fromData(vals);
        }
    }

    public String getPackageName() {
        // An attached package's name wins over the stored one.
        return getPackage() != null ? getPackage().getName() : gPackageName;
    }

    public void setPackageName(String name) {
        gPackageName = name;
    }

    /** The package's templates folder. */
    protected File getTemplateDir() {
        // Null when the package is not a server Package, including when none is attached.
        return getPackage() instanceof Package ? ((Package) getPackage()).getStore().getTemplateDir() : null;
    }

    public boolean isStateless() {
        return stateless;
    }

    public void setStateless(boolean stateless) {
        this.stateless = stateless;
    }

    public String getServiceSigtype() {
        return sigtype;
    }

    public void setServiceSigtype(String sigtype) {
        this.sigtype = sigtype;
    }

    /** Sets the signature type by code: 0 "java 3.0", 1 "java 3.5", else "unknown". */
    public void setServiceSigtype(int code) {
        // Any other code, such as 2, gives unknown.
        this.sigtype = code == 0 ? "java 3.0" : code == 1 ? "java 3.5" : "unknown";
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /** Turns caching on and gives the service its place in the service results cache. */
    public void enableCache() {
        // The cache is registered with the TTL held now, 15 unless the values gave another; a
        // registration error is logged and the flag is already set.
        cacheEnabled = true;
        try {
            ServerCache.enableCache(getNSName(), cacheTTL);
        } catch (OStoreException e) {
            JournalLogger.logError(9998, 16, e);
        }
    }

    public int getCacheTTL() {
        return cacheTTL;
    }

    public boolean isPrefetchEnabled() {
        return prefetchEnabled;
    }

    public void enablePrefetch() {
        prefetchEnabled = true;
    }

    public int getPrefetchLevel() {
        return prefetchLevel;
    }

    /** 0 never, 1 always, 2 top-level only. */
    public int getAuditOption() {
        return auditOption;
    }

    public void setAuditLevel(int option) {
        auditOption = option;
    }

    public AuditSettings getAuditSettings() {
        return auditSettings;
    }

    public int getRetryMax() {
        return retryMax;
    }

    public long getRetryInterval() {
        return retryInterval;
    }

    public String getTemplate() {
        return template;
    }

    public String getTemplateType() {
        return templateType;
    }

    public String getTemplateEncoding() {
        return templateEncoding;
    }

    public String getXmlFormat() {
        return xmlFormat;
    }

    /** A service without an HTTP method list takes every method. */
    public boolean isHTTPMethodAllowed(String method) {
        if (httpMethods == null) {
            return true;
        }
        for (String m : httpMethods) {
            // Case is ignored, so get matches GET.
            if (m.equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    public boolean isCircuitBreakerEnabled() {
        return circuitBreakerEnabled;
    }

    public int getCircuitBreakerTimeout() {
        return circuitBreakerTimeout;
    }

    public ConcurrentRequestLimitConfig getConcurrentRequestLimitSettings() {
        return concurrentRequestLimit;
    }

    public void setConcurrentRequestLimitSettings(ConcurrentRequestLimitConfig config) {
        concurrentRequestLimit = config;
    }

    public boolean isConcurrentRequestLimitEnabled() {
        // Needs both a stored config and that config's own enabled flag; a service without a
        // config reports false.
        return concurrentRequestLimit != null && concurrentRequestLimit.isConcurrentRequestLimitEnabled();
    }

    public String getOriginURI() {
        return originURI;
    }

    /** The service's description (its comment). */
    public void setDescription(String description) {
        setComment(description);
    }

    /** The locale context the service runs in (an iContext tag), or null for the caller's. */
    public iContext getIContextPolicy() {
        // A new iContext is built from the stored tag on every call.
        return iContextPolicy == null ? null : new iContext(iContextPolicy);
    }

    /** The locale context the service runs in: its policy, else the caller's (the user default). */
    public iContext getIContext() {
        iContext ic = getIContextPolicy();
        // A service with no policy runs in the USER_DEFAULT context.
        return ic == null ? new iContext(iContext.USER_DEFAULT) : ic;
    }

    public Values getHints() {
        return hints;
    }

    public boolean isSystemService() {
        return systemService;
    }

    public void setSystemService(boolean system) {
        systemService = system;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getLoadErr() {
        return loadErr;
    }

    public void setLoadErr(String err) {
        loadErr = err;
    }

    // ---------------------------------------------------------------- access control lists

    public String getAclGroup() {
        return aclGroup;
    }

    public boolean isInhAcl() {
        return inhAcl;
    }

    public String getBrowseAclGroup() {
        return browseAclGroup;
    }

    public boolean isBrowseInhAcl() {
        return browseInhAcl;
    }

    public String getReadAclGroup() {
        return readAclGroup;
    }

    public boolean isReadInhAcl() {
        return readInhAcl;
    }

    public String getWriteAclGroup() {
        return writeAclGroup;
    }

    public boolean isWriteInhAcl() {
        return writeInhAcl;
    }

    public boolean checkAclsInternally() {
        return checkAclsInternally;
    }

    public void setCheckAclsInternally(boolean check) {
        checkAclsInternally = check;
    }

    /**
     * Takes the service's lists from ACLManager: its own entry, else the nearest folder's entry
     * (inherited), else the default list (inherited).
     */
    public void initAcl() {
        // A service without a name asks ACLManager with a null name.
        String name = getNSName() == null ? null : getNSName().getFullName();
        String own = ACLManager.getAuthAclGroup(name);
        // Inherited exactly when there is no own entry, and the same pattern repeats for browse,
        // read and write. A service under folder a.b with no browse entry of its own, where only
        // folder a has one, takes a's list with browseInhAcl true; with no folder entry at all it
        // takes defaultSystemACL.
        inhAcl = own == null;
        aclGroup = own != null ? own : orDefault(getInhAcl(this));
        own = ACLManager.getBrowseAuthAclGroup(name);
        browseInhAcl = own == null;
        browseAclGroup = own != null ? own : orDefault(getBrowseInhAcl(this));
        own = ACLManager.getReadAuthAclGroup(name);
        readInhAcl = own == null;
        readAclGroup = own != null ? own : orDefault(getReadInhAcl(this));
        own = ACLManager.getWriteAuthAclGroup(name);
        writeInhAcl = own == null;
        writeAclGroup = own != null ? own : orDefault(getWriteInhAcl(this));
    }

    private static String orDefault(String acl) {
        return acl != null ? acl : ACLManager.defaultSystemACL;
    }

    /** The execute list the node inherits from the nearest folder that has one. */
    public static String getInhAcl(NSNode node) {
        // ACLManager works out execute inheritance itself, while the other three lists walk the
        // folders in this class.
        return ACLManager.getInhAcl(node);
    }

    public static String getBrowseInhAcl(NSNode node) {
        return inherited(node, ACL_BROWSE);
    }

    public static String getReadInhAcl(NSNode node) {
        return inherited(node, ACL_READ);
    }

    public static String getWriteInhAcl(NSNode node) {
        return inherited(node, ACL_WRITE);
    }

    private static final int ACL_BROWSE = 0;
    private static final int ACL_READ = 1;
    private static final int ACL_WRITE = 2;

    private static String inherited(NSNode node, int kind) {
        Namespace ns = Namespace.current();
        // Walks from the nearest parent up to the namespace root and stops at the first folder
        // with an entry, so a nearer folder overrides a farther one.
        for (NSNode p = ns.getParentNode(node); p != null; p = ns.getParentNode(p)) {
            String folder = p.getNSName().getFullName();
            // kind chooses among ACLManager's three lookups; any value other than browse or read
            // reads the write list.
            String acl = kind == ACL_BROWSE ? ACLManager.getBrowseAuthAclGroup(folder)
                    : kind == ACL_READ ? ACLManager.getReadAuthAclGroup(folder) : ACLManager.getWriteAuthAclGroup(folder);
            if (acl != null) {
                return acl;
            }
        }
        // Null when no folder has an entry; initAcl then falls back to the default.
        return null;
    }

    /**
     * ACLManager changed the execute list of the named node: the services at or below it take
     * their lists again.
     */
    public static void setAclGroup(String name, String aclGroup, boolean inherited) {
        refreshAcls(name);
    }

    public static void setBrowseAclGroup(String name, String aclGroup, boolean inherited) {
        refreshAcls(name);
    }

    public static void setReadAclGroup(String name, String aclGroup, boolean inherited) {
        refreshAcls(name);
    }

    public static void setWriteAclGroup(String name, String aclGroup, boolean inherited) {
        refreshAcls(name);
    }

    private static void refreshAcls(String name) {
        // A name with no node does nothing; a service re-reads its lists, and an interface is
        // walked recursively so a change on a folder reaches every service below it; other node
        // kinds are skipped.
        NSNode node = Namespace.current().getNode(NSName.create(name));
        if (node instanceof BaseService) {
            ((BaseService) node).initAcl();
        } else if (node instanceof NSInterface) {
            for (NSNode child : ((NSInterface) node).getNodes()) {
                refreshAcls(child.getNSName().getFullName());
            }
        }
    }

    // ---------------------------------------------------------------- IData form

    @Override
    protected Values toData() {
        // Starts from the superclass values and adds this service's settings to them.
        Values v = super.toData();
        putDflt(v, KEY_STATELESS, stateless ? "yes" : "no", "no");
        putOpt(v, KEY_SIGTYPE, sigtype);
        // Caching keys are written when caching is on or the superclass values already carry the
        // key, so turning caching off writes no instead of dropping the key; prefetch and retry
        // follow the same rule.
        if (cacheEnabled || v.containsKey(KEY_CACHING)) {
            put(v, KEY_CACHING, cacheEnabled ? "yes" : "no");
            put(v, KEY_CACHE_TTL, cacheTTL);
        }
        if (prefetchEnabled || v.containsKey(KEY_PREFETCH)) {
            put(v, KEY_PREFETCH, prefetchEnabled ? "yes" : "no");
            put(v, KEY_PREFETCH_LEVEL, prefetchLevel);
        }
        putDflt(v, KEY_AUDIT_OPTION, auditOption, 0);
        IData audit = auditSettings.getAsData();
        // Audit settings are written when they hold any value or the key is already present.
        if (v.containsKey(KEY_AUDIT_SETTINGS) || Values.use(audit).size() > 0) {
            v.put(KEY_AUDIT_SETTINGS, audit);
        }
        if (retryMax != 0 || v.containsKey(KEY_RETRY_MAX)) {
            put(v, KEY_RETRY_MAX, retryMax);
            // The retry interval is written only together with the retry count.
            put(v, KEY_RETRY_INTERVAL, retryInterval);
        }
        putOpt(v, KEY_TEMPLATE, template);
        putOpt(v, KEY_TEMPLATE_TYPE, templateType);
        putOpt(v, KEY_TEMPLATE_ENCODING, templateEncoding);
        putOpt(v, KEY_XML_FORMAT, xmlFormat);
        putOpt(v, KEY_HTTP_METHODS, httpMethods);
        putDflt(v, KEY_CIRCUIT_BREAKER, circuitBreakerEnabled, false);
        putDflt(v, KEY_CIRCUIT_BREAKER_TIMEOUT, circuitBreakerTimeout, 0);
        putOpt(v, KEY_CONCURRENT_LIMIT, concurrentRequestLimit == null ? null : concurrentRequestLimit.getAsData());
        putOpt(v, KEY_ORIGIN_URI, originURI);
        putOpt(v, KEY_HINTS, hints);
        putOpt(v, KEY_ICONTEXT, iContextPolicy);
        // Descriptor names use literal keys, not the KEY_ constants, and fromData reads the same
        // two.
        putOpt(v, "parentWsd", gParentWSD);
        putOpt(v, "parentRad", gParentRAD);
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        // Each setting falls back to its default when the values lack its key, so values that omit
        // a setting still load.
        stateless = bool(v.get(KEY_STATELESS), false);
        sigtype = v.getString(KEY_SIGTYPE);
        cacheEnabled = bool(v.get(KEY_CACHING), false);
        cacheTTL = integer(v.get(KEY_CACHE_TTL), 15);
        prefetchEnabled = bool(v.get(KEY_PREFETCH), false);
        prefetchLevel = integer(v.get(KEY_PREFETCH_LEVEL), 1);
        auditOption = integer(v.get(KEY_AUDIT_OPTION), 0);
        IData a = v.getValues(KEY_AUDIT_SETTINGS);
        // Missing audit settings give a fresh empty set rather than keeping the previous one.
        auditSettings = a == null ? new AuditSettings() : AuditSettings.create(a);
        retryMax = integer(v.get(KEY_RETRY_MAX), 0);
        retryInterval = integer(v.get(KEY_RETRY_INTERVAL), 0);
        template = v.getString(KEY_TEMPLATE);
        templateType = v.getString(KEY_TEMPLATE_TYPE);
        templateEncoding = v.getString(KEY_TEMPLATE_ENCODING);
        xmlFormat = v.getString(KEY_XML_FORMAT);
        Object m = v.get(KEY_HTTP_METHODS);
        // Only a String array is kept; a single string or any other type leaves no list, which
        // accepts every method.
        httpMethods = m instanceof String[] ? (String[]) m : null;
        circuitBreakerEnabled = bool(v.get(KEY_CIRCUIT_BREAKER), false);
        circuitBreakerTimeout = integer(v.get(KEY_CIRCUIT_BREAKER_TIMEOUT), 0);
        IData c = v.getValues(KEY_CONCURRENT_LIMIT);
        // No stored config leaves no limit config, so isConcurrentRequestLimitEnabled reports
        // false.
        concurrentRequestLimit = c == null ? null : ConcurrentRequestLimitConfig.create(c);
        originURI = v.getString(KEY_ORIGIN_URI);
        hints = v.getValues(KEY_HINTS);
        iContextPolicy = v.getString(KEY_ICONTEXT);
        gParentWSD = v.getString("parentWsd");
        gParentRAD = v.getString("parentRad");
    }
}
