package com.wm.app.b2b.server;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import com.talrero.g11n.util.iContext;
import com.talrero.is.oauth.OAuthRuntimeData;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.data.IData;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSService;
import com.wm.security.ClientSecurityCredentials;
import com.wm.util.Config;
import com.wm.util.Values;

/**
 * The state of the work a thread does for one request: who runs it (user, session), what runs
 * (call stack of services, pipeline), how it came in (protocol, socket, listener) and what
 * went wrong (error info). Each thread has at most one current InvokeState.
 */
public class InvokeState implements Cloneable {

    private static final ThreadLocal<InvokeState> current = new ThreadLocal<InvokeState>();

    /** Extra headers that may be forwarded (watt.server.http.forwardableHeaders). */
    private static ArrayList<String> forwardableHeadersFilter;

    private User user;
    private Session session;
    private ProtocolInfoIf protocolInfo;
    private Stack<NSService> callStack = new Stack<NSService>();
    private NSService service;
    private IData pipeline;
    private IData input;
    private Locale locale;
    private iContext icontext;
    private String tenantID;
    private String stageID;
    private String workspaceId;
    private boolean checkAccess = true;
    private boolean privileged;
    private boolean auditEvents = true;
    private boolean exceptionEvents = true;
    private Map<String, Object> privateData = new HashMap<String, Object>();
    private Values errorInfo;
    private ErrorInfo errorInfoFormatted;
    private FlowState flowState;
    private AuditRuntimeInfo auditRuntime;
    private EnvelopeData envelopeData;
    private JMSInvokeState jmsInvokeState;
    private OAuthRuntimeData oauthRuntimeData;
    private IData oauthError;
    private ContentInfo contentInfo;
    private ClientSecurityCredentials clientCredentials;
    private Object keyAndChain;
    private InvokeSource invokeSource;
    private Socket socket;
    private String listenerKey;
    private boolean statelessPort;
    private boolean rgConnection;
    private boolean closeSocket;
    private boolean statelessSession;
    private boolean docHandlerStateless = true;
    private boolean soapServiceStateless;
    private boolean openIDRequest;
    private boolean wmMessage;
    private boolean fromOpenAPI;
    private boolean fromTrigger;
    private boolean stringTemplateEnabled;
    private boolean ignoreServiceRequestLimit;
    private boolean disableRetry;
    private boolean cleanUpMTOMCachedFiles = true;
    private boolean shouldPayLoanedMetering;
    private long loanedMeteringDurationTotal;
    private int protocolID;
    private int retryCount;
    private long retryDelay;
    private int retryCounter;
    private int xmlFormat;
    private String contentEncoding;
    private String userAgent;
    private String jsonFormat;
    private String jsonPrettyPrint;
    private String jsonDateEncoding;
    private String debuggerSessionId;
    private Map<String, String> forwardableHeaders;

    public InvokeState() {
    }

    public static InvokeState create() {
        return new InvokeState();
    }

    // ---- the current thread's state

    /** The current thread's state: a ServerThread's own, else the thread-local one. */
    public static InvokeState getCurrentState() {
        Thread t = Thread.currentThread();
        return t instanceof ServerThread ? ((ServerThread) t).getInvokeState() : current.get();
    }

    public static void setCurrentState(InvokeState state) {
        Thread t = Thread.currentThread();
        if (t instanceof ServerThread) {
            ((ServerThread) t).setInvokeState(state);
        } else if (state == null) {
            current.remove();
        } else {
            current.set(state);
        }
    }

    /** Binds a state shared by several threads (e.g. stream processing) to this thread. */
    public static void setStateInThreadLocal(InvokeState state) {
        setCurrentState(state);
    }

    /** The current state, made and bound when the thread has none. */
    private static InvokeState bound() {
        InvokeState s = getCurrentState();
        if (s == null) {
            s = new InvokeState();
            setCurrentState(s);
        }
        return s;
    }

