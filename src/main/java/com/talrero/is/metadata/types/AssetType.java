/*
 * Lists the asset kinds, each pairing a key string from Constants with an optional resource key
 * for its display label. getCSConstant returns the key, which is null for
 * JDBC_ADAPTER_NOTIFICATION, SPECIFICATION, PACKAGE, INTERFACE, REST_RESOURCE, WEBSOCKET_ENDPOINT
 * and GRAPHQL_ENDPOINT, so callers must allow for null. toString gives the label looked up through
 * APStrings when a resource key is set, and the constant name otherwise.
 */
package com.talrero.is.metadata.types;

import com.talrero.is.metadata.resources.APStrings;

/**
 * Possible types of assets.
 *
 */
public enum AssetType {

	ADAPTER_SERVICE(Constants.WMAssetType_KEY_AdapterService, "Adapter Service"),
	C_SERVICE(Constants.WMAssetType_KEY_CService, "C Service"),
	DOT_NET_SERVICE(Constants.WMAssetType_KEY_dotNETService, "dotNet Service"),
	FLOW_SERVICE(Constants.WMAssetType_KEY_FlowService, "Flow Service"),
	JAVA_SERVICE(Constants.WMAssetType_KEY_JavaService, "Java Service"),
	PROCESS_STEP_WRAPPER_SERVICE(Constants.WMAssetType_KEY_ProcessStepWrapperService),
	RULE_SERVICE(Constants.WMAssetType_KEY_RuleAsset),
	WS_CONNECTOR_SERVICE(Constants.WMAssetType_KEY_WSConnectorService, "Web Service Connector"),
	XSLT_SERVICE(Constants.WMAssetType_KEY_XSLTService, "XSLT Service"),
	REFERENCE_DATA(Constants.WMAssetType_KEY_ReferenceData, "Reference Data"),

	DOCUMENT_ASSET(Constants.WMAssetType_KEY_DocumentType, "Document Type"),
	ANONYMOUS_DOCUMENT_ASSET(Constants.WMAssetType_KEY_AnonymousDocument),
	RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET(Constants.WMAssetType_KEY_NotificationDocumentType),
	PUBLISHABLE_DOCUMENT_TYPE_ASSET(Constants.WMAssetType_KEY_PublishableDocumentType),
	NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET(Constants.WMAssetType_KEY_NonPublishableDocumentType),

	SCHEMA(Constants.WMAssetType_KEY_Schema),

	FLAT_FILE_DICTIONARY(Constants.WMAssetType_KEY_FlatFileDictionary),
	FLAT_FILE_SCHEMA(Constants.WMAssetType_KEY_FlatFileSchema),

	BPME_FORM(Constants.WMAssetType_KEY_BPMEFormAsset),

	WEB_SERVICE_DESCRIPTOR(Constants.WMAssetType_KEY_WebService),
	REST_SERVICE(Constants.WMAssetType_KEY_RESTService),

	JMS_ALIAS(Constants.WMAssetType_KEY_JMSAlias),
	BROKER_CONNECTION(Constants.WMAssetType_KEY_BrokerConnection),
	ADAPTER_CONNECTION(Constants.WMAssetType_KEY_AdapterConnection, "Adapter Connection"),
	JDBC_ADAPTER_CONNECTION(Constants.WMAssetType_KEY_JDBCConnection),
	SAP_ADAPTER_CONNECTION(Constants.WMAssetType_KEY_SAPAdapter),
	MQ_ADAPTER_CONNECTION(Constants.WMAssetType_KEY_MQAdapter),

	JMS_TRIGGER(Constants.WMAssetType_KEY_JMSTrigger),
	BROKER_TRIGGER(Constants.WMAssetType_KEY_BrokerTrigger),

	ADAPTER_NOTIFICATION(Constants.WMAssetType_KEY_AdapterNotification),
	JDBC_ADAPTER_NOTIFICATION(null),
	SPECIFICATION(null, "Specification"),
	PACKAGE(null, "Package"),
	INTERFACE(null),

	TN_DOCUMENT_TYPE(Constants.WMAssetType_KEY_TNDocumentTypeAsset, "TN Document"),
	/**
	 * These three have only a label, so getCSConstant returns null for them.
	 */
	REST_RESOURCE(null, "REST Resource"), WEBSOCKET_ENDPOINT(null, "WebSocket Endpoint"), 
	GRAPHQL_ENDPOINT(null, "GraphQL Descriptor");

	private final String _csConstant;
	private final String _resourceKey;

	private AssetType(String csConstant, String resourceKey) {
		_csConstant = csConstant;
		_resourceKey = resourceKey;
	}

	/**
	 * Used for constants with no display label, so toString falls back to the constant name.
	 */
	private AssetType(String csConstant) {
		this(csConstant, null);
	}

	public String getCSConstant() {
		return _csConstant;
	}

	public String getIdentifier() {
		return null;
	}

	@Override
	public String toString() {
		// With a resource key, as for FLOW_SERVICE, the result is APStrings.get("Flow Service");
		// without one, as for SCHEMA, it is "SCHEMA". valueOf matches name(), not this label, so
		// store name() rather than toString() when the value must be read back.
		if (_resourceKey == null) {
			return super.toString();
		} else {
			return APStrings.get(_resourceKey);
		}
	}
}
