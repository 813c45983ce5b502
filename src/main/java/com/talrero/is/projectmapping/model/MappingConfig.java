/*
 * Contract for exposing a mapping configuration both as a Java map and as IData.
 */
package com.talrero.is.projectmapping.model;

import com.wm.data.IData;

import java.util.Map;

public interface MappingConfig {
	public Map<String, Object> getConfigAsMap();
	public IData getConfigAsIData();
}
