/*
 * A resource bundle that maps lock error keys to texts; each key is the decimal string of its
 * message number.
 */
package com.wm.app.b2b.server.ns.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages for locking namespace nodes.
 */
public class NSLockManagerBundle extends B2BListResourceBundle {

	public static final String NS_NODE_NOT_EXIST = String.valueOf(8601);
	public static final String NS_NO_WRITE_PRIVS = String.valueOf(8602);
	public static final String NS_UNABLE_TO_LOCK = String.valueOf(8603);

	public String getProdComponent() {
		return "S";
	}

	public int getFacility() { return 196; }

	public Object[][] getContents() { return contents; }

	/**
	 * Each key must be one of the constants above, because lookups use those strings; {0} is the
	 * node and {1} the lock holder.
	 */
	static final Object[][] contents =
	{
		{ NS_NODE_NOT_EXIST, "Node {0} does not exist" },
		{ NS_NO_WRITE_PRIVS, "No write access to {0}" },
		{ NS_UNABLE_TO_LOCK, "Unable to lock {0}: it is locked by {1}" },
	};
}
