// Stand-in for the maker's package manager (WPM) library: outcome of an operation.
package com.talrero.is.wpm.api;

public enum Status {
	SUCCESS, FAILURE
}
