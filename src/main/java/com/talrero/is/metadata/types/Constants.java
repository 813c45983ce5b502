/*
 * Holds the key strings, each with a "uddi:" prefix, that the enums in this package hand out
 * through getCSConstant. AssetType draws on the WMAssetType_KEY service, document, connection,
 * trigger and notification keys, and ProductType on the PRODUCTS_KEY ones. PublishType,
 * ReusableType and ServerType use the published, reusable and server keys. Each is a compile-time
 * constant, so code that reads one holds its own copy of the value and must be rebuilt if the
 * value changes.
 */
package com.talrero.is.metadata.types;

/**
 * Various 'KEY' constants used in the integration server package.
 *
 */
public class Constants {

	/**
	 * Keys for the service kinds, each paired with an AssetType constant; for example,
	 * WMAssetType_KEY_FlowService is what FLOW_SERVICE.getCSConstant() returns.
	 */
	public static final String WMAssetType_KEY_AdapterService = "uddi:182ec637-022c-11e0-9cbe-87b0e6fbb536";
	public static final String WMAssetType_KEY_CService = "uddi:182ec637-022c-11e0-9cbe-c2cc1059e671";
	public static final String WMAssetType_KEY_dotNETService = "uddi:182ec637-022c-11e0-9cbe-b21376d9d4c8";
	public static final String WMAssetType_KEY_FlowService = "uddi:182ec637-022c-11e0-9cbe-e997bb011e51";
	public static final String WMAssetType_KEY_JavaService = "uddi:182ec637-022c-11e0-9cbe-ea95fac00364";
	public static final String WMAssetType_KEY_ProcessStepWrapperService = "uddi:182ec637-022c-11e0-9cbe-d37f1f34b13a";
	public static final String WMAssetType_KEY_RuleAsset = "uddi:dfd5d10d-94b6-11df-9d51-c2a97a97cd97";
	public static final String WMAssetType_KEY_WSConnectorService = "uddi:182ec637-022c-11e0-9cbe-b0899de2a647";
	public static final String WMAssetType_KEY_XSLTService = "uddi:182ec637-022c-11e0-9cbe-8998a03f137b";
	/**
	 * Document type keys, read by DOCUMENT_ASSET and by the anonymous, notification, publishable
	 * and non-publishable document constants in AssetType.
	 */
	public static final String WMAssetType_KEY_DocumentType = "uddi:182ec637-022c-11e0-9cbe-fe3c293130e5";
	public static final String WMAssetType_KEY_AnonymousDocument = "uddi:182ec637-022c-11e0-9cbe-83c32ddd8abd";
	public static final String WMAssetType_KEY_NotificationDocumentType = "uddi:182ec637-022c-11e0-9cbe-92f4e479f8e2";
	public static final String WMAssetType_KEY_PublishableDocumentType = "uddi:182ec637-022c-11e0-9cbe-b565a2538663";
	public static final String WMAssetType_KEY_NonPublishableDocumentType = "uddi:182ec637-022c-11e0-9cbe-ab3cc930f012";
	public static final String WMAssetType_KEY_Schema = "uddi:182ec637-022c-11e0-9cbe-d6d149806004";

	/**
	 * Read by FLAT_FILE_DICTIONARY and FLAT_FILE_SCHEMA in AssetType.
	 */
	public static final String WMAssetType_KEY_FlatFileDictionary = "uddi:182ec637-022c-11e0-9cbe-e59d9ecb6d21";
	public static final String WMAssetType_KEY_FlatFileSchema = "uddi:182ec637-022c-11e0-9cbe-f95a7064c5d7";

	public static final String WMAssetType_KEY_BPMEFormAsset = "uddi:c1227b69-c269-11dd-8fdb-f9363b5cb2dd";

	
	public static final String WMAssetType_KEY_WebService = "uddi:182ec637-022c-11e0-9cbe-dc2fbc801a1c";
	public static final String WMAssetType_KEY_RESTService = "uddi:182ec637-022c-11e0-9cbe-df92296ffbb1";

