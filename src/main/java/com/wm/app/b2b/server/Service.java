/*
 * Gives service code static access to the state of the invocation running on the calling thread:
 * session, user, current and calling service, HTTP headers, raw request and response data,
 * template keys in the pipeline, activation IDs and locale. Most methods read
 * InvokeState.getCurrentState(), so their results depend on which thread calls them. Services are
 * invoked either synchronously, through the shared Context when one is set or else through
 * ServiceManager, or on another thread through ThreadManager. Each deprecated Values overload
 * either delegates to or mirrors its IData or no-argument counterpart.
 */
package com.wm.app.b2b.server;

import com.talrero.g11n.util.iContext;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resubmit.Resubmission;
import com.wm.app.b2b.server.resubmit.ResubmitData;
import com.wm.app.b2b.server.resubmit.ResubmitException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Stack;



public abstract class Service {

	/**
	 * Shared by all threads. While it is non-null, both three-argument doInvoke methods send every
	 * call through it instead of ServiceManager. Only setContext changes it.
	 */
	private static Context context = null;
	
	/**
	 * Returns "UNKNOWN" for a null id, and also when TXJobMgr.init or getStatus throws any
	 * exception. Otherwise it returns whatever status string the job manager reports.
	 */
	public static String getGDJobStatus(String tid) {
		if (tid == null) {
			return "UNKNOWN";
		}

		LogWriter lWriter = null;
		try {
			TXJobMgr tjm = TXJobMgr.init();
			return tjm.getStatus(tid);

		} catch (Exception e) {
			return "UNKNOWN";
		}
	}

	public static boolean isClusterAware() {
		return ClusterManager.isClusterAware();
	}

	/**
	 * Deletes the state that StateManager keeps under this session's ID. A null sess throws
	 * NullPointerException.
	 */
	public static void desistContext(Session sess) {
		StateManager.deleteContext(sess.getSessionID());
	}

	public static Values getClusterMembers() {
		return ClusterManager.getClusterHosts();
	}


	public static Session getSession() {
		return InvokeState.getCurrentSession();
	}

	/**
	 * The input argument is ignored; the result comes from the thread's invoke state.
	 */
	@Deprecated
	public static NSService getServiceEntry(Values input) {
		return InvokeState.getCurrentService();
	}


	public static NSService getServiceEntry() {
		return InvokeState.getCurrentService();
	}


	/**
	 * Finds the caller in one of two ways. While a debugger session is active, it reads the
	 * service name from the root of the current flow element and looks it up in the namespace. It
	 * returns null if any link in that chain is missing or the root is not a FlowRoot, and never
	 * falls back to the call stack.
	 */
	public static NSService getCallingService() {
		String debuggerSessionId = InvokeState.getCurrentState().getDebuggerSessionId();
		if (debuggerSessionId != null) {
			FlowState flowState = InvokeState.getCurrentState().getFlowState();
			if (flowState != null) {
				FlowElement flowElement = flowState.current();
				if (flowElement != null) {
					FlowElement flowRoot = flowElement.getFlowRoot();
					if (flowRoot != null) {
						if (flowRoot instanceof FlowRoot) {
							String serviceName = ((FlowRoot) flowRoot).getNSName();
							NSService service = (NSService) Namespace.current()
							.getNode(serviceName);
							return service;
						}
					}
				}
			}
			return null;
		}

		// Outside the debugger, the caller is the entry just below the current service on the call
		// stack. For example, with stack [A, B, C] and current service C at index 2, the result is
		// B. indexOf finds the first occurrence, so a service that appears more than once is
		// matched at its lowest position.
		NSService currentSvc = getServiceEntry();


		Stack callStack = InvokeState.getCurrentState().getCallStack();
		int index = callStack.indexOf(currentSvc);
		// An index of 0 means the service is at the bottom of the stack, and -1 means it is not on
		// the stack. Both give null.
		if (index > 0) {
			return (NSService) callStack.elementAt(index - 1);
		}

		return null;
	}

	@Deprecated
	public static HttpHeader getHttpRequestHeader(Values input) {
		return getHttpRequestHeader();

	}

