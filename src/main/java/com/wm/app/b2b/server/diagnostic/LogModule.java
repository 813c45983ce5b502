/*
 * Describes a module's log folder and file names for the diagnostics zip.
 */
package com.wm.app.b2b.server.diagnostic;

import java.util.Set;

/**
 * The log files of a module (a package or a component) that the diagnostics zip takes: the
 * folder they are in and their names.
 */
public interface LogModule {
	String getModuleFolder();

	Set<String> getFileNames();
}
