package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesConfigException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptionException;
import com.talrero.is.dynamicvariables.DynamicVariablesEncryptor;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.impl.BaseProperty;
import com.talrero.is.dynamicvariables.assets.impl.BooleanProperty;
import com.talrero.is.dynamicvariables.assets.impl.IntegerProperty;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAsset;
import com.talrero.is.dynamicvariables.assets.impl.SimpleAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.impl.StringProperty;
import com.talrero.is.dynamicvariables.assets.impl.StringValueOption;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.EndpointReference;
import com.wm.lang.websvc.ReliableMessagingConfiguration;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.util.ServerException;
import com.wm.util.ValidationException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

/**
 * Helper class for DynamicVariables Web-Services Processor
 */
public class WSEndpointsProcessingHelper {

    //region Attributes
    private final WSEndpointsDynamicVariablesProcessor processor;

    //endregion Attributes

    //region Constructors
    protected WSEndpointsProcessingHelper(WSEndpointsDynamicVariablesProcessor processor) {
        this.processor = processor;
    }
    //endregion Constructors

    //region Methods
    /**
     * Finds Web-Services Endpoints matching the content passed as an <i>assetKey</i>, using the key fields as filters.
     *
     * @param assetKey     The content which identifies the Web-Services Endpoint by its Alias Name
     * @param aliasType    Asset Alias Type
     * @param transportType Asset Transport Information Type
     * @return a List of Alias Endpoints matching the content passed as an <i>assetKey</i>, using the key fields as filters.
     */
    protected List<WSEndpoint> findWsAssetByID(String assetKey, WSEndpoint.WSEndpointAliasType aliasType, WSEndpoint.TransportInfo.TransportType transportType) {
        // The search runs over every alias and transport type unless a filter is given. A null
        // aliasType or transportType means that dimension is not filtered.
        ArrayList<WSEndpoint> endpoints = new ArrayList<>();
        //Get the Web Services Endpoints configured on the Integration Server as assets, reading the Alias EndPoint names.
        for(WSEndpoint.WSEndpointAliasType endpointAliasType : WSEndpoint.WSEndpointAliasType.values()) {
            if(Objects.nonNull(aliasType) && !endpointAliasType.equals(aliasType)){
                continue;
            }

            for(WSEndpoint.TransportInfo.TransportType info : WSEndpoint.TransportInfo.TransportType.values()){
                if(Objects.nonNull(transportType) && !info.equals(transportType)){
                    continue;
                }

                WSEndpoint[] wsEndpoints = WSEndpointManager.current().listEndpoints(endpointAliasType, info);
                for(WSEndpoint ep: wsEndpoints){
                    // Alias names are matched ignoring case, so the same name under several alias
                    // or transport types can yield more than one endpoint.
                    if(ep.getAliasName().equalsIgnoreCase(assetKey)){
                        endpoints.add(ep);
                    }

                }
            }
        }
        return endpoints;
    }

    /**
     * Describe the Transport Information properties.
     *
     * @param simpleAsset the simple asset instance
     * @param wsEndpoint the WS Endpoint instance
     * @param assetTypeProperty the asset type property instance
     * @param transportTypeProperty the transport type property instance
     * @throws DynamicVariablesConfigException custom exception
     */
    void describeTransportInfo(SimpleAsset simpleAsset, WSEndpoint wsEndpoint,
                               StringProperty assetTypeProperty, StringProperty transportTypeProperty)
            throws DynamicVariablesConfigException {
        //Transport Info group
        WSEndpointsDynamicVariablesProcessor.WSKeyStore grpType = WSEndpointsDynamicVariablesProcessor.WSKeyStore.transportGroup(wsEndpoint.getTransportInfo());
        SimpleAssetPropertyGroup transportGroup = new SimpleAssetPropertyGroup(grpType.displayName, grpType.displayName);
        simpleAsset.addPropertyGroup(transportGroup);

        //Get the configured information
        WSEndpoint.TransportInfo transportInfo = wsEndpoint.getTransportInfo();

        // Display current values
        IDataMap.of(transportInfo.getAsData(wsEndpoint.getAliasType()))
                .forEach((k, v) -> prepareAssetProperties(transportGroup, wsEndpoint, k, v,
                        "transportInfo", assetTypeProperty, transportTypeProperty));

        //Adds transport groups "Password" empty string.
        boolean emptyPassValue = transportGroup.getProperties()
                .stream().filter(e -> e.getName().equalsIgnoreCase("password"))
                .findFirst().isEmpty();
        if(emptyPassValue){
            String key = wsVariablesKeyFormat(wsEndpoint, "transportInfo",
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.iDataKey);
            transportGroup.addProperty(createStringProperty(WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.iDataKey,
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.displayName,
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.required,
                    true, key));
        }

        //add possible values for "authType"
        transportGroup.getProperties().stream()
                .filter(e -> e.getName().equalsIgnoreCase("authType"))
                .forEach(en -> {
                    // The first option, basic, becomes the default. This overwrites whatever
                    // default prepareAssetProperties set from the current value.
                    String[] authTypes = {"basic", "digest", "NTLM", "kerberos"};
                    Arrays.stream(authTypes).forEach(auth -> ((StringProperty)en).addPossibleValue(new StringValueOption(auth, auth)));
                    ((StringProperty)en).setDefaultValue(authTypes[0]);
                });

    }

    /**
     * Describe the Message Information properties.
     *
     * @param simpleAsset the simple asset instance
     * @param wsEndpoint the WS Endpoint instance
     * @param assetTypeProperty the asset type property instance
     * @param transportTypeProperty the transport type property instance
     * @throws DynamicVariablesConfigException custom exception
     */
    protected void describeMessageInfoProperties(SimpleAsset simpleAsset, WSEndpoint wsEndpoint,
            StringProperty assetTypeProperty, StringProperty transportTypeProperty) throws DynamicVariablesConfigException {
        //group "Security Configuration"
        WSEndpointsDynamicVariablesProcessor.WSKeyStore grpType = WSEndpointsDynamicVariablesProcessor.WSKeyStore.GRP_SECURITY;
        SimpleAssetPropertyGroup messageInfoGroup = new SimpleAssetPropertyGroup(grpType.displayName, grpType.displayName);
        simpleAsset.addPropertyGroup(messageInfoGroup);

        // get values
        WSEndpoint.MessageInfo messageInfo = wsEndpoint.getMessageInfo();

        //iterate values
        IDataMap.of(messageInfo.getAsData(wsEndpoint.getAliasType())).entrySet()
                .stream().filter(entry -> !"msgKrbHandle".equalsIgnoreCase(entry.getKey()))
                .forEach(en -> prepareAssetProperties(messageInfoGroup, wsEndpoint, en.getKey(), en.getValue(),
                        "messageInfo", assetTypeProperty, transportTypeProperty));

        //Adds "Password" empty string.
        boolean emptyPassValue = messageInfoGroup.getProperties()
                .stream().filter(e -> e.getName().equalsIgnoreCase("password"))
                .findFirst().isEmpty();
        if(emptyPassValue){
            String key = wsVariablesKeyFormat(wsEndpoint, "messageInfo",
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.iDataKey);
            messageInfoGroup.addProperty(createStringProperty(WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.iDataKey,
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.displayName,
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.password.required,
                    true, key));
        }

        messageInfoGroup.getProperties().stream()
                .filter(e -> e.getName().equalsIgnoreCase("timestampPrecisionInMillis"))
                .forEach(en -> {
                    String[] units = {"milliseconds", "seconds"};
                    Arrays.stream(units).forEach(auth -> ((StringProperty)en).addPossibleValue(new StringValueOption(auth, auth)));
                });

        messageInfoGroup.getProperties().forEach(prop -> {
            if (prop.getName().equals("timestampTimeToLive") ||
                    prop.getName().equals("timestampMaximumSkew") ||
                    prop.getName().equals("usernameTokenTTL") ||
                    prop.getName().equals("usernameTokenFutureTTL")) {
                ((BaseProperty<?>)prop).setUnitOfMeasurement("seconds");
            }
        });
    }

