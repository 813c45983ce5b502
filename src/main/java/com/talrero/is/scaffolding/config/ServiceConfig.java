/*
 * Describes one service in a scaffold: its name plus the package dependencies and configuration
 * dependencies it needs, exposed as nested maps or as IData. The validating constructor copies the
 * package list. Both setters refill the existing final lists in place instead of swapping
 * references. getConfigAsMap and getConfigAsIData produce the same shape through small helpers,
 * which convert each dependency through its own config method and leave out a key whose list is
 * empty. Equality and hashing cover the name and both lists.
 */
package com.talrero.is.scaffolding.config;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

public class ServiceConfig implements ScaffoldDependencyConfig {
	
	private String serviceName;
	/**
	 * Final references; the getters hand out these live lists, so a caller that changes them
	 * changes this config.
	 */
	private final List<PackageDependency> packages;
	private final List<ConfigDependency> configurations;
	
	/**
	 * Leaves serviceName null but both lists empty, so the list fields are never null.
	 */
	public ServiceConfig() {
		packages = new ArrayList<>();
		configurations = new ArrayList<>();
	}

	public ServiceConfig(String serviceName, List<PackageDependency> packages, List<ConfigDependency> configurations) {
		// A null name, a null package list or an empty package list throws
		// IllegalArgumentException. The name is trimmed, so " orders " is stored as "orders";
		// setServiceName stores its argument without trimming.
		if (serviceName == null || packages == null)
			throw new IllegalArgumentException("serviceName and packages cannot be null");
		if (packages.isEmpty())
			throw new IllegalArgumentException("packages cannot be empty");
		this.serviceName = serviceName.trim();
		this.packages = new ArrayList<>(packages);
		// The configurations list is kept by reference, unlike packages, so later changes to the
		// caller's list show up here; null becomes an empty list.
		this.configurations = configurations == null ? new ArrayList<>() : configurations;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}
	

	public List<PackageDependency> getPackages() {
		return packages;
	}

	public void setPackages(List<PackageDependency> packages) {
		// addAll on a null argument throws NullPointerException after the list has already been
		// cleared.
		this.packages.clear();
		this.packages.addAll(packages);
	}

	public List<ConfigDependency> getConfigurations() {
		return configurations;
	}

	public void setConfigurations(List<ConfigDependency> configurations) {
		this.configurations.clear();
		this.configurations.addAll(configurations);
	}
	
	@Override
	public Map<String, Object> getConfigAsMap() {
		var map = new LinkedHashMap<String, Object>();
		map.put("serviceName", serviceName);
		addAsMap(map, "packages", packages, PackageDependency::getConfigAsMap);
		addAsMap(map, "configurations", configurations, ConfigDependency::getConfigAsMap);
		return map;
	}

	private static <T extends ScaffoldDependencyConfig> void addAsMap(Map<String, Object> target, String key, List<T> list, 
			Function<T, Map<String, Object>> function) {
		// A null or empty list adds no key at all. For example, a service with no configurations
		// yields a map with only serviceName and packages.
		if (list == null || list.isEmpty())
			return;
		// Keeps list order; Stream.toList returns an unmodifiable list.
		List<Map<String, Object>> listOfMaps = list.stream().map(function).toList();
		target.put(key, listOfMaps);
	}
	
	@Override
	public IData getConfigAsIData() {
		var dataMap = new IDataMap();
		dataMap.put("serviceName", serviceName);
		addAsIData(dataMap, "packages", packages, PackageDependency::getConfigAsIData);
		addAsIData(dataMap, "configurations", configurations, ConfigDependency::getConfigAsIData);
		return dataMap.getIData();
	}

	private static <T extends ScaffoldDependencyConfig> void addAsIData(IDataMap target, String key, List<T> list, 
			Function<T, IData> function) {
		if (list == null || list.isEmpty())
			return;
		// Converts each dependency to IData and stores them as an array in list order under the
		// key.
		IData[] idata = list.stream().map(function).toArray(IData[]::new);
		target.put(key, idata);
	}

	@Override
	public int hashCode() {
		// Covers all three fields, matching equals. List equality depends on order, so the same
		// dependencies in a different order give unequal configs.
		return Objects.hash(serviceName, packages, configurations);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ServiceConfig other = (ServiceConfig) obj;
		return Objects.equals(serviceName, other.serviceName) 
				&& Objects.equals(packages, other.packages)
				&& Objects.equals(configurations, other.configurations);
	}

	@Override
	public String toString() {
		return "ServiceConfig{" + 
				"serviceName='" + serviceName + '\'' +
				", packages=" + packages + 
				", configurations=" + configurations + 
				'}';
	}

}
