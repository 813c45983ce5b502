// Stand-in for the maker's package manager (WPM) library: a source of packages.
package com.talrero.is.wpm.repo;

public interface IRepository {
	String getName();
}