    /**
     * Describe the Message Addressing Endpoints properties.
     *
     * @param simpleAsset the simple asset instance
     * @param wsEndpoint the WS Endpoint instance
     * @param assetTypeProperty the asset type property instance
     * @param transportTypeProperty the transport type property instance
     */
    protected void describeMessageAddressingEndpoints(SimpleAsset simpleAsset, WSEndpoint wsEndpoint,
                                                      StringProperty assetTypeProperty, StringProperty transportTypeProperty) {
        //group "Message Addressing Endpoints Configuration"
        WSEndpointsDynamicVariablesProcessor.WSKeyStore grpType = WSEndpointsDynamicVariablesProcessor.WSKeyStore.GRP_MSG_ADDRESSING;
        SimpleAssetPropertyGroup msgAddressGroup = new SimpleAssetPropertyGroup(grpType.displayName, grpType.displayName);
        simpleAsset.addPropertyGroup(msgAddressGroup);

        //get values in message addressing properties
        WSEndpoint.MessageAddressingProperties messageAddressingProperties = wsEndpoint.getMessageAddressingProperties();

        //iterate values
        IDataMap.of(messageAddressingProperties.getAsData(wsEndpoint.getAliasType())).entrySet()
                .stream().filter(entry -> "mustUnderstand".equalsIgnoreCase(entry.getKey()) || "soapRole".equalsIgnoreCase(entry.getKey()))
                .forEach(en -> prepareAssetProperties(msgAddressGroup, wsEndpoint, en.getKey(), en.getValue(),
                        "messageAddressingProperties", assetTypeProperty, transportTypeProperty));

        describeMessageAddressingEndpoints(msgAddressGroup, wsEndpoint,
                "to",
                WSEndpointsDynamicVariablesProcessor.WSKeyStore.ofUndefinable("to"));
        describeMessageAddressingEndpoints(msgAddressGroup, wsEndpoint,
                "from",
                WSEndpointsDynamicVariablesProcessor.WSKeyStore.ofUndefinable("from"));
        describeMessageAddressingEndpoints(msgAddressGroup, wsEndpoint,
                "replyTo",
                WSEndpointsDynamicVariablesProcessor.WSKeyStore.ofUndefinable("replyTo"));
        describeMessageAddressingEndpoints(msgAddressGroup, wsEndpoint,
                "faultTo",
                WSEndpointsDynamicVariablesProcessor.WSKeyStore.ofUndefinable("faultTo"));

        // Get the responseToMap, mapping each address to its endpoint
        Map<String, WSEndpoint> responseToMap = messageAddressingProperties.getResponseToMap();

        // If responseToMap is not null, iterate through its elements and get each value's Alias and Address
        if (Objects.nonNull(responseToMap)) {
            // Numbering starts at 1 and follows the map's iteration order, so the numbers are not
            // guaranteed to be stable between calls.
            int responseIndex = 0;
            for (Map.Entry<String, WSEndpoint> entry : responseToMap.entrySet()) {
                String address = entry.getKey();
                WSEndpoint endpoint = entry.getValue();
                responseIndex++;

                String propertyName;

                //properties for address
                propertyName = MessageFormat.format("{0}.{1}", WSEndpointsDynamicVariablesProcessor.WSKeyStore.responseToMapAddr.name(), responseIndex);
                // The key is built from the mapped endpoint, not the described one, so its alias
                // and type segments are those of the response endpoint.
                StringProperty responseMapAddr = createStringProperty(endpoint, "messageAddressingProperties",
                        propertyName, MessageFormat.format("{0}.{1}", WSEndpointsDynamicVariablesProcessor.WSKeyStore.responseToMapAddr.displayName, responseIndex),
                        WSEndpointsDynamicVariablesProcessor.WSKeyStore.responseToMapAddr.required, false);
                responseMapAddr.setDefaultValue(address);
                msgAddressGroup.addProperty(responseMapAddr);

                //properties for alias name
                propertyName = MessageFormat.format("{0}.{1}", WSEndpointsDynamicVariablesProcessor.WSKeyStore.responseToMapAlias.name(), responseIndex);
                StringProperty responseMapAlias = createStringProperty(endpoint, "messageAddressingProperties",
                        propertyName, MessageFormat.format("{0}.{1}", WSEndpointsDynamicVariablesProcessor.WSKeyStore.responseToMapAlias.displayName, responseIndex),
                        WSEndpointsDynamicVariablesProcessor.WSKeyStore.responseToMapAlias.required, false);
                responseMapAlias.setDefaultValue(endpoint.getAliasName());
                msgAddressGroup.addProperty(responseMapAlias);
            }
        }
    }

    /**
     * Describe the Message Addressing Endpoints Configuration properties.
     *
     * @param defaultGroup the default group instance
     * @param wsEndpoint the WS Endpoint instance
     * @param name the property name
     * @param displayName the display name
     */
    protected void describeMessageAddressingEndpoints(SimpleAssetPropertyGroup defaultGroup, WSEndpoint wsEndpoint,
                                                      String name, String displayName) {
        String subObjectType = "messageAddressingProperties";
        // The property is created even when the reference is absent, but it is added to the group
        // only inside the matching branch when the reference exists.
        StringProperty property = createStringProperty(wsEndpoint,subObjectType,
                name, displayName,
                false, false);
        String keyFormat = wsVariablesKeyFormat(wsEndpoint,subObjectType, name);
        //endpoint references of the message addressing properties
        WSEndpoint.MessageAddressingProperties messageAddressingProperties =  wsEndpoint.getMessageAddressingProperties();
        if ("to".equals(name)) {
            Optional.ofNullable(messageAddressingProperties.getTo())
                    .ifPresent(endpointReference -> describeMessageAddressingEndpoints(defaultGroup,
                                endpointReference, property, keyFormat, "to"));
        }

        if ("from".equals(name)) {
            Optional.ofNullable(messageAddressingProperties.getFrom())
                    .ifPresent(endpointReference -> describeMessageAddressingEndpoints(defaultGroup,
                            endpointReference, property, keyFormat, "from"));
        }

        if ("replyTo".equals(name)) {
            Optional.ofNullable(messageAddressingProperties.getReplyTo())
                    .ifPresent(endpointReference -> describeMessageAddressingEndpoints(defaultGroup,
                            endpointReference, property, keyFormat, "replyTo"));
        }

        if ("faultTo".equals(name)) {
            Optional.ofNullable(messageAddressingProperties.getFaultTo())
                    .ifPresent(endpointReference -> describeMessageAddressingEndpoints(defaultGroup,
                            endpointReference, property, keyFormat, "faultTo"));
        }
    }

    /**
     * Describes the Message Addressing Endpoints configuration properties.
     *
     * @param defaultGroup the default group instance
     * @param endpointReference The EndpointReference instance
     * @param property the Property instance
     * @param keyFormat the key format
     * @param type the Type
     */
    protected void describeMessageAddressingEndpoints(SimpleAssetPropertyGroup defaultGroup,
            EndpointReference endpointReference, StringProperty property, String keyFormat, final String type) {

        // Setting the default and adding the property here means an absent reference yields no
        // address property at all.
        property.setDefaultValue(endpointReference.getAddress());
        defaultGroup.addProperty(property);

        Optional.ofNullable(endpointReference.getReferenceParameters())
                .ifPresent(paramList -> describeMessageAddressingParams(defaultGroup, paramList,
                                "referenceParameters", keyFormat, type));

        Optional.ofNullable(endpointReference.getMetadataList())
                .ifPresent(paramList -> describeMessageAddressingParams(defaultGroup, paramList,
                                "metadata", keyFormat, type));

        Optional.ofNullable(endpointReference.getExtensibleElements())
                .ifPresent(paramList -> describeMessageAddressingParams(defaultGroup, paramList,
                                "extensibleElements", keyFormat, type));

        // Generate the list of attributes
        List<EndpointReference.Attribute> attrs = endpointReference.getAttributes();
        if (attrs != null) {
            attrs.forEach(attr -> {
                String propertyName;
                String keyFormatN;
                StringProperty stringProperty;

                //properties for namespace name
                propertyName = "namespaceName";
                // Every attribute produces the same three keys (...attributes.namespaceName and so
                // on), so with several attributes the later ones repeat the earlier keys.
                keyFormatN = MessageFormat.format("{0}.{1}.{2}", keyFormat, "attributes", propertyName);
                stringProperty = createStringProperty(propertyName, propertyName, false, false, keyFormatN);
                stringProperty.setDefaultValue(attr.getNamespaceName());
                defaultGroup.addProperty(stringProperty);

                //properties for local name
                propertyName = "localName";
                keyFormatN = MessageFormat.format("{0}.{1}.{2}", keyFormat, "attributes", propertyName);
                stringProperty = createStringProperty(propertyName, propertyName, false, false, keyFormatN);
                stringProperty.setDefaultValue(attr.getLocalName());
                defaultGroup.addProperty(stringProperty);

                //properties for value
                propertyName = "value";
                keyFormatN = MessageFormat.format("{0}.{1}.{2}", keyFormat, "attributes", propertyName);
                stringProperty = createStringProperty(propertyName, propertyName, false, false, keyFormatN);
                stringProperty.setDefaultValue(attr.getValue());
                defaultGroup.addProperty(stringProperty);
            });
        }
    }

