// Stand-in for the maker's package manager (WPM) library: kind of an operation.
package com.talrero.is.wpm.api;

public enum OperationType {
	INSTALL, UPDATE, REMOVE, SAVE, PULL, RESET, LIST, VERSION
}
