/*
 * Tracks the child nodes of one interface, mapping each node name to the package that owns it.
 * Per-package views can be taken out of it and reduced to the key-only map written to JSON.
 */
package com.talrero.is.lazyload;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class InterfaceMetadata {

	private final String name;
	private Map<String, String> childNodes;
	public static final String KEY_CHILD_NODES = "childNodes";
	public static final String EMPTY_STRING = "";

	public InterfaceMetadata(String name) {
		this.name = name;
		this.childNodes = new HashMap<>();
	}

	/**
	 * Starts with the single entry node mapped to name.
	 */
	public InterfaceMetadata(String node, String name) {
		this.name = name;
		this.childNodes = new HashMap<>();
		this.childNodes.put(node, name);
	}

	/**
	 * The given map is kept, not copied, so later changes through either reference show up in
	 * both.
	 */
	public InterfaceMetadata(Map<String, String> childNodes, String name) {
		this.name = name;
		this.childNodes = childNodes;
	}

	public Map<String, String> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(Map<String, String> childNodes) {
		this.childNodes = childNodes;
	}

	public void appendNode(String node, String packageName) {
		this.childNodes.put(node, packageName);
	}

	public void removeNode(String node) {
		this.childNodes.remove(node);
	}

	/**
	 * Example: children {a:P1, b:P2} with packageName P1 give {a:""}; package names are dropped
	 * from the result.
	 */
	public Map<String, String> getPackageNodesAsMap(String packageName) {
		Map<String, String> nodes = new HashMap<>();
		for (Map.Entry<String, String> node : childNodes.entrySet()) {
			if (packageName.equals(node.getValue())) {
				nodes.put(node.getKey(), EMPTY_STRING);
			}
		}
		return nodes;
	}

	/**
	 * Only node names survive, under the childNodes key, each with an empty value.
	 */
	public Map<String, Map<String, String>> getAsMap() {
		Map<String, Map<String, String>> result = new HashMap<>();
		Map<String, String> nodes = new HashMap<>();
		for (Map.Entry<String, String> node : childNodes.entrySet()) {
			nodes.put(node.getKey(), EMPTY_STRING);
		}
		result.put(KEY_CHILD_NODES, nodes);
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof InterfaceMetadata))
			return false;
		InterfaceMetadata that = (InterfaceMetadata) o;
		return Objects.equals(name, that.name) && Objects.equals(childNodes, that.childNodes);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, childNodes);
	}
}
