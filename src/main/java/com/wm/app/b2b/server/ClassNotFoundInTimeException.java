/*
 * A ClassNotFoundException subtype that only passes its message up to its parent.
 */
package com.wm.app.b2b.server;

public class ClassNotFoundInTimeException extends ClassNotFoundException {
	public ClassNotFoundInTimeException(String msg) {
		super(msg);
	}
}
