/*
 * Sorts factories by name, ignoring case; a null name is compared as the text "null", so it never
 * throws.
 */
package com.wm.app.b2b.server;

import java.util.Comparator;

/**
 * Orders listener factories by name, for the lists shown to administrators.
 */
public class ListenerFactoryComparator implements Comparator<ListenerFactory> {

	@Override
	public int compare(ListenerFactory a, ListenerFactory b) {
		return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
	}
}
