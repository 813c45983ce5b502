/*
 * Shared state of composites and components: a name, an implementation and an ordered list of
 * properties, readable as a list or as a name-to-value map.
 */
package com.wm.app.b2b.server.deployer.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What composites and their assets share: a name, an implementation (the asset type) and
 * properties.
 */
public abstract class DeployerConfig {

	protected String name;
	protected ImplementationConfig implementation;
	protected List<PropertyConfig> properties = new ArrayList<PropertyConfig>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ImplementationConfig getImplementation() {
		return implementation;
	}

	public void setImplementation(ImplementationConfig implementation) {
		this.implementation = implementation;
	}

	/** The asset type of the implementation, null when there is none. */
	public String getImplementationType() {
		return implementation == null ? null : implementation.getType();
	}

	/**
	 * The live list; changes made through it bypass the duplicate check in addProperty.
	 */
	public List<PropertyConfig> getProperties() {
		return properties;
	}

	/** The properties by name with their values. */
	public Map<String, String> getPropertiesAsStringMap() {
		// Keeps the list's order; when two properties share a name the later value wins, e.g. a=1
		// then a=2 gives {a=2}.
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (PropertyConfig p : getProperties()) {
			m.put(p.getName(), p.getValue());
		}
		return m;
	}

	public void addProperty(PropertyConfig property) {
		// Duplicates are judged by name and value only, so the same name with a different value is
		// added again.
		if (!properties.contains(property)) {
			properties.add(property);
		}
	}
}
