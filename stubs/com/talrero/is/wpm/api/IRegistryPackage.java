// Stand-in for the maker's package manager (WPM) library: a package as a registry describes it.
package com.talrero.is.wpm.api;

import java.util.List;

public interface IRegistryPackage extends IPackage {
	List<String> getVersions();

	PackageLocation getPackageLocation();

	/** Where the package sources of the version are. */
	interface PackageLocation {
		String getSourceURL();
	}
}