    /**
     * Describes the message addressing parameters.
     *
     * @param defaultGroup the default group instance
     * @param paramList the list of params
     * @param propertyName the property name
     * @param keyFormat the key format
     * @param type the Type
     */
    protected void describeMessageAddressingParams(SimpleAssetPropertyGroup defaultGroup, List<String> paramList,
            String propertyName, String keyFormat, final String type) {
        paramList.forEach(param -> {
            // indexOf returns the first match, so duplicate parameter values share an index and
            // therefore share a key.
            int index = paramList.indexOf(param);
            String displayName = MessageFormat.format("{0}.{1}-{2}",
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.ofUndefinable(type),
                    WSEndpointsDynamicVariablesProcessor.WSKeyStore.ofUndefinable(propertyName), index);
            String propertyNameN = MessageFormat.format("{0}.{1}", propertyName, index);
            String keyFormatN = MessageFormat.format("{0}.{1}", keyFormat, propertyNameN);
            // The key is passed first, matching the order used by createStringProperty(name,
            // displayName, isRequired, isSecret, key).
            StringProperty propertyN = new StringProperty(keyFormatN, propertyNameN, displayName,false, false);
            defaultGroup.addProperty(propertyN);
            propertyN.setDefaultValue(param);
        });
    }

    /**
     * Describe reliable messaging configuration.
     *
     * @param simpleAsset the simple asset instance
     * @param wsEndpoint the WS Endpoint instance
     * @param assetTypeProperty the asset type property
     * @param transportTypeProperty the transport type property
     */
    protected void describeReliableMessagingConfiguration(SimpleAsset simpleAsset, WSEndpoint wsEndpoint,
                                                          StringProperty assetTypeProperty, StringProperty transportTypeProperty) {
        //group "Reliable Messaging Configuration"
        WSEndpointsDynamicVariablesProcessor.WSKeyStore grpType = WSEndpointsDynamicVariablesProcessor.WSKeyStore.GRP_RELIABLE;
        SimpleAssetPropertyGroup reliableGroup = new SimpleAssetPropertyGroup(grpType.displayName, grpType.displayName);
        simpleAsset.addPropertyGroup(reliableGroup);

        //get values in ReliableMessaging Configuration
        ReliableMessagingConfiguration reliableMessagingConfiguration = wsEndpoint.getReliableMessagingConfiguration();

        //iterate values
        IDataMap.of(reliableMessagingConfiguration.getIData())
                .forEach((k, v) -> prepareAssetProperties(reliableGroup, wsEndpoint, k, v,
                        "reliableMessagingProperties", assetTypeProperty, transportTypeProperty));


        reliableGroup.getProperties().stream()
                .filter(e -> e.getName().equalsIgnoreCase("storageType"))
                .forEach(en -> {
                    // The options are built from the storage-type enum names, so they follow that
                    // enum.
                    String[] units = Arrays.stream(ReliableMessagingConfiguration.STORAGE_TYPE.values())
                            .map(Enum::name)
                            .toList().toArray(new String[0]);
                    Arrays.stream(units).forEach(auth -> ((StringProperty)en).addPossibleValue(new StringValueOption(auth, auth)));
                });

        String[] measureUnits = {"seconds",
                "minutes",
                "hours",
                "days"};
        reliableGroup.getProperties().stream()
                .filter(e -> e.getName().equalsIgnoreCase("inactivityTimeoutMeasure") ||
                        e.getName().equalsIgnoreCase("sequenceRemovalTimeoutMeasure"))
                .forEach(en -> Arrays.stream(measureUnits).forEach(auth -> ((StringProperty)en).addPossibleValue(new StringValueOption(auth, auth))));

        reliableGroup.getProperties().stream()
                .filter(e -> e.getName().equalsIgnoreCase("retransmissionInterval") || e.getName().equalsIgnoreCase("acknowledgementInterval"))
                .forEach(prop -> ((BaseProperty<?>)prop).setUnitOfMeasurement("milliseconds"));
    }



    /**
     * Helper method to prepare asset property.
     *
     * @param defaultGroup the default group instance
     * @param wsEndpoint the WS Endpoint instance
     * @param k the key
     * @param v the value
     * @param type the Type
     * @param assetTypeProperty the asset type property
     * @param transportTypeProperty the transport type property
     */
    protected void prepareAssetProperties(SimpleAssetPropertyGroup defaultGroup, WSEndpoint wsEndpoint,
            String k, Object v, String type, StringProperty assetTypeProperty, StringProperty transportTypeProperty) {
        // Password values are never put in as a default, so the secret is not exposed as the shown
        // value.
        boolean isSecret = k.equalsIgnoreCase("password");
        WSEndpointsDynamicVariablesProcessor.WSKeyStore uiItem = WSEndpointsDynamicVariablesProcessor.WSKeyStore.of(k);
        Object o = null;
        // Only String, Boolean and Integer produce a property. A nested IData is flattened by
        // recursing with the same type. Anything else is skipped.
        if(v instanceof String vStr){
            StringProperty stringProperty = createStringProperty(wsEndpoint, type,
                    k, uiItem.displayName, uiItem.required,
                    isSecret);
            if(!isSecret) {
                stringProperty.setDefaultValue(vStr);
            }
            o = stringProperty;
        }
        if(v instanceof Boolean vBool){
            // The Boolean and Integer creators already add the property to the group, and it is
            // added a second time at the end of this method.
            BooleanProperty booleanProperty = createBooleanProperty(wsEndpoint, defaultGroup, type,
                    k, uiItem.displayName,
                    uiItem.required, isSecret);
            booleanProperty.setDefaultValue(vBool);
            o = booleanProperty;
        }
        if(v instanceof Integer vInt){
            IntegerProperty integerProperty = createIntegerProperty(wsEndpoint, defaultGroup, type,
                    k, uiItem.displayName,
                    uiItem.required, isSecret);
            integerProperty.setDefaultValue(vInt);
            o = integerProperty;
        }
        if(v instanceof IData iData){
            IDataMap.of(iData).forEach((k1, v1) -> prepareAssetProperties(defaultGroup, wsEndpoint, k1, v1, type,
                    assetTypeProperty, transportTypeProperty));
        }
        if (o == null){
            return;
        }

        // Visibility depends on rules keyed by group type and then property name. An aliasType
        // rule is tied to the asset-type property; any other rule is tied to the transport-type
        // property.
        if (visibilityRules.containsKey(type)){
            Map<String, Map<String, List<String>>> applicableRules = visibilityRules.get(type);
            if (applicableRules.containsKey(k)) {
                Map<String, List<String>> propertyRules = applicableRules.get(k);
                for (Map.Entry<String, List<String>> entry : propertyRules.entrySet()){
                    if ("aliasType".equals(entry.getKey())){
                        ((BaseProperty<?>)o).addConditionalVisibility(assetTypeProperty.getPropertyKey(), entry.getValue());
                    }
                    else{
                        ((BaseProperty<?>)o).addConditionalVisibility(transportTypeProperty.getPropertyKey(), entry.getValue());
                    }
                }
            }
        }

        defaultGroup.addProperty((IAssetProperty)o);
    }

    /**
     * Helper method to create a string property.
     *
     * @param wsEndpoint the WS Endpoint instance
     * @param infoType the Info Type
     * @param name the name
     * @param displayName the display name
     * @param isRequired the is required property
     * @param isSecret the is secret property
     * @param options the options
     * @return an instance of StringProperty
     */
    protected StringProperty createStringProperty(WSEndpoint wsEndpoint, String infoType, String name,
                                                  String displayName, boolean isRequired, boolean isSecret, String... options){
        StringProperty property = createStringProperty(wsEndpoint, infoType, name, displayName,
                isRequired, isSecret);
        Arrays.stream(options).forEach(opt -> property.addPossibleValue(new StringValueOption(opt, opt)));
        return property;
    }

    /**
     * Helper method to create a string property.
     *
     * @param wsEndpoint the WS Endpoint instance
     * @param infoType the Info Type
     * @param name the name
     * @param displayName the display name
     * @param isRequired the is required property
     * @param isSecret the is secret property
     * @return an instance of StringProperty
     */
    protected StringProperty createStringProperty(WSEndpoint wsEndpoint, String infoType, String name,
                                                  String displayName, boolean isRequired, boolean isSecret){
        String key = wsVariablesKeyFormat(wsEndpoint, infoType, name);
        return createStringProperty(name, displayName, isRequired, isSecret, key);
    }

    /**
     * Helper method to create a string property.
     *
     * @param name the name
     * @param displayName the display name
     * @param isRequired the is required property
     * @param isSecret the is secret property
     * @param key the key property
     * @return an instance of StringProperty
     */
    protected StringProperty createStringProperty(String name, String displayName, boolean isRequired,
                                                  boolean isSecret, String key){
        StringProperty property = new StringProperty(key, name, displayName, isRequired, isSecret);
        return property;
    }

