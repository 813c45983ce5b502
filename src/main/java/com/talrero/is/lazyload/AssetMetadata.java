/*
 * Holds the type, subtype, owning package and outgoing references of one namespace node, and
 * converts to and from the nested map stored in assets.json. That map has the shape {"properties":
 * {type, subType}, "references": {...}} and does not carry the package name.
 */
package com.talrero.is.lazyload;

import java.util.HashMap;
import java.util.Map;

public class AssetMetadata {

	private final String type;
	private final String subType;
	private final String packageName;
	private Map<String, String> references;
	public static final String KEY_TYPE = "type";
	public static final String KEY_SUBTYPE = "subType";
	public static final String KEY_REFERENCES = "references";
	public static final String KEY_PROPERTIES = "properties";
	public static final String EMPTY_STRING = "";

	/**
	 * Rebuilds an entry from its map form. The map must have a properties entry; a missing type or
	 * subtype becomes an empty string, and missing references become an empty map.
	 */
	public AssetMetadata(Map<String, Map<String, String>> asset, String packageName) {
		this.packageName = packageName;
		this.type = asset.get("properties").getOrDefault(KEY_TYPE, EMPTY_STRING);
		this.subType = asset.get("properties").getOrDefault(KEY_SUBTYPE, EMPTY_STRING);
		this.references = asset.getOrDefault(KEY_REFERENCES, new HashMap<>());
	}

	public AssetMetadata(String type, String subType, String packageName) {
		this.packageName = packageName;
		// Null inputs become empty strings, so equals and hashCode can call methods on these
		// fields directly.
		this.type = type != null ? type : EMPTY_STRING;
		this.subType = subType != null ? subType : EMPTY_STRING;
		this.references = new HashMap<>();
	}

	public Map<String, String> getReferences() {
		return references;
	}

	public void setReferences(Map<String, String> references) {
		this.references = references;
	}

	public String getType() {
		return type;
	}

	public String getSubType() {
		return subType;
	}

	public String getPackageName() {
		return packageName;
	}

	public Map<String, Map<String, String>> getAsMap() {
		Map<String, Map<String, String>> asset = new HashMap<>();
		Map<String, String> properties = new HashMap<>();
		properties.put(KEY_TYPE, type);
		properties.put(KEY_SUBTYPE, subType);
		// References are left out when empty, and the map constructor turns that absence back into
		// an empty map.
		if (!references.isEmpty()) {
			asset.put(KEY_REFERENCES, references);
		}
		asset.put(KEY_PROPERTIES, properties);
		return asset;
	}

	@Override
	public int hashCode() {
		// The package name takes no part in equality or hashing.
		return type.hashCode() + subType.hashCode() + references.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AssetMetadata) {
			AssetMetadata asset = (AssetMetadata) obj;
			return asset.type.equals(this.type) && asset.subType.equals(this.subType)
					&& asset.references.equals(this.references);
		}
		return false;
	}

}
