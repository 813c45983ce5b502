/*
 * Holds one named security setting for scaffolding: a set of allowed service names, a Java service
 * setting and optional keystores, exposed as a map or as IData. Equality and hashing use only the
 * name. Two configs with the same name therefore count as one entry in a HashSet even when their
 * contents differ, and merge is the way to combine them. merge widens this config with another's
 * allowed services and picks the least restrictive Java service setting of the two.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.RestrictedServicesManager;
import com.wm.data.IData;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class SecurityConfig implements ScaffoldDependencyConfig {
	
	private String name;
	/**
	 * merge calls addAll on this set, so it must be non-null and mutable by then; the no-argument
	 * constructor leaves it null.
	 */
	private Set<String> allowedServices;
	private JavaServiceSetting javaServiceSetting;
		
	/**
	 * Stays null when the three-argument constructor is used, and getConfigAsMap then stores a
	 * null value under "keystores".
	 */
	private Set<KeystoreConfig> keystores;

	public SecurityConfig() {
	}
	
	public SecurityConfig(String name, Set<String> allowedServices, JavaServiceSetting javaServiceSetting) {
		this.name = name;
		this.allowedServices = allowedServices;	
		this.javaServiceSetting = javaServiceSetting;
	}
	
	public SecurityConfig(String name, Set<String> allowedServices, JavaServiceSetting javaServiceSetting, Set<KeystoreConfig> keystores) {
		this.name = name;
		this.allowedServices = allowedServices;	
		this.javaServiceSetting = javaServiceSetting;
		this.keystores = keystores;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getAllowedServices() {
		return allowedServices;
	}

	public void setAllowedServices(Set<String> allowedServices) {
		this.allowedServices = allowedServices;
	}
	
	public JavaServiceSetting getJavaServiceSetting() {
		return javaServiceSetting;
	}

	public void setJavaServiceSetting(JavaServiceSetting javaServiceSetting) {
		this.javaServiceSetting = javaServiceSetting;
	}

	public Set<KeystoreConfig> getKeystores() {
		return keystores;
	}

	public void setKeystores(Set<KeystoreConfig> keystores) {
		this.keystores = keystores;
	}

	/**
	 * Merges the given security config into this one.
	 * @param other the security config to merge in
	 */
	public void merge(SecurityConfig other) {
		// Adding both settings to a set collapses equal values. If they match, the size is 1 and
		// the current setting is kept. If they differ, RestrictedServicesManager chooses between
		// them. The other config's allowed services are then added to this set, so the union ends
		// up here and the other config is left unchanged.
		Set<JavaServiceSetting> JSSetting = new HashSet<>();
		JSSetting.add(javaServiceSetting);
		JSSetting.add(other.getJavaServiceSetting());
		
		//java service setting merging
		if (JSSetting.size() != 1)
			this.javaServiceSetting = RestrictedServicesManager.getLeastRestrictedVal(JSSetting);
			
		//allowed service setting
		this.allowedServices.addAll(other.allowedServices);
	}

	/**
	 * Returns the properties of the configuration as a map.
	 */
	@Override
	public Map<String, Object> getConfigAsMap() {
		// Insertion order gives the keys name, allowedServices, javaServiceSetting, keystores.
		// Values go in as they are, including nulls and the live set references.
		var map = new LinkedHashMap<String, Object>();
		map.put("name", name);		
		map.put("allowedServices", allowedServices);
		map.put("javaServiceSetting", javaServiceSetting);
		map.put("keystores", keystores);
		return map;
	}
	
	@Override
	public IData getConfigAsIData() {
		// Built from getConfigAsMap, so the IData has the same keys and values as the map.
		return new IDataMap(getConfigAsMap()).getIData();
	}

	@Override
	public int hashCode() {
		// Hashes only the name, matching equals. Changing the name of a config already stored in a
		// HashSet leaves it in the wrong bucket.
		return Objects.hash(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		SecurityConfig other = (SecurityConfig) obj;
		return Objects.equals(name, other.name);
	}
	
	@Override
	public String toString() {
		return "SecurityConfig{" + "name='" + name + '\'' + ", allowedServices='" + allowedServices 
				+ '\'' + ", javaServiceSetting=" + javaServiceSetting + '\'' + ", keystores=" + keystores + '}';
	}		
	
}
