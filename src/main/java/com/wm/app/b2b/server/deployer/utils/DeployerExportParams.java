/*
 * Carries the file handler and the report list that an export passes along.
 */
package com.wm.app.b2b.server.deployer.utils;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.util.List;

/**
 * What an export for configuration variables reads from and reports to.
 */
public class DeployerExportParams {
	private final FileHandler fileHandler;
	/**
	 * The list is kept as given, not copied, so messages added through getMessages land in the
	 * caller's own list.
	 */
	private final List<AcdlReportMessage> messages;

	public DeployerExportParams(FileHandler fileHandler, List<AcdlReportMessage> messages) {
		this.fileHandler = fileHandler;
		this.messages = messages;
	}

	public FileHandler getFileHandler() {
		return fileHandler;
	}

	public List<AcdlReportMessage> getMessages() {
		return messages;
	}
}
