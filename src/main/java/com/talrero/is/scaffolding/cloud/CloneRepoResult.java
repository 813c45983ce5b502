/*
 * Immutable holder returned from a clone-repository step, pairing its Messages outcome with the
 * package name that step produced.
 */
package com.talrero.is.scaffolding.cloud;

import com.talrero.is.wpm.impl.Messages;

public class CloneRepoResult {
	private final Messages message;
	private final String updatedPackageName;
	
	public CloneRepoResult(Messages message, String updatedPackageName) {
		this.message = message;
		this.updatedPackageName = updatedPackageName;
	}
	
	public Messages getMessage() {
		return message;
	}

	public String getUpdatedPackageName() {
		return updatedPackageName;
	}
}
