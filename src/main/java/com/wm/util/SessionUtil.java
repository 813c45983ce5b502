/*
 * Reads the log masking level and masks session ids; getMaskedSessionID does not read the level
 * itself.
 */
package com.wm.util;

/**
 * Session ids in the server log: with watt.server.session.logMasking set to 1 only the first
 * and last characters of an id are written.
 */
public class SessionUtil {

	public static int getSessionMaskingProperty() {
		try {
			return Integer.parseInt(Config.getProperty("0", "watt.server.session.logMasking").trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getMaskedSessionID(String id) {
		// Ids of eight characters or fewer become the mask alone; abcdefghijkl prints as
		// abcd********ijkl.
		if (id == null || id.length() <= 8) {
			return "********";
		}
		return id.substring(0, 4) + "********" + id.substring(id.length() - 4);
	}
}
