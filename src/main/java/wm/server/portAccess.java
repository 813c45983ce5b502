/*
 * Manages each port's service access list through PortManager, with the port named by the listener
 * key in "key". Every service first goes through key. That helper fails for a listener that
 * ListenerAdmin does not know. For a listener with no access record, it first creates one. So the
 * reads and changes below always act on an existing record.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The wm.server.portAccess services: which services a port ("key") serves. With the type
 * "include" the port serves all but the listed nodes (folders or services); with "exclude"
 * only the listed ones. Changes are saved with the port in its package's listeners.cnf.
 */
public class portAccess {

	private portAccess() {
	}

	/** type and nodes of the port "key". */
	public static void getPort(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String key = key(p);
		String[] nodes = PortManager.getNodes(key);
		p.put("type", PortManager.getType(key));
		// A port with no listed nodes answers an empty array, not null.
		p.put("nodes", nodes == null ? new String[0] : nodes);
	}

	public static void setType(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String key = key(p);
		// The type text is passed on unchecked; a false answer from PortManager becomes a
		// ServiceException that names the rejected value.
		if (!PortManager.setType(key, p.getAsString("type"))) {
			throw new ServiceException("The access type of " + key + " cannot be set to " + p.getAsString("type"));
		}
	}

	/** Lists the nodes ("nodes", names of folders or services) on the port "key". */
	public static void addNodes(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String key = key(p);
		// a form or query with one node gives it as text
		String[] nodes = p.get("nodes") instanceof String ? new String[] {p.getAsString("nodes")} : p.getAsStringArray("nodes");
		// A missing "nodes" input and a refusal by PortManager both end in the same
		// ServiceException.
		if (nodes == null || !PortManager.addNodes(key, nodes)) {
			throw new ServiceException("The nodes could not be added to " + key);
		}
	}

	/** Removes the node "node" from the list of the port "key". */
	public static void deleteNode(IData pipeline) throws ServiceException {
		IDataMap p = new IDataMap(pipeline);
		String key = key(p);
		// The "node" input is passed as read, even when null; a false answer from PortManager
		// fails the call.
		if (!PortManager.deleteNode(key, p.getAsString("node"))) {
			throw new ServiceException("The node could not be removed from " + key);
		}
	}

	private static String key(IDataMap p) throws ServiceException {
		String key = p.getAsString("key");
		// The listener must exist in ListenerAdmin; a missing key gives the message "No port
		// null".
		if (key == null || ListenerAdmin.getListener(key) == null) {
			throw new ServiceException("No port " + key);
		}
		// a port whose package's listeners.cnf holds no record serves every service: its record starts so
		if (PortManager.getPort(key) == null) {
			PortManager.addPort(key, null, false);
		}
		return key;
	}
}
