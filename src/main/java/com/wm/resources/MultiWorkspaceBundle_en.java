/*
 * Adds nothing, so English lookups get the parent's table unchanged.
 */
package com.wm.resources;

public class MultiWorkspaceBundle_en extends MultiWorkspaceBundle {
}
