/*
 * Marks a hit as lying in a flow's steps, and prints as "flow".
 */
package com.wm.lang.ns.search;

/**
 * The place of a search hit in the body (steps) of a flow service.
 */
public class FlowBody {

    @Override
    public String toString() {
        return "flow";
    }
}
