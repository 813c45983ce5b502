/*
 * Abstract description of a package's file layout: it holds the folder fields and derives the pub
 * and templates paths from the package folder, while subclasses assign the fields and implement
 * reading, writing and deleting node descriptions and per-node files keyed by NSName. Nothing here
 * assigns the fields, so every getter returns null until a subclass sets them.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Where a package keeps its files: its folder, the node descriptions under
 * ns/, the published documents under pub/, templates and code.
 */
public abstract class PackageStore {
	protected String gName;
	protected File rootDir;
	protected File pkgDir;
	protected File nsDir;
	protected File codeDir;
	protected File classDir;
	protected File srcDir;
	protected File cfgDir;

	public String getName() {
		return gName;
	}

	public File getPackageDir() {
		return pkgDir;
	}

	public File getNSDir() {
		return nsDir;
	}

	public File getCodeDir() {
		return codeDir;
	}

	public File getClassDir() {
		return classDir;
	}

	public File getSourceDir() {
		return srcDir;
	}

	public File getPubDir() {
		// Built from pkgDir on every call without checking that it exists; with a null pkgDir this
		// is just "pub", relative to the working directory.
		return new File(pkgDir, "pub");
	}

	public File getTemplateDir() {
		return getTemplateDir(null);
	}

	/** The templates folder, or its subfolder for the locale when there is one. */
	public File getTemplateDir(Locale locale) {
		File dir = new File(pkgDir, "templates");
		if (locale != null) {
			// Locale.toString gives e.g. "fr_FR"; only an existing folder of exactly that name is
			// used, with no fallback to "fr".
			File loc = new File(dir, locale.toString());
			if (loc.isDirectory())
				return loc;
		}
		// The base templates folder is returned whether or not it exists.
		return dir;
	}

	public abstract void shutdown();

	public abstract boolean canWrite(NSName name);

	public abstract void updateDescription(NSName name, IData content) throws IOException;

	public abstract void deleteDescription(NSName name);

	public abstract boolean descriptionPathExists(NSName name);

	public abstract boolean descriptionExists(NSName name);

	public abstract IData getDescription(NSName name);

	public abstract void addToNode(NSName name, String fname, IData content) throws IOException;

	public abstract void deleteFromNode(NSName name, String fname);

	public abstract IData getFromNode(NSName name, String fname);

	public abstract File getNodePath(NSName name);

	public abstract void cleanupFiles(NSName name);
}