    /**
     * Helper method to create an integer property.
     *
     * @param wsEndpoint the WS Endpoint instance
     * @param defaultGroup the default group instance
     * @param infoType the Info Type
     * @param name the name
     * @param displayName the display name
     * @param isRequired the is required property
     * @param isSecret the is secret property
     * @return an instance of IntegerProperty
     */
    protected IntegerProperty createIntegerProperty(WSEndpoint wsEndpoint, SimpleAssetPropertyGroup defaultGroup,
                                                    String infoType, String name, String displayName,
                                                    boolean isRequired, boolean isSecret){
        String key = wsVariablesKeyFormat(wsEndpoint, infoType, name);
        IntegerProperty property = new IntegerProperty(key, name, displayName, isRequired, isSecret);
        defaultGroup.addProperty(property);
        return property;
    }

    /**
     * Helper method to create a boolean property.
     *
     * @param wsEndpoint the WS Endpoint instance
     * @param defaultGroup the default group instance
     * @param infoType the Info Type
     * @param name the name
     * @param displayName the display name
     * @param isRequired the is required property
     * @param isSecret the is secret property
     * @return an instance of BooleanProperty
     */
    protected BooleanProperty createBooleanProperty(WSEndpoint wsEndpoint, SimpleAssetPropertyGroup defaultGroup,
                                                    String infoType, String name, String displayName,
                                                    boolean isRequired, boolean isSecret){
        String key = wsVariablesKeyFormat(wsEndpoint, infoType, name);
        BooleanProperty property = new BooleanProperty(key, name, displayName, isRequired, isSecret);
        defaultGroup.addProperty(property);
        return property;
    }

    /**
     * Helper method to produce the Asset Property Key.
     *
     * @param wsEndpoint the WS Endpoint instance
     * @param infoType the Info Type
     * @param key the key property
     * @return key formatted string
     */
    protected String wsVariablesKeyFormat(WSEndpoint wsEndpoint, String infoType, String key){
        String infoTypeFormat = "{0}.{1}.{2}.{3}";
        // A null infoType or key leaves its placeholder out. MessageFormat ignores the extra
        // arguments, e.g. "proc.consumer.HTTP.myAlias.transportInfo.host".
        if(Objects.nonNull(infoType)) {
            infoTypeFormat = infoTypeFormat.concat(".{4}");
        }
        if(Objects.nonNull(key)){
            infoTypeFormat = infoTypeFormat.concat(".{5}");
        }

        //format: getName.aliasType.transportInfo.aliasName.infoType.key
        return MessageFormat.format(infoTypeFormat,
                this.processor.getProcessorInfo().getName(),
                wsEndpoint.getAliasType().name().toLowerCase(),
                wsEndpoint.getTransportInfo().getTransportType().name(),
                wsEndpoint.getAliasName(),
                infoType, key
        );
    }

    /**
     * Helper method to create an endpoint.
     *
     * @param assetProperties the map of items to create the Endpoint
     * @param configException the exception thrown when a key does not belong to this processor
     * @return true if created successfully
     * @throws DynamicVariablesConfigException custom exception
     */
    protected boolean createEndpoint(Map<String, String> assetProperties, DynamicVariablesConfigException configException)
            throws DynamicVariablesConfigException {
        // Keys are handled in sorted order so the pipeline is built in the same way on each run.
        // The aliasType put on every pass must match for all keys, because the last one written
        // decides which service is invoked.
        List<String> keys = assetProperties.keySet().stream().sorted().toList();
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCursor = pipeline.getCursor();
        for(String key : keys){
            Map<String, String> segments = parseInputKeySegments(key, configException);
            // valueOf throws IllegalArgumentException for an unknown alias or transport type. That
            // escapes as a runtime exception, not as DynamicVariablesConfigException.
            WSEndpoint.WSEndpointAliasType aliasType = WSEndpoint.WSEndpointAliasType.valueOf(segments.get("aliasType").toUpperCase());
            WSEndpoint.TransportInfo.TransportType transportType = WSEndpoint.TransportInfo.TransportType.valueOf(segments.get("transportInfo").toUpperCase());
            final String objectType = segments.get(KEY_PARSER_OBJECT_TYPE);
            final String objectName = segments.get(KEY_PARSER_OBJECT_NAME);
            final String subObjectName = segments.get(KEY_PARSER_SUB_OBJECT_NAME);
            final String subObjectIndex = segments.get(KEY_PARSER_SUB_OBJECT_INDEX);
            // Written again for every key. The value from the last sorted key is the one kept and
            // read back before the invoke.
            IDataUtil.put(pipelineCursor, "aliasType", aliasType.name());
            IDataUtil.put(pipelineCursor, "alias", segments.get("alias"));
            // A key with no objectType is a top-level property. Only description and executeACL
            // are copied; any other top-level name is dropped silently.
            if (Objects.isNull(objectType)) {
                if ("description".equalsIgnoreCase(objectName)){
                    IDataUtil.put(pipelineCursor, objectName, assetProperties.get(key));
                }
                if ("executeACL".equalsIgnoreCase(objectName)){
                    IDataUtil.put(pipelineCursor, objectName, assetProperties.get(key));
                }
            }
            if("transportInfo".equalsIgnoreCase(objectType)) {
                createTransportPipeline(assetProperties, key, objectName, pipelineCursor, transportType);
            }
            if("messageInfo".equalsIgnoreCase(objectType)) {
                createMessageInfoPipeline(assetProperties, key, objectName, pipelineCursor);
            }
            if("reliableMessagingProperties".equalsIgnoreCase(objectType)) {
                createReliableMessagingPipeline(assetProperties, key, objectName, pipelineCursor);
            }
            if("messageAddressingProperties".equalsIgnoreCase(objectType)) {
                createMessageAddressingPipeline(assetProperties, key, objectName, subObjectName, subObjectIndex, pipelineCursor);
            }
        }

        try {
            String aliasType = IDataUtil.getString(pipelineCursor, "aliasType");
            // Message-addressing aliases are created by a different built-in service than consumer
            // or provider aliases. The choice follows the aliasType left in the pipeline.
            NSName nsName = WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING.name().equals(aliasType) ?
                    NSName.create("wm.server.ws:addMessageAddressingEndpoint") :
                    NSName.create("wm.server.ws:addEndpoint");
            IData outputData = Service.doInvoke(nsName, pipeline);
            // The service's "message" output is only logged. Success is assumed when no exception
            // is raised, so this method returns true or throws.
            DynamicVariablesLogger.logDebug(9999, IDataUtil.getString(outputData.getCursor(), "message"));
        } catch (Exception e) {
            // Any failure to invoke, or an error raised by the service, is wrapped so callers only
            // see the config exception.
            throw new DynamicVariablesConfigException(e);
        }

        return true;
    }

    /**
     * Helper method to create the pipeline for "Transport Info" configuration.
     * @param assetProperties the map of asset properties
     * @param key the key
     * @param objectName the object name
     * @param pipelineCursor the pipeline cursor instance
     * @param transportType the transport type enum
     */
    private void createTransportPipeline(Map<String, String> assetProperties, String key, String objectName,
                                         IDataCursor pipelineCursor, WSEndpoint.TransportInfo.TransportType transportType) {
        IData transportInfoData = IDataUtil.getIData(pipelineCursor, "transportInfo");
        IData kerberosData = IDataFactory.create();
        IDataCursor transportInfoDataCursor;
        // The first transportInfo key seeds the sub-document with transportType and an empty
        // kerberos holder. Later keys reuse the same IData so their values collect into one
        // structure.
        if(Objects.isNull(transportInfoData)) {
            transportInfoData = IDataFactory.create();
            transportInfoDataCursor = transportInfoData.getCursor();
            IDataUtil.put(transportInfoDataCursor, "transportType", transportType.name());
            IDataUtil.put(transportInfoDataCursor, "kerberosSettingsTransport", kerberosData);
            IDataUtil.put(pipelineCursor, "transportInfo", transportInfoData);
        }else {
            transportInfoDataCursor = transportInfoData.getCursor();
            IData krbData = IDataUtil.getIData(transportInfoDataCursor, "kerberosSettingsTransport");
            // An existing transportInfo without a kerberos holder gets the fresh empty one, so
            // kerberos keys always have somewhere to go.
            if ( krbData == null ) {
                IDataUtil.put(transportInfoDataCursor, "kerberosSettingsTransport", kerberosData);
            } else {
                kerberosData = krbData;
            }
        }
        // Kerberos keys (see kerberosKeys) go into the nested kerberosSettingsTransport document,
        // not flat into transportInfo.
        if (!kerberosKeys.contains(objectName)) {
            IDataUtil.put(transportInfoDataCursor, objectName, assetProperties.get(key));
        } else {
            IDataUtil.put(kerberosData.getCursor(), objectName, assetProperties.get(key));
        }

        transportInfoDataCursor.destroy();
    }

