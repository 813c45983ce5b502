/*
 * Exposes the asset management of the dynamic variables manager as pipeline services. Each service
 * gets the manager through manager, reads type, assetId and map inputs from the pipeline, calls
 * one manager method and converts the result into documents. asData flattens an asset with its
 * state, source metadata and property groups, and leaves out the values and defaults of secret
 * properties. options turns lookup options into label and value pairs. Every failure is rethrown
 * as a ServiceException.
 */
package wm.client.scaffolding;

import com.talrero.is.dynamicvariables.DynamicVariablesCriticalException;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesManager;
import com.talrero.is.dynamicvariables.DynamicVariablesManagerHolder;
import com.talrero.is.dynamicvariables.assets.AssetConstants;
import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.IAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.ILookupOption;
import com.talrero.is.dynamicvariables.assets.State;
import com.talrero.is.dynamicvariables.assets.impl.BaseProperty;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wm.client.scaffolding.assets services: the configured assets (users, connections, aliases,
 * ...) of each configuration variables type, listed, described, created, updated, removed,
 * enabled and disabled, and the values their properties may take. Inputs: type (the asset type),
 * assetId, assetProperties and assetMetadata ([{propertyKey, value}] or a document). Secret
 * property values are never given out.
 */
public class assets {

    private assets() {
    }

    private static DynamicVariablesManager manager() throws DynamicVariablesException, DynamicVariablesCriticalException {
        // Setup is lazy and has two steps. The holder is checked before each step, so the delayed
        // init runs only when processing left no manager, and later calls skip both steps.
        if (DynamicVariablesManagerHolder.getDynamicVariablesManager() == null) {
            // the start's licence rule: without a licence a template is refused (119), and no template is applied
            DynamicVariablesManager.processDynamicVariables(Server.getResources());
        }
        if (DynamicVariablesManagerHolder.getDynamicVariablesManager() == null) {
            DynamicVariablesManager.delayedInit(Server.getResources());
        }
        return DynamicVariablesManager.instance();
    }

    /** A [{propertyKey, value}] list or a document, as a map. */
    private static Map<String, String> map(IDataMap p, String key) {
        // LinkedHashMap keeps the input order. A key repeated in a list keeps its last value but
        // its first position.
        Map<String, String> map = new LinkedHashMap<>();
        Object value = p.get(key);
        // A list of documents uses each entry's propertyKey and value fields, and a document uses
        // its own keys. Any other value, or a missing one, gives an empty map, never null.
        if (value instanceof IData[]) {
            for (IData entry : (IData[]) value) {
                IDataMap e = new IDataMap(entry);
                map.put(e.getAsString(AssetConstants.PROP_PROPERTY_KEY_KEY), e.getAsString(AssetConstants.PROP_VALUE_KEY));
            }
        } else if (value instanceof IData) {
            IDataCursor c = ((IData) value).getCursor();
            while (c.next()) {
                // Values are turned into text with toString, so an Integer 5 becomes "5", and a
                // null value stays null.
                map.put(c.getKey(), c.getValue() == null ? null : c.getValue().toString());
            }
            c.destroy();
        }
        return map;
    }

    /**
     * Converts one asset. state is put only when the asset has one, while sourceMetadata and
     * propertyGroups are always present, though they may be empty.
     */
    static IData asData(IAsset asset) {
        IDataMap a = IDataMap.of("category", asset.getCategory(), "type", asset.getType(), AssetConstants.ASSET_ID_KEY,
                asset.getAssetId(), "displayName", asset.getDisplayName());
        if (asset.getState() != null) {
            a.put("state", asset.getState().name());
        }
        IDataMap source = new IDataMap();
        if (asset.getSourceMetadata() != null) {
            // Source metadata values are turned into text, and a null map gives an empty document.
            asset.getSourceMetadata().forEach((k, v) -> source.put(k, v == null ? null : v.toString()));
        }
        a.put("sourceMetadata", source.getIData());
        List<IData> groups = new ArrayList<>();
        for (IAssetPropertyGroup group : asset.getPropertyGroups()) {
            List<IData> properties = new ArrayList<>();
            for (IAssetProperty<?> property : group.getProperties()) {
                // required and secret are put as the text true or false, and type is the enum name
                // or null.
                IDataMap pr = IDataMap.of(AssetConstants.PROP_PROPERTY_KEY_KEY, property.getKey(), "name", property.getName(),
                        "displayName", property.getDisplayName(), "type", property.getType() == null ? null : property.getType().name(),
                        "required", String.valueOf(property.isRequired()), "secret", String.valueOf(property.isSecret()));
                // For a secret property neither value nor defaultValue is put. The document still
                // shows that the property exists and is secret.
                if (!property.isSecret()) {
                    pr.put(AssetConstants.PROP_VALUE_KEY, property.getValue() == null ? null : property.getValue().toString());
                    if (property instanceof BaseProperty && ((BaseProperty<?>) property).getDefaultValue() != null) {
                        pr.put("defaultValue", ((BaseProperty<?>) property).getDefaultValue().toString());
                    }
                }
                // possibleValues is added only for BaseProperty instances, and it is added for
                // them even when they are secret.
                if (property instanceof BaseProperty) {
                    pr.put("possibleValues", options(((BaseProperty<?>) property).getPossibleValues()));
                }
                properties.add(pr.getIData());
            }
            groups.add(IDataMap.of("id", group.getId(), "name", group.getName(), "properties", properties.toArray(new IData[0])).getIData());
        }
        a.put("propertyGroups", groups.toArray(new IData[0]));
        return a.getIData();
    }

