/*
 * A Values subclass whose getData returns the object itself, not a copy.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * The document a binder made from XML, as IData.
 */
public class CValues extends Values {

	public IData getData() {
		return this;
	}
}
