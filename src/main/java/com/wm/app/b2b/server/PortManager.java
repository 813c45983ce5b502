/*
 * Keeps an in-memory access record for each server listener port, per workspace, and decides
 * whether a given namespace node may be invoked through a port. Each record holds a home value, a
 * default mode ("include" or "exclude"), the listener key and a set of node names, and hasAccess
 * combines the mode with containsNode. Most lookups first resolve the workspace from the current
 * InvokeState and create an empty port map for it if none exists. Mutators change the in-memory
 * record, write security audit entries when that log is enabled, and most then persist through the
 * listener's ListenerManager by way of save.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class PortManager
{
	static Name INCLUDE_ALL = Name.create("include");
	static Name EXCLUDE_ALL = Name.create("exclude");
	/**
	 * Mode reported by getType when a listener has no port record.
	 */
	static Name DEFAULT_ALL = EXCLUDE_ALL;
	static Name P_HOME = Name.create("home");
	static Name P_DEFAULT = Name.create("default");
	static Name P_IFCS = Name.create("ifcs");
	static Name P_NODE_SET = Name.create("nodes");
	static Name P_NODE_KEY = Name.create("key");

	/**
	 * Maps a workspace id to a Values whose keys are listener keys and whose values are port
	 * records built by createPort.
	 */
	static Map<String, Values> workspacePorts = new HashMap<String, Values>();

	static File portdotcnf = null;

	static boolean isLoaded = false;

	/**
	 * Event category passed with every security audit entry this class writes.
	 */
	private static final String secEventType = "PORTS";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";

	/**
	 * Message codes passed to JournalLogger together with facility 51.
	 */
	static int P_START = 1;
	static int P_ERROR = 2;
	static int P_CANTADD = 3;
	static int P_ADDPORT = 4;
	static int P_CANTDEL = 5;
	static int P_DELPORT = 6;

	@Deprecated
	public static void init()
	{
	}

	/**
	 * Does nothing if the current workspace already has a record for the key; otherwise it creates
	 * one with the default flag set to true and saves it.
	 */
	public static void addListener(String listenerKey) {
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Values ports = workspacePorts.get(workspaceId);
		if (ports == null) {
			ports = new Values();
			workspacePorts.put(workspaceId, ports);
		}

		if (ports.containsKey(listenerKey)) {
			return;
		}

		addPort(listenerKey);
	}

	/**
	 * Drops only the in-memory record; unlike deletePort, it neither persists nor writes an audit
	 * entry.
	 */
	public static void removeListener(String listenerKey) {
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Values ports = workspacePorts.get(workspaceId);
		if (ports == null) {
			ports = new Values();
			workspacePorts.put(workspaceId, ports);
		}

		if (ports.get(listenerKey) == null) return;
		ports.remove(listenerKey);
	}


	public static boolean addPort(String listenerKey)
	{
		return addPort(listenerKey, null, true);
	}

	public static boolean addPort(String listenerKey, String home)
	{
		return addPort(listenerKey, home, true);
	}

	static boolean addPort(String listenerKey, boolean includeAll)
	{
		return addPort(listenerKey, null, includeAll);
	}

	/**
	 * The boolean is passed through as the fourth-level parameter, so true stores "exclude" as the
	 * default mode (see createPort), whatever the parameter is called here.
	 */
	public static boolean addPort(String listenerKey, String home, boolean excludeAll) {
		return addPort(listenerKey, home, excludeAll, true);
	}


	/**
	 * Returns false without changing anything when the key already has a record in this workspace.
	 * With save false, the record exists only in memory, and the result is always true.
	 */
	static boolean addPort(String listenerKey, String home, boolean includeAll, boolean save)
	{
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Values ports = workspacePorts.get(workspaceId);
		if (ports == null) {
			ports = new Values();
			workspacePorts.put(workspaceId, ports);
		}

		if (ports.get(listenerKey) != null)
		{
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,"129",FAILURE,new Object[]{listenerKey});
			}
			return false;
		}

		Values port = PortManager.createPort(listenerKey, home, includeAll);
		ports.put(listenerKey, port);
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog(secEventType,"130",SUCCESS,new Object[]{listenerKey});
		}
		JournalLogger.logDebugPlus(1, P_ADDPORT, 51, listenerKey);
		boolean result = true;
		if ( save )
		{
			result = save(listenerKey, port);
		}

		return result;
	}

	private static Values createPort(String listenerKey, String home, boolean includeAll)
	{
		Values port = new Values();
		port.put(P_HOME.toString(), home);
		// A true flag stores "exclude" and false stores "include". For example, addPort(key)
		// passes true, so a new port starts in exclude mode.
		port.put(P_DEFAULT.toString(), ((includeAll) ? EXCLUDE_ALL : INCLUDE_ALL).toString());
		StringSet ss = new StringSet();
		port.put(P_NODE_SET.toString(), ss);
		// The node set starts empty, so a new port in exclude mode holds no listed nodes yet.
		if ( listenerKey != null)
			port.put(P_NODE_KEY.toString(), listenerKey);

		return port;
	}
	public static boolean deletePort(String listenerKey)
	{
		return PortManager.deletePort(listenerKey, true);
	}

	/**
	 * Saving happens whether or not the key had a record, and it writes an empty Values, so the
	 * persisted access data for the listener is emptied. With save false, the result is true even
	 * if nothing was removed.
	 */
	public static boolean deletePort(String listenerKey, boolean save)
	{
		if (listenerKey == null) return false;
		String p = listenerKey;

		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Values ports = workspacePorts.get(workspaceId);
		if (ports == null) {
			ports = new Values();
			workspacePorts.put(workspaceId, ports);
		}

		if (ports.containsKey(p))
		{
			JournalLogger.logDebugPlus(1, P_DELPORT, 51, p);
			ports.remove(p);
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,"62",SUCCESS,new Object[]{listenerKey}); //delete port
			}
		}
		boolean result = true;
		if (save)
		{
			result = PortManager.save(listenerKey, new Values());
		}
		return result;
	}

	/**
	 * Rebuilds the record from scratch, so the previous home and mode are lost: the new port has a
	 * null home, "exclude" mode and an empty node set. It returns false at the first step that
	 * fails to save.
	 */
	public static boolean clearPort(String listenerKey)
	{
		if (!PortManager.deletePort(listenerKey))
		{
			return false;
		}
		if (!PortManager.addPort(listenerKey))
		{
			return false;
		}
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog(secEventType,"69",SUCCESS,new Object[]{listenerKey});
		}

		return true;
	}

	/**
	 * In single-workspace mode it reads the "_ROOT" entry directly, without creating one.
	 */
	public static String[] listPorts() {
		Vector<String> v = new Vector<String>();
		String key = null;
		Enumeration<String> e = null;

		Values ports = null;
		if (Server.isMultiWorkspace) {
			String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
			ports = workspacePorts.get(workspaceId);
			if (ports == null) {
				ports = new Values();
				workspacePorts.put(workspaceId, ports);
			}
		} else {
			ports = workspacePorts.get("_ROOT");
		}

		e = ports.keys();
		while (e.hasMoreElements()) {
			key = e.nextElement();
			ServerListenerIf listener = ListenerAdmin.getListener(key);
			// Only keys whose listener is known to ListenerAdmin and enabled are listed, so
			// records for disabled listeners are left out.
			if (listener != null && listener.isEnabled()) {
				v.addElement(key);
			}
		}

		String[] p = new String[v.size()];
		v.copyInto(p);
		return QuickSort.sort(p);
	}
	/**
	 * Unlike listPorts, it returns every key in the workspace's map, whether or not a listener
	 * exists or is enabled.
	 */
	public static String[] getAllPorts() {
		String key = null;
		Enumeration<String> e = null;
		Vector<String> v = new Vector<String>();
		Values ports = null;
		if (Server.isMultiWorkspace) {
			String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
			ports = workspacePorts.get(workspaceId);
			if (ports == null) {
				ports = new Values();
				workspacePorts.put(workspaceId, ports);
			}
		} else {
			ports = workspacePorts.get("_ROOT");
		}

		e = ports.keys();
		while (e.hasMoreElements()) {
			key = e.nextElement();
			v.addElement(key);
		}
		String[] p = new String[v.size()];
		v.copyInto(p);
		return QuickSort.sort(p);
	}
	/**
	 * Builds one {port, type} summary per enabled port from listPorts, in the same sorted order.
	 */
	public static Values[] getPorts()
	{
		String[] p = listPorts();
		Values[] v = new Values[p.length];
		String key = null;
		Values port = null;
		for (int i = 0; i < p.length; i++)
		{
			v[i] = new Values();
			key = p[i];
			Values ports = null;
			if (Server.isMultiWorkspace) {
				String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
				ports = workspacePorts.get(workspaceId);
				if (ports == null) {
					ports = new Values();
					workspacePorts.put(workspaceId, ports);
				}
			} else {
				ports = workspacePorts.get("_ROOT");
			}

			port = (Values)ports.get(key);
			// A listed key without a record is reported as "exclude", the same mode getType falls
			// back to.
			if (port == null)
			{
				v[i].put("port", p[i]);
				v[i].put("type", EXCLUDE_ALL.toString());
				continue;
			}
			v[i].put("port", port.get(P_NODE_KEY.toString()));
			v[i].put("type", port.get(P_DEFAULT.toString()));
		}
		return v;
	}

	public static boolean setType(String listenerKey, String type)
	{
		Values port = PortManager.getPort(listenerKey);
		if (port == null) return false;
		Name n = Name.create(type);
		// The type string goes through Name.create and is compared with == against the two
		// constants, so only "include" and "exclude" are accepted. Any other value leaves the
		// record unchanged and returns false.
		if ((n != EXCLUDE_ALL) && (n != INCLUDE_ALL)) return false;

		port.put(P_DEFAULT.toString(), type);
		return PortManager.save(listenerKey, port);
	}

	public static String getType(String listenerKey)
	{
		String type = DEFAULT_ALL.toString();
		Values port = PortManager.getPort(listenerKey);
		if (port != null)
			type = (String)port.get(P_DEFAULT.toString());
		return type;
	}

	public static String[] getTypes()
	{
		String[] s = { INCLUDE_ALL.toString(), EXCLUDE_ALL.toString() };
		return s;
	}

	/**
	 * Returns null, not an empty array, when there is no port or no node set. Otherwise it copies
	 * the set into an array and returns it sorted.
	 */
	public static String[] getNodes(String listenerKey) {
		Values p = PortManager.getPort(listenerKey);
		if (p == null) return null;
		StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
		if (ss == null) return null;
		String[] nn = new String[ss.size()];

		int i = 0;
		Enumeration e = ss.elements(); for (i = 0; e.hasMoreElements(); i++)
		nn[i] = ((String)e.nextElement());
		return QuickSort.sort(nn);
	}

	public static boolean hasNodes(String listenerKey) {
		Values p = PortManager.getPort(listenerKey);
		if (p == null) return false;
		StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
		return (ss != null) && (ss.size() > 0);
	}

	public static boolean addNode(String listenerKey, String s) {
		return PortManager.addNode(listenerKey, NSName.create(s));
	}

	/**
	 * Fails, with no save, when there is no port or cacheNode refuses the name. The audit code
	 * chosen depends on the mode, because in "exclude" mode a listed node is allowed and in
	 * "include" mode it is denied (see hasAccess).
	 */
	public static boolean addNode(String listenerKey, NSName nsName) {
		Values port = PortManager.getPort(listenerKey);
		if (port == null) return false;
		if (PortManager.cacheNode(port, nsName))
		{
			if (AuditLogManager.isSecurityLogEnabled())
			{
				String type = PortManager.getType(listenerKey);
				if(type.equals(EXCLUDE_ALL.toString()))
				{
					AuditLogManager.securityLog(secEventType,"71",SUCCESS,new Object[]{nsName.getFullName(),listenerKey}); // exclude
				}
				else
				{
					AuditLogManager.securityLog(secEventType,"72",SUCCESS,new Object[]{nsName.getFullName(),listenerKey}); //allow
				}
			}
		}
		else
			return false;

		return PortManager.save(listenerKey, port);
	}

	/**
	 * Creates the node set if it is missing and inserts every name as given, with no per-name
	 * duplicate audit entry.
	 */
	public static boolean addNodes(String listenerKey, String[] svcs) {
		Values port = PortManager.getPort(listenerKey);
		if (port == null) return false;

		StringSet nodes = (StringSet)port.get(P_NODE_SET.toString());
		if (nodes == null)
			port.put(P_NODE_SET.toString(), (nodes = new StringSet()));

		for (String svc : svcs) {
			nodes.insert(svc);
		}

		return PortManager.save(listenerKey, port);
	}

	/**
	 * Returns false on a duplicate or a missing node set, and the caller then skips saving.
	 */
	private static boolean cacheNode(Values port, NSName nsName) {
		StringSet ss = (StringSet)port.get(P_NODE_SET.toString());
		if (ss == null) return false;
		if (ss.contains(nsName.toString()))
		{
			//Add security log entry for adding a duplicate node to port
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,"133",FAILURE,new Object[]{nsName.getFullName(),port.get(P_NODE_KEY.toString())});
			}


			return false;
		}

		ss.insert(nsName.toString());
		return true;
	}

	/**
	 * Replaces the whole node set with the caller's set object. A missing port is created from the
	 * exclude flag without saving. The result is always true, even if no port could be found
	 * afterwards.
	 */
	public static boolean cacheNodes(String listenerKey, StringSet nodes, boolean exclude) {
		Values port = PortManager.getPort(listenerKey);

		 if (port == null) {
			 PortManager.addPort(listenerKey, null, exclude, false);
			 port = PortManager.getPort(listenerKey);
		}

		 if (port != null) {
			 port.put(P_NODE_SET.toString(), nodes);
		 }
		 return true;

	}

	public static boolean deleteNode(String listenerKey, String str) {
	// Takes one node name per line, so several nodes can be removed in one call.
	String[] names = str.split("\\n");
	NSName[] nsNames = new NSName[names.length];
	for (int i = 0; i < names.length; i++)
		nsNames[i] = NSName.create(names[i]);
	return PortManager.deleteNode(listenerKey, nsNames);
}

	/**
	 * Names are removed in order, and the first name not in the set returns false before save.
	 * Names removed before that stay removed in memory but are not persisted.
	 */
	private static boolean deleteNode(String listenerKey, NSName[] nsNames) {
		Values port = PortManager.getPort(listenerKey);
		if (port == null) return false;
		StringSet ss = (StringSet)port.get(P_NODE_SET.toString());
		if (ss == null) return false;
		for (NSName nsName : nsNames) {
			if (!ss.contains(nsName.toString())) {
				//fail as nsname doesn't exist within port node set
				if (AuditLogManager.isSecurityLogEnabled())
				{
					AuditLogManager.securityLog(secEventType,"198",FAILURE,new Object[]{nsName.getFullName(),listenerKey});
				}
				return false;
			}
			ss.remove(nsName.toString());
			if (AuditLogManager.isSecurityLogEnabled())
			{
				String type = PortManager.getType(listenerKey);
				if (type.equals(EXCLUDE_ALL.toString()))
					AuditLogManager.securityLog(secEventType,"197",SUCCESS,new Object[]{nsName.getFullName(),listenerKey});
				else
					AuditLogManager.securityLog(secEventType,"132",SUCCESS,new Object[]{nsName.getFullName(),listenerKey});
			}
		}
		return PortManager.save(listenerKey, port);
	}

	public static boolean hasAccess(String listenerKey, String s) {
		return PortManager.hasAccess(listenerKey, NSName.create(s));
	}

	/**
	 * A listener with no record allows everything. Otherwise == binds tighter than ^, so allowed =
	 * (mode is include) XOR listed. Include with a listed node gives true^true, which is false.
	 * Include with an unlisted node gives true. Exclude with a listed node gives false^true, which
	 * is true. Exclude with an unlisted node gives false.
	 */
	public static boolean hasAccess(String listenerKey, NSName s) {
		Values p = PortManager.getPort(listenerKey);
		if (p == null)
		{
			return true;
		}
		Name name = Name.create((String)p.get(P_DEFAULT.toString()));
		boolean allowed = name == INCLUDE_ALL ^ PortManager.containsNode(listenerKey, s);
        if (!allowed) {JournalLogger.logDebug(8, 51, new Object[] {listenerKey, s.toString()}); }
		return allowed;
	}

	/**
	 * Matches a node when any enclosing interface prefix is listed, or when the full name is
	 * listed.
	 */
	public static boolean containsNode(String listenerKey, NSName s) {
		Values p = PortManager.getPort(listenerKey);
		if (p == null) return false;
		StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
		if (ss == null) return false;
		Name[] nodes = s.getInterfacePath();
		int len = nodes.length;
		StringBuffer sb = new StringBuffer();
		// For an interface path [a, b] this checks "a" and then "a.b", adding the dot only between
		// segments, so listing a folder covers everything under it.
		for (int i = 0; i < len; i++) {
			sb.append(nodes[i]);
			if (ss.contains(sb.toString())) return true;
			if (i < len - 1) sb.append('.');
		}
		// An interface is matched only through its path prefixes; only a non-interface node is
		// also checked by its full name.
		if (s.isInterface()) return false;
		return ss.contains(s.toString());
	}

	public static String getHome(String listenerKey)
	{
		Values p = PortManager.getPort(listenerKey);
		if (p == null) return null;
		return (String)p.get(P_HOME.toString());
	}

	/**
	 * Returns the live record rather than a copy, so changes that callers make to it show up at
	 * once in hasAccess.
	 */
	public static Values getPort(String listenerKey)
	{
		String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
		Values ports = workspacePorts.get(workspaceId);
		if (ports == null) {
			ports = new Values();
			workspacePorts.put(workspaceId, ports);
		}
		return (Values)ports.get(listenerKey);
	}

	/**
	 * Returns false when no ListenerManager owns the listener. An IOException is logged to the
	 * journal and the error log and turns into false, while the in-memory change stays in place.
	 */
	private static boolean save(String listenerKey, Values vals)
	{
		ListenerManager mgr = ListenerAdmin.getManagerByListener(listenerKey);
		if (mgr == null)
		{
			return false;
		}
		try
		{
			mgr.saveSvcAccess(vals);
			return true;
		}
		catch (IOException e)
		{
			JournalLogger.logCritical(P_ERROR, 51, e.getMessage());
			AuditLogManager.errorLog(e);
			return false;
		}
	}

	/**
	 * Reports whether the listener is actually listening, not just enabled, and returns false for
	 * unknown keys.
	 */
	public static boolean isPortEnabled(String listenerKey)
	{
		if(listenerKey == null)
			return false;
		ServerListenerIf listener = ListenerAdmin.getListener(listenerKey);
		if(listener != null)
			return listener.isListening();
		return false;
	}

	/**
	 * Get a set of "default-allowed" hosts: "localhost", plus the host name and/or
	 * host address of the socket of the current invoke, if there is one.
	 *
	 * @return the default allow list
	 */
	public static final String[] getDefaultAllowList() {
		ArrayList<String> defaultAllowList = new ArrayList<String>();
		
		defaultAllowList.add("localhost");
		
		final InvokeState state = InvokeState.getCurrentState();
		if(state != null) {
			final Socket socket = state.getSocket();
			if(socket != null) {
				final InetAddress addr = socket.getInetAddress();

				//if not accessed via localhost, add both the returned hostname and the returned host address
				final String hostName = addr.getHostName();
				// "localhost" is already the first entry, so when the peer resolves to that name
				// only its address is added.
				if(!"localhost".equals(hostName)) {
					defaultAllowList.add(hostName);
					defaultAllowList.add(addr.getHostAddress());
				} else {
					defaultAllowList.add(addr.getHostAddress());
				}
			}
		}
		
		return defaultAllowList.toArray(new String[0]);
	}
}
