package com.wm.app.b2b.server.deployer.repository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Access to the files of a package (or other asset source) under its root folder.
 */
public class FileHandler {

	private final File root;

	public FileHandler(File root) {
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	/** The file at the path relative to the root. */
	public File getFile(String relativePath) {
		return new File(root, relativePath);
	}

	/** The files (not folders) directly in the folder at the relative path; none when it is missing. */
	public List<File> listFiles(String relativePath) {
		List<File> files = new ArrayList<>();
		File[] all = getFile(relativePath).listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		return files;
	}
}
