/*
 * A warning's numeric code and text, which getIData turns into a two-key IData that holds the code
 * as text, so 42 becomes "42".
 */
package com.talrero.is.rest.swagger;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * A warning raised while building from a Swagger document: its message id and text.
 */
public class Warning {

	private int code;
	private String message;

	public Warning(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public IData getIData() {
		return IDataFactory.create(new Object[][] { { "code", String.valueOf(code) }, { "message", message } });
	}
}
