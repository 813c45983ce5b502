/*
 * Lists the server's ports. It runs wm.server.net.listeners.listListeners into a scratch pipeline,
 * then adds each port's access type and node list from PortManager, and returns the records under
 * "listeners".
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.PortManager;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * The wm.server.ports services: the ports with their service access.
 */
public class ports {

	private ports() {
	}

	/** listeners: each port's settings, with "accessType" and "nodes" of its service access. */
	public static void listListeners(IData pipeline) {
		// When the listener service gives no "listeners" array, all is null and the answer is an
		// empty array.
		IData[] all = (IData[]) new IDataMap(listed()).get("listeners");
		List<IData> out = new ArrayList<>();
		for (int i = 0; all != null && i < all.length; i++) {
			IDataMap l = new IDataMap(all[i]);
			String key = l.getAsString("key");
			String[] nodes = PortManager.getNodes(key);
			l.put("accessType", PortManager.getType(key));
			// A port with no node list gets an empty array, not null.
			l.put("nodes", nodes == null ? new String[0] : nodes);
			out.add(l.getIData());
		}
		new IDataMap(pipeline).put("listeners", out.toArray(new IData[0]));
	}

	private static IData listed() {
		IDataMap m = new IDataMap();
		wm.server.net.listeners.listListeners(m.getIData());
		return m.getIData();
	}
}
