/*
 * Lets a plugin add to the references found for nodes of one type and subtype; getReferenceInfo
 * receives those found and returns the result.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSReference;

/**
 * Adds the references a plugin's node type knows of to those the dependency
 * manager found.
 */
public interface DependencyResolver {
	public String getNSType();

	public String getNSSubType();

	public NSReference[] getReferenceInfo(Object node, NSReference[] found);
}
