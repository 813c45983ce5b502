/*
 * Supplies the English texts of the deployer's messages, keyed by name, for lookup through the
 * resource bundle mechanism.
 */
package com.wm.app.b2b.server.deployer.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the asset deployers and the offline export.
 */
public class DeployerMessageBundle extends B2BListResourceBundle {

	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Placeholders are filled by MessageFormat, so extractSummary with 5 and 1 reads "5 assets
	 * extracted, 1 failed.". A single quote in a new text would have to be doubled to appear, and
	 * keys match exactly, including case.
	 */
	static final Object[][] contents = {
		{"completeWritePackage", "Package {0} written to the deployment repository."},
		{"deleteAsset", "Asset {0} deleted."},
		{"deployerExportErr", "Export of {0} failed: {1}"},
		{"doneWithPackages", "All packages read."},
		{"notAPackage", "{0} is not a package."},
		{"startReadPackage", "Reading package {0}."},
		{"startReadPackages", "Reading packages {0}."},
		{"unableToDeleteAsset", "Asset {0} could not be deleted: {1}"},
		{"extractSummary", "{0} assets extracted, {1} failed."},
		{"deploySummary", "{0} assets deployed, {1} failed."},
		{"extractError", "Asset {0} could not be extracted: {1}"},
		{"deployError", "Asset {0} could not be deployed: {1}"},
		{"serviceError", "Service {0} failed for asset {1}: {2}"},
	};
}
