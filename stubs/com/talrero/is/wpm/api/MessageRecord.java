// Stand-in for the maker's package manager (WPM) library: one line of a message with its level.
package com.talrero.is.wpm.api;

import com.talrero.is.wpm.utils.LogUtils;

public class MessageRecord {
	private final LogUtils.LogLevel level;
	private final String text;

	public MessageRecord(LogUtils.LogLevel level, String text) {
		this.level = level;
		this.text = text;
	}

	public LogUtils.LogLevel getLevel() {
		return level;
	}

	public String getText() {
		return text;
	}
}
