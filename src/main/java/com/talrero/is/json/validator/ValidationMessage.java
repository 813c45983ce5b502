/*
 * Immutable holder of one validation error that turns itself into the server's record form.
 */
package com.talrero.is.json.validator;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * One violation in a ValidationReport: its JSV code, message and location.
 */
public class ValidationMessage {
	private final String code;
	private final String message;
	private final String path;

	public ValidationMessage(String code, String message, String path) {
		this.code = code;
		this.message = message;
		this.path = path;
	}

	/**
	 * The violation as an error of a validation result (pathName, errorCode, errorMessage), the
	 * shape document validation reports.
	 */
	public IData getIData() {
		// Builds a new record on every call, so a caller can change the result without affecting
		// this object or later results.
		IData error = IDataFactory.create();
		IDataCursor c = error.getCursor();
		IDataUtil.put(c, "pathName", path);
		IDataUtil.put(c, "errorCode", code);
		IDataUtil.put(c, "errorMessage", message);
		c.destroy();
		return error;
	}
}
