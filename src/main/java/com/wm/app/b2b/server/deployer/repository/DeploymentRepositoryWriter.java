/*
 * Copies a package's zip and ACDL streams into a version folder under the repository root.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes exported packages to the deployment repository: for each package and version, its zip
 * and its composite descriptor (ACDL).
 */
public class DeploymentRepositoryWriter {
	private final File root;

	public DeploymentRepositoryWriter(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	/** Writes &lt;root&gt;/&lt;package&gt;/&lt;version&gt;/&lt;package&gt;.zip and .acdl. */
	public void write(FileUtil.TemporaryOutputStream zipStream, FileUtil.TemporaryOutputStream acdlStream,
			String version, String packageName) throws IOException {
		// A null or empty version becomes "latest": package p with version null gives
		// root/p/latest/p.zip and root/p/latest/p.acdl.
		File dir = new File(new File(root, packageName), version == null || version.isEmpty() ? "latest" : version);
		dir.mkdirs();
		// The zip is copied before the ACDL, so if the zip copy fails no ACDL is written by this
		// call.
		copy(zipStream, new File(dir, packageName + ".zip"));
		copy(acdlStream, new File(dir, packageName + ".acdl"));
	}

	private static void copy(FileUtil.TemporaryOutputStream from, File to) throws IOException {
		// Each temporary stream is closed before its content is read back, so all written bytes
		// are in place when the copy starts.
		from.close();
		try (InputStream in = from.getInputStream()) {
			// An existing file for the same package and version is overwritten.
			Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