    /**
     * Helper method to create the pipeline for "Message Info" configuration.
     * @param assetProperties the list of asset properties
     * @param key the key property
     * @param objectName the object name
     * @param pipelineCursor the pipeline cursor instance
     */
    private void createMessageInfoPipeline(Map<String, String> assetProperties, String key,
                                           String objectName, IDataCursor pipelineCursor) {
        IData messageInfoData = IDataUtil.getIData(pipelineCursor, "messageInfo");
        IData kerberosData = IDataFactory.create();
        IDataCursor messageInfoDataCursor;
        // Same lazy set-up as for transport, but the nested holder is named kerberosSettings and
        // no type field is written.
        if(Objects.isNull(messageInfoData)) {
            messageInfoData = IDataFactory.create();
            messageInfoDataCursor = messageInfoData.getCursor();
            IDataUtil.put(messageInfoDataCursor, "kerberosSettings", kerberosData);
            IDataUtil.put(pipelineCursor, "messageInfo", messageInfoData);
        }else {
            messageInfoDataCursor = messageInfoData.getCursor();
            IData krbData = IDataUtil.getIData(messageInfoDataCursor, "kerberosSettings");
            if ( krbData == null ) {
                IDataUtil.put(messageInfoDataCursor, "kerberosSettings", kerberosData);
            } else {
                kerberosData = krbData;
            }
        }
        // Kerberos keys go into kerberosSettings; all other message-info names go flat into
        // messageInfo.
        if (!kerberosKeys.contains(objectName)){
            IDataUtil.put(messageInfoDataCursor, objectName, assetProperties.get(key));
        }
        else {
            IDataUtil.put(kerberosData.getCursor(), objectName, assetProperties.get(key));
        }
        messageInfoDataCursor.destroy();
    }

    /**
     * Helper method to create the pipeline for "MessageAddressing" configuration.
     * @param assetProperties the list of asset properties
     * @param key the key property
     * @param objectName the object name
     * @param subObjectName the object name
     * @param subObjectIndex the object index
     * @param pipelineCursor the pipeline cursor instance
     */
    private void createMessageAddressingPipeline(Map<String, String> assetProperties, String key, String objectName,
                                                 String subObjectName, String subObjectIndex,
                                                 IDataCursor pipelineCursor) {
        IData messageAddressingData = IDataUtil.getIData(pipelineCursor, "messageAddressingProperties");
        if(Objects.isNull(messageAddressingData)) {
            messageAddressingData = IDataFactory.create();
            IDataUtil.put(pipelineCursor, "messageAddressingProperties", messageAddressingData);
        }

        IDataCursor messageAddressingDataCursor = messageAddressingData.getCursor();

        // mustUnderstand and soapRole are plain scalars. Every other name is treated as an
        // endpoint reference.
        if ("mustUnderstand".equalsIgnoreCase(objectName) ||
                "soapRole".equalsIgnoreCase(objectName)) {
            IDataUtil.put(messageAddressingDataCursor, objectName, assetProperties.get(key));
        } else {
            // process endpoints
            if (Objects.isNull(subObjectName) && Objects.isNull(subObjectIndex)) {
                // Each call returns at once unless objectName matches its expected name, so at
                // most one of these four acts.
                createMessageAddressingEndpoint(assetProperties, key, "replyTo",
                        objectName, messageAddressingDataCursor);
                createMessageAddressingEndpoint(assetProperties, key, "faultTo",
                        objectName, messageAddressingDataCursor);
                createMessageAddressingEndpoint(assetProperties, key, "to",
                        objectName, messageAddressingDataCursor);
                createMessageAddressingEndpoint(assetProperties, key, "from",
                        objectName, messageAddressingDataCursor);
            }
        }
        messageAddressingDataCursor.destroy();
    }

    /**
     * Helper method to create the pipeline for "Message Addressing Endpoint" configuration.
     * @param assetProperties the list of asset properties
     * @param key the key property
     * @param expectedObjectName the object name
     * @param objectName the object name
     * @param messageAddressingDataCursor the pipeline cursor instance
     */
    private void createMessageAddressingEndpoint(Map<String, String> assetProperties, String key,
                                                 String expectedObjectName, String objectName,
                                                 IDataCursor messageAddressingDataCursor) {
        // Names are compared without regard to case, but the pipeline entry is written under the
        // expected spelling.
        if(!expectedObjectName.equalsIgnoreCase(objectName)){
            return;
        }

        IData endpointRefData = IDataUtil.getIData(messageAddressingDataCursor, expectedObjectName);
        if(Objects.isNull(endpointRefData)) {
            endpointRefData = IDataFactory.create();
            IDataUtil.put(messageAddressingDataCursor, expectedObjectName, endpointRefData);
        }

        IData addressData = IDataFactory.create();
        // The address is wrapped as {value: ...}, the nested shape the endpoint reference expects,
        // not a plain string.
        IDataUtil.put(endpointRefData.getCursor(), "address", addressData);
        IDataUtil.put(addressData.getCursor(), "value", assetProperties.get(key));

        // With key "p.consumer.HTTP.a.messageAddressingProperties.to" the prefix is
        // "...to.referenceParameters.", which matches "...to.referenceParameters.0" and ".1". The
        // trailing dot keeps a similarly named property from matching.
        String refKeyPrefix = MessageFormat.format(PATTERN_WITH_TWO_ARGS_DOT, key, "referenceParameters");
        Set<String> refKeys = assetProperties.keySet()
                .stream().filter(refParam -> refParam.startsWith(refKeyPrefix))
                .collect(Collectors.toSet());
        // Values are collected into a Set, so duplicate parameter values collapse into one and the
        // array order is not tied to the index in the key.
        Set<String> refValues = assetProperties.entrySet()
                .stream().filter(entry -> refKeys.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());

        // The array is written only when at least one sub-key exists, so no entry means an
        // endpoint with no reference parameters.
        if(!refKeys.isEmpty()){
            IDataUtil.put(endpointRefData.getCursor(), "referenceParameters",
                    refValues.toArray(new String[0]));
        }

        String metaKeyPrefix = MessageFormat.format(PATTERN_WITH_TWO_ARGS_DOT, key, "metadata");
        Set<String> metaKeys = assetProperties.keySet()
                .stream().filter(refParam -> refParam.startsWith(metaKeyPrefix))
                .collect(Collectors.toSet());
        Set<String> metaValues = assetProperties.entrySet()
                .stream().filter(entry -> metaKeys.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());

        if(!metaKeys.isEmpty()){
            IDataUtil.put(endpointRefData.getCursor(), "metadata",
                    metaValues.toArray(new String[0])
                    );
        }

        String extensibleKeyPrefix = MessageFormat.format(PATTERN_WITH_TWO_ARGS_DOT, key, "extensibleElements");
        Set<String> extensibleKeys = assetProperties.keySet()
                .stream().filter(refParam -> refParam.startsWith(extensibleKeyPrefix))
                .collect(Collectors.toSet());
        Set<String> extensibleValues = assetProperties.entrySet()
                .stream().filter(entry -> extensibleKeys.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());

        if(!extensibleKeys.isEmpty()){
            IDataUtil.put(endpointRefData.getCursor(), "extensibleElements",
                    extensibleValues.toArray(new String[0])
                    );
        }
    }

    /**
     * Helper method to create the pipeline for "Reliable Messaging" configuration.
     * @param assetProperties the list of asset properties
     * @param key the key property
     * @param objectName the object name
     * @param pipelineCursor the pipeline cursor instance
     */
    private void createReliableMessagingPipeline(Map<String, String> assetProperties, String key,
                                                 String objectName, IDataCursor pipelineCursor) {
        IData reliableMsgData = IDataUtil.getIData(pipelineCursor, "reliableMessagingProperties");
        if(Objects.isNull(reliableMsgData)) {
            reliableMsgData = IDataFactory.create();
            IDataUtil.put(pipelineCursor, "reliableMessagingProperties", reliableMsgData);
        }

        // Reliable-messaging keys are stored flat. No nested structure or type conversion is
        // applied, so every value goes in as a String.
        IDataUtil.put(reliableMsgData.getCursor(), objectName, assetProperties.get(key));
    }