    /** The user the current thread works for: the state's user, else its session's. */
    public static User getCurrentUser() {
        InvokeState s = getCurrentState();
        if (s == null) {
            return null;
        }
        if (s.user != null) {
            return s.user;
        }
        return s.session == null ? null : s.session.getUser();
    }

    public static void setCurrentUser(User user) {
        InvokeState s = getCurrentState();
        if (s != null) {
            s.user = user;
        }
    }

    public static Session getCurrentSession() {
        InvokeState s = getCurrentState();
        return s == null ? null : s.session;
    }

    public static void setCurrentSession(Session session) {
        InvokeState s = getCurrentState();
        if (s != null) {
            s.session = session;
        }
    }

    /** Makes user the user of the current session too. */
    public static void setSessionUser(User user) {
        Session ssn = getCurrentSession();
        if (ssn != null) {
            ssn.setUser(user);
        }
    }

    public static Locale getCurrentLocale() {
        InvokeState s = getCurrentState();
        return s == null ? Locale.getDefault() : s.getLocale();
    }

    public static iContext getCurrentIContext() {
        InvokeState s = getCurrentState();
        if (s == null) {
            return null;
        }
        if (s.icontext != null) {
            return s.icontext;
        }
        return s.session == null ? null : s.session.getIContext();
    }

    public static NSService getCurrentService() {
        InvokeState s = getCurrentState();
        return s == null ? null : s.service;
    }

    public static void setCurrentService(NSService svc) {
        InvokeState s = getCurrentState();
        if (s != null) {
            s.service = svc;
        }
    }

    public static Values getCurrentErrorInfo() {
        InvokeState s = getCurrentState();
        return s == null ? null : s.errorInfo;
    }

    public static Socket getCurrentSocket() {
        InvokeState s = getCurrentState();
        return s == null ? null : s.socket;
    }

    public static void setCurrentSocket(Socket socket) {
        bound().socket = socket;
    }

    public static void setCurrentListenerKey(String key) {
        bound().listenerKey = key;
    }

    /**
     * Notes whether the listener of key serves stateless requests: its port is listed in
     * watt.server.portStateless.
     */
    public static void setStatelessPort(String key) {
        InvokeState s = bound();
        s.statelessPort = false;
        String port = getPortFromListenerKey(key);
        String list = Config.getProperty("", "watt.server.portStateless");
        if (port == null || list == null) {
            return;
        }
        for (String p : list.split(",")) {
            p = p.trim();
            if (p.equals(port) || p.equals(key)) {
                s.statelessPort = true;
            }
        }
    }

    public static boolean isRGConnection() {
        InvokeState s = getCurrentState();
        return s != null && s.rgConnection;
    }

    public static void setRGConnection(boolean rg) {
        bound().rgConnection = rg;
    }

    /** Starts the audit runtime of the thread afresh for the next request. */
    public static void resetAuditRuntime() {
        bound().auditRuntime = null;
    }

    /**
     * Starts the thread's state afresh for the next request of its connection: the user and
     * session, the private data (the response body and header fields a service set) and the error
     * info of the request before go; what the connection set (socket, listener, port) stays.
     */
    public static void resetRequestData() {
        InvokeState s = bound();
        s.user = null;
        s.session = null;
        s.privateData.clear();
        s.clearErrorInfo();
    }

    public static ClientSecurityCredentials getClientSecurityCredentials() {
        InvokeState s = getCurrentState();
        return s == null ? null : s.clientCredentials;
    }

    public static void setClientSecurityCredentials(ClientSecurityCredentials creds) {
        bound().clientCredentials = creds;
    }

    /**
     * The port of a listener key: "HTTPListener@5555" and "HTTPListener@127.0.0.1:5555" both
     * give "5555".
     */
    public static String getPortFromListenerKey(String key) {
        if (key == null) {
            return null;
        }
        String s = key.substring(key.indexOf('@') + 1);
        int at = s.indexOf('@');
        if (at >= 0) {
            s = s.substring(0, at);
        }
        return s.substring(s.lastIndexOf(':') + 1);
    }

