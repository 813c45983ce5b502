/*
 * A lazily built singleton that keeps the parsing settings in one Values record. The defaults are
 * put first, then a non-empty parsing.cnf in the config folder is read with XMLCoder and copied
 * over them. The setters change only the shared record in memory, and saveSettings writes the
 * whole record back. getValues and getXMLStore both return that same record, so a change made by
 * one caller is seen by every caller.
 */
package com.wm.app.b2b.server.parsing;

import com.wm.app.b2b.server.PackageFS;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The XML parsing settings of the server (config/parsing.cnf): memory and document limits of
 * the cached parser, partition size, and whether the cache and big memory are used. The settings
 * are read on first use; the XML store is the settings the cached parser is handed.
 */
public final class ParsingManager {

	public static final String DEFAULT_MAXBIGMEM = "1G";
	public static final String DEFAULT_USECACHE = "false";
	public static final String DEFAULT_USEBIGMEM = "false";
	public static final String DEFAULT_MAXHEAPBYTES = "40%";
	public static final String DEFAULT_MAXDOCBYTES = "30%";
	public static final String DEFAULT_DEFAULTPARTITION = "20M";

	private static final String CONFIG_FILE = "parsing.cnf";
	/**
	 * Created by the first getInstance call and kept for the life of the class.
	 */
	private static ParsingManager instance;

	private final Values values = new Values();

	private ParsingManager() {
		values.put("maximumBigMemoryBytes", DEFAULT_MAXBIGMEM);
		// The flags are stored as Boolean objects and the sizes as strings such as 1G or 40%.
		values.put("useCache", Boolean.valueOf(DEFAULT_USECACHE));
		values.put("useBigMemory", Boolean.valueOf(DEFAULT_USEBIGMEM));
		values.put("maximumHeapBytes", DEFAULT_MAXHEAPBYTES);
		values.put("maximumDocBytes", DEFAULT_MAXDOCBYTES);
		values.put("defaultPartitionBytes", DEFAULT_DEFAULTPARTITION);
		File file = configFile();
		// A missing file has length 0, so the defaults stay and no error is logged.
		if (file != null && file.length() > 0) {
			try {
				values.copyFrom(new XMLCoder().readFromFile(file));
			} catch (IOException e) {
				// A read failure is logged and leaves the defaults in place.
				JournalLogger.logError(PackageFS.SHOW_ERROR, 28, e.getMessage());
			}
		}
	}

	/**
	 * synchronized, so concurrent first calls build only one instance.
	 */
	public static synchronized ParsingManager getInstance() {
		if (instance == null) {
			instance = new ParsingManager();
		}
		return instance;
	}

	private static File configFile() {
		File dir = Server.getConfDir();
		return dir == null ? null : new File(dir, CONFIG_FILE);
	}

	/** The current settings. */
	public Values getValues() {
		return values;
	}

	/** The settings the cached parser works with. */
	public Object getXMLStore() {
		return values;
	}

	public void setMaximumBigMemory(String value) {
		values.put("maximumBigMemoryBytes", value);
	}

	public void setMaximumDocBytes(String value) {
		values.put("maximumDocBytes", value);
	}

	public void setUseCache(Boolean value) {
		values.put("useCache", value);
	}

	public void setDefaulPartitionBytes(String value) {
		values.put("defaultPartitionBytes", value);
	}

	public void setMaximumHeapBytes(String value) {
		values.put("maximumHeapBytes", value);
	}

	public void setBigMemory(Boolean value) {
		values.put("useBigMemory", value);
	}

	/** Writes the settings to parsing.cnf. */
	public void saveSettings() throws IOException {
		// Overwrites the file with every current setting, defaults included.
		new XMLCoder(true).writeToFile(configFile(), values);
	}
}