    /**
     * Update the web services' Transport Information properties.
     * @param assetProperties the properties of the asset to be updated
     * @param wsEndpoint the web services' endpoint to be updated
     * @return the TransportInfo containing the new set of properties to be applied to the endpoint instance
     * @throws DynamicVariablesConfigException custom exception
     * @throws DynamicVariablesEncryptionException custom exception
     */
    WSEndpoint.TransportInfo updateTransportInfo(Map<String, String> assetProperties, WSEndpoint wsEndpoint)
            throws DynamicVariablesConfigException, DynamicVariablesEncryptionException {
        WSEndpoint.TransportInfo transportInfo = wsEndpoint.getTransportInfo();
        // At most one of these flags is expected to be set. The same precedence (HTTP, then HTTPS,
        // then JMS) is used here and again when the result is built below.
        boolean transportTypeJMS = transportInfo.isTransportTypeJMS();
        boolean transportTypeHTTPS = transportInfo.isTransportTypeHTTPS();
        boolean transportTypeHTTP = transportInfo.isTransportTypeHTTP();
        // If no known transport type applies, this stays an empty IData. Updates are still written
        // into it, but the final fallback builds its result from null and discards them.
        IData transportData = IDataFactory.create();
        if (transportTypeHTTP) {
            transportData = wsEndpoint.getHTTPTransportInfo().getAsData(wsEndpoint.getAliasType());
        }
        else if (transportTypeHTTPS) {
            transportData = wsEndpoint.getHTTPSTransportInfo().getAsData(wsEndpoint.getAliasType());
        }
        else if (transportTypeJMS) {
            transportData = wsEndpoint.getJMSEndpointInfo().getAsData(wsEndpoint.getAliasType());
        }

        IDataCursor cursor = transportData.getCursor();
        // Creating the kerberos holder if it is missing keeps the kerberos branch below from
        // failing on a null document.
        IData kerberosData = IDataUtil.getIData(cursor, "kerberosSettingsTransport");
        if (Objects.isNull(kerberosData)) {
            kerberosData = IDataFactory.create();
            IDataUtil.put(cursor, "kerberosSettingsTransport", kerberosData);
        }

        //iterate over the keys.
        for (var entry : assetProperties.entrySet()) {
            // Every key, not only transport keys, must start with this processor's name. A foreign
            // key aborts the whole update with invalidDataError.
            Map<String, String> segments = parseInputKeySegments(entry.getKey(), invalidDataError());
            // A five-entry segment map is a top-level property with no info type (see
            // parseInputKeySegments). It does not belong to the transport section, so it is
            // skipped here.
            if (segments.size() == 5){
                continue;
            }

            String keyType = segments.get(KEY_PARSER_OBJECT_TYPE);
            String key = segments.get(KEY_PARSER_OBJECT_NAME);
            if (!"transportInfo".equalsIgnoreCase(keyType)) {
                continue;
            }

            // Passwords arrive encrypted and are decrypted before they are written, so the
            // endpoint holds plain text. A decryption failure propagates as
            // DynamicVariablesEncryptionException.
            String val = "password".equalsIgnoreCase(key) ?
                    DynamicVariablesEncryptor.instance().decryptData(entry.getValue()) :
                    entry.getValue();

            if (!kerberosKeys.contains(key)) {
                IDataUtil.put(cursor, key, val);
            } else {
                IDataUtil.put(kerberosData.getCursor(), key, val);
            }
        }

        cursor.destroy();

        // returns the updated transport info (need still to be applied to the endpoint)
        if(transportTypeHTTP) {
            // The rebuilt info object is returned, not applied; the caller still has to set it on
            // the endpoint.
            return new WSEndpoint.HTTPTransportInfo(transportData);
        }
        if(transportTypeHTTPS) {
            return new WSEndpoint.HTTPSTransportInfo(transportData);
        }
        if(transportTypeJMS) {
            return new WSEndpoint.JMSEndpointInfo(transportData);
        }
        return new WSEndpoint.HTTPTransportInfo(null);
    }

    /**
     * Update the web services' Message Information properties.
     * @param assetProperties the properties of the asset to be updated
     * @param wsEndpoint the web services' endpoint to be updated
     * @return the MessageInfo containing the new set of properties to be applied to the endpoint instance
     * @throws DynamicVariablesConfigException custom exception
     * @throws DynamicVariablesEncryptionException custom exception
     */
    WSEndpoint.MessageInfo updateMessageInfo(Map<String, String> assetProperties, WSEndpoint wsEndpoint)
            throws DynamicVariablesEncryptionException, DynamicVariablesConfigException {
        WSEndpoint.MessageInfo messageInfo = wsEndpoint.getMessageInfo();
        // The data is taken from the current endpoint, so keys that are not supplied keep their
        // present values and only the supplied ones are overwritten.
        IData messageInfoData = messageInfo.getAsData(wsEndpoint.getAliasType());
        IDataCursor cursor = messageInfoData.getCursor();
        IData kerberosData = IDataUtil.getIData(cursor, "kerberosSettings");
        if (Objects.isNull(kerberosData)) {
            kerberosData = IDataFactory.create();
            IDataUtil.put(cursor, "kerberosSettings", kerberosData);
        }

        //iterate over the keys.
        for (var entry : assetProperties.entrySet()) {
            Map<String, String> segments = parseInputKeySegments(entry.getKey(), invalidDataError());
            // Five segments means a top-level key with no objectType; it never belongs to
            // messageInfo.
            if (segments.size() == 5){
                continue;
            }

            String keyType = segments.get(KEY_PARSER_OBJECT_TYPE);
            String key = segments.get(KEY_PARSER_OBJECT_NAME);
            if (!"messageInfo".equalsIgnoreCase(keyType)) {
                continue;
            }

            // The message-level password is decrypted the same way as the transport password.
            String val = "password".equalsIgnoreCase(key) ?
                    DynamicVariablesEncryptor.instance().decryptData(entry.getValue()) :
                    entry.getValue();

            if (!kerberosKeys.contains(key)) {
                IDataUtil.put(cursor, key, val);
            } else {
                IDataUtil.put(kerberosData.getCursor(), key, val);
            }
        }

        cursor.destroy();

        // returns the updated properties (need still to be applied to the endpoint)
        return new WSEndpoint.MessageInfo(messageInfoData, wsEndpoint.getAliasType());
    }

    /**
     * Update the web services' Reliable Messaging properties.
     * @param assetProperties the properties of the asset to be updated
     * @param wsEndpoint the web services' endpoint to be updated
     * @return the ReliableMessagingProperties containing the new set of properties to be applied to the endpoint instance
     * @throws DynamicVariablesConfigException custom exception
     */
    public ReliableMessagingConfiguration updateReliableMessagingProperties(
            Map<String, String> assetProperties,
            WSEndpoint wsEndpoint) throws DynamicVariablesConfigException {
        ReliableMessagingConfiguration reliableMessagingConfiguration = wsEndpoint.getReliableMessagingConfiguration();
        IData messagingConfigurationIData = reliableMessagingConfiguration.getIData();
        IDataCursor cursor = messagingConfigurationIData.getCursor();

        //iterate over the keys.
        for (var entry : assetProperties.entrySet()) {
            Map<String, String> segments = parseInputKeySegments(entry.getKey(), invalidDataError());
            // Top-level keys with no objectType are skipped; only reliableMessagingProperties keys
            // are applied below.
            if (segments.size() == 5){
                continue;
            }

            String keyType = segments.get(KEY_PARSER_OBJECT_TYPE);
            String key = segments.get(KEY_PARSER_OBJECT_NAME);
            if ("reliableMessagingProperties".equalsIgnoreCase(keyType)) {
                // Reliable-messaging values are put in as Strings; setIData below is what accepts
                // or rejects them.
                IDataUtil.put(cursor, key, entry.getValue());
            }
        }

        cursor.destroy();
        // returns the updated properties (need still to be applied to the endpoint)
        try {
            // setIData validates the merged settings. A ValidationException is turned into the
            // config exception and the configuration is not returned.
            reliableMessagingConfiguration.setIData(messagingConfigurationIData);
            return reliableMessagingConfiguration;
        } catch (ValidationException e) {
            throw new DynamicVariablesConfigException(e);
        }
    }

