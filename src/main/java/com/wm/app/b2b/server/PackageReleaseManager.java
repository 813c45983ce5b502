/*
 * Keeps the replicate folders present and writes the manifest.rel description of a released
 * package as IData XML.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * Package releases: the replicate folders that releases are written to and
 * read from, and the release manifest written beside a released package.
 */
public class PackageReleaseManager {

	/** Makes sure the replicate folders (inbound, outbound, archive) exist. */
	public static void init() {
		Resources res = Server.getResources();
		for (File dir : new File[] { res.getReplicateInDir(), res.getReplicateOutDir(), res.getReplicateArchiveDir() }) {
			// Folders the resources leave null are skipped, and the result of mkdirs is not
			// checked, so init never reports a folder it could not create.
			if (dir != null && !dir.exists())
				dir.mkdirs();
		}
	}

	/** Writes the release's manifest entries to the package folder as manifest.rel and returns it. */
	public static File createReleaseManifest(Values values, String packageName, File pkgDir) throws IOException {
		File file = new File(pkgDir, PackageManager.MANIFEST_REL);
		// A null input gets an empty Values; a given one is changed in place, and any "name" entry
		// it has is overwritten with packageName before the file is written.
		Values v = values == null ? new Values() : values;
		v.put("name", packageName);
		new IDataXMLCoder().writeToFile(file, v);
		return file;
	}
}
