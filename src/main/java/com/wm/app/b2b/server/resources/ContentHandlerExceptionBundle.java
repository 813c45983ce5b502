/*
 * Supplies facility 13 and the text of one content handler error to the base bundle class.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the content handlers.
 */
public class ContentHandlerExceptionBundle extends B2BListResourceBundle {

	/**
	 * The same id, 9101, is a key in other bundles here too; only the facility differs.
	 */
	public static final String NO_CODER_OBJECT = String.valueOf(9101);

	public String getProdComponent() {
		return "S";
	}

	public int getFacility() {
		return 13;
	}

	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{NO_CODER_OBJECT, "Class {0} registered as coder of a multipart content handler is not a coder"},
	};
}