    private static IData[] options(List<ILookupOption> options) {
        List<IData> list = new ArrayList<>();
        for (ILookupOption o : options) {
            // Option values go through String.valueOf, so a null value becomes the text "null".
            // Labels pass through unchanged.
            list.add(IDataMap.of("label", o.getLabel(), AssetConstants.PROP_VALUE_KEY, String.valueOf(o.getValue())).getIData());
        }
        return list.toArray(new IData[0]);
    }

    private static IData[] asData(List<IAsset> list) {
        List<IData> out = new ArrayList<>();
        for (IAsset asset : list) {
            out.add(asData(asset));
        }
        return out.toArray(new IData[0]);
    }

    /** type or category, state (ENABLED, DISABLED), packages: assets [asset]. */
    public static void listAssets(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            String state = p.getAsString("state");
            String[] packages = p.getAsStringArray("packages");
            // state is upper-cased and matched against the State names, so enabled becomes
            // ENABLED. An unknown name throws IllegalArgumentException, which is wrapped below.
            // packages becomes a set, so duplicates collapse. A missing state or packages input
            // passes null.
            List<IAsset> list = manager().listAssets(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString("category"),
                    state == null || state.isEmpty() ? null : State.valueOf(state.toUpperCase()),
                    packages == null ? null : new HashSet<>(Arrays.asList(packages)), map(p, AssetConstants.ASSET_METADATA));
            p.put("assets", asData(list));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetId: asset with its property groups. */
    public static void describeAsset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The asset goes through asData, so secret values are held back here too.
            p.put("asset", asData(manager().describeAsset(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString(AssetConstants.ASSET_ID_KEY))));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetMetadata: assets, the properties a new asset of the type takes. */
    public static void describeAssetProperties(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The manager answers with a list, which is converted through the list overload of
            // asData.
            p.put("assets", asData(manager().describeAssetProperties(p.getAsString(AssetConstants.TYPE_KEY), map(p, AssetConstants.ASSET_METADATA))));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetMetadata, assetProperties: assetId of the new asset. */
    public static void createAsset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // Both maps go through map, so list and document inputs are both accepted. The
            // returned id is put under the asset id key.
            p.put(AssetConstants.ASSET_ID_KEY, manager().createAsset(p.getAsString(AssetConstants.TYPE_KEY), map(p, AssetConstants.ASSET_METADATA),
                    map(p, AssetConstants.ASSET_PROPERTIES_KEY)));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetId, assetProperties: updated (true or false). */
    public static void updateAsset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // updated is the text of the manager's boolean answer.
            p.put("updated", String.valueOf(manager().updateAsset(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString(AssetConstants.ASSET_ID_KEY),
                    map(p, AssetConstants.ASSET_PROPERTIES_KEY))));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetId, assetMetadata: removes the asset. */
    public static void removeAsset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // Nothing is put on success.
            manager().removeAsset(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString(AssetConstants.ASSET_ID_KEY), map(p, AssetConstants.ASSET_METADATA));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetId: result (true when the asset is now enabled). */
    public static void enableAsset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            p.put("result", String.valueOf(manager().enableAsset(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString(AssetConstants.ASSET_ID_KEY))));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetId: result (true when the asset is now disabled). */
    public static void disableAsset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            p.put("result", String.valueOf(manager().disableAsset(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString(AssetConstants.ASSET_ID_KEY))));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, assetId, enableConnection: enables or disables the asset as the manifest says. */
    public static void syncAssetWithManifest(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String enable = p.getAsString(AssetConstants.ENABLE_CONNECTION_KEY);
        // A missing value, or the literal text null, leaves the asset unchanged and puts nothing.
        if (enable == null || "null".equals(enable)) {
            return;
        }
        // The value is written back as it is. Then only true in any case enables, and every other
        // value disables, so yes disables.
        p.put(AssetConstants.ENABLE_CONNECTION_KEY, enable);
        if (Boolean.parseBoolean(enable)) {
            // enableAsset and disableAsset read type and assetId from the same pipeline and put
            // result there.
            enableAsset(pipeline);
        } else {
            disableAsset(pipeline);
        }
    }

    /** type, lookupReference, searchValue, assetProperties: options [{label, value}]. */
    public static void lookupValues(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // assetProperties goes through map and is sent together with the lookup reference and
            // search value. The manager's options are converted by options.
            p.put("options", options(manager().lookupValues(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString("lookupReference"),
                    p.getAsString("searchValue"), map(p, AssetConstants.ASSET_PROPERTIES_KEY))));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** type, connectorId: connectionTypes [document]. */
    public static void getConnectionType(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            List<IData> list = new ArrayList<>();
            // Each connection type map is copied key by key into its own document, in the map's
            // iteration order.
            for (Map<String, String> m : manager().getConnectionType(p.getAsString(AssetConstants.TYPE_KEY), p.getAsString("connectorId"))) {
                IDataMap t = new IDataMap();
                m.forEach(t::put);
                list.add(t.getIData());
            }
            p.put("connectionTypes", list.toArray(new IData[0]));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
