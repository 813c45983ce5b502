// Stand-in for the maker's package manager (WPM) library: entry to the package manager.
package com.talrero.is.wpm.api;

import com.talrero.is.wpm.CoreManager;

public interface API {
	static API get() {
		return CoreManager.getInstance();
	}
}
