// Stand-in for the maker's package manager (WPM) library: failure of an operation, with its message code.
package com.talrero.is.wpm.api;

import com.talrero.is.wpm.utils.LogUtils;

public class WpmException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int code;

	public WpmException(String message) {
		super(message);
		this.code = 0;
	}

	public WpmException(int code, Object... args) {
		super(LogUtils.getString(code, args));
		this.code = code;
	}

	public WpmException(Throwable cause) {
		super(cause.getMessage(), cause);
		this.code = 0;
	}

	public int getCode() {
		return code;
	}
}
