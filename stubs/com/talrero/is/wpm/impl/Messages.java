// Stand-in for the maker's package manager (WPM) library: the lines an operation reports.
package com.talrero.is.wpm.impl;

import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.MessageRecord;
import com.talrero.is.wpm.api.MessageType;
import com.talrero.is.wpm.utils.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Messages implements IMessage {
	private final MessageType type;
	private final List<MessageRecord> records = new ArrayList<>();
	private String updatedPackageName;
	private int errorCode;

	public Messages(MessageType type) {
		this.type = type;
	}

	public Messages(MessageType type, String text) {
		this(type);
		addText(text);
	}

	public void addText(String text) {
		records.add(new MessageRecord(getLogLevel(), text));
	}

	public MessageType getType() {
		return type;
	}

	public List<String> getText() {
		return records.stream().map(MessageRecord::getText).collect(Collectors.toList());
	}

	public List<MessageRecord> getRecords() {
		return records;
	}

	public String getUpdatedPackageName() {
		return updatedPackageName;
	}

	public void setUpdatedPackageName(String updatedPackageName) {
		this.updatedPackageName = updatedPackageName;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public LogUtils.LogLevel getLogLevel() {
		return type == MessageType.ERR ? LogUtils.LogLevel.ERROR : LogUtils.LogLevel.INFO;
	}

	public String toString() {
		return String.join(". ", getText());
	}
}