    /**
     * Update the web services' Message Addressing properties.
     * @param assetProperties the properties of the asset to be updated
     * @param wsEndpoint the web services' endpoint to be updated
     * @return the MessageAddressingProperties containing the new set of properties to be applied to the endpoint instance
     * @throws DynamicVariablesConfigException custom exception
     */
    WSEndpoint.MessageAddressingProperties updateMessageAddressingProperties(
            Map<String, String> assetProperties,
            WSEndpoint wsEndpoint) throws DynamicVariablesConfigException {
        WSEndpoint.MessageAddressingProperties messageAddressingProperties = wsEndpoint.getMessageAddressingProperties();
        IData addressingPropertiesIData = messageAddressingProperties.getAsData(wsEndpoint.getAliasType());
        IDataCursor cursor = addressingPropertiesIData.getCursor();

        //iterate over the keys.
        for (var entry : assetProperties.entrySet()) {
            Map<String, String> segments = parseInputKeySegments(entry.getKey(), invalidDataError());
            // Top-level keys with no objectType are skipped before the objectType check.
            if (segments.size() == 5){
                continue;
            }

            String keyType = segments.get(KEY_PARSER_OBJECT_TYPE);
            String key = segments.get(KEY_PARSER_OBJECT_NAME);
            String subKey = segments.get(KEY_PARSER_SUB_OBJECT_NAME);
            if (!"messageAddressingProperties".equalsIgnoreCase(keyType)) {
                continue;
            }

            // mustUnderstand and soapRole are copied as is and skip the endpoint-reference
            // handling.
            if ("mustUnderstand".equalsIgnoreCase(key)) {
                IDataUtil.put(cursor, key, entry.getValue());
                continue;
            }

            if ("soapRole".equalsIgnoreCase(key)){
                IDataUtil.put(cursor, key, entry.getValue());
                continue;
            }

            // ServerException from building the references is wrapped so that callers only deal
            // with DynamicVariablesConfigException.
            try {
                updateEndpointReferences(key, subKey, entry.getValue(), messageAddressingProperties,
                        assetProperties, cursor);
            } catch (ServerException e) {
                throw new DynamicVariablesConfigException(e);
            }
        }

        cursor.destroy();
        // returns the updated properties (need still to be applied to the endpoint)
        try {
            return new WSEndpoint.MessageAddressingProperties(addressingPropertiesIData, wsEndpoint.getAliasType());
        } catch (ServerException e) {
            throw new DynamicVariablesConfigException(e);
        }
    }

    /**
     * Extract details for the endpoint reference address.
     *
     * @param key        the endpoint reference
     * @param assetProperties the properties of the asset to be updated
     * @param subData a sub IData object
     */
    private void endpointReferenceAddressDetails(String key,
                                                 Map<String, String> assetProperties,
                                                 IData subData) {

        String referenceKey = MessageFormat.format(PATTERN_WITH_TWO_ARGS_DOT, key, "referenceParameters");
        String metadataKey = MessageFormat.format(PATTERN_WITH_TWO_ARGS_DOT, key, "metadata");
        String extensibleKey = MessageFormat.format(PATTERN_WITH_TWO_ARGS_DOT, key, "extensibleElements");

        // contains rather than startsWith is used, so any key holding "to.referenceParameters."
        // anywhere matches.
        List<Map.Entry<String, String>> subRefList = assetProperties.entrySet()
                .stream().filter(entry -> entry.getKey().contains(referenceKey))
                .toList();
        if(!subRefList.isEmpty()) {
            // Values are ordered by full key, which is a string order. Index 10 therefore sorts
            // before index 2.
            IDataUtil.put(subData.getCursor(), "referenceParameters",
                    subRefList.stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toArray(String[]::new));
        }

        List<Map.Entry<String, String>> subMetaList = assetProperties.entrySet()
                .stream().filter(entry -> entry.getKey().contains(metadataKey))
                .toList();
        if(!subMetaList.isEmpty()) {
            IDataUtil.put(subData.getCursor(), "metadata",
                    subMetaList.stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toArray(String[]::new));
        }

        List<Map.Entry<String, String>> subExtList = assetProperties.entrySet()
                .stream().filter(entry -> entry.getKey().contains(extensibleKey))
                .toList();
        if(!subExtList.isEmpty()) {
            IDataUtil.put(subData.getCursor(),
                    "extensibleElements",
                    subExtList.stream().sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toArray(String[]::new)
                    );
        }
    }

    /**
     * Update the web services' Endpoint References.
     * @param key the name of the endpoint reference
     * @param subKey the detail of the endpoint reference
     * @param value the value of the endpoint reference
     * @param messageAddressingProperties the instance of Message Addressing Properties
     * @param assetProperties the properties of the asset to be updated
     * @param cursor the cursor used to update the Endpoint References
     * @throws DynamicVariablesConfigException custom exception
     * @throws ServerException exception from Integration Server
     */
    private void updateEndpointReferences(
            String key, String subKey, String value,
            WSEndpoint.MessageAddressingProperties messageAddressingProperties,
            Map<String, String> assetProperties,
            IDataCursor cursor) throws DynamicVariablesConfigException, ServerException {
        // Keys with a sub-name (e.g. to.referenceParameters.0) are handled through their parent
        // reference's prefix scan, so they are ignored here to avoid processing them twice. The
        // response map has no parent key, so each of its address keys rebuilds it.
        if (Objects.nonNull(subKey) && !"responseToMapAddr".equals(key)){
            return;
        }
        switch (key) {
            case "responseToMapAddr":
                try {
                    String responseMapAddressKey = ".messageAddressingProperties.responseToMapAddr.";
                    // Each entry is read under the names describe gives it, responseToMapAddr.N and
                    // responseToMapAlias.N (numbered from 1), whose key is built from the response
                    // endpoint, so its transport type segment is that endpoint's.
                    List<Map.Entry<String, String>> responseMapAddresses = assetProperties.entrySet().stream()
                            .sorted(Map.Entry.comparingByKey())
                            .filter(entry -> entry.getKey().contains(responseMapAddressKey))
                            .toList();

                    List<IData> replyToDataList = new ArrayList<>(responseMapAddresses.size());
                    for (int i = 0; i < responseMapAddresses.size(); i++) {
                        String addressKey = responseMapAddresses.get(i).getKey();
                        String responseMapAliasKey = addressKey.replace(responseMapAddressKey, ".messageAddressingProperties.responseToMapAlias.");
                        String responseMapTransport = parseInputKeySegments(addressKey, invalidDataError()).get("transportInfo");
                        WSEndpoint.TransportInfo.TransportType transportType = WSEndpoint.TransportInfo.TransportType
                                .valueOf(responseMapTransport.toUpperCase());
                        replyToDataList.add(IDataFactory.create(new String[][] {
                                {"address", assetProperties.get(addressKey)},
                                {"messageAddressingEndpointAlias", assetProperties.get(responseMapAliasKey)},
                                {"transportType", transportType.name()}
                        }));
                    }

                    // The whole responseToMap array is replaced, not merged with the existing
                    // entries.
                    IDataUtil.put(cursor, "responseToMap", replyToDataList.toArray(new IData[0]));
                } catch (Exception e) {
                    throw new DynamicVariablesConfigException(e);
                }

                break;
            case "to" : {
                EndpointReference refTo = messageAddressingProperties.getTo();
                // An existing reference is updated in its own IData, so fields that are not
                // supplied survive. A missing one starts out empty.
                IData toIData = Objects.isNull(refTo) ? IDataFactory.create() : refTo.getIData();
                IDataUtil.put(cursor, "to", toIData);
                // The address is always replaced with the supplied value, and the nested lists are
                // then rebuilt from the matching sub-keys.
                IDataUtil.put(toIData.getCursor(), "address", addressIData(value));
                endpointReferenceAddressDetails(key, assetProperties, toIData);
                break;
            }
            case "from": {
                EndpointReference refFrom = messageAddressingProperties.getFrom();
                IData fromIData = Objects.isNull(refFrom) ? IDataFactory.create() : refFrom.getIData();
                IDataUtil.put(cursor, "from", fromIData);
                IDataUtil.put(fromIData.getCursor(), "address", addressIData(value));
                endpointReferenceAddressDetails(key, assetProperties, fromIData);
                break;
            }

            case "replyTo": {
                EndpointReference refReplyTo = messageAddressingProperties.getReplyTo();
                IData replyToIData = Objects.isNull(refReplyTo) ? IDataFactory.create() : refReplyTo.getIData();
                IDataUtil.put(cursor, "replyTo", replyToIData);
                IDataUtil.put(replyToIData.getCursor(), "address", addressIData(value));
                endpointReferenceAddressDetails(key, assetProperties, replyToIData);
                break;
            }

            case "faultTo": {
                EndpointReference refFaultTo = messageAddressingProperties.getFaultTo();
                IData faultToIData = Objects.isNull(refFaultTo) ? IDataFactory.create() : refFaultTo.getIData();
                IDataUtil.put(cursor, "faultTo", faultToIData);
                IDataUtil.put(faultToIData.getCursor(), "address", addressIData(value));
                endpointReferenceAddressDetails(key, assetProperties, faultToIData);
                break;
            }
        }
    }

