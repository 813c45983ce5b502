/*
 * Lets auditing refer to a node by its namespace name.
 */
package com.wm.lang.ns;

/**
 * A node whose runs can be audited under its name.
 */
public interface AuditableNSNode {

    NSName getNSName();
}
