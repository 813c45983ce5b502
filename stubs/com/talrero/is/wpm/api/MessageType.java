// Stand-in for the maker's package manager (WPM) library: kind of a message (output or error).
package com.talrero.is.wpm.api;

public enum MessageType {
	OUT, ERR
}
