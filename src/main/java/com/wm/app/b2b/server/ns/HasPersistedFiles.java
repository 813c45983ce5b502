package com.wm.app.b2b.server.ns;

import java.io.File;
import java.util.List;

/**
 * This interface is implemented by services who have physical files stored as part of the Node 
 * Persistent storage.
 */
public interface HasPersistedFiles
{
	/**
	 * The files stored on disk for this node.
	 */
	public List<File> getPersistedFiles();
}
