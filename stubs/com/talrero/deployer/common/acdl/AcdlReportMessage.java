// Stand-in for the maker's deployer common library (asset composite descriptions, ACDL): a line of a deployment report.
package com.talrero.deployer.common.acdl;

public class AcdlReportMessage {
	public enum MessageType { SUCCESS, MESSAGE, WARNING, ERROR }

	private final MessageType type;
	private final String message;
	private final String assetName;
	private final String assetType;

	public AcdlReportMessage(MessageType type, String message) {
		this(type, message, null, null);
	}

	public AcdlReportMessage(MessageType type, String message, String assetName, String assetType) {
		this.type = type;
		this.message = message;
		this.assetName = assetName;
		this.assetType = assetType;
	}

	/** A line about an asset with the failure behind it. */
	public AcdlReportMessage(MessageType type, String message, String assetName, String assetType, Throwable cause) {
		this(type, cause == null ? message : message + " (" + cause + ")", assetName, assetType);
	}

	public MessageType getMessageType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getAssetType() {
		return assetType;
	}

	public String toString() {
		return type + " " + assetType + (assetName == null ? "" : " " + assetName) + ": " + message;
	}
}
