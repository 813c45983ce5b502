/*
 * Lists the BIN, XML and JSON formats; toString returns each constant's exact name.
 */
package com.wm.app.b2b.server;

public enum NodeUtilFormat {
	
	BIN, XML, JSON;

	@Override
	public String toString() {
		return name();
	}

}
