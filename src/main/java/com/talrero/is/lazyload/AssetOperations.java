/*
 * Saves and loads the assets index as JSON through Jackson, turning each AssetMetadata into its
 * nested map form on the way out. Both operations log I/O failures to the server journal instead
 * of throwing.
 */
package com.talrero.is.lazyload;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AssetOperations {

	private AssetOperations() {
	}

	public static void write(Map<String, AssetMetadata> nodes, File assetFile) {
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Map<String, Map<String, String>>> assets = new HashMap<>();
		for (Map.Entry<String, AssetMetadata> node : nodes.entrySet()) {
			assets.put(node.getKey(), node.getValue().getAsMap());
		}
		try {
			objectMapper.writeValue(assetFile, assets);
		} catch (IOException e) {
			String msg = "Error while writing the " + AssetManager.ASSETS_FILE + " file (" + assetFile.getAbsolutePath()
					+ ")";
			JournalLogger.logError(9999, 28, msg);
			JournalLogger.logError(9999, 4, e.getMessage());
		}
	}

	/**
	 * Returns an empty map when the file can't be read or parsed. The nested maps are whatever
	 * Jackson builds for JSON objects, with no further type checks.
	 */
	public static Map<String, Map<String, Map<String, String>>> read(File assetFile) {
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, Map<String, Map<String, String>>> mapping = new HashMap<>();
		try {
			mapping = objectMapper.readValue(assetFile, HashMap.class);
		} catch (IOException e) {
			String msg = "Error while reading the " + AssetManager.ASSETS_FILE + " file (" + assetFile.getAbsolutePath()
					+ ")";
			JournalLogger.logError(9999, 28, msg);
			JournalLogger.logError(9999, 4, e.getMessage());
		}
		return mapping;
	}

}
