/*
 * Plain holder for the result of comparing two operation selections: three maps from path to HTTP
 * methods. All three are null until set, and the setters keep the given maps without copying.
 */
package com.talrero.is.rest;

import com.wm.net.HTTPMethod;

import java.util.Collection;
import java.util.Map;

/**
 * The change between the operations selected before and the operations selected now, by path:
 * those added, those removed, and the whole new selection.
 */
public class OperationDelta {

	private Map<String, Collection<HTTPMethod>> added;
	private Map<String, Collection<HTTPMethod>> removed;
	private Map<String, Collection<HTTPMethod>> updated;

	/**
	 * Getters return the stored maps themselves, so changes made through them affect this object.
	 */
	public Map<String, Collection<HTTPMethod>> getAdded() {
		return added;
	}

	public void setAdded(Map<String, Collection<HTTPMethod>> added) {
		this.added = added;
	}

	public Map<String, Collection<HTTPMethod>> getRemoved() {
		return removed;
	}

	public void setRemoved(Map<String, Collection<HTTPMethod>> removed) {
		this.removed = removed;
	}

	public Map<String, Collection<HTTPMethod>> getUpdated() {
		return updated;
	}

	public void setUpdated(Map<String, Collection<HTTPMethod>> updated) {
		this.updated = updated;
	}
}
