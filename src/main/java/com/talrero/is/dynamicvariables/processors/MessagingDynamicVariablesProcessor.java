/*
 * Applies grouped messaging properties to the alias list in messaging.cnf and writes the file
 * back. process loads the file as IData and walks the alias names. An alias marked default with no
 * type only sets the root defaultAlias. Otherwise a matching record in the Configuration array is
 * updated key by key through processKey, or a new UM or BROKER record is built from an XML
 * template and appended. Passwords are not written into the record; they go to the password
 * manager under a handle, and the record keeps a ***** placeholder. BROKER aliases also rewrite
 * the default endpoint in dispatch.cnf. getTemplateProperties goes the other way, turning existing
 * records into messaging.<alias>.type and messaging.<alias>.default properties.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfig;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMClientAuthSettings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The {@link MessagingDynamicVariablesProcessor} class is Dynamic Variables Processor for Messaging configurations present in messaging.cnf
 *
 */
public class MessagingDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

    private static final String MESSAGING_CONFIG_FILE = "messaging.cnf";
    private static final String DISPATCH_CONFIG_FILE = "dispatch.cnf";
    private static final String PASSWORD_KEY = "password";
    private static final String KEYSTORE_PSW_KEY = "keystorePassword";
    private static final String KEYSTORE_ALIAS = "keyStoreAlias";
    private static final String KEY_ALIAS = "keyAlias";
    /**
     * Root key of the array of alias records; within each record RECORD_KEY holds the alias name.
     */
    private static final String ARRAY_KEY = "Configuration";
    private static final String RECORD_KEY = "aliasName";
    private static final String TYPE_KEY = "type";
    private static final String USER_KEY = "user";
    private static final String URL_KEY = "url";
    private static final String BROKER_PSW_HANDLE_KEY = "handle";
    private static final String DEFAULT_ALIAS_KEY = "defaultAlias";
    private static final String DEFAULT_KEY = "default";
    /**
     * Broker password handle used for every new BROKER alias, and for existing ones whose record
     * has no handle value.
     */
    private static final String DEFAULT_BROKER_PSW_HANDLE = "wm.is.admin.brokerTransport.client.default";
    /**
     * The alias name is appended to form a BROKER keystore password handle; alias b1 gives
     * wm.is.admin.messagingConnectionAlias.b1.
     */
    private static final String BROKER_KEYSTORE_PW_HANDLE_PREFIX = "wm.is.admin.messagingConnectionAlias.";
    private static final String UM_TYPE = "UM";
    private static final String BROKER_TYPE = "BROKER";
    private static final String LOCAL_TYPE = "LOCAL";

    /**
     * Method called to get the type.
     *
     * @return String
     */
    public String getType() {

        // Used as the first segment of the property keys built in getTemplateProperties and
        // getAliasTemplate.
        return "messaging";
    }

    public void process(Properties p) throws DynamicVariablesException {

        // Keys are alias names, and each value holds that alias's properties; the names are
        // matched against aliasName in the records.
        Map<String, Properties> messagingProperties = DynamicVariablesHelper.groupProperties(p);

        Set<String> messaging = messagingProperties.keySet();
        File config = new File(Server.getConfDir(), MESSAGING_CONFIG_FILE);

        checkAndRecreateFile(config);

        IData root = loadMessagingConfig(config);
        IDataCursor cursor = root.getCursor();

        // Stays null when the root has no Configuration entry; findMessagingAlias then returns
        // null, and new aliases start from an empty list.
        IData[] aliases = null;

        if (cursor.first(ARRAY_KEY)) {
            aliases = (IData[]) cursor.getValue();
        }

        for (String msg : messaging) {
            IData data = findMessagingAlias(aliases, msg);
            Properties aliasProps = messagingProperties.get(msg);
            // A default value that trims to true, ignoring case, makes this alias the root
            // defaultAlias; " TRUE " qualifies, "yes" does not. The key is then removed so that it
            // is never treated as a record field.
            if (aliasProps.containsKey(DEFAULT_KEY)) {
                String defaultPropertyValue = aliasProps.getProperty(DEFAULT_KEY);
                if (defaultPropertyValue != null && "true".equalsIgnoreCase(defaultPropertyValue.trim())) {
                    setDefaultAlias(cursor, msg);
                    // the properties file can contain the keyword default without other properties so
                    // skip the processing only when there are other properties
                    if (!aliasProps.containsKey(TYPE_KEY)) {
                        // This skip also applies to aliases not yet in the file, so a default-only
                        // entry never creates a record.
                        continue;
                    }
                }
                aliasProps.remove(DEFAULT_KEY);// not needed for remaining processing
            }
            if (data != null) {
                updateExistingAlias(data, messagingProperties, msg);
            } else {
                // createNewAlias returns a new, longer array, so the reference is replaced and
                // later names in this loop search the extended array.
                aliases = createNewAlias(aliases, msg, aliasProps, config);
            }
        }
        // Only replaces an existing Configuration entry; no new key is inserted here.
        if (cursor.first(ARRAY_KEY)) {
            cursor.setValue(aliases);
        }

        cursor.destroy();
        // Write messaging.cnf to local file
        save(root, config);
        
    }

    /**
     * Replaces the root defaultAlias value, or adds the key when it is absent, so the root holds a
     * single default name.
     */
    private void setDefaultAlias(IDataCursor rootCursor, String aliasName) {
        if (rootCursor.first(DEFAULT_ALIAS_KEY)) {
            rootCursor.setValue(aliasName);
        } else {
            rootCursor.insertAfter(DEFAULT_ALIAS_KEY, aliasName);
        }
    }

    /**
     * Writes one property of an existing alias into its record. For BROKER and UM, password goes
     * to the password manager under the alias handle, and user and url map to brokerUser, umUser
     * and um_rname. For BROKER, keystorePassword is stored under the prefix handle only when the
     * record has a password field. Any other key falls through to a field of the same name; if
     * that field is missing, keyStoreAlias or keyAlias is inserted, and anything else is logged as
     * error 22.
     */
    private void processKey(String type, String key, String alias, IDataCursor msgingCursor, Properties aliasProps) throws DynamicVariablesException {
        String resolvedVariable = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(key));
        if (type.equals(BROKER_TYPE)) {
            if (key.equals(PASSWORD_KEY)) {
                if (!msgingCursor.first("brokerPassword")) {
                    msgingCursor.insertAfter("brokerPassword", "*****");
                }
                // Uses the handle stored in the record, or the default broker handle when there is
                // none.
                String handle = getBrokerHandle(msgingCursor);
                setPassword(handle, resolvedVariable);
                return;
            } else if (key.equals(USER_KEY) && msgingCursor.first("brokerUser")) {
                msgingCursor.setValue(resolvedVariable);
                return;
            } else if (key.equals(KEYSTORE_PSW_KEY) && msgingCursor.first(PASSWORD_KEY)) {
                String handle = BROKER_KEYSTORE_PW_HANDLE_PREFIX + alias;
                setPassword(handle, resolvedVariable);
                return;
            }
        } else if (type.equals(UM_TYPE)) {
            if (key.equals(PASSWORD_KEY)) {
                if (!msgingCursor.first("umPassword")) {
                    msgingCursor.insertAfter("umPassword", "*****");
                }
                String handle = getUMPasswordHandle(alias);
                setPassword(handle, resolvedVariable);
                return;
            } else if ((key.equals(USER_KEY) && msgingCursor.first("umUser")) || (key.equals(URL_KEY) && msgingCursor.first("um_rname"))) {
                msgingCursor.setValue(resolvedVariable);
                return;
            }
        }
        
        // Reached for other types such as LOCAL, and for BROKER or UM keys whose target field is
        // missing; for example, user on a BROKER record without brokerUser ends up here.
        if (msgingCursor.first(key)) {
            msgingCursor.setValue(resolvedVariable);
        } else if (key.equals(KEYSTORE_ALIAS) || key.equals(KEY_ALIAS)) {
            msgingCursor.insertAfter(key, resolvedVariable);
        }
        else {
            DynamicVariablesLogger.logError(22, new Object[] { alias, key });
        }
    }

    /**
     * type stays empty when the record has no type key, and every property then takes the generic
     * path in processKey.
     */
    private void updateExistingAlias(IData data, Map<String, Properties> messagingProperties, String alias) throws DynamicVariablesException {
        String type = "";
        IDataCursor msgingCursor = data.getCursor();
        if (msgingCursor.first(TYPE_KEY)) {
            type = (String) msgingCursor.getValue();
        }
        Properties aliasProps = messagingProperties.get(alias);
        Set<Object> keys = aliasProps.keySet();
        for (Object k : keys) {

            String key = (String) k;
            // LOCAL aliases ignore user; their other keys still go through processKey.
            if (key.equals(USER_KEY) && type.equals(LOCAL_TYPE)) {
                continue;
            }

            processKey(type, key, alias, msgingCursor, aliasProps);
        }
        // For Broker type, also update the dispatch configuration
        if (BROKER_TYPE.equals(type)) {
            // processDispatch reads CLIENTPREFIX and the endpoint fields from these same alias
            // properties.
            processDispatch(aliasProps);
        }
        msgingCursor.destroy();
    }

    /**
     * A missing or empty type defaults to UM and is written back into aliasProps for the template
     * substitution. Any type other than UM or BROKER, LOCAL included, fails with message 36.
     */
    private IData[] createNewAlias(IData[] aliases, String alias, Properties aliasProps, File config) throws DynamicVariablesException {

        String aliasType = (String) aliasProps.get(TYPE_KEY);
        if (aliasType == null || "".equals(aliasType)) {
            aliasType = UM_TYPE;
            aliasProps.put(TYPE_KEY, aliasType);
        }

        if (!UM_TYPE.equals(aliasType) && !BROKER_TYPE.equals(aliasType)) {
            throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(36, new Object[] { alias }));
        }

        if (UM_TYPE.equals(aliasType)) {
            return processNewUMAlias(aliases, alias, aliasProps, config);
        } else {
            return processNewBrokerAlias(aliases, alias, aliasProps, config);
        }
    }

    /**
     * Linear search by exact, case-sensitive aliasName. Records without that key are skipped, the
     * first match wins, and its cursor is destroyed before the break.
     */
    private IData findMessagingAlias(IData[] aliases, String name) {
        IData aliasData = null;
        if (aliases == null) {
            return null;
        }

        for (IData alias : aliases) {

            IDataCursor c = alias.getCursor();
            if (c.first(RECORD_KEY)) {
                String aliasName = (String) c.getValue();
                if (aliasName.equals(name)) {
                    aliasData = alias;
                    c.destroy();
                    break;
                }
            }

            c.destroy();
        }

        return aliasData;
    }

    /**
     * Returns the first record whose type is exactly BROKER, or null; the cursor is destroyed on
     * both paths.
     */
    private IData checkBrokerSingleton(List<IData> aliases) {
        return aliases.stream().filter(alias -> {
            IDataCursor aliasCursor = alias.getCursor();
            if (aliasCursor.first(TYPE_KEY)) {
                String typeName = (String) aliasCursor.getValue();
                if (typeName.equals(BROKER_TYPE)) {
                    aliasCursor.destroy();
                    return true;
                }
            }
            aliasCursor.destroy();
            return false;
        }).findFirst().orElse(null);
    }

    /**
     * Only one BROKER alias may exist: if the file already has one, message 37 is thrown before
     * anything is written. After the template is filled, user is renamed to brokerUser and both
     * passwords are stored by handle and removed. This keeps processValues from looking for
     * password or user fields of those names, or logging them as unknown.
     */
    private IData[] processNewBrokerAlias(IData[] aliases, String aliasName, Properties aliasProps, File config)
            throws DynamicVariablesException {

        // read corresponding template
        DynamicVariablesConfig varConfig = new DynamicVariablesConfig(config);
        varConfig.setTemplateFileName("Messaging_Broker_Template.xml");
        varConfig.setArrayKey(ARRAY_KEY);
        IData templateData = getTemplateRecordData(varConfig);

        // construct array to write back to cnf file
        List<IData> arrayData = new ArrayList<>();
        if (aliases != null) {
            // if file has some data then validate for singleton
            arrayData = Arrays.stream(aliases).collect(Collectors.toList());
            // if BROKER exists then throw the exception. Otherwise process it further
            if (checkBrokerSingleton(arrayData) != null) {
                throw new DynamicVariablesException(DynamicVariablesHelper.getMessage(37, new Object[] { aliasName }));
            }
        }

        // substitute required values from properties
        aliasProps.put(RECORD_KEY, aliasName);
        // aliasName was added to aliasProps just above, so processValues later also writes it into
        // the record's aliasName field if the template has one.
        IData resultData = DynamicVariablesHelper.substituteRequiredValues(templateData, aliasProps);

        IDataCursor dataCursor = resultData.getCursor();

        // Set the username in 'brokerUser'. Remove 'user' entry from aliasProps
        if (aliasProps.getProperty(USER_KEY) != null) {
            aliasProps.put("brokerUser", DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(USER_KEY)));
            aliasProps.remove(USER_KEY);
        }

        if (aliasProps.getProperty(PASSWORD_KEY) != null) {
            // The password is stored, and the default handle name written into the record, only
            // when the template has a handle field; the password key is removed in either case.
            if (dataCursor.first(BROKER_PSW_HANDLE_KEY)) {
                String handle = DEFAULT_BROKER_PSW_HANDLE;
                setPassword(handle, DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(PASSWORD_KEY)));
                dataCursor.setValue(handle);
            }
            aliasProps.remove(PASSWORD_KEY);
        }
        
        if (aliasProps.getProperty(KEYSTORE_PSW_KEY) != null) {
            String handle = BROKER_KEYSTORE_PW_HANDLE_PREFIX + aliasName;
            setPassword(handle, DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(KEYSTORE_PSW_KEY)));
            aliasProps.remove(KEYSTORE_PSW_KEY);
        }

        dataCursor.destroy();
        processValues(resultData, aliasProps);
        // brokerUser is still in aliasProps at this point, so getAuthType picks basic unless
        // certfile is present.
        processDispatch(aliasProps);
        arrayData.add(resultData);

        // The result holds the existing records followed by the new one.
        return arrayData.toArray(new IData[0]);
    }

    /**
     * Seeds dispatch.cnf with the unmodified dispatch template so that processDispatch has a file
     * to read.
     */
    private void createEmptyDispatch(File dispatchFile) throws DynamicVariablesException {
        IData templateData = getIDataTemplate("Messaging_Dispatch_Template.xml");
        save(templateData, dispatchFile);
    }

    /**
     * Walks TRANSPORTPROPERTIES, BROKERTRANSPORTFACTORY, ENDPOINTS and DEFAULT_ENDPOINT in both
     * the stored file and a fresh template copy. CLIENTPREFIX is set in the stored factory. The
     * stored default endpoint is replaced by the template's one once it has been filled from the
     * properties, stripped of leftover placeholders, and given clientAuth and default broker
     * clients. An IOException from reading is wrapped in DynamicVariablesException.
     */
    private void processDispatch(Properties aliasProps) throws DynamicVariablesException {
        File dispatchFile = new File(Server.getConfDir(), DISPATCH_CONFIG_FILE);

        if (!dispatchFile.exists()) {
            createEmptyDispatch(dispatchFile);
        }

        IDataXMLCoder coder = new IDataXMLCoder();
        try {
            IData dispatchConfig = coder.readFromFile(dispatchFile);
            IData dispatchTemplateData = getIDataTemplate("Messaging_Dispatch_Template.xml");

            IDataCursor dispatchTemplateCursor = dispatchTemplateData.getCursor();
            IDataCursor configCursor = dispatchConfig.getCursor();

            dispatchTemplateCursor.first("TRANSPORTPROPERTIES");
            configCursor.first("TRANSPORTPROPERTIES");

            IData transportTemplateProperties = (IData) dispatchTemplateCursor.getValue();
            IData transportPropertiesConfig = (IData) configCursor.getValue();

            IDataCursor transportTemplateCursor = transportTemplateProperties.getCursor();
            IDataCursor transportCursorOriginal = transportPropertiesConfig.getCursor();

            transportTemplateCursor.first("BROKERTRANSPORTFACTORY");
            transportCursorOriginal.first("BROKERTRANSPORTFACTORY");

            IData brokerTemplateFactory = (IData) transportTemplateCursor.getValue();
            IData brokerFactoryOriginal = (IData) transportCursorOriginal.getValue();

            IDataCursor brokerTemplateFactoryCursor = brokerTemplateFactory.getCursor();
            IDataCursor brokerFactoryCursorOriginal = brokerFactoryOriginal.getCursor();

            brokerFactoryCursorOriginal.first("CLIENTPREFIX");
            brokerFactoryCursorOriginal.setValue(DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty("CLIENTPREFIX")));

            brokerTemplateFactoryCursor.first("ENDPOINTS");
            brokerFactoryCursorOriginal.first("ENDPOINTS");

            IData endpointsTemplate = (IData) brokerTemplateFactoryCursor.getValue();
            IData endpointsOriginal = (IData) brokerFactoryCursorOriginal.getValue();

            IDataCursor endpointsTemplateCursor = endpointsTemplate.getCursor();
            IDataCursor endpointsCursorOriginal = endpointsOriginal.getCursor();

            endpointsTemplateCursor.first("DEFAULT_ENDPOINT");
            endpointsCursorOriginal.first("DEFAULT_ENDPOINT");

            IData defaultEndpointTemplate = (IData) endpointsTemplateCursor.getValue();
            processValues(defaultEndpointTemplate, aliasProps);
            // Runs after processValues, so only placeholders that no property replaced are
            // cleared.
            setEmptyValues(defaultEndpointTemplate);
            IDataCursor defaultEndpointCursor = defaultEndpointTemplate.getCursor();
            defaultEndpointCursor.first("clientAuth");
            defaultEndpointCursor.setValue(getAuthType(aliasProps));
            defaultEndpointCursor.first("CLIENTS");
            defaultEndpointCursor.setValue(Configurator.createDefaultBrokerClients());
            // The filled template object replaces the stored DEFAULT_ENDPOINT, so stored endpoint
            // fields that the template lacks are dropped.
            endpointsCursorOriginal.setValue(defaultEndpointTemplate);
            save(dispatchConfig, dispatchFile);
        }

        catch (IOException e) {

            throw new DynamicVariablesException(e);
        }
    }

    /**
     * certfile takes precedence: ssl if present, else basic when user or brokerUser is present,
     * else none. Only the presence of a key counts, not its value.
     */
    private String getAuthType(Properties aliasProps) {

        String type = "none";

        if (aliasProps.containsKey("certfile")) {
            type = "ssl";
        } else if (aliasProps.containsKey("user") || aliasProps.containsKey("brokerUser")) {
            type = "basic";
        }
        return type;
    }

    /**
     * Appends a UM record built from the UM template, with no limit on how many UM aliases exist.
     * user is renamed to umUser and url is written straight into um_rname. The password is stored
     * under the alias's UM handle, leaving ***** in umPassword. All three keys are removed from
     * aliasProps, whether or not they were set, before processValues copies the rest.
     */
    private IData[] processNewUMAlias(IData[] aliases, String aliasName, Properties aliasProps, File config)
            throws DynamicVariablesException {

        // read corresponding template
        DynamicVariablesConfig varConfig = new DynamicVariablesConfig(config);
        varConfig.setTemplateFileName("Messaging_UM_Template.xml");
        varConfig.setArrayKey(ARRAY_KEY);
        IData templateData = getTemplateRecordData(varConfig);

        // construct array to write back to cnf file
        List<IData> arrayData = aliases == null ? new ArrayList<>() : Arrays.stream(aliases).collect(Collectors.toList());

        // substitute required values from properties
        aliasProps.put(RECORD_KEY, aliasName);
        IData resultData = DynamicVariablesHelper.substituteRequiredValues(templateData, aliasProps);

        String userName = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(USER_KEY));
        if (userName != null) {
            aliasProps.put("umUser", userName);
        }
        aliasProps.remove(USER_KEY);

        IDataCursor dataCursor = resultData.getCursor();
        if (dataCursor.first("umPassword")) {
            String password = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(PASSWORD_KEY));
            if (password != null) {
                String handle = getUMPasswordHandle(aliasName);
                setPassword(handle, password);
                dataCursor.setValue("*****");
            }
        }
        aliasProps.remove(PASSWORD_KEY);

        String url = DynamicVariablesHelper.replaceDynamicVariable(aliasProps.getProperty(URL_KEY));
        if (dataCursor.first("um_rname")) {
            dataCursor.setValue(url);
        }
        aliasProps.remove(URL_KEY);

        processValues(resultData, aliasProps);
        arrayData.add(resultData);

        return arrayData.toArray(new IData[0]);
    }

    /**
     * Processes all the remaining properties in the {@link Properties}.
     * 
     * @param resultData
     * @param aliasProps
     */
    private void processValues(IData resultData, Properties aliasProps) {
        // Each remaining property is resolved and copied into the field of the same name. A key
        // with no matching field is logged as error 22 with the alias name and the key, and no
        // field is added.
        IDataCursor dataCursor = resultData.getCursor();
        for (Object keyObject : aliasProps.keySet()) {
            String key = (String) keyObject;
            if (dataCursor.first(key)) {
                dataCursor.setValue(DynamicVariablesHelper.replaceDynamicVariable((String) aliasProps.get(key)));
            } else {
                DynamicVariablesLogger.logError(22, new Object[] { aliasProps.get(RECORD_KEY), key });
            }
        }
        dataCursor.destroy();
    }

    /**
     * Only top-level String values are checked. A value that starts and ends with %, such as %X%
     * or a lone %, becomes empty; nested IData values are not visited.
     */
    private void setEmptyValues(IData resultData) {
        IDataCursor dataCursor = resultData.getCursor();
        while (dataCursor.next()) {
            if (dataCursor.getValue() instanceof String) {
                String value = (String) dataCursor.getValue();
                if (value.startsWith("%") && value.endsWith("%")) {
                    dataCursor.setValue("");
                }
            }
        }
        dataCursor.destroy();
    }

    /**
     * Get UM password handle of provided alias name
     * @param alias name of alias
     * @return password handle of given alias
     */
    private String getUMPasswordHandle(String alias) {
        return UMClientAuthSettings.constructPasswordHandle(alias);
    }
    // passwords are stored through their handles, so there are no password fields to encrypt here

    @Override
	protected Properties getPasswordFields(){
    	return new Properties();
    }
    /**
     * A missing handle key and a null handle value both fall back to the default broker handle.
     */
    private String getBrokerHandle(IDataCursor cursor) {
        String handle = null;
        if (cursor.first(BROKER_PSW_HANDLE_KEY)) {
            handle = (String) cursor.getValue();
        }
        if (handle == null) {
            handle = DEFAULT_BROKER_PSW_HANDLE;
        }
        return handle;
    }

    /**
     * Sets a password to handle
     * @param handle
     * @param password
     * @throws DynamicVariablesException
     */
    private void setPassword(String handle, String password) throws DynamicVariablesException {

        // Encrypted values are decrypted first so the password manager receives plain text. Any
        // failure, including one from the password manager, is rethrown as
        // DynamicVariablesException.
        String pswd = DynamicVariablesHelper.replaceDynamicVariable(password);
        try {
            if (DynamicVariablesEncryptor.instance().isEncrypted(pswd)) {
                pswd = DynamicVariablesEncryptor.instance().decryptData(pswd);
            }
            dynamicVariablesEncryptor.updatePasswordInPassMan(handle, pswd);
    
        } catch (Exception e) {
            throw new DynamicVariablesException(e);
        }
    }

    /**
     * Method called to get the template properties.
     *
     * @return Properties
     */
    public Properties getTemplateProperties() {
        // Builds properties from the current file: messaging.<alias>.type for each non-LOCAL
        // record and messaging.<alias>.default=true for the root defaultAlias. For example, alias
        // um1 of type UM gives messaging.um1.type=UM. Errors are logged as 9999, and whatever was
        // collected before the error is returned.
        Properties prop = new Properties();

        try {
            File config = new File(Server.getConfDir(), MESSAGING_CONFIG_FILE);
            IData data = loadMessagingConfig(config);

            IData[] aliases = null;
            IDataCursor cursor = data.getCursor();

            if (cursor.first(ARRAY_KEY)) {
                aliases = (IData[]) cursor.getValue();
            }

            if (aliases != null) {
                for (IData alias : aliases) {

                    getAliasTemplate(alias, prop);

                }
            }

            if(cursor.first(DEFAULT_ALIAS_KEY)){
                String defaultAlias = (String) cursor.getValue();
                prop.put(getType()+"."+defaultAlias+"."+DEFAULT_KEY, Boolean.toString(true));
            }

            cursor.destroy();
        }

        catch (Exception e) {
            DynamicVariablesLogger.logError(9999, e);
        }
        return prop;
    }

    /**
     * Records without aliasName add nothing; a null type is written as an empty string.
     */
    private void getAliasTemplate(IData alias, Properties prop) {

        IDataCursor aliasCursor = alias.getCursor();

        String key = getType();

        if (aliasCursor.first(RECORD_KEY)) {
            key = key + "." + aliasCursor.getValue();
            String propKey = key + ".";
            if (aliasCursor.first(TYPE_KEY)) {
                String type = (String) aliasCursor.getValue();
                if(!LOCAL_TYPE.equals(type))//only for UM and BROKER types
                    prop.put(propKey + TYPE_KEY, type == null ? "" : type);
            }
            aliasCursor.destroy();
        }

    }

    /**
     * Maps record field names to the property names users supply, e.g. umPassword to password. The
     * record's own password field maps to keystorePassword, matching how processKey handles
     * keystorePassword on BROKER records.
     */
    public Map<String, String> getTemplatePropertyMappings() {
        Map<String, String> propertyMap = new HashMap<String, String>();
        propertyMap.put("brokerUser", USER_KEY);
        propertyMap.put("brokerPassword", PASSWORD_KEY);
        propertyMap.put(PASSWORD_KEY, KEYSTORE_PSW_KEY);
        propertyMap.put("umPassword", PASSWORD_KEY);
        propertyMap.put("umUser", USER_KEY);
        propertyMap.put("um_rname", "url");
        return propertyMap;
    }

    /**
     * Any read or parse failure is wrapped in DynamicVariablesException, so process stops before
     * any alias is handled.
     */
    private IData loadMessagingConfig(File root) throws DynamicVariablesException {
        IDataXMLCoder coder = new IDataXMLCoder();
        try {

            IData data = coder.readFromFile(root);
            return data;
        } catch (Exception ex) {
            throw new DynamicVariablesException(ex);
        }
    }

	/**
	 * A file written here holds only Configuration, with a null value. process then finds the key
	 * but a null array, so new aliases start from an empty list and are stored back under that
	 * key.
	 */
	protected void createEmptyConfig(File cfgFile) throws DynamicVariablesException {
		IData data = IDataFactory.create();
        IDataCursor arrayCursor = data.getCursor();
        arrayCursor.insertAfter(ARRAY_KEY, null);
        save(data, cfgFile);
	}
}
