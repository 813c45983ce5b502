// Stand-in for the maker's package manager (WPM) library: a package asked for.
package com.talrero.is.wpm.api;

public interface IPackage {
	String getName();
	String getVersion();
}
