/*
 * Resolves the files the deployers read and write. Reads go against a root folder, such as the
 * server home. Data files are written to a separate repository folder when one is given, and to
 * the root otherwise. Data is stored as IData XML, server settings are read as Values XML, and
 * binary files travel as Base64 strings, with each IOException rethrown as DeployerException.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Access to the files of a package (or other asset source) under its root folder.
 */
public class FileHandler {

	private final File root;
	/**
	 * Null after the one-argument constructor, in which case repository files resolve under the
	 * root.
	 */
	private File repository;

	public FileHandler(File root) {
		this.root = root;
	}

	/** A server home read by the deployers and the repository folder their data goes to. */
	public FileHandler(String serverHome, String repositoryDir) {
		this(new File(serverHome));
		this.repository = new File(repositoryDir);
	}

	/** The layout of the server home under the root. */
	public Resources getResources() {
		// Each call builds a new Resources over the root.
		return new Resources(root, false);
	}

	/** The name of the data file of an asset. */
	public String getDataFileName(String assetName) {
		// Asset DefaultPort has data file DefaultPort.xml, and the name is used as given, with no
		// escaping.
		return assetName + ".xml";
	}

	private File repositoryFile(String folder, String fileName) {
		// A null folder puts the file at the top. With repository /w/isconfiguration, folder http
		// and file DefaultPort.xml give /w/isconfiguration/http/DefaultPort.xml.
		File base = repository == null ? root : repository;
		return folder == null ? new File(base, fileName) : new File(new File(base, folder), fileName);
	}

	/** Writes the data as the file of the folder (none: the top) of the repository. */
	public void addFile(String folder, String fileName, IData data)
			throws DeployerException {
		File f = repositoryFile(folder, fileName);
		// The parent folder, such as a new asset folder, is made before writing, and an existing
		// file is written over.
		f.getParentFile().mkdirs();
		try {
			new IDataXMLCoder().writeToFile(f, data);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/** A file at the top of the repository. */
	public File constructFileObjectFromRootDir(String fileName) {
		return repositoryFile(null, fileName);
	}

	/** The data of a file of the repository, or null when there is none. */
	public IData getFileAsIData(String folder, String fileName)
			throws DeployerException {
		File f = repositoryFile(folder, fileName);
		// A missing file gives null rather than an exception, so callers can tell absent data from
		// unreadable data.
		return f.isFile() ? getFileAsIData(f) : null;
	}

	/** The data of a file written by the IData XML coder. */
	public IData getFileAsIData(File file) throws DeployerException {
		try {
			return new IDataXMLCoder().readFromFile(file);
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/** The data of a server settings file (Values XML), or null when there is none. */
	public Values getFileAsValues(File file) throws DeployerException {
		try {
			// A missing file gives null, while a file that exists but cannot be read raises
			// DeployerException.
			return file.isFile() ? new XMLCoder().readFromFile(file) : null;
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/** The content of a binary file as Base64; a relative path is under the root when underRoot. */
	public String readBinaryFileAsBase64Content(String path, boolean underRoot)
			throws DeployerException {
		// With underRoot false the path is used as is, so a relative path resolves against the
		// process's working folder.
		File f = underRoot ? new File(root, path) : new File(path);
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()));
		} catch (IOException e) {
			throw new DeployerException(e);
		}
	}

	/** Writes Base64 content as a binary file, making its folder when mkdirs. */
	public void writeBase64ContentToBinaryFile(String path, String base64, boolean mkdirs)
			throws DeployerException {
		File f = new File(path);
		// A bare file name has no parent, so no folder is made for it.
		if (mkdirs && f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try {
			// Null content writes an empty file, and an existing file is replaced. Content that is
			// not valid Base64 makes the decoder throw IllegalArgumentException, which is not
			// wrapped.
			Files.write(f.toPath(), Base64.getDecoder().decode(base64 == null ? "" : base64));
		} catch (IOException e) {
			throw new DeployerException(e);
		}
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
		// listFiles returns null for a missing path, a plain file or an I/O error, and each of
		// these ends as an empty list.
		File[] all = getFile(relativePath).listFiles();
		if (all != null) {
			for (File f : all) {
				// Only plain files are kept, so subfolders are skipped, not searched. The order is
				// whatever the file system returns.
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		return files;
	}
}
