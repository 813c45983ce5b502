/*
 * Static helpers shared by the deployer: its work folder, message texts, component names, outbound
 * password lookup and the listing of XML data files.
 */
package com.wm.app.b2b.server.deployer.utils;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers of the deployer.
 */
public final class DeployerUtils {

	private DeployerUtils() {
	}

	/** The deployer's work folder (made when missing). */
	public static File getWorkDir() {
		return getWorkDir(Server.getPkgDeployerDir());
	}

	/** The work folder under the given folder (made when missing). */
	public static File getWorkDir(File base) {
		File dir = new File(base, "work");
		// The folder is returned whether or not mkdirs made it, and an existing folder is reused
		// as is.
		dir.mkdirs();
		return dir;
	}

	private static final String BUNDLE = "com.wm.app.b2b.server.deployer.resources.DeployerMessageBundle";

	/** The deployer message of the key filled with the arguments; the key itself when unknown. */
	public static String formatMessage(String key, Object[] args) {
		String text;
		try {
			// The bundle is resolved for the default locale on each call. An unknown key returns
			// the key itself, so callers always get some text.
			text = ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			text = key;
		}
		// Without arguments the text is returned raw, so braces and quotes in it are left alone.
		// formatMessage("deployError", new Object[]{"a", "b"}) gives "Asset a could not be
		// deployed: b".
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	/** The name of a component at run time: its asset kind and its name, e.g. "http.DefaultPort". */
	public static String formRuntimeComponentName(String kind, String name) {
		// The parts are not checked, so a null name gives "http.null".
		return kind + "." + name;
	}

	/** The label a field is shown under: its name. */
	public static String getDisplayName(String field) {
		return field;
	}

	/** The password an outbound password handle stands for, or null. */
	public static String retrievePasswordFromHandle(String handle) {
		// A null handle returns null without asking the password manager. A
		// PasswordManagerException also returns null, so callers cannot tell a missing password
		// from a failed lookup.
		if (handle == null) {
			return null;
		}
		try {
			Object s = OutboundPasswordManager.retrievePassword(handle);
			return s == null ? null : s.toString();
		} catch (PasswordManagerException e) {
			return null;
		}
	}

	/** The password a package's outbound password handle stands for, or null. */
	public static String retrievePasswordFromHandle(String packageName, String handle) {
		if (handle == null) {
			return null;
		}
		try {
			// The same lookup, scoped to the package's passwords, also gives null on a null handle
			// or a failure.
			Object s = OutboundPasswordManager.retrievePassword(packageName, handle);
			return s == null ? null : s.toString();
		} catch (PasswordManagerException e) {
			return null;
		}
	}

	/** The names of the .xml files in the folder, sorted; none when it is missing. */
	public static String[] listXMLFilesInFolder(File folder) {
		// A null, missing or unreadable folder gives an empty array. The match is case-sensitive,
		// so Port.XML is skipped.
		String[] names = folder == null ? null : folder.list((d, n) -> n.endsWith(".xml"));
		if (names == null) {
			return new String[0];
		}
		// Names are sorted in natural String order, uppercase before lowercase, so the result does
		// not depend on the file system.
		Arrays.sort(names);
		return names;
	}
}
