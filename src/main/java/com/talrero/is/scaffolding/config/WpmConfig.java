/*
 * Holds the settings of a package registry connection: server, registry, token and version. They
 * can be read from or written to a flat map under the keys wpmServer, wpmRegistry, wpmToken and
 * wpmVersion. The map constructor and getAsMap use the same keys, so a map written by getAsMap can
 * be read back into an object with the same field values for every entry it kept.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.util.MapUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class WpmConfig {
	private String server;
	private String registry;
	private String token;
	private String version;
	
	public WpmConfig(String server, String registry, String token, String version) {
		this.server = server;
		this.registry = registry;
		this.token = token;
		this.version = version;
	}
	
	/**
	 * Field names differ from map keys: each key carries the wpm prefix, and MapUtil.getString
	 * reads each one.
	 */
	public WpmConfig(Map<String, Object> map) {
		this.server = MapUtil.getString(map, "wpmServer");
		this.registry = MapUtil.getString(map, "wpmRegistry");
		this.token = MapUtil.getString(map, "wpmToken");
		this.version = MapUtil.getString(map, "wpmVersion");
	}
	
	/**
	 * All four fields start as null.
	 */
	public WpmConfig() {
		this(null, null, null, null);
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getRegistry() {
		return registry;
	}

	public void setRegistry(String registry) {
		this.registry = registry;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Each field is added only when MapUtil.isPresent accepts its value, so a field that fails the
	 * check leaves out its key instead of storing an entry. Insertion order matches the
	 * constructor's key order.
	 */
	public Map<String, Object> getAsMap() {
		var map = new LinkedHashMap<String, Object>();
		MapUtil.put(map, "wpmServer", server, MapUtil::isPresent);
		MapUtil.put(map, "wpmRegistry", registry, MapUtil::isPresent);
		MapUtil.put(map, "wpmToken", token, MapUtil::isPresent);
		MapUtil.put(map, "wpmVersion", version, MapUtil::isPresent);
		return map;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		WpmConfig wpmConfig = (WpmConfig) o;
		// Compares all four fields, the token included, so two configs for the same server with
		// different tokens are unequal.
		return Objects.equals(server, wpmConfig.server) && Objects.equals(registry, wpmConfig.registry)
				&& Objects.equals(token, wpmConfig.token) && Objects.equals(version, wpmConfig.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(server, registry, token, version);
	}

	@Override
	public String toString() {
		return "WpmConfig{" + 
				"server='" + server + '\'' + 
				", registry='" + registry + '\'' + 
				", token='" + token + '\'' + 
				", version='" + version + '\'' + 
				'}';
	}
}
