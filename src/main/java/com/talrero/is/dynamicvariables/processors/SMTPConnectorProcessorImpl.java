/*
 * Maps SMTP mail accounts in the Integration Server namespace onto dynamic-variable assets.
 * Create, update and delete hand the account data to the ConnectorConfigManager singleton under
 * the connector type returned by getType. Describing an asset fetches the account's stored
 * properties and builds a SimpleAsset with three fixed property groups. Listing walks the
 * namespace nodes of the smtp connection type. The class keeps no state of its own, so every call
 * reads the current data from the manager or the namespace.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.connectors.ConnectorConfigException;
import com.talrero.is.connectors.ConnectorConfigManager;
import com.talrero.is.connectors.ConnectorInfo;
import com.talrero.is.connectors.IConnector;
import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSConnectionType;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSSmtpAccount;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SMTPConnectorProcessorImpl extends PropertiesDynamicVariablesProcessor {

    /*
     * Returns the dynamicvariables processor type
     */
    @Override
    public String getType() {
        // This key is the connector type passed to every ConnectorConfigManager call in the class,
        // so changing it changes which connector is addressed.
        return "smtp";
    }

    /*
     * Dynamic variables processor implementation; nothing to process for SMTP
     */
    @Override
    public void process(Properties p) throws DynamicVariablesException {
    }

    /**
     * Returns the ID the manager assigns to the new account; the caller's assetMetadata map is
     * modified in place.
     */
    @Override
    public String createAsset(Map<String, String> assetMetadata, Map<String, String> properties)
            throws DynamicVariablesConfigException {
        // putAll overwrites clashing keys, so properties win: metadata connectionName=a plus
        // properties connectionName=b sends connectionName=b to the manager.
        assetMetadata.putAll(properties);
        try {
            String assetID = ConnectorConfigManager.instance().createAccount(getType(), assetMetadata);
            return assetID;
        } catch (ConnectorConfigException e) {
            // The error is logged under code 202 and then rethrown; only the message is carried
            // over, not the original exception as a cause.
            ManifestProcessorLogger.logError(202, e.getMessage());
            throw new DynamicVariablesConfigException(e.getMessage());
        }
    }

    /**
     * The manager receives only the type and assetMetadata, so the account to change is found from
     * the contents of that map.
     */
    @Override
    public boolean updateAsset(String assetId, Map<String, String> assetMetadata)
            throws DynamicVariablesConfigException {
        try {
            ConnectorConfigManager.instance().updateAccount(getType(), assetMetadata);
        } catch (ConnectorConfigException e) {
            // Update failures are logged under code 204 before being rethrown with the message
            // only.
            ManifestProcessorLogger.logError(204, e.getMessage());
            throw new DynamicVariablesConfigException(e.getMessage());
        }
        // Reached only when updateAccount did not throw, so a failed update surfaces as an
        // exception rather than as false.
        return true;
    }

    /**
     * Deletes by account name; unlike create and update, a manager failure here is rethrown
     * without being logged first.
     */
    @Override
    public void removeAsset(String assetId, Map<String, String> assetMetadata) throws DynamicVariablesConfigException {
        try {
            String accountName = assetMetadata.get("connectionName");
            // When Strings.isEmpty reports the connectionName entry as empty, the asset ID itself
            // is used as the account name.
            if (Strings.isEmpty(accountName)) {
                accountName = assetId;
            }
            ConnectorConfigManager.instance().deleteAccount(getType(), accountName);
        } catch (ConnectorConfigException e) {
            throw new DynamicVariablesConfigException(e.getMessage());
        }
    }

    /*
     * Returns list of asset properties to be populated by the client caller
     */
    @Override
    public List<IAsset> describeAssetProperties(Map<String, String> assetMetadata)
            throws DynamicVariablesConfigException {
        // With a null ID, getAsset asks the manager for the properties of a null namespace name,
        // which gives a blank template for a new account; the result is wrapped in a one-element
        // list.
        IAsset simpleAsset = getAsset(null);
        List<IAsset> list = new ArrayList<>();
        list.add(simpleAsset);
        return list;
    }

    @Override
    public IAsset describeAsset(String assetId) throws DynamicVariablesConfigException {
        // Same result as getAsset, with the ID's namespace name as the asset's key.
        return getAsset(assetId);

    }

    /**
     * Builds the asset in three groups, in this order: account (description, mail host, port,
     * from), authentication (auth type, user, password, token) and security (transport layer
     * security, truststore alias). Any exception inside, including a runtime one, becomes a
     * DynamicVariablesConfigException that keeps only the message.
     */
    public IAsset getAsset(String assetId) throws DynamicVariablesConfigException {
        String nodeNSName = null;
        try {
            // A null or empty ID leaves nodeNSName null, so the fetch below describes a template
            // rather than an existing account.
            if (!Strings.isEmpty(assetId)) {
                nodeNSName = NSAccount.getNamespaceFromAssetId(assetId);
            }
            // The returned map is keyed by template property names, which is why each value below
            // is looked up with getTemplateProperty.
            Map<String, String> accountParam = ConnectorConfigManager.instance()
                    .fetchAccountProperties(getType(), nodeNSName);
            // The asset's key is the converted namespace name, not the raw assetId the caller
            // passed in.
            SimpleAsset simpleAsset = new SimpleAsset(getProcessorInfo().getCategory(), getProcessorInfo().getName(),
                    nodeNSName,
                    accountParam.get("connectionName"));

            // SMTP ACCOUNT
            SimpleAssetPropertyGroup smtpAccountGrp = new SimpleAssetPropertyGroup("DISPLAY_SMTP_ACCOUNT",
                    "SMTP Account Information");
            // Each parameter's template property serves as both the property ID and its name;
            // required and secure flags come from the SMTPAccountParam constant.
            smtpAccountGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.DESCRIPTION.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.DESCRIPTION.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.DESCRIPTION.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.DESCRIPTION.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.DESCRIPTION.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.DESCRIPTION.getTemplateProperty())));

            smtpAccountGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.MAILHOST.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.MAILHOST.getTemplateProperty())));

            smtpAccountGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.MAILHOST_PORT.getTemplateProperty())));

            smtpAccountGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.FROM.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.FROM.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.FROM.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.FROM.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.FROM.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.FROM.getTemplateProperty())));

            // A group is attached only after all its properties are added.
            simpleAsset.addPropertyGroup(smtpAccountGrp);

            // SMTP AUTH
            SimpleAssetPropertyGroup smtpAuthGrp = new SimpleAssetPropertyGroup("DISPLAY_SMTP_AUTH",
                    "SMTP Authentication");
            smtpAuthGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.AUTH_TYPE.getTemplateProperty())));
            smtpAuthGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.USER.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.USER.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.USER.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.USER.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.USER.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.USER.getTemplateProperty())));
            // The password's isSecure flag is passed through as isSecret, so StringProperty can
            // treat the value as secret.
            smtpAuthGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.PASSWORD.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.PASSWORD.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.PASSWORD.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.PASSWORD.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.PASSWORD.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.PASSWORD.getTemplateProperty())));
            smtpAuthGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.TOKEN.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.TOKEN.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.TOKEN.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.TOKEN.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.TOKEN.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.TOKEN.getTemplateProperty())));

            // Authentication properties are grouped separately from the account details so they
            // form their own group on the asset.
            simpleAsset.addPropertyGroup(smtpAuthGrp);

            // SMTP SECURITY SETTINGS
            SimpleAssetPropertyGroup smtpSslGrp = new SimpleAssetPropertyGroup("DISPLAY_SMTP_SECURITY_SETTINGS",
                    "SMTP Security Settings");
            smtpSslGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.TRANSPORT_LAYER_SECURITY.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.TRANSPORT_LAYER_SECURITY.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.TRANSPORT_LAYER_SECURITY.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.TRANSPORT_LAYER_SECURITY.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.TRANSPORT_LAYER_SECURITY.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.TRANSPORT_LAYER_SECURITY
                                    .getTemplateProperty())));
            smtpSslGrp
                    .addProperty((IAssetProperty) createAssetProperty(
                            NSSmtpAccount.SMTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty(),
                            NSSmtpAccount.SMTPAccountParam.TRUSTSTORE_ALIAS.getDisplayName(),
                            NSSmtpAccount.SMTPAccountParam.TRUSTSTORE_ALIAS.isRequired(),
                            NSSmtpAccount.SMTPAccountParam.TRUSTSTORE_ALIAS.isSecure(),
                            accountParam.get(NSSmtpAccount.SMTPAccountParam.TRUSTSTORE_ALIAS.getTemplateProperty())));

            // The security group is attached last, after the account and authentication groups.
            simpleAsset.addPropertyGroup(smtpSslGrp);

            return simpleAsset;
        } catch (Exception e) {
            // Wrapping loses the exception type and stack; callers see only the message text.
            throw new DynamicVariablesConfigException(e.getMessage());
        }
    }

    /**
     * Builds one string property; the value is set only when Strings.isEmpty reports it non-empty.
     * For example, an empty string from the account map leaves the property with StringProperty's
     * own default value.
     */
    private StringProperty createAssetProperty(String id, String name, String displayName, boolean isRequired,
                                               boolean isSecret, String value) {

        StringProperty property = new StringProperty(id, name, displayName, isRequired, isSecret);
        if (!Strings.isEmpty(value)) {
            property.setValue(value);
        }
        return property;
    }

    @Override
    public List<? extends IAsset> listAssets() throws DynamicVariablesConfigException {
        // Collects one SimpleAsset per matching namespace node; the list stays empty when there
        // are none.
        List<SimpleAsset> assetList = new ArrayList<SimpleAsset>();

        // Connector info is fetched once and reused to add connector metadata to every listed
        // asset.
        IConnector connector = ConnectorConfigManager.instance().getConnector(getType());
        ConnectorInfo connectorInfo = connector.getConnectorInfo();
        // Asks the current namespace for all nodes of the smtp connection type; a null or empty
        // array skips the loop and returns an empty list.
        IData[] nodes = Namespace.current().getNodeList(NSConnectionType.create("smtp"));
        if (nodes != null && nodes.length > 0) {
            for (IData node : nodes) {
                IDataMap nodeMap = IDataMap.of(node);
                // Each node entry supplies its namespace name under nsname and its owning package
                // under package.
                String nodeName = nodeMap.getAsString("nsname");
                String packageName = nodeMap.getAsString("package");
                // The full node is looked up by name so its node type can be checked before it is
                // turned into an account.
                NSNode nd = Namespace.current().getNode(nodeName);
                // Only nodes whose sub-type is SMTP are listed
                if ("smtp".equals(nd.getNodeTypeObj().getSubType())) {
                    // Create a NSSmtpAccount object.
                    NSAccount account = NSSmtpAccount.create(Namespace.current(), nd.getAsData());
                    // The listed asset ID is the string value of the account's namespace name.
                    String assetId = account.getNSName().getValue();
                    // The constructor arguments here are type, asset ID, connection name, null and
                    // category, an order that differs from the constructor call in getAsset.
                    SimpleAsset sa = new SimpleAsset(account.getType(),
                            assetId,
                            account.getConnectionName(),
                            null,
                            this.getProcessorInfo().getCategory()
                    );
                    // The owning package is recorded as source metadata under
                    // AssetConstants.PACKAGE_NAME_KEY.
                    sa.addSourceMetadata(AssetConstants.PACKAGE_NAME_KEY, packageName);
                    // Connector metadata is added after the package metadata, just before the
                    // asset joins the result list.
                    connectorInfo.addConnectorMetadata(sa);
                    assetList.add(sa);
                }
            }
        }
        // Assets appear in the order the namespace returned their nodes.
        return assetList;
    }

}
