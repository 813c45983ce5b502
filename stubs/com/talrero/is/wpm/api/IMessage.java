// Stand-in for the maker's package manager (WPM) library: a message of an operation.
package com.talrero.is.wpm.api;

import com.talrero.is.wpm.utils.LogUtils;
import java.util.List;

public interface IMessage {
	MessageType getType();
	List<String> getText();
	String getUpdatedPackageName();
	int getErrorCode();
	LogUtils.LogLevel getLogLevel();
}
