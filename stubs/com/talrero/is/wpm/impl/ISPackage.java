// Stand-in for the maker's package manager (WPM) library: a server package by name and version.
package com.talrero.is.wpm.impl;

import com.talrero.is.wpm.api.IPackage;
import java.util.Objects;

public class ISPackage implements IPackage {
	private final String name;
	private final String version;

	public ISPackage(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public boolean equals(Object o) {
		return o instanceof ISPackage && Objects.equals(name, ((ISPackage) o).name);
	}

	public int hashCode() {
		return Objects.hashCode(name);
	}

	public String toString() {
		return version == null ? name : name + ":" + version;
	}
}