    /** Names of the request headers that may be forwarded, from watt.server.http.forwardableHeaders. */
    public static synchronized ArrayList getForwardableHeadersFilter() {
        if (forwardableHeadersFilter == null) {
            String list = Config.getProperty("", "watt.server.http.forwardableHeaders");
            ArrayList<String> names = new ArrayList<String>();
            for (String n : list.split(",")) {
                if (n.trim().length() > 0) {
                    names.add(n.trim());
                }
            }
            forwardableHeadersFilter = names.isEmpty() ? null : names;
        }
        return forwardableHeadersFilter;
    }

    // ---- who and where

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Session getSession() {
        return session;
    }

    public void setSession(Session session) {
        this.session = session;
    }

    public ProtocolInfoIf getProtocolInfoIf() {
        return protocolInfo;
    }

    public void setProtocolInfoIf(ProtocolInfoIf info) {
        this.protocolInfo = info;
    }

    public int getProtocolID() {
        return protocolID;
    }

    /** The protocol the request came over (3: SOAP). */
    public void setProtocolID(int protocolID) {
        this.protocolID = protocolID;
    }

    public Locale getLocale() {
        if (locale != null) {
            return locale;
        }
        return session == null ? Locale.getDefault() : session.getLocale();
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public iContext getIContext() {
        return icontext;
    }

    /** The iContext policy in force, saved by callers to restore after a nested invoke. */
    public iContext getIContextPolicy() {
        return icontext;
    }

    public void setIContext(iContext ic) {
        this.icontext = ic;
    }

    public String getTenantID() {
        return tenantID;
    }

    public void setTenantID(String tenantID) {
        this.tenantID = tenantID;
    }

    public String getStageID() {
        return stageID;
    }

    public void setStageID(String stageID) {
        this.stageID = stageID;
    }

    public void setWorkspaceId(String workspaceId) {
        this.workspaceId = workspaceId;
    }

    /** The workspace the work runs in; "_ROOT" when none is set. */
    public String getWorkspaceIdOrRoot() {
        return workspaceId == null ? "_ROOT" : workspaceId;
    }

    public Socket getSocket() {
        return socket;
    }

    public String getListenerKey() {
        return listenerKey;
    }

    public boolean isStatelessPort() {
        return statelessPort;
    }

    public boolean closeSocket() {
        return closeSocket;
    }

    public void setCloseSocket(boolean close) {
        this.closeSocket = close;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    public void setContentInfo(ContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    public String getContentEncoding() {
        return contentEncoding;
    }

    public void setContentEncoding(String contentEncoding) {
        this.contentEncoding = contentEncoding;
    }

    public int getXmlFormat() {
        return xmlFormat;
    }

    public void setXmlFormat(int xmlFormat) {
        this.xmlFormat = xmlFormat;
    }

    /**
     * Sets the XML format by its name in a service's settings: "node" (0), "stream" (1),
     * "bytes" (2) or "enhanced" (3); null or any other name is "node".
     */
    public void setXmlFormat(String format) {
        int f = Arrays.asList("node", "stream", "bytes", "enhanced").indexOf(format == null ? "" : format.trim().toLowerCase());
        this.xmlFormat = f < 0 ? 0 : f;
    }

    public String getJsonFormat() {
        return jsonFormat;
    }

    public void setJsonFormat(String jsonFormat) {
        this.jsonFormat = jsonFormat;
    }

    public String getJsonPrettyPrint() {
        return jsonPrettyPrint;
    }

    public void setJsonPrettyPrint(String jsonPrettyPrint) {
        this.jsonPrettyPrint = jsonPrettyPrint;
    }

    public String getJsonDateEncoding() {
        return jsonDateEncoding;
    }

    public void setJsonDateEncoding(String jsonDateEncoding) {
        this.jsonDateEncoding = jsonDateEncoding;
    }

    public Map<String, String> getForwardableHeaders() {
        return forwardableHeaders;
    }

    public void setForwardableHeaders(Map<String, String> headers) {
        this.forwardableHeaders = headers;
    }

    public void setKeyAndChain(Object keyAndChain) {
        this.keyAndChain = keyAndChain;
    }

    public Object getKeyAndChain() {
        return keyAndChain;
    }

    // ---- sessions kept or not

    public boolean isStatelessSession() {
        return statelessSession;
    }

    public void setStatelessSession(boolean stateless) {
        this.statelessSession = stateless;
    }

    public boolean isDocHandlerStateless() {
        return docHandlerStateless;
    }

    public void setDocHandlerStatelessStatus(boolean stateless) {
        this.docHandlerStateless = stateless;
    }

    public boolean isSOAPServiceStateless() {
        return soapServiceStateless;
    }

    public void setSOAPServiceStatelessStatus(boolean stateless) {
        this.soapServiceStateless = stateless;
    }

    public boolean isOpenIDRequest() {
        return openIDRequest;
    }

    public void setOpenIDRequest() {
        this.openIDRequest = true;
    }

    public boolean isWmMessage() {
        return wmMessage;
    }

    public void setWmMessage() {
        this.wmMessage = true;
    }

    public boolean fromOpenAPI() {
        return fromOpenAPI;
    }

    public void setFromOpenAPI(boolean fromOpenAPI) {
        this.fromOpenAPI = fromOpenAPI;
    }

    /** Whether SOAP requests are validated: watt.server.SOAP.validateSOAPMessage (true by default). */
    public boolean isValidateSOAPData() {
        return Config.getBooleanProperty(true, "watt.server.SOAP.validateSOAPMessage");
    }

    public boolean isStringTemplateEnabled() {
        return stringTemplateEnabled;
    }

    // ---- what runs

    public Stack getCallStack() {
        return callStack;
    }

    public void pushService(NSService svc) {
        callStack.push(svc);
        service = svc;
    }

    /** Ends the innermost service; once the top service ends, it stays the state's service. */
    public NSService popService() {
        NSService top = callStack.isEmpty() ? null : callStack.pop();
        if (!callStack.isEmpty()) {
            service = callStack.peek();
        }
        return top;
    }

    public NSService getService() {
        return service;
    }

    public void setService(NSService svc) {
        this.service = svc;
    }

    public IData getPipeline() {
        return pipeline;
    }

    public void setPipeline(IData pipeline) {
        this.pipeline = pipeline;
    }

    public IData getInput() {
        return input;
    }

    public void setInput(IData input) {
        this.input = input;
    }

    public FlowState getFlowState() {
        return flowState;
    }

    public void setFlowState(FlowState flowState) {
        this.flowState = flowState;
    }

    public InvokeSource getInvokeSource() {
        return invokeSource;
    }

    public void setInvokeSource(InvokeSource invokeSource) {
        this.invokeSource = invokeSource;
    }

    public String getDebuggerSessionId() {
        return debuggerSessionId;
    }

    public Object getPrivateData(String key) {
        return privateData.get(key);
    }

    public void setPrivateData(String key, Object value) {
        privateData.put(key, value);
    }

    public Object removePrivateData(String key) {
        return privateData.remove(key);
    }

    // ---- access checks and events

    public boolean needAccessCheck() {
        return checkAccess;
    }

    public void setCheckAccess(boolean check) {
        this.checkAccess = check;
    }

    public boolean isPrivileged() {
        return privileged;
    }

    public void setPrivileged(boolean privileged) {
        this.privileged = privileged;
    }

    public boolean getAuditEvents() {
        return auditEvents;
    }

    public void setAuditEvents(boolean auditEvents) {
        this.auditEvents = auditEvents;
    }

    public boolean getExceptionEvents() {
        return exceptionEvents;
    }

    public void setExceptionEvents(boolean exceptionEvents) {
        this.exceptionEvents = exceptionEvents;
    }

    public AuditRuntimeInfo getAuditRuntime() {
        return auditRuntime;
    }

    public AuditRuntimeInfo initializeAuditRuntime() {
        auditRuntime = new AuditRuntimeInfo();
        return auditRuntime;
    }

    // ---- errors

    public Values getErrorInfo() {
        return errorInfo;
    }

    /** Records the error of the last failed service; formatted for reports at once. */
    public void setErrorInfo(Values errorInfo, boolean isDeveloper) {
        this.errorInfo = errorInfo;
        this.errorInfoFormatted = ErrorManager.dataToErrorInfo(errorInfo, null);
    }

    public ErrorInfo getErrorInfoFormatted() {
        return errorInfoFormatted;
    }

    public void clearErrorInfo() {
        errorInfo = null;
        errorInfoFormatted = null;
    }

    public IData getOAuthError() {
        return oauthError;
    }

    public void setOAuthError(IData oauthError) {
        this.oauthError = oauthError;
    }

    public OAuthRuntimeData getOAuthRuntimeData() {
        return oauthRuntimeData;
    }

    public void setOAuthRuntimeData(OAuthRuntimeData data) {
        this.oauthRuntimeData = data;
    }

    // ---- messaging, SOAP and triggers

    public EnvelopeData getEnvelopeData() {
        return envelopeData;
    }

    public void setEnvelopeData(EnvelopeData data) {
        this.envelopeData = data;
    }

    public EnvelopeData initializeEnvelopeData() {
        envelopeData = new EnvelopeData();
        return envelopeData;
    }

    /** The invoke's JMS state, made on first use: every invoke has one, empty unless JMS started it. */
    public JMSInvokeState getJMSInvokeState() {
        if (jmsInvokeState == null) {
            jmsInvokeState = new JMSInvokeState();
        }
        return jmsInvokeState;
    }

    public void setJMSInvokeState(JMSInvokeState state) {
        this.jmsInvokeState = state;
    }

    public boolean isFromTrigger() {
        return fromTrigger;
    }

    public void setFromTrigger(boolean fromTrigger) {
        this.fromTrigger = fromTrigger;
    }

    public boolean shouldIgnoreServiceRequestLimit() {
        return ignoreServiceRequestLimit;
    }

    public void setIgnoreServiceRequestLimit(boolean ignore) {
        this.ignoreServiceRequestLimit = ignore;
    }

    public boolean getCleanUpMTOMCachedFiles() {
        return cleanUpMTOMCachedFiles;
    }

    public void setCleanUpMTOMCachedFiles(boolean cleanUp) {
        this.cleanUpMTOMCachedFiles = cleanUp;
    }

    // ---- retries

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public void setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
    }

    /** The number of the attempt running now; 0 for the first. */
    public int getRetryCounter() {
        return retryCounter;
    }

    public void setRetryCounter(int count) {
        this.retryCounter = count;
    }

    public void resetRetryCounter() {
        this.retryCounter = 0;
    }

    public boolean shouldDisableRetry() {
        return disableRetry;
    }

    public void setDisableRetry(boolean disable) {
        this.disableRetry = disable;
    }

    // ---- metering of time lent to streaming

    public boolean shouldPayLoanedMetering() {
        return shouldPayLoanedMetering;
    }

    public void setShouldPayLoanedMetering(boolean pay) {
        this.shouldPayLoanedMetering = pay;
    }

    public long getLoanedMeteringDurationTotal() {
        return loanedMeteringDurationTotal;
    }

    public void setLoanedMeteringDurationTotal(long total) {
        this.loanedMeteringDurationTotal = total;
    }

    public void incrementLoanedMeteringDurationTotal(long ms) {
        this.loanedMeteringDurationTotal += ms;
    }

    /** A copy for another thread: same user, session and settings, its own call stack and data. */
    public Object clone() {
        try {
            InvokeState c = (InvokeState) super.clone();
            c.callStack = new Stack<NSService>();
            c.callStack.addAll(callStack);
            c.privateData = new HashMap<String, Object>(privateData);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