	/**
	 * Returns the "Req_Header" protocol property only if it is an HttpHeader. It returns null when
	 * there is no invoke state, no protocol info, no such property, or a value of another type.
	 */
	public static HttpHeader getHttpRequestHeader() {
		InvokeState is = InvokeState.getCurrentState();
		ProtocolInfoIf pi;
		Object obj = null;
		if (is != null) {
			pi = is.getProtocolInfoIf();
			if (pi != null) {
				obj = pi.getProtocolProperty("Req_Header");
				if (obj != null) {
					if (obj instanceof HttpHeader)
						return (HttpHeader) obj;
				}
			}
		}
		return null;
	}

	@Deprecated
	public static HttpHeader getHttpResponseHeader(Values input) {
		return getHttpResponseHeader();
	}

	public static HttpHeader getHttpResponseHeader() {
		InvokeState is = InvokeState.getCurrentState();
		ProtocolInfoIf pi;
		Object obj;
		if (is != null) {
			pi = is.getProtocolInfoIf();
			if (pi != null) {
				obj = pi.getProtocolProperty("Res_Header");
				// A missing property gives null because casting null succeeds. A value of another
				// type also gives null, through the caught ClassCastException.
				try {
					return (HttpHeader) obj;
				} catch (ClassCastException cce) {
					return null;
				}
			}
		}
		return null;
	}

	public static String getHttpHeaderField(String fieldName, HttpHeader header) {
		if (header != null) {
			return header.getFieldValue(fieldName);
		}
		return null;
	}

	/**
	 * Returns true when the request URL starts with "/" followed by one of the directive names
	 * read from Config, or with "/rad". The test is a plain prefix match, so "/invoke/pkg/svc"
	 * matches the prefix "/invoke". It returns false when there is no request header or no URL.
	 */
	public static boolean isCalledFromInvokeDirective() {
		HttpHeader hh = getHttpRequestHeader();
		if (hh != null) {
			String url = hh.getRequestUrl();
			if (url != null) {
				String invokePrefix = "/"
						+ Config.getProperty("invoke",
								"watt.server.invokeDirective");
				String soapPrefix = "/"
						+ Config.getProperty("soap",
								"watt.server.SOAP.directive");
				String restPrefix = "/" 
					+ Config.getProperty("rest", "watt.server.RESTDirective");
				String radPrefix = "/rad";
				return url.startsWith(invokePrefix) 
					|| url.startsWith(soapPrefix)
					|| url.startsWith(restPrefix)
					|| url.startsWith(radPrefix);
			}
		}
		return false;
	}

	@Deprecated
	public static String getTemplate(Values input) {
		return (String) input.get("$template");
	}

	/**
	 * Returns null when "$template" is absent. A present value is cast to String, so a value of
	 * any other type throws ClassCastException.
	 */
	public static String getTemplate(IData pipeline) {
		String temp = null;
		Object o;
		IDataCursor dc = pipeline.getCursor();
		if (dc.first("$template")) {
			o = dc.getValue();
			dc.destroy();
			temp = (String) o;
		}
		return temp;
	}

	@Deprecated
	public static String getTemplateType(Values input) {
		return (String) input.get("$temptype");
	}

	public static String getTemplateType(IData pipeline) {
		String temptype = null;
		Object o;

		IDataCursor dc = pipeline.getCursor();
		if (dc.first("$temptype")) {
			o = dc.getValue();
			dc.destroy();
			temptype = (String) o;
		}
		return temptype;
	}

	@Deprecated
	public static byte[] getRequest(Values input) {
		InvokeState is = InvokeState.getCurrentState();
		if (is != null) {
			return (byte[]) is.getPrivateData("$msgBytesIn");
		}
		return null;
	}

	/**
	 * Returns the raw incoming message bytes kept as private data "$msgBytesIn" on the invoke
	 * state, or null when the thread has no invoke state.
	 */
	public static byte[] getRequest() {
		InvokeState is = InvokeState.getCurrentState();
		if (is != null) {
			return (byte[]) is.getPrivateData("$msgBytesIn");
		}
		return null;
	}

	@Deprecated
	public static void setTemplate(Values input, String template) {
		if (input != null && template != null) {
			input.put("$template", template);
		}
	}

	/**
	 * Overwrites an existing "$template" entry in place, or inserts a new one. A null pipeline or
	 * null template leaves the pipeline unchanged, so passing null cannot clear the key.
	 */
	public static void setTemplate(IData pipeline, String template) {
		if (pipeline != null && template != null) {
			IDataCursor dc = pipeline.getCursor();
			if (dc.first("$template")) {
				dc.setValue(template);
			} else {
				dc.insertAfter("$template", template);
			}
			dc.destroy();
		}
	}

