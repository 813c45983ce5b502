/*
 * Keeps distinct strings in insertion order behind the object's lock and saves them for settings
 * files as one string array under items. getIData writes the array in set order and setIData reads
 * it back in that order, so the order survives a save and load.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;

/**
 * A set of strings in the order they were added, saved in settings files as its "items".
 */
public class StringSet implements IDataCodable {

	private final LinkedHashSet<String> items = new LinkedHashSet<>();

	public synchronized boolean insert(String s) {
		// Returns false when s is already present, and the string keeps its first place.
		return items.add(s);
	}

	public synchronized boolean remove(String s) {
		return items.remove(s);
	}

	public synchronized boolean contains(String s) {
		return items.contains(s);
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized Enumeration<String> elements() {
		// Copies the items first, so the enumeration can be walked while other threads change the
		// set.
		return Collections.enumeration(new java.util.ArrayList<>(items));
	}

	public synchronized String[] toArray() {
		return items.toArray(new String[0]);
	}

	@Override
	public synchronized IData getIData() {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		IDataUtil.put(c, "items", toArray());
		c.destroy();
		return d;
	}

	@Override
	public synchronized void setIData(IData data) {
		// The old items go even when the data has no items array, which leaves the set empty.
		items.clear();
		IDataCursor c = data.getCursor();
		String[] a = IDataUtil.getStringArray(c, "items");
		c.destroy();
		if (a != null) {
			// A string repeated in the array keeps only its first place.
			Collections.addAll(items, a);
		}
	}

	@Override
	public String toString() {
		return items.toString();
	}
}
