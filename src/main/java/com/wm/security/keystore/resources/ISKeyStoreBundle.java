/*
 * Holds the key store manager's two messages under the keys "1" and "2", each with one {0}
 * argument to fill, along with the product component and facility the bundle reports.
 */
package com.wm.security.keystore.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the key store manager.
 */
public class ISKeyStoreBundle extends B2BListResourceBundle {

	public static final String KEY_STORE_CREATED = String.valueOf(1);
	public static final String TRUST_STORE_CREATED = String.valueOf(2);

	public String getProdComponent() {
		return "S";
	}

	public int getFacility() {
		return 182;
	}

	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{KEY_STORE_CREATED, "Keystore {0} created."},
		{TRUST_STORE_CREATED, "Truststore {0} created."},
	};
}