	public static void setTemplateType(Values input, String temptype) {
		if (input != null && temptype != null) {
			input.put("$temptype", temptype);
		}
	}

	/**
	 * The same update-or-insert logic as setTemplate, applied to the "$temptype" key.
	 */
	public static void setTemplateType(IData pipeline, String temptype) {
		if (pipeline != null && temptype != null) {
			IDataCursor dc = pipeline.getCursor();
			if (dc.first("$temptype")) {
				dc.setValue(temptype);
			} else {
				dc.insertAfter("$temptype", temptype);
			}
			dc.destroy();
		}
	}

	@Deprecated
	public static void setResponse(Values input, byte[] response) {
		if (input != null && response != null) {
			InvokeState is = InvokeState.getCurrentState();
			if (is != null) {
				is.setPrivateData("$msgBytesOut", response);
			}
		}
	}

	/**
	 * Stores the reply as private data "$msgBytesOut". A null response, or a thread with no invoke
	 * state, is silently ignored.
	 */
	public static void setResponse(byte[] response) {
		if (response != null) {
			InvokeState is = InvokeState.getCurrentState();
			if (is != null) {
				is.setPrivateData("$msgBytesOut", response);
			}
		}
	}

	/**
	 * Stores the stream under its own key, "$msgStreamOut", so it does not replace bytes set
	 * through setResponse(byte[]).
	 */
	public static void setResponse(InputStream response) {
		if(null!=response) {
			InvokeState is=InvokeState.getCurrentState();			
			if (null!=is) {
				is.setPrivateData("$msgStreamOut", response);
			}
		}
	}

