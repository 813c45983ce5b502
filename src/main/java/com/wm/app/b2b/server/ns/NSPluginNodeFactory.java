/*
 * Adds to NodeFactory the node type the factory serves, plus a display name and description for a
 * given locale.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.NodeFactory;

import java.util.Locale;

/**
 * A node factory that a package plugs in (nsplugins.cnf) for a node type of
 * its own.
 */
public interface NSPluginNodeFactory extends NodeFactory {
	public String getNSType();

	public String getDisplayName(Locale locale);

	public String getDisplayInfo(Locale locale);
}
