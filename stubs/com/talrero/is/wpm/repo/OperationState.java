// Stand-in for the maker's package manager (WPM) library: what an operation did.
package com.talrero.is.wpm.repo;

import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.OperationType;
import com.talrero.is.wpm.api.Status;
import java.util.List;

public class OperationState {
	private final List<IMessage> messages;
	private final Status status;

	public OperationState(OperationType type, List<IMessage> messages, Status status) {
		this(type, messages, status, null);
	}

	public OperationState(OperationType type, List<IMessage> messages, Status status, String errorCode) {
		this.messages = messages;
		this.status = status;
	}

	public List<IMessage> getMessages() {
		return messages;
	}

	public Status getStatus() {
		return status;
	}
}