    /**
     * Helper method to convert a String into an Address IData object.
     *
     * @param val the value to convert
     * @return an Address IData object
     */
    private IData addressIData(String val){
        // The address is wrapped as {value: val}, the same nested shape
        // createMessageAddressingEndpoint builds.
        IDataMap addressMap = new IDataMap();
        addressMap.put("value", val);
        return addressMap.getIData();
    }

    //region keys parser

    /**
     * Helper method to parse the key property into segments.
     * @param key the key property
     * @param configException the configuration exception instance
     * @return a Map with the segmented key elements
     * @throws DynamicVariablesConfigException custom exception
     */
    protected Map<String, String> parseInputKeySegments(String key, DynamicVariablesConfigException configException)
            throws DynamicVariablesConfigException {
        //hold the segments
        Map<String, String> segments = new HashMap<>();

        // Keys are dot-separated:
        // processorName.aliasType.transportType.aliasName[.objectType[.objectName[.subObjectName[.subObjectIndex]]]].
        // Because StringTokenizer splits on every dot, an alias name or value segment containing a
        // dot shifts every later segment. Fewer than four tokens makes nextToken throw
        // NoSuchElementException rather than the config exception.
        StringTokenizer tokenizer = new StringTokenizer(key, ".");
        int tokenCount = tokenizer.countTokens();
        //configType processorName
        String type = tokenizer.nextToken();
        // The first segment must match this processor's name, ignoring case. Otherwise the
        // caller-supplied exception is thrown as is, so the caller decides the message.
        if(!this.processor.getProcessorInfo().getName().equalsIgnoreCase(type)){
            throw configException;
        }

        //configType processorName
        segments.put("configType", type);
        //aliasType
        segments.put("aliasType", tokenizer.nextToken());
        //transportInfo
        segments.put("transportInfo", tokenizer.nextToken());
        //alias name
        segments.put("alias", tokenizer.nextToken());

        // Five tokens means a top-level endpoint property such as description or executeACL. Only
        // objectName is set and objectType is left absent, so the returned map holds exactly five
        // entries. The update methods use that size to skip such keys.
        if(tokenCount == 5){
            // top-level endpoint property without an info type
            segments.put(KEY_PARSER_OBJECT_NAME, tokenizer.nextToken());
            return segments;
        }

        //infoType:key:
        if(tokenizer.hasMoreTokens()) {
            //infoType
            segments.put(KEY_PARSER_OBJECT_TYPE, tokenizer.nextToken());
        }
        if(tokenizer.hasMoreTokens()) {
            //key:
            segments.put(KEY_PARSER_OBJECT_NAME, tokenizer.nextToken());
        }
        if(tokenizer.hasMoreTokens()) {
            //subKey:
            segments.put(KEY_PARSER_SUB_OBJECT_NAME, tokenizer.nextToken());
        }
        if(tokenizer.hasMoreTokens()) {
            //subKeyIndex:
            segments.put(KEY_PARSER_SUB_OBJECT_INDEX, tokenizer.nextToken());
        }

        return segments;
    }

    /**
     * Helper method to create the exception for invalid data.
     *
     * @return an instance of DynamicVariablesConfigException
     */
    protected DynamicVariablesConfigException invalidDataError(){
        return new DynamicVariablesConfigException("Asset Id or properties data is either invalid or no details found.");
    }

    //endregion

    //endregion Methods

    //region Constants

    public final static int INPUT_CONFIG_SEGMENT_MIN = 5;

    //names of known field segments for transform input keys.
    static final String KEY_PARSER_SUB_OBJECT_INDEX = "subObjectIndex";
    static final String KEY_PARSER_OBJECT_NAME = "objectName";
    static final String KEY_PARSER_SUB_OBJECT_NAME = "subObjectName";
    static final String KEY_PARSER_OBJECT_TYPE = "objectType";

    static final String PATTERN_WITH_TWO_ARGUMENTS = "{0}.{1}";
    static final String PATTERN_WITH_THREE_ARGUMENTS = "{0}.{1}.{2}";
    static final String PATTERN_WITH_TWO_ARGS_DOT = "{0}.{1}.";

    //visibility rule constants.
    //first key is the property group type (e.g. transportInfo)
    //    the second key is the Property Name / Key
    //    the innermost Map Key is the asset property to match (aliasType or transportType)
    //    the innermost Map Value is the List of Values to match, an OR condition
    //otherwise if the innermost map has > 1 entries then it's an AND condition
    private static final Map<String, Map<String, Map<String, List<String>>>> visibilityRules = new HashMap<>();
    static {
        // Each rule lists the accepted aliasType and, optionally, transportType values. Values
        // within a list are alternatives; two entries in one map must both hold.
        Map<String, List<String>> consumer = Map.of("aliasType", List.of(WSEndpoint.WSEndpointAliasType.CONSUMER.toString()));
        Map<String, List<String>> consumerAddressing = Map.of("aliasType",
                List.of(WSEndpoint.WSEndpointAliasType.CONSUMER.toString(), WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING.toString()));
        Map<String, List<String>> providerConsumer = Map.of("aliasType",
                List.of(WSEndpoint.WSEndpointAliasType.CONSUMER.toString(), WSEndpoint.WSEndpointAliasType.PROVIDER.toString()));
        Map<String, List<String>> providerConsumerHttpHttps = Map.of("aliasType", List.of(WSEndpoint.WSEndpointAliasType.CONSUMER.toString(), WSEndpoint.WSEndpointAliasType.PROVIDER.toString()),
                "transportType", List.of(WSEndpoint.TransportInfo.TransportType.HTTP.toString(), WSEndpoint.TransportInfo.TransportType.HTTPS.toString()));
        Map<String, List<String>> consumerAddressingHttpHttps = Map.of("aliasType", List.of(WSEndpoint.WSEndpointAliasType.CONSUMER.toString(), WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING.toString()),
                "transportType", List.of(WSEndpoint.TransportInfo.TransportType.HTTP.toString(), WSEndpoint.TransportInfo.TransportType.HTTPS.toString()));
        Map<String, List<String>> consumerAddressingHttps = Map.of("aliasType", List.of(WSEndpoint.WSEndpointAliasType.CONSUMER.toString(), WSEndpoint.WSEndpointAliasType.MESSAGE_ADDRESSING.toString()),
                "transportType", List.of(WSEndpoint.TransportInfo.TransportType.HTTPS.toString()));

        //Transport Info visibility rules
        Map<String, Map<String, List<String>>> transportInfoVisibilityRules = new HashMap<>();
        transportInfoVisibilityRules.put("host", providerConsumerHttpHttps);
        transportInfoVisibilityRules.put("port", providerConsumerHttpHttps);
        transportInfoVisibilityRules.put("authType", consumerAddressingHttpHttps);
        transportInfoVisibilityRules.put("user", consumerAddressingHttpHttps);
        transportInfoVisibilityRules.put("password", consumerAddressingHttpHttps);
        transportInfoVisibilityRules.put("proxyAlias", consumerAddressingHttpHttps);

        transportInfoVisibilityRules.put("keyStoreAlias", consumerAddressingHttps);
        transportInfoVisibilityRules.put("keyAlias", consumerAddressingHttps);
        visibilityRules.put("transportInfo", transportInfoVisibilityRules);

        Map<String, Map<String, List<String>>> wsSecurityVisibilityRules = new HashMap<>();
        wsSecurityVisibilityRules.put("user", consumer);
        wsSecurityVisibilityRules.put("password", consumer);
        wsSecurityVisibilityRules.put("partnerPublicKeyFileName", consumerAddressing);
        wsSecurityVisibilityRules.put("trustStoreAlias", providerConsumer);
        visibilityRules.put("messageInfo", wsSecurityVisibilityRules);

        Map<String, Map<String, List<String>>> reliableMsgVisibilityRules = new HashMap<>();
        reliableMsgVisibilityRules.put("enable", providerConsumerHttpHttps);
        reliableMsgVisibilityRules.put("retransmissionInterval", providerConsumerHttpHttps);
        reliableMsgVisibilityRules.put("acknowledgementInterval", providerConsumerHttpHttps);
        reliableMsgVisibilityRules.put("exponentialBackoff", providerConsumerHttpHttps);
        reliableMsgVisibilityRules.put("maximumRetransmissionCount", providerConsumerHttpHttps);
        visibilityRules.put("reliableMessagingProperties", reliableMsgVisibilityRules);
    }
    /**
     * These names go into the nested kerberos documents instead of the flat transport or message
     * data, both when building pipelines and when updating.
     */
    protected final List<String> kerberosKeys = Arrays.asList("jaasContext", "clientPrincipal", "clientPassword",
            "servicePrincipal", "servicePrincipalForm");
    //endregion Constants

}
