package com.talrero.is.scaffolding.config;

import com.wm.data.IData;

import java.util.Map;

/**
 * Common export views of a dependency for serialization.
 */
public interface ScaffoldDependencyConfig {

	/**
	 * @return dependency as a Map
	 */
	public Map<String, Object> getConfigAsMap();

	/**
	 * @return dependency as an IData object
	 */
	public IData getConfigAsIData();

}