	@Deprecated
	public static String getPackageName(Values input) {
		NSService se = getServiceEntry();
		if (se != null) {
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) se
					.getPackage();
			File pkgdir = pkg.getStore().getPackageDir();
			return pkgdir.getName();
		}
		return "Default";
	}

	/**
	 * Returns the name of the directory of the current service's package. It returns "Default"
	 * when the thread has no current service.
	 */
	public static String getPackageName() {
		NSService se = getServiceEntry();
		if (se != null) {
			com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) se
					.getPackage();
			File pkgDir = pkg.getStore().getPackageDir();
			return pkgDir.getName();
		}
		return "Default";
	}

	public static User getUser() {
		return getUser(getSession());
	}

	/**
	 * A null session gives a null user, so getUser() and getUserName() return null when no session
	 * is bound to the thread.
	 */
	public static User getUser(Session session) {
		return session != null ? session.getUser() : null;
	}

	public static String getUserName() {
		String username = null;
		User sessionUser = getUser();
		if (sessionUser != null) {
			username = sessionUser.getName();
		}
		return username;
	}

	/**
	 * The debugger path works like getCallingService, but reads the parent flow state. If that
	 * path finds nothing, the method falls through to the call stack instead of returning null.
	 */
	public static String getParentServiceName() {
		String debuggerSessionId = InvokeState.getCurrentState().getDebuggerSessionId();
		if (debuggerSessionId != null) {
			FlowState flowState = InvokeState.getCurrentState().getFlowState();
			if (flowState != null) {
				flowState = flowState.getParent();
			}
			if (flowState != null) {
				FlowElement flowElement = flowState.current();
				if (flowElement != null) {
					FlowElement flowRoot = flowElement.getFlowRoot();
					if (flowRoot != null) {
						if (flowRoot instanceof FlowRoot) {
							String serviceName = ((FlowRoot) flowRoot).getNSName();
							NSService service = (NSService) Namespace.current()
							.getNode(serviceName);
							if (service != null) {
								return service.getNSName().toString();
							}
						}
					}

				}
			}
		}
		InvokeState is = InvokeState.getCurrentState();
		if (is == null) {
			return null;
		} else {
			Stack stack = is.getCallStack();

			// Takes the entry three from the top of the stack. With [A, B, C, D], size 4 gives
			// index 1, so the result is B. With [A, B, C], the result is A. With fewer than three
			// entries, the result is null.
			int idx = stack.size() - 3;
			if (idx < 0) {
				return null;
			} else {
				NSService svc = (NSService) stack.elementAt(idx);
				if (svc == null) {
					return null;
				} else {
					return svc.getNSName().toString();
				}
			}
		}
	}

	@Deprecated
	public static Values throwError(Throwable throwable) {
		return ErrorManager.handleError(throwable);
	}

	@Deprecated
	public static Values throwError(String error) {
		return ErrorManager.handleError(new ServiceException(error));
	}

	@Deprecated
	public static boolean hasErrors(Values v) {
		if (v != null) {
			Object o = v.get("$error");
			if (o != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when "$error" is present with a non-null value. A null pipeline gives
	 * false.
	 */
	public static boolean hasErrors(IData pipeline) {
		IDataCursor dc;
		Object o = null;
		if (pipeline == null) {
			return false;
		}
		dc = pipeline.getCursor();
		if (dc.first("$error")) {
			o = dc.getValue();
		}
		return o != null;
	}


	@Deprecated
	public static Values doInvoke(String ifc, String svc, Values input)
			throws Exception {
		return doInvoke(NSName.create(ifc, svc), null, input);
	}


	public static IData doInvoke(String ifc, String svc, IData input)
	throws Exception {
		return doInvoke(NSName.create(ifc, svc), null, input);
	}


	@Deprecated
	public static Values doInvoke(String ifc, String svc, Session session,
			Values input) throws Exception {
		return doInvoke(NSName.create(ifc, svc), session, input);
	}


	public static IData doInvoke(String ifc, String svc, Session session,
			IData input) throws Exception {
		return doInvoke(NSName.create(ifc, svc), session, input);
	}


	@Deprecated
	public static Values doInvoke(NSName name, Values input) throws Exception {
		return doInvoke(name, null, input);
	}


	public static IData doInvoke(NSName name, IData input) throws Exception {
		return doInvoke(name, null, input);
	}


	@Deprecated
	public static Values doInvoke(NSName name, Session session, Values input)
			throws Exception {
		if (context != null) {
			return (Values)context.invoke(name, input);
		} else {
			Session current = InvokeState.getCurrentSession();
			if (session != null) {
				InvokeState.setCurrentSession(session);
			}
			try {
				return (Values) ServiceManager.invoke(name, input, false);
			} finally {
				if (session != null) {
					InvokeState.setCurrentSession(current);
				}
			}
		}
	}


	/**
	 * When the shared context is set, the call goes through it and the session argument is
	 * ignored. Otherwise a non-null session temporarily replaces the thread's current session. The
	 * finally block restores the previous session even if the invocation throws. A null session
	 * runs the call under the current session.
	 */
	public static IData doInvoke(NSName name, Session session, IData input)
			throws Exception {
		if (context != null) {
			return context.invoke(name, input);
		} else {
			Session current = InvokeState.getCurrentSession();
			if (session != null) {
				InvokeState.setCurrentSession(session);
			}
			try {
				return ServiceManager.invoke(name, input, false);
			} finally {
				if (session != null) {
					InvokeState.setCurrentSession(current);
				}
			}
		}
	}


	/**
	 * Overloads without a time pass 0. Overloads without a session use the calling thread's
	 * session, which is read at the moment of the call.
	 */
	public static ServiceThread doThreadInvoke(String ifc, String svc, IData input) {
		return doThreadInvoke(ifc, svc, getSession(), input, 0);
	}


	public static ServiceThread doThreadInvoke(String ifc, String svc, IData input,
			long time) throws ISRuntimeException {
		return doThreadInvoke(ifc, svc, getSession(), input, time);
	}


	@Deprecated
	public static ServiceThread doThreadInvoke(String name, String service, Values values) {
		return doThreadInvoke(name, service, getSession(), values.getIData());
	}


	public static ServiceThread doThreadInvoke(String ifc, String svc, Session session,
			IData input) {
		return doThreadInvoke(ifc, svc, session, input, 0);
	}


	public static ServiceThread doThreadInvoke(String ifc, String svc, Session session,
			IData input, long time) throws ISRuntimeException {
		return doThreadInvoke(NSName.create(ifc, svc), session, input, time);
	}


	@Deprecated
	public static ServiceThread doThreadInvoke(String ifc, String svc, Session session,
			Values input) {
		return doThreadInvoke(NSName.create(ifc, svc), session, input
				.getIData());
	}


	public static ServiceThread doThreadInvoke(NSName name, IData input) {
		return doThreadInvoke(name, input, 0);
	}


	public static ServiceThread doThreadInvoke(NSName name, IData input, long time)
	throws ISRuntimeException {
		return doThreadInvoke(name, getSession(), input, time);
	}


	@Deprecated
	public static ServiceThread doThreadInvoke(NSName name, Values input) {
		return doThreadInvoke(name, getSession(), input.getIData());
	}


	public static ServiceThread doThreadInvoke(NSName name, Session session,
			IData input) {
		return doThreadInvoke(name, session, input, 0);
	}


	/**
	 * Builds a new ServiceThread and hands it to ThreadManager.runTarget with the given time. It
	 * then returns the same object, so the caller keeps a handle to the work.
	 */
	public static ServiceThread doThreadInvoke(NSName name, Session session,
			IData input, long time) throws ISRuntimeException {
		ServiceThread st = new ServiceThread(name, session, input);
		ThreadManager.runTarget(st, time);
		return st;
	}

	/**
	 * Reuses the caller's ServiceThread, re-initialized with the calling thread's session.
	 * serviceThread must not be null.
	 */
	public static ServiceThread doThreadInvoke(NSName name, IData input,
			long time, ServiceThread serviceThread) throws ISRuntimeException {
		serviceThread.init(name, getSession(), input);
		ThreadManager.runTarget(serviceThread, time);
		return serviceThread;
	}


	@Deprecated
	public static ServiceThread doThreadInvoke(NSName name, Session session,
			Values input) {
		return doThreadInvoke(name, session, input.getIData());
	}


	/**
	 * Creates the envelope data on first use. A null or empty ID calls the no-argument
	 * pushActivation. Returns null only when the thread has no invoke state.
	 */
	public static String pushActivationID(String activationID) {
		InvokeState state = InvokeState.getCurrentState();
		if (state == null) {
			return null;
		} else {
			EnvelopeData env_data = state.getEnvelopeData();
			if (env_data == null)
				env_data = state.initializeEnvelopeData();
			if (activationID != null && activationID.length() >= 1) {
				return env_data.pushActivation(activationID);
			} else {
				return env_data.pushActivation();
			}
		}
	}


	/**
	 * Like pushActivationID, it creates the envelope data if absent, so popping on a fresh state
	 * works on an empty envelope.
	 */
	public static String popActivationID() {
		InvokeState state = InvokeState.getCurrentState();
		if (state == null) {
			return null;
		} else {
			EnvelopeData env_data = state.getEnvelopeData();
			if (env_data == null)
				env_data = state.initializeEnvelopeData();
			return env_data.popActivation();
		}
	}


	public static String getCurrentActivationID() {
		InvokeState state = InvokeState.getCurrentState();
		if (state == null) {
			return null;
		} else {
			EnvelopeData env_data = state.getEnvelopeData();
			if (env_data == null)
				env_data = state.initializeEnvelopeData();
			return env_data.getCurrentActivationID();
		}
	}

	/**
	 * Uses the locale of the session's own context. Only when no session is bound does it fall
	 * back to the JVM default locale.
	 */
	public static Locale getLocale() {
		Session sess = getSession();
		if (sess != null) {
			iContext ic = sess.getIContext();
			return ic.getJavaLocale(true);
		}
		return Locale.getDefault();
	}

	/**
	 * Unlike getLocale, this goes through getIContext, so the thread's stored context takes
	 * precedence over the session's.
	 */
	public static Locale getLocalePolicy() {
		return getIContext().getJavaLocale(true);
	}

	/**
	 * Resolves the context stored on the invoke state. Null gives the neutral context. A
	 * server-default marker gives the default. A user-default marker gives the session's context,
	 * or the default when there is no session. Any other context is returned as stored.
	 */
	public static iContext getIContext() {
		iContext ic = InvokeState.getCurrentState().getIContext();
		if (ic == null) {
			return iContext.getNeutral();
		} else if (ic.isServerDefault()) {
			return iContext.getDefault();
		} else if (ic.isUserDefault()) {
			Session sess = getSession();
			if (sess == null) {
				return iContext.getDefault();
			}
			return sess.getIContext();
		}
		return ic;
	}


	/**
	 * Hands the data to a new Resubmission; any ResubmitException from it propagates to the
	 * caller.
	 */
	public static void resubmit(ResubmitData[] resubmissionData)
	throws ResubmitException {
		Resubmission new_resubmission = new Resubmission();
		new_resubmission.setServiceResubmitData(resubmissionData);
	}

	/**
	 * Affects every later doInvoke on every thread. Passing null returns invocation to
	 * ServiceManager.
	 */
	public static void setContext(Context inContext) {
		context = inContext;
	}

}
