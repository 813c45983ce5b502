/*
 * Reads and writes a manager's settings as XML through XMLCoder; a missing or empty file loads as
 * null.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Base of the managers that keep their settings in a .cnf file of the server's XML format.
 */
public abstract class Manager {

	/** The settings in the file, or null when there is no such file. */
	protected Values _load(File file) throws IOException {
		if (file == null || !file.exists() || file.length() == 0) {
			return null;
		}
		return new XMLCoder(true).readFromFile(file);
	}

	protected void _save(File file, Values values) throws IOException {
		File dir = file.getParentFile();
		// Creates missing parent directories, so a first save succeeds.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		new XMLCoder(true).writeToFile(file, values);
	}
}
