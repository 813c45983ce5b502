// Stand-in for the maker's package manager (WPM) library: levels and texts of its messages.
package com.talrero.is.wpm.utils;

import java.text.MessageFormat;
import java.util.Map;

public final class LogUtils {
	public enum LogLevel { TRACE, DEBUG, INFO, WARN, ERROR, CRITICAL }

	private static final Map<Integer, String> MESSAGES = Map.ofEntries(
			Map.entry(44, "The manifest of package {0} could not be read."),
			Map.entry(45, "The dependency could not be added: {0}"),
			Map.entry(46, "The package stays: projects {0} still require it."),
			Map.entry(47, "Package {0} removed."),
			Map.entry(48, "The package could not be removed: {0}"),
			Map.entry(49, "The dependency could not be removed: {0}"),
			Map.entry(50, "The package dependency names no git repository URL."),
			Map.entry(51, "The git deploy key could not be written."),
			Map.entry(52, "The package dependency names no git deploy token."),
			Map.entry(53, "The package dependency names no package registry server."),
			Map.entry(54, "The cloud properties are not present."),
			Map.entry(79, "Missing package dependencies cannot be installed: no package registry token."),
			Map.entry(82, "No repository of user {0} for project {1}."),
			Map.entry(100, "Package {0} installed from {1}."),
			Map.entry(101, "Package {0} updated from {1}."),
			Map.entry(102, "Package {0} is already installed."),
			Map.entry(103, "{0} holds no package (manifest.v3 is missing)."),
			Map.entry(104, "Version {0} of package {1} was not found."),
			Map.entry(105, "{0} is not a git repository."),
			Map.entry(106, "Committed {0} to {1}."),
			Map.entry(107, "Nothing to commit."),
			Map.entry(108, "Pulled {0}."),
			Map.entry(109, "Reset to {0}."),
			Map.entry(110, "Version {0} created on branch {1}."),
			Map.entry(111, "Package {0} was not found in registry {1}."),
			Map.entry(112, "The registry answered {0} for {1}."),
			Map.entry(113, "{0} is no package registry address."));

	private LogUtils() {
	}

	public static String getString(int code, Object... args) {
		String text = MESSAGES.get(code);
		return text == null ? "[WPM." + code + "]" : MessageFormat.format(text, args == null ? new Object[0] : args);
	}
}