	/**
	 * Connection keys; JDBC, SAP and MQ each have their own AssetType constant beside the general
	 * ADAPTER_CONNECTION.
	 */
	public static final String WMAssetType_KEY_JMSAlias = "uddi:182ec637-022c-11e0-9cbe-cf35517d3c86";
	public static final String WMAssetType_KEY_BrokerConnection = "uddi:182ec637-022c-11e0-9cbe-ea40b479ab96";
	public static final String WMAssetType_KEY_AdapterConnection = "uddi:182ec637-022c-11e0-9cbe-823fe09a7ed2";
	public static final String WMAssetType_KEY_JDBCConnection = "uddi:182ec637-022c-11e0-9cbe-fd704cfea8b5";
	public static final String WMAssetType_KEY_SAPAdapter = "uddi:182ec637-022c-11e0-9cbe-8bff44f15d6c";
	public static final String WMAssetType_KEY_MQAdapter = "uddi:182ec637-022c-11e0-9cbe-d477f9c3f8ca";

	/**
	 * Trigger keys for JMS_TRIGGER and BROKER_TRIGGER in AssetType.
	 */
	public static final String WMAssetType_KEY_JMSTrigger = "uddi:40848def-1a8b-11e0-844b-b77d52da044e";
	public static final String WMAssetType_KEY_BrokerTrigger = "uddi:182ec637-022c-11e0-9cbe-833622f0c57a";

	public static final String WMAssetType_KEY_AdapterNotification = "uddi:18313737-022c-11e0-9cbe-efcdcdfd6662";


	public static final String WMAssetType_KEY_TNDocumentTypeAsset ="uddi:c1227b69-c269-11dd-8fdb-f406e5fd8e0e";

	/**
	 * Product keys, one for each ProductType constant.
	 */
	public static final String PRODUCTS_KEY_WM_IS = "uddi:dbb915a9-c243-11dd-aa8d-e8ced0a9b984";
	public static final String PRODUCTS_KEY_WM_TradingNetworks = "uddi:dbb915a9-c243-11dd-aa8d-90cf5c574a9c";
	public static final String PRODUCTS_KEY_WM_BPM = "uddi:dbb45ab9-c243-11dd-aa8d-efda1240aadf";
	
	/**
	 * These hold the same strings as AspectType.PROVIDER and CONSUMER, whose constructor arguments
	 * are separate literals, so keep the two in step.
	 */
	public static final String WMAssetType_KEY_Provider = "uddi:18313737-022c-11e0-9cbe-f206b095f802";	
	public static final String WMAssetType_KEY_Consumer = "uddi:18313737-022c-11e0-9cbe-ff76033888bb";	
	
	/**
	 * Read by PublishType.PUBLISHED and ReusableType.REUSABLE_ASSET; the other constant in each of
	 * those enums carries null instead.
	 */
	public static final String WMAssetType_KEY_PublishedAsset = "uddi:c1200a69-c269-11dd-8fdb-fa7b17b5b180"; 
	public static final String WMAssetType_KEY_ReusableAsset = "uddi:c1200a69-c269-11dd-8fdb-fe97ea4459be";
	/**
	 * Read by ServerType.IS_INSTANCE and IS_CLUSTER.
	 */
	public static final String WMAssetType_KEY_IntegrationServerInstance = "uddi:182ec637-022c-11e0-9cbe-f5264a49057a";
	public static final String WMAssetType_KEY_IntegrationServerCluster= "uddi:182ec637-022c-11e0-9cbe-d90decb3369f";
	/**
	 * Read by AssetType.REFERENCE_DATA.
	 */
	public static final String WMAssetType_KEY_ReferenceData = "uddi:182ec637-022c-11e0-9cbe-d67cfhu5594j";
}
