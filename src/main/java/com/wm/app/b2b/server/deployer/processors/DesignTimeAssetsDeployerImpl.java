/*
 * Reads a package's manifest for export and stamps it with the package name, release type and
 * build version, giving the entries of the release manifest.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * The package itself as a design-time asset: its manifest, read and marked for export.
 */
public class DesignTimeAssetsDeployerImpl {
	private DesignTimeAssetsDeployerImpl() {
	}

	/** The manifest of the package (the backup copy when the manifest is missing), or an empty one. */
	public static Values readManifest(File manifestFile, File backupManifestFile) throws IOException {
		// A missing manifest falls back to the backup path. manifestFile itself must not be null,
		// while a null backup simply yields an empty Values.
		File f = manifestFile.isFile() ? manifestFile : backupManifestFile;
		return f != null && f.isFile() ? new XMLCoder().readFromFile(f) : new Values();
	}

	/**
	 * The entries of the release manifest: the package's manifest with its name, the kind of
	 * release (full, or partial for a system package) and the build version of the export.
	 */
	public static Values createManifestEntries(String packageName, String releaseType, File manifestFile,
			File backupManifestFile, Map<String, String> commonProperties) throws IOException {
		Values v = readManifest(manifestFile, backupManifestFile);
		v.put("name", packageName);
		v.put("release_type", releaseType);
		// A null map or a missing BuildVersion leaves any build entry from the manifest as it was,
		// whereas name and release_type always overwrite theirs.
		String build = commonProperties == null ? null : commonProperties.get("BuildVersion");
		if (build != null) {
			v.put("build", build);
		}
		return v;
	}
}
