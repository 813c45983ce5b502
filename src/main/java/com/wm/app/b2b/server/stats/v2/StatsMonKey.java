/*
 * Identifies a group of service invocations for statistics by API category, origin and service
 * name. Call code, status, statefulness, method and execution path are carried as further
 * attributes. Keys are built from a service, from an invoke state or from parts; toKey() writes
 * one as a pipe-separated string and valueOf(String) reads one back. The getters for category,
 * origin, method and name substitute defaults for null, while toKey() writes the raw fields. The
 * shared KEY_NULL and KEY_CORRUPTED instances stand for a missing key and an unparseable key.
 */
package com.wm.app.b2b.server.stats.v2;

import com.talrero.is.monitor.api.ApiCategory;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class StatsMonKey {
	public static final String NULL = "Unknown";
	private static final String CORRUPT = "Corrupted";
	/**
	 * These are single shared instances with setters, so any change made through one reference is
	 * seen by every holder.
	 */
	public static final StatsMonKey KEY_NULL = new StatsMonKey(NULL, NULL, NULL);
	public static final StatsMonKey KEY_CORRUPTED = new StatsMonKey(CORRUPT, CORRUPT, CORRUPT);
	/**
	 * Placeholder service named wm.stats:nullService in a package called NullPackage; both of its
	 * invoke methods return null.
	 */
	public static final NSService NULL_SERVICE = new NullService();
	private String apiCat = null;
	private String origin = null;
	private String nsName = null;
	/**
	 * Defaults when nothing is set: code -110 and status 'U', which then appear in toKey() output.
	 */
	private int code = -110;
	private char status = 'U';
	private boolean stateful = false;
	private String method = null;
	private String execPath = null;
	
	public StatsMonKey() {
		// no-arg constructor
	}
	
	public StatsMonKey(String apiCat, String origin, String nsName) {
		// 3 significant attributes of the key
		this.apiCat = apiCat;
		this.origin = origin;
		this.nsName = nsName;
	}
		
	public String getApiCat() {
		// A null category reads as UNKNOWN_SERVICE's name here, but toKey() still writes the raw
		// null.
		if (this.apiCat == null) {
			return ApiCategory.UNKNOWN_SERVICE.name();
		} else {
			return this.apiCat;
		}
	}
	
	public StatsMonKey setApiCat(String apiCat) {
		this.apiCat = apiCat;
		return this;
	}
	
	public String getOrigin() {
		if (this.origin == null) {
			return NULL;
		} else {
			return this.origin;
		}
	}
	
	public StatsMonKey setOrigin(String origin) {
		this.origin = origin;
		return this;
	}
	
	public String getMethod() {
		if (this.method == null) {
			return NULL;
		} else {
			return this.method;
		}
	}
	
	public StatsMonKey setMethod(String method) {
		this.method = method;
		return this;
	}
	
	/**
	 * Unlike the other getters, this returns the field as is, so callers can get null.
	 */
	public String getExecPath() {
		return this.execPath;
	}
	
	public StatsMonKey setExecPath(String execPath) {
		this.execPath = execPath;
		return this;
	}
	
	public String getNsName() {
		if (this.nsName == null) {
			return NULL;
		} else {
			return this.nsName;
		}
	}
	
	/**
	 * Looks the name up in the server namespace on every call; returns null if the name is null or
	 * no service is registered under it.
	 */
	public String getPackage() {
		return getPackage(this.nsName);
	}
	
	public int getCode() {
		return this.code;
	}
	
	public StatsMonKey setCode(int code) {
		this.code = code;
		return this;
	}
	
	public char getStatus() {
		return this.status;
	}
	
	public StatsMonKey setStatus(char status) {
		this.status = status;
		return this;
	}
	
	public boolean getStateful() {
		return this.stateful;
	}
	
	public StatsMonKey setStateful(boolean stateful) {
		this.stateful = stateful;
		return this;
	}
	
	public String toKey() {
		// fields separated by '|'; empty origin, method and execPath are left blank
		StringBuilder sb = new StringBuilder();
		// apiCat and nsName are appended raw, so a null writes the text "null"; e.g. category
		// SERVICE_FLOW, no origin, name a:b and the default code and status give
		// "SERVICE_FLOW||a:b|-110|U|false|||".
		sb.append(this.apiCat)
			.append('|');
		if (StringUtils.isNotEmpty(this.origin)) {
			sb.append(this.origin);
		}
		sb.append('|')
			.append(this.nsName)
			.append('|')
			.append(this.code)
			.append('|')
			.append(this.status)
			.append('|')
			.append(this.stateful)
			.append('|');
		if (StringUtils.isNotEmpty(this.method)) {
			sb.append(this.method);
		}
		sb.append('|');
		if (StringUtils.isNotEmpty(this.execPath)) {
			sb.append(this.execPath);
		}
		sb.append('|');
		return sb.toString();
	}
	
	public static StatsMonKey valueOf(String key)
	{
		StatsMonKey monKey = null; 
		if (key != null) {
			// String.split drops trailing empty strings, so the example key above yields six parts
			// and leaves method and execPath null, while its empty origin stays as "" rather than
			// null.
			String[] parts = key.split("\\|");
			// Fewer than six parts yields KEY_CORRUPTED, as does a non-numeric code or an empty
			// status field below; Boolean.valueOf never fails, and any text other than true
			// (ignoring case) gives false.
			if (parts != null && parts.length >= 6) {
				monKey = new StatsMonKey(parts[0], parts[1], parts[2]);
				try {
					monKey.setCode(Integer.valueOf(parts[3]));
					monKey.setStatus(parts[4].charAt(0));
					monKey.setStateful(Boolean.valueOf(parts[5]));
					if (parts.length > 6) {
						monKey.setMethod(parts[6]);
					} 
					if(parts.length > 7) {
						monKey.setExecPath(parts[7]);
					}
				} catch (Exception e) {
					IllegalArgumentException iae = new IllegalArgumentException(String.format(" Corrupted Stats monitor key: %s", key));
					JournalLogger.logDebugPlus(4, 9998, 109, iae.getLocalizedMessage(), iae);
					// The result is the shared KEY_CORRUPTED instance, with its origin set to the
					// parse exception's message.
					monKey = StatsMonKey.KEY_CORRUPTED;
					monKey.setOrigin(e.getMessage());
				}
			} else {
				IllegalArgumentException iae = new IllegalArgumentException(String.format(" Corrupted Stats monitor key: %s", key));
				JournalLogger.logDebugPlus(4, 9998, 109, iae.getLocalizedMessage(), iae);
				monKey = StatsMonKey.KEY_CORRUPTED;
			}
		}
		
		// null key
		if (monKey == null) {
			// Only a null input gets here, because every non-null input was assigned a key above.
			monKey = StatsMonKey.KEY_NULL;
		}
		return monKey;
	}
	
	public static StatsMonKey valueOf(NSService svc) {
		StatsMonKey monKey = null;
		
		// A null service gives a key with every field null, which the getters report as their
		// defaults.
		if (svc == null) {
			monKey = new StatsMonKey();
		} else {
			try {
				// Origin stays null here; the category comes from the service's class and the name
				// from its full namespace name.
				monKey = new StatsMonKey(apiFromClassName(svc), null, svc.getNSName().getFullName());
			} catch (Exception e) {
				monKey = new StatsMonKey();
				IllegalStateException ise = new IllegalStateException(String.format("Unable to derive apiCat from service (%s).  Details: %s",svc.getNSName(),e.getMessage()));
				JournalLogger.logDebugPlus(4, 9998, 109, ise.getLocalizedMessage(), ise);
			}
		}
		return monKey;
	}
	
	public static StatsMonKey valueOf(ApiCategory apiCat, String origin, NSName nsName) {
		
		StatsMonKey monKey = null;
		
		if (apiCat == null) {
			apiCat = ApiCategory.UNKNOWN_SERVICE;
		}
		if (nsName == null) { 
			throw new IllegalArgumentException("'nsName' is a required parameter"); 
		}
		
		monKey = new StatsMonKey(apiCat.name(), origin, nsName.getFullName());
		
		return monKey;
	}
	
	public static StatsMonKey valueOf(NSService svc, InvokeState state) {
		StatsMonKey monKey = StatsMonKey.valueOf(svc);
		// Without protocol info the state is ignored entirely, so execPath and stateful keep their
		// defaults.
		if (state != null && state.getProtocolInfoIf() != null) {
			monKey.setExecPath(StatsMonKey.getExecPath(state));
			monKey.setStateful(!state.isStatelessSession());
			String apiCat = (String) state.getProtocolInfoIf().getProtocolProperty("apicat");
			String apiOrigin = (String) state.getProtocolInfoIf().getProtocolProperty("origin");
			// The protocol properties override the category only when apicat is non-empty, and
			// origin is then taken even if null; otherwise the class-derived category and the null
			// origin remain.
			if (StringUtils.isNotEmpty(apiCat)) {
				monKey.setApiCat(apiCat).setOrigin(apiOrigin);
			}
		}
		
		return monKey;
	}
	
	public static String apiFromClassName(NSService nss) {
		ApiCategory apiCategory = ApiCategory.UNKNOWN_SERVICE;

		String cName = null;
		if (nss != null) {
			Class clazz = nss.getClass();
			if (clazz != null) {
				cName = clazz.getName();
				// Only a dotted class name is cut to its simple name and lower-cased; e.g.
				// x.y.FlowSvcImpl becomes flowsvcimpl and maps to SERVICE_FLOW. A class in the
				// default package keeps its case, and any unmatched name gives UNKNOWN_SERVICE.
				if (cName.indexOf('.') > 0) {
					int pos = cName.lastIndexOf('.');
					if (pos > 0) {
						String v = cName.substring(pos + 1);
						if (StringUtils.isNotEmpty(v)) {
							cName = v.toLowerCase();
						}
					}
				}
			}
		}

		if ("javaservice".equals(cName)) {
			apiCategory = ApiCategory.SERVICE_JAVA;
		} else if ("flowsvcimpl".equals(cName)) {
			apiCategory = ApiCategory.SERVICE_FLOW;
		} else if ("adapterservicenode".equals(cName)) {
			apiCategory = ApiCategory.SERVICE_ADAPTER;
		}
		return apiCategory.name();
	}
	
	public static String getPackage(String nsName) {
		String pkg = null;
		if (nsName != null) {
			BaseService bs = null;
			bs = Namespace.getService(NSName.create(nsName));
			if (bs != null) {
				pkg = bs.getPackageName();
			}
		}
		return pkg;
	}

	// builds the caller chain from the invoke call stack
	public static String getExecPath(InvokeState state) {
		String execPath = null;
		Stack callStack = state.getCallStack();
		int sz = callStack == null ? 0 : callStack.size();

		// more than 1 entry in stack?
		if (sz > 1) {
			sz--; // collect all but the last element
			StringBuilder sb = new StringBuilder();
			for (int idx = 0;idx < sz;idx++) {
				Object obj = callStack.get(idx);
				if (obj instanceof NSService) {
					sb.append(((NSService) obj).getNSName().getFullName());
					if (idx + 1 < sz) {
						sb.append("->");
					}
				}
			}
			execPath = sb.toString();
		}

		return execPath;
	}
	
	@Override
	public String toString( )
	{
		return toKey();
	}
	
	public static class NullService extends NSService
	{
		NullService()
		{
			super(Namespace.current(),new NullPackage(),NSName.create("wm.stats:nullService"), new NSServiceType());
		}

		@Override
		public Values invoke(Values input) throws Exception {
			return null;
		}

		public IData invoke(IData input) throws Exception {
			return null;
		}
	}
	
	static class NullPackage extends NSPackage
	{
		NullPackage()
		{
			super ("NullPackage");
		}
	}
}
