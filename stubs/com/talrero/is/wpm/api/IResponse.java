// Stand-in for the maker's package manager (WPM) library: result of an operation.
package com.talrero.is.wpm.api;

import java.util.List;

public interface IResponse {
	Status getStatus();
	List<IMessage> getMessages();
}
