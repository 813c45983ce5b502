// Stand-in for the maker's package manager (WPM) library: result of an operation on a repository.
package com.talrero.is.wpm.repo;

import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.Status;
import java.util.List;

public class RepoResponse implements IResponse {
	private final IRepository repository;
	private final OperationState state;

	public RepoResponse(IRepository repository, OperationState state) {
		this.repository = repository;
		this.state = state;
	}

	public IRepository getRepository() {
		return repository;
	}

	public Status getStatus() {
		return state.getStatus();
	}

	public List<IMessage> getMessages() {
		return state.getMessages();
	}
}
