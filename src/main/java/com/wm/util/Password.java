/*
 * Holds one password as plain text: the constructor and setPasswd replace it, and getClearPasswd
 * returns it exactly as stored, with no encoding.
 */
package com.wm.util;

/**
 * A password as older settings files kept it next to a listener. Files written by this server
 * keep passwords in the outbound password store and only a handle in the file; a password still
 * found in a file is taken as it is written there.
 */
public class Password {

	private String passwd;

	public Password(String passwd) {
		this.passwd = passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getClearPasswd() {
		return passwd;
	}
}
