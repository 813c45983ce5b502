/*
 * Maps XML payloads to and from the IData shapes that REST parameters describe, using the Swagger
 * XML settings (name, prefix, namespace, attribute, wrapped) carried by RESTParam and
 * RESTDefinition. On the request side, convertXMLToIData binds a parsed Document with
 * DocumentToRecordService and picks the element for the parameter. It then calls formatXMLData,
 * which recursively renames XML keys back to parameter names and coerces their values through
 * RADHandler. On the response side, processXMLResponse calls formatXMLDataForResponse, which
 * renames parameter keys to prefixed XML names, adds "@" for attributes and nests wrapped arrays.
 * Both directions pass one prefix-to-namespace map down the recursion, and addNsDeclsToIData later
 * writes it into the body as "@xmlns:" entries. All renaming is done in place through IData
 * cursors, so callers see their own IData changed.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.CValues;
import com.wm.app.b2b.services.DocumentToRecordService;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamType;
import com.wm.lang.ns.rsd.SwaggerXMLProperty;
import com.wm.lang.widl.WattException;
import com.wm.lang.widl.WattReferenceException;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Stateless utility: every member is static and the private constructor below blocks instances.
 */
public class RESTXMLHelper {

    public static final String XML_ATTRIBUTE_PREFIX = "@";

    private RESTXMLHelper() {
    }



    /**
     * Returns null for a null document. Otherwise it returns an IData, an IData[], a typed array
     * or a single formatted value, depending on whether a definition, nested properties or neither
     * describe the parameter. Binding errors are logged and rethrown as InvalidDatatypeException,
     * which must be unchecked because the method declares no throws clause.
     */
    public static Object convertXMLToIData(Document doc, RESTParam restParam, RESTDescriptor radNode) {
        if (doc == null) {
            return null;
        }
        // Service-first mode is a descriptor with no source URI; formatXMLData uses this flag to
        // decide whether attribute field names get the "@" prefix.
        boolean isServiceFirst = Strings.isEmpty(radNode.getSourceUri());
        try {
            IData in = IDataFactory.create();
            RESTDefinition definition = null;
            // The guard tests the definition name, but the lookup key is the reference definition,
            // so both must be set for a definition to be used.
            if (radNode.getRESTDefinitions() != null && restParam.getDefinitionName() != null) {
                definition = radNode.getRESTDefinitions().get(restParam.getReferenceDefinition());
            }
            // Override default document cast name
            if (definition != null && Namespace.current().nodeExists(NSName.create(definition.getNsName()))) {
                // These binder inputs are added only when the definition's namespace node exists
                // in the current namespace; otherwise the binder runs with its defaults.
                IDataUtil.put(in.getCursor(), "documentTypeName", definition.getNsName());
                IDataUtil.put(in.getCursor(), "makeArrays", "false");
            }
            // Allow attributes in XML definitions
            if (!Strings.isEmpty(radNode.getSourceUri())) {
                // The key stays unset in service-first mode, which is the same mode in which
                // formatXMLData prepends "@" to attribute field names.
                IDataUtil.put(in.getCursor(), "attrPrefix", "");
            }
            // The binder is set to skip processing instructions and run in XTD mode; its bind
            // result is cast to CValues, so bind must return that type.
            DocumentToRecordService dtrs = new DocumentToRecordService(in, false);
            dtrs.setHandleProInstructions(false);
            dtrs.setIsXTD(true);
            Object xmlDoc = dtrs.bind(doc);
            IData idata = ((CValues)xmlDoc).getData();

            Map<String, String> nsDecls = new HashMap<>();
            // The wrapper name wins over the parameter name, and then the XML name and prefix
            // apply; for example, name "pet", no wrapper, XML name "Pet" and prefix "ns" give
            // "ns:Pet".
            String fieldName = restParam.getName();
            if (!Strings.isEmpty(restParam.getWrapperName())) {
                fieldName = restParam.getWrapperName();
            }
            SwaggerXMLProperty xmlProperty = restParam.getXmlProp();
            fieldName = getXMLNameWithPrefix(xmlProperty, fieldName);

            if (restParam.isArray()) {
                SwaggerXMLProperty arrayXmlProperty = restParam.getArrayXmlProp();
                if (arrayXmlProperty != null) {
                    // The array's own XML name replaces the field name only when the item has no
                    // XML setting, or has one with an empty name while the array's name is set.
                    if (xmlProperty == null
                            || (Strings.isEmpty(xmlProperty.getName()) && !Strings.isEmpty(arrayXmlProperty.getName()))) {
                        fieldName = getXMLNameWithPrefix(arrayXmlProperty, fieldName);
                    }
                    // For a named, wrapped array the key becomes the array's XML name; calling
                    // getXMLNameWithPrefix twice with the same named property gives the same key,
                    // so this stays idempotent after the branch above.
                    if (!Strings.isEmpty(arrayXmlProperty.getName()) && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                        fieldName = getXMLNameWithPrefix(arrayXmlProperty, fieldName);
                    }
                    if (Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                        // For wrapped arrays the search moves one level down, into the wrapper
                        // element's own map, before any item lookup.
                        idata = IDataUtil.getIData(idata.getCursor(), fieldName);
                    }
                }
            }

            if (definition != null) {
                IDataCursor idc = idata.getCursor();
                Map<String, RESTParam> inParameters = definition.getParameters();
                // A named definition's XML name replaces the field name; if the result is empty,
                // the definition name is used instead.
                fieldName = getXMLNameWithPrefix(definition.getXmlProp(), fieldName);
                if (Strings.isEmpty(fieldName)) {
                    fieldName = restParam.getDefinitionName();
                }
                if (restParam.isArray()) {
                    List<IData> arrayElements = new ArrayList<>();
                    // Repeated sibling elements are stored under the same key, so each match of
                    // fieldName becomes one array entry; each entry is formatted in place before
                    // it is collected.
                    while (idc.next(fieldName)) {
                        Object val = idc.getValue();
                        formatXMLData((IData) val, inParameters, radNode.getRESTDefinitions(), nsDecls, isServiceFirst);
                        arrayElements.add((IData) val);
                    }
                    return arrayElements.toArray(new IData[0]);
                } else {
                    // A non-array value is searched in this order: the XML field name, the
                    // definition name, a "$rootArray" key, and finally whatever the cursor
                    // currently holds.
                    if (idc.first(fieldName)) {
                        IData root = IDataUtil.getIData(idata.getCursor(), fieldName); // wrapper tag
                        // The key exists but holds no IData, so an empty IData stands for the
                        // object instead of null.
                        if (root == null) {
                            return IDataFactory.create();
                        }
                        formatXMLData(root, inParameters, radNode.getRESTDefinitions(), nsDecls, isServiceFirst);
                        return root;
                    } else if(idc.first(definition.getName())) {
                        IData root = IDataUtil.getIData(idata.getCursor(), definition.getName());
                        if (root == null) {
                            return IDataFactory.create();
                        }
                        formatXMLData(root, inParameters, radNode.getRESTDefinitions(), nsDecls, isServiceFirst);
                        return root;
                    } else if (idc.first("$rootArray")) {
                        // Only an IData[] value under "$rootArray" is formatted; any other value
                        // is returned unformatted, inside the whole bound document.
                        Object values = idc.getValue();
                        if (values instanceof IData[]) {
                            IData[] datas = (IData[]) values;
                            for (IData data : datas) {
                                formatXMLData(data, inParameters, radNode.getRESTDefinitions(), nsDecls, isServiceFirst);
                            }
                        }
                        return idata;
                    } else {
                        // None of the expected keys matched, so the cursor's current value is
                        // formatted and the whole bound document is returned, not the inner
                        // element.
                        formatXMLData((IData) idc.getValue(), inParameters, radNode.getRESTDefinitions(), nsDecls, isServiceFirst);
                        return idata;
                    }
                }
            } else if (restParam.getNestedProperties() != null) {
                IDataCursor idc = idata.getCursor();
                // Nested-property parameters take the same "$rootArray" shortcut as definitions:
                // every item is formatted and the full map is returned.
                if (idc.first("$rootArray")) {
                    Object values = idc.getValue();
                    if (values instanceof IData[]) {
                        IData[] datas = (IData[]) values;
                        for (IData data : datas) {
                            formatXMLData(data, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls,
                                    isServiceFirst);
                        }
                    }
                    return idata;
                } else if (restParam.isArray()) {
                    // If the binder already grouped the repeated elements into an IData[], each
                    // one is formatted and that array is returned as is.
                    Object values = IDataUtil.get(idata.getCursor(), fieldName);
                    if (values instanceof IData[]) {
                        IData[] datas = (IData[]) values;
                        for (IData data : datas) {
                            formatXMLData(data, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls,
                                    isServiceFirst);
                        }
                        return values;
                    } else {
                        // A single element binds as a plain IData, so this loop gathers every
                        // entry under fieldName, turning one <item> into an array of length one.
                        List<IData> arrayElements = new ArrayList<>();
                        while (idc.next(fieldName)) {
                            Object val = idc.getValue();
                            formatXMLData((IData) val, restParam.getNestedProperties(), radNode.getRESTDefinitions(),
                                    nsDecls, isServiceFirst);
                            arrayElements.add((IData) val);
                        }
                        return arrayElements.toArray(new IData[0]);
                    }
                } else {
                    // Get inner map for nested props
                    IData root = IDataUtil.getIData(idata.getCursor(), fieldName);
                    // The first-entry fallback applies only to these two names and only when the
                    // named lookup found nothing; that first value must be an IData.
                    if ("_responseField".equals(fieldName) || "Untitled".equals(fieldName)) { // fall back to the first entry
                            IDataCursor cur = idata.getCursor();
                            if (root == null) {
                                if (cur.first()) {
                                    root = (IData) cur.getValue();
                                }
                            }
                            cur.destroy();
                    }
                    // formatXMLData returns at once on a null root, so a missing element is
                    // returned here as null.
                    formatXMLData(root, restParam.getNestedProperties(), radNode.getRESTDefinitions(), nsDecls,
                            isServiceFirst);
                    return root;
                }
            }  else {
                // Plain-typed parameters: no definition and no nested properties describe the
                // value, so RADHandler formats each scalar directly.
                Object root = idata;
                if (restParam.isArray()) {
                    SwaggerXMLProperty arrayXMLProp = restParam.getArrayXmlProp();
                    // Without an array XML setting the root stays the whole bound map; a wrapped
                    // array is looked up under its XML name, or else under the parameter name.
                    if (arrayXMLProp != null) {
                        if (Boolean.TRUE.equals(arrayXMLProp.isWrapped())) {
                            String arrayWrappedName = restParam.getName();
                            if (!Strings.isEmpty(arrayXMLProp.getName())) {
                                arrayWrappedName = arrayXMLProp.getName();
                            }
                            root = IDataUtil.get(idata.getCursor(), arrayWrappedName);
                        } else {
                            root = idata;
                        }
                    }
                    if (root instanceof IData) {
                        List<Object> arrayElements = new ArrayList<>();
                        IDataCursor idc = ((IData) root).getCursor();
                        // Every entry of the root becomes one array element, except that an entry
                        // whose value is already an array is formatted whole and returned at once.
                        while (idc.next()) {
                            root = idc.getValue();
                            if (root.getClass().isArray()) {
                                root = RADHandler.formatRootData(root, restParam, true);
                                return root;
                            }
                            root = RADHandler.formatRootData(root, restParam, true);

                            arrayElements.add(root);
                        }
                        // The last formatted value decides the array type: an IData gives IData[],
                        // and anything else uses the element type matched to the parameter type.
                        if (root instanceof IData) {
                            return arrayElements.toArray(new IData[0]);
                        }
                        return arrayElements.toArray(getTypedArray(restParam.getType()));
                    }
                    // A root that is not an IData, for example when the wrapper key is missing,
                    // gives null.
                    return null;
                }
                if (!(idata instanceof IData)) {
                    return null;
                }
                IDataCursor idc = idata.getCursor();
                if (!idc.first(fieldName)) {
                    return null;
                }
                // The formatted scalar is written back into the bound map as well as returned, so
                // the map and the return value agree.
                Object formattedValue = RADHandler.formatRootData(idc.getValue(), restParam, true);
                idc.setValue(formattedValue);
                return formattedValue;
            }

        } catch (WMDocumentException | WattReferenceException e) {
            // The error is logged under journal code 9998 before it is turned into
            // InvalidDatatypeException with the original exception's text.
            JournalLogger.logError(9998, 1, (Throwable)e);
            throw new InvalidDatatypeException(((WattException) e).toString());
        }
    }

    /**
     * Any non-null XML name, even an empty one, replaces the field name, and a non-empty prefix is
     * then joined with ":". For example, name null, prefix "ns" and field "id" give "ns:id", while
     * an empty name with no prefix gives "", which callers test with isEmpty. Compare
     * prependNamespacePrefix, which never replaces the name.
     */
    private static String getXMLNameWithPrefix(SwaggerXMLProperty xmlProp, String fieldName) {
        String xmlName = fieldName;
        if (xmlProp != null) {
            if (xmlProp.getName() != null) {
                xmlName = xmlProp.getName();
            }
            if (!Strings.isEmpty(xmlProp.getPrefix())) {
                xmlName = xmlProp.getPrefix() + ":" + xmlName;
            }
        }
        return xmlName;
    }

    /**
     * Request direction. For each parameter it finds the entry under its XML name in out, renames
     * it to the parameter key and formats its value, recursing into OBJECT and REFERENCE types.
     * Namespace declarations found on the way are added to nsDecls. A null map is a no-op, which
     * also makes null array elements harmless to callers that loop over arrays.
     */
    public static void formatXMLData(IData out, Map<String, RESTParam> parameters,
            Map<String, RESTDefinition> definitions, Map<String, String> nsDecls, boolean isServiceFirst) {
        if (out == null) {
            return;
        }
        for (Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
            String fieldName = paramEntry.getKey();
            SwaggerXMLProperty xmlProperty = paramEntry.getValue().getXmlProp();
            addNamespaceDecl(nsDecls, xmlProperty);
            // prepend namespace to name if necessary
            fieldName = getXMLNameWithPrefix(xmlProperty, fieldName);

            // The array XML setting is read after the item setting, so a named array overrides the
            // item-level name computed just above.
            SwaggerXMLProperty arrayXmlProperty = paramEntry.getValue().getArrayXmlProp();
            addNamespaceDecl(nsDecls, arrayXmlProperty);

            if (arrayXmlProperty != null) {
                if (!Strings.isEmpty(arrayXmlProperty.getName())) {
                    fieldName = getXMLNameWithPrefix(arrayXmlProperty, fieldName);
                }
                // For a wrapped array, the wrapper key is renamed to the key of its first child,
                // and the wrapper's content replaces its value. An existing array is kept, IData
                // children become an IData[], and other values are gathered into an Object[].
                if (Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                    IData temp = IDataUtil.getIData(out.getCursor(), fieldName);
                    if (temp != null) {
                        IDataCursor tempCur = temp.getCursor();
                        // Only the first child's key and value are read; that key becomes the new
                        // name for the whole collection.
                        tempCur.first();
                        String key = tempCur.getKey();
                        Object value = tempCur.getValue();
                        tempCur.destroy();

                        IDataCursor idc = out.getCursor();
                        if (idc.first(fieldName)) {
                            idc.setKey(key);
                        }
                        if (value.getClass().isArray()) {
                            idc.setValue(value);
                        } else if (value instanceof IData) {
                            List<IData> arrayElements = new ArrayList<>();
                            IDataCursor idc1 = temp.getCursor();
                            while (idc1.next()) {
                                IData x = (IData) idc1.getValue();
                                arrayElements.add(x);
                            }
                            IData[] newIData = arrayElements.toArray(new IData[0]);
                            idc.setValue(newIData);
                        } else {
                            List<Object> arr = new ArrayList<>();
                            IDataCursor tempidc = temp.getCursor();
                            while (tempidc.next(fieldName)) {
                                arr.add(tempidc.getValue());
                            }
                            idc.setValue(arr.toArray());
                        }
                    }
                }
            }
            // OBJECT parameters recurse with their own nested properties. REFERENCE parameters
            // recurse with the referenced definition's parameters, and that definition's XML name
            // and prefix also decide the lookup key.
            if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
                Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();
                formatProperties(fieldName, out, paramEntry, nestedProperties, definitions, nsDecls, isServiceFirst);

            } else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
                RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
                addNamespaceDecl(nsDecls, nestedRef.getXmlProp());
                fieldName = getXMLNameWithPrefix(nestedRef.getXmlProp(),fieldName);
                Map<String, RESTParam> nestedProperties = nestedRef.getParameters();
                formatProperties(fieldName, out, paramEntry, nestedProperties, definitions, nsDecls, isServiceFirst);
            } else {
                IDataCursor idc = out.getCursor();
                String inputName = paramEntry.getKey();
                // In service-first mode, attributes are looked up and renamed with "@", so for key
                // "id" with attribute true and no XML name, "@id" is found and kept as "@id".
                if (isServiceFirst && xmlProperty != null) {
                    fieldName = addAttributePrefix(xmlProperty.isAttribute(), fieldName);
                    inputName = addAttributePrefix(xmlProperty.isAttribute(), inputName);
                }

                if (idc.first(fieldName)) {
                    idc.setKey(inputName);
                    // Repeated elements for an array parameter arrive as several same-named keys.
                    // Each one is formatted, deleted, and the lookup repeats until none is left.
                    // For example, two "tag" entries "a" and "b" become one String[] {"a","b"},
                    // inserted under the plain parameter key.
                    if (paramEntry.getValue().isArray() && !idc.getValue().getClass().isArray()) {
                        List<Object> arrayElements = new ArrayList<>();
                        do {
                            Object val = idc.getValue();
                            arrayElements.add(RADHandler.formatRootData(val, paramEntry.getValue(), true));
                            idc.delete();
                        }
                        while (idc.first(fieldName));
                        idc.insertAfter(paramEntry.getKey(), arrayElements.toArray(getTypedArray(paramEntry.getValue().getType())));
                    } else {
                        // Single values and values that are already arrays are handed to
                        // RADHandler with the whole map, after the key has been renamed to
                        // inputName.
                        RADHandler.formatParameterData(out, paramEntry.getValue(), true,isServiceFirst);
                    }
                }
                // The cursor is destroyed on every path, whether or not the key was found.
                idc.destroy();
            }
        }
    }

    /**
     * Shared by the OBJECT and REFERENCE branches of formatXMLData. It renames the XML key to the
     * parameter key, then recurses into the value with the given nested properties. Array
     * parameters are normalised to IData[], and for a non-array parameter any value that is
     * neither IData nor IData[] is cleared to null.
     */
    private static void formatProperties(String fieldName, IData out, Entry<String, RESTParam> paramEntry,
            Map<String, RESTParam> nestedProperties, Map<String, RESTDefinition> definitions, Map<String, String> nsDecls,
            boolean isServiceFirst) {
        IDataCursor idc = out.getCursor();
        if (idc.first(fieldName)) {
            idc.setKey(paramEntry.getKey());
            Object values = idc.getValue();
            if (paramEntry.getValue().isArray()) {
                // A single IData under an array parameter means the items were repeated same-named
                // entries; each one is formatted, collected and deleted, and then one IData[] is
                // inserted under the parameter key.
                if (values instanceof IData) {
                    List<IData> arrayElements = new ArrayList<>();
                    do {
                        Object val = idc.getValue();
                        formatXMLData((IData) val, nestedProperties, definitions, nsDecls, isServiceFirst);
                        arrayElements.add((IData) val);
                        idc.delete();
                    }
                    while (idc.first(fieldName));
                    idc.insertAfter(paramEntry.getKey(), arrayElements.toArray(new IData[0]));
                } else if (values instanceof IData[]) {
                    formatXMLDataArray((IData[]) values, nestedProperties, definitions, nsDecls, isServiceFirst);
                } else if (values instanceof String) {
                    String s = (String) values;
                    // An empty text value for an array parameter becomes an empty IData[]; a
                    // non-empty string is left unchanged.
                    if (s.isEmpty()) {
                        IData[] arr = new IData[] {};
                        idc.setValue(arr);
                    }
                }
            } else if (values instanceof IData) {
                formatXMLData((IData) values, nestedProperties, definitions, nsDecls, isServiceFirst);
            } else if (values instanceof IData[]) {
                formatXMLDataArray((IData[]) values, nestedProperties, definitions, nsDecls, isServiceFirst);
            } else {
                // A non-array object whose value is neither IData nor IData[] is kept as a key
                // with a null value.
                idc.setValue(null);
            }
        }
        idc.destroy();
    }

    /**
     * Response direction, the reverse of formatXMLData. Parameter keys are renamed to XML names
     * with their prefixes, attributes get "@", and wrapped arrays are nested under an outer
     * element, recursing through OBJECT and REFERENCE types. Namespace declarations are gathered
     * into nsDecls for the caller to write. A null map is a no-op.
     */
    public static void formatXMLDataForResponse(IData out, Map<String, RESTParam> parameters,
            Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        if (out == null) {
            return;
        }
        for (Entry<String, RESTParam> paramEntry : parameters.entrySet()) {
            String fieldName = paramEntry.getKey();
            // Non-null only when the property sets a non-empty XML name; the branches below use it
            // to choose which XML setting names the key.
            String xmlName = null;
            SwaggerXMLProperty xmlProperty = paramEntry.getValue().getXmlProp();
            addNamespaceDecl(nsDecls, xmlProperty);

            SwaggerXMLProperty arrayXmlProperty = paramEntry.getValue().getArrayXmlProp();
            addNamespaceDecl(nsDecls, arrayXmlProperty);

            // If xmlProperty has a name, use it as the new name
            if (xmlProperty != null) {
                if (!Strings.isEmpty(xmlProperty.getName())) {
                    xmlName = xmlProperty.getName();
                }
            }

            if (paramEntry.getValue().getType() == RESTParamType.OBJECT) {
                Map<String, RESTParam> nestedProperties = paramEntry.getValue().getNestedProperties();
                IDataCursor idc = out.getCursor();
                if (idc.first(fieldName)) {
                    // Set the key to property name for nested parameters
                    String fieldKey = fieldName;
                    // A named item setting supplies the key; otherwise the array setting's name
                    // and prefix do, and a null array setting leaves the field name unchanged.
                    if (!Strings.isEmpty(xmlName)) {
                        fieldKey = getXMLNameWithPrefix(xmlProperty, fieldKey);
                    } else {
                        fieldKey = getXMLNameWithPrefix(arrayXmlProperty, fieldKey);
                    }
                    idc.setKey(fieldKey);
                    Object values = idc.getValue();
                    if (values instanceof IData) {
                        formatXMLDataForResponse((IData) values, nestedProperties, definitions, nsDecls);
                    } else if (values instanceof IData[]) {
                        formatXMLDataArrayForResponse((IData[]) values, nestedProperties, definitions, nsDecls);
                    }
                }
                idc.destroy();

                // A wrapped OBJECT array moves the renamed entry into a new IData and inserts that
                // IData under the array's prefixed XML name.
                if (paramEntry.getValue().isArray() && (arrayXmlProperty != null) && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                    IData wrappedOut  = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), idc.getKey(), idc.getValue());
                    idc.delete();
                    idc.insertBefore(prependNamespacePrefix(arrayXmlProperty, arrayXmlProperty.getName()), wrappedOut);
                }
            } else if (paramEntry.getValue().getType() == RESTParamType.REFERENCE) {
                RESTDefinition nestedRef = definitions.get(paramEntry.getValue().getReferenceDefinition());
                String fieldKey = fieldName;
                // Only the property's prefix is applied here, not its XML name; a name on the
                // referenced definition then replaces the key entirely.
                if (!Strings.isEmpty(xmlName)) {
                    fieldKey = prependNamespacePrefix(xmlProperty, fieldKey);
                }
                SwaggerXMLProperty nestedRefXmlProp = nestedRef.getXmlProp();
                if (nestedRefXmlProp != null ) {
                    addNamespaceDecl(nsDecls, nestedRefXmlProp);
                    if (!Strings.isEmpty(nestedRefXmlProp.getName())) {
                        xmlName = nestedRefXmlProp.getName();
                    }
                    fieldKey = getXMLNameWithPrefix(nestedRefXmlProp, fieldKey);
                }
                Map<String, RESTParam> nestedParameters = nestedRef.getParameters();
                IDataCursor idc = out.getCursor();
                if (idc.first(fieldName)) {
                    // When neither the property nor the definition gave a name but the array
                    // setting is named, only the array setting's prefix is added to the key.
                    if (paramEntry.getValue().isArray() && arrayXmlProperty != null && Strings.isEmpty(xmlName) && !Strings.isEmpty(arrayXmlProperty.getName())) {
                        fieldKey = prependNamespacePrefix(arrayXmlProperty, fieldKey);
                    }
                    idc.setKey(fieldKey);
                    Object values = idc.getValue();
                    if (paramEntry.getValue().isArray()) {
                        // An IData under an array reference is read as a map of items: each child
                        // value is formatted and the map is replaced by an IData[] of those
                        // children.
                        if (values instanceof IData) {
                            List<IData> arrayElements = new ArrayList<>();
                            IDataCursor idc1 = ((IData) values).getCursor();
                            while (idc1.next()) {
                                IData x = (IData) idc1.getValue();
                                formatXMLDataForResponse(x, nestedParameters, definitions, nsDecls);
                                arrayElements.add(x);
                            }
                            IData[] newIData = arrayElements.toArray(new IData[0]);
                            idc.setValue(newIData);
                        } else if (values instanceof IData[]) {
                            formatXMLDataArrayForResponse((IData[]) values, nestedParameters, definitions, nsDecls);
                        }
                        // {col={row=[{key=val},{key2=val2}]}} - col has an array of rows
                        if (arrayXmlProperty != null && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                            // The value is wrapped under its item key, and the outer key becomes
                            // the array's XML name, or else the item key, with the array prefix.
                            // For example, prefix "ns" and array name "col" give "ns:col".
                            Object arrayVal = IDataUtil.get(idc, fieldKey);
                            IData wrapperData = IDataFactory.create(new Object[][] { { fieldKey, arrayVal } });
                            idc.setValue(wrapperData);
                            String outerWrapper = arrayXmlProperty.getName();
                            if (Strings.isEmpty(outerWrapper)) {
                                outerWrapper = fieldKey;
                            }
                            outerWrapper = prependNamespacePrefix(arrayXmlProperty, outerWrapper);
                            idc.setKey(outerWrapper);
                        }
                    } else if (values instanceof IData) {
                        formatXMLDataForResponse((IData) values, nestedParameters, definitions, nsDecls);
                    }
                }
                idc.destroy();
            } else {
                IDataCursor idc = out.getCursor();
                    // The key is the XML name or, without one, the field name; the property prefix
                    // is added in both cases.
                    String fieldKey = fieldName;
                    if (!Strings.isEmpty(xmlName)) {
                        fieldKey = xmlName;
                    }
                    fieldKey = prependNamespacePrefix(xmlProperty, fieldKey);

                    boolean isAttr = false;
                    if (xmlProperty != null) {
                        // Identity comparison: only the canonical Boolean.TRUE marks an attribute,
                        // and a null setting counts as an element.
                        if (Boolean.TRUE == xmlProperty.isAttribute()) {
                            isAttr = Boolean.TRUE;
                        }
                    }
                    if (idc.first(fieldName)) {
                        // An unnamed item in a named array takes the array's name and prefix,
                        // which replaces any prefix added above.
                        if (paramEntry.getValue().isArray() && (arrayXmlProperty != null) && Strings.isEmpty(xmlName) && !Strings.isEmpty(arrayXmlProperty.getName())) {
                            xmlName = arrayXmlProperty.getName();
                            fieldKey = getXMLNameWithPrefix(arrayXmlProperty, fieldKey);
                        }

                        // Arrays are never written as attributes; a single attribute such as "id"
                        // with prefix "ns" becomes "@ns:id".
                        if (isAttr && !paramEntry.getValue().isArray()) {
                            fieldKey = addAttributePrefix(Boolean.TRUE, fieldKey);
                        }

                        // The value is formatted while the entry still sits under the parameter's
                        // own name; the rename to the XML key happens only after this call.
                        RADHandler.formatParameterData(out, paramEntry.getValue(), false, false);
                        idc.setKey(fieldKey);

                        // Same wrapping as for array references: the value is nested under its
                        // item key inside an outer element named after the array.
                        if (paramEntry.getValue().isArray() && arrayXmlProperty != null && Boolean.TRUE.equals(arrayXmlProperty.isWrapped())) {
                            Object arrayVal = IDataUtil.get(idc, fieldKey);
                            IData wrapperData = IDataFactory.create(new Object[][]{{fieldKey, arrayVal}});
                            idc.setValue(wrapperData);
                            String outerWrapper = arrayXmlProperty.getName();
                            if (Strings.isEmpty(outerWrapper)) {
                                outerWrapper = fieldKey;
                            }
                            outerWrapper = prependNamespacePrefix(arrayXmlProperty, outerWrapper);
                            idc.setKey(outerWrapper);
                        }
                    }
                idc.destroy();
            }
        }
    }

    /**
     * Each element is formatted in place; null elements are skipped because
     * formatXMLDataForResponse returns on null.
     */
    private static void formatXMLDataArrayForResponse(IData[] values, Map<String, RESTParam> nestedParameters,
            Map<String, RESTDefinition> definitions, Map<String, String> nsDecls) {
        for (IData data : values) {
            formatXMLDataForResponse(data, nestedParameters, definitions, nsDecls);
        }
    }

    /**
     * Each element is formatted in place; null elements are skipped because formatXMLData returns
     * on null.
     */
    private static void formatXMLDataArray(IData[] values, Map<String, RESTParam> nestedParameters,
            Map<String, RESTDefinition> definitions, Map<String, String> nsDecls, boolean isServiceFirst) {
        for (IData data : values) {
            formatXMLData(data, nestedParameters, definitions, nsDecls, isServiceFirst);
        }
    }


    /**
     * Adds only the prefix and keeps the given name, so prefix "ns" and "id" give "ns:id"; a null
     * property or an empty prefix returns the name unchanged.
     */
    public static String prependNamespacePrefix(SwaggerXMLProperty xmlProperty, String fieldName) {
        if (xmlProperty != null) {
            if (!Strings.isEmpty(xmlProperty.getPrefix())) {
                fieldName = xmlProperty.getPrefix() + ":"+ fieldName;
            }
        }
        return fieldName;
    }

    /**
     * Returns a zero-length array used only as the toArray type hint. Text-like types map to
     * String, the two date types to Date, INTEGER to Integer, INT to BigInteger, and any other
     * type to Object. Elements that do not match the chosen type make toArray throw
     * ArrayStoreException.
     */
    private static Object[] getTypedArray(RESTParamType restParamType) {
        if (restParamType == RESTParamType.STRING || restParamType == RESTParamType.URI || restParamType == RESTParamType.URL
                || restParamType == RESTParamType.EMAIL || restParamType == RESTParamType.PASSWORD) {
            return new String[0];
        } else if (restParamType == RESTParamType.DATE || restParamType == RESTParamType.DATE_TIME) {
            return new Date[0];
        } else if (restParamType == RESTParamType.BOOLEAN) {
            return new Boolean[0];
        } else if (restParamType == RESTParamType.FLOAT) {
            return new Float[0];
        } else if (restParamType == RESTParamType.DOUBLE) {
            return new Double[0];
        } else if (restParamType == RESTParamType.DECIMAL) {
            return new BigDecimal[0];
        } else if (restParamType == RESTParamType.INTEGER) {
            return new Integer[0];
        } else if (restParamType == RESTParamType.LONG) {
            return new Long[0];
        } else if (restParamType == RESTParamType.INT) {
            return new BigInteger[0];
        }
        return new Object[0];
    }



    /**
     * Records a prefix only when both the prefix and the namespace are non-empty, and the first
     * namespace seen for a prefix is kept. For example, a second property with prefix "ns" and a
     * different namespace adds nothing.
     */
    public static void addNamespaceDecl(Map<String, String> nsDecl, SwaggerXMLProperty xmlProp){
        if (xmlProp != null) {
            String prefix = xmlProp.getPrefix();
            if (!Strings.isEmpty(prefix) && !nsDecl.containsKey(prefix) && !Strings.isEmpty(xmlProp.getNamespace())) {
                nsDecl.put(xmlProp.getPrefix(), xmlProp.getNamespace());
            }
        }
    }

    public static void addNsDeclsToIData(Map<String, String> nsDecls, IData body) {
        if (!nsDecls.isEmpty()) {
            for (Entry<String, String> entry : nsDecls.entrySet()) {
                IDataUtil.put(body.getCursor(), "@xmlns:" + entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Prepares a service's output for XML serialisation. It handles three cases: a referenced
     * definition, nested properties, or a plain value. Keys are renamed by
     * formatXMLDataForResponse, namespace declarations are attached, and the result is usually
     * wrapped in a root element. The returned Values may be a new wrapper rather than the one
     * passed in.
     */
    public static Values processXMLResponse(Values out, RESTParam responseParam, RESTDescriptor rad, NSName svcName) {
        Map<String, String> nsDecls = new HashMap<String, String>();
        addNamespaceDecl(nsDecls, responseParam.getXmlProp());
        addNamespaceDecl(nsDecls, responseParam.getArrayXmlProp());

        if (!Strings.isEmpty(responseParam.getReferenceDefinition())) {
            RESTDefinition responseDef = rad.getRESTDefinitions().get(responseParam.getReferenceDefinition());
            addNamespaceDecl(nsDecls, responseDef.getXmlProp());

            Map<String, RESTParam> parameters = responseDef.getParameters();
            // The root element name is the response wrapper name or, without one, the definition
            // name, and the definition's XML name and prefix then apply to it.
            String wrapperString = responseParam.getWrapperName();
            if(Strings.isEmpty(wrapperString)) {
                wrapperString = responseDef.getName();

            }
            wrapperString = getXMLNameWithPrefix(responseDef.getXmlProp(), wrapperString);
            // Check for root array with the responseParam being an array of
            // TYPE_REFERENCE
            IDataCursor outCur = out.getCursor();
            // A "$rootArray" output has each item formatted, and the array key is renamed. The
            // definition's XML name takes precedence, then the response's own XML name without its
            // prefix, then the wrapper name.
            if (outCur.first("$rootArray")) {
                Object values = outCur.getValue();
                if (values instanceof IData[]) {
                    IData[] datas = (IData[]) values;
                    for (IData data : datas) {
                        formatXMLDataForResponse(data, parameters, rad.getRESTDefinitions(), nsDecls);
                    }
                }
                if (responseDef.getXmlProp() != null && !Strings.isEmpty(responseDef.getXmlProp().getName())){
                    outCur.setKey(wrapperString);
                } else if (responseParam.getXmlProp() != null && !Strings.isEmpty(responseParam.getXmlProp().getName())){
                    wrapperString = responseParam.getXmlProp().getName();
                    outCur.setKey(wrapperString);
                } else {
                    outCur.setKey(wrapperString);
                }
                // The response prefix and then the array setting rename the outer wrapper; only a
                // wrapped array setting actually nests the output under that name.
                wrapperString = getXMLNameWithPrefix(responseParam.getXmlProp(), wrapperString);
                addNsDeclsToIData(nsDecls, out);
                if (responseParam.getArrayXmlProp() != null) {
                    wrapperString = getXMLNameWithPrefix(responseParam.getArrayXmlProp(), wrapperString);
                    if (Boolean.TRUE.equals(responseParam.getArrayXmlProp().isWrapped())) {
                        out = Values.use(IDataFactory.create(new Object[][] { { wrapperString, out } }));
                    }
                }
            } else {
                formatXMLDataForResponse(out, parameters, rad.getRESTDefinitions(), nsDecls);
                addNsDeclsToIData(nsDecls, out);
                boolean doWrap = true;
                if (rad.getSwaggerUrl() == null && rad instanceof NSRESTV2Descriptor && svcName != null
                        && !((NSRESTV2Descriptor) rad).isAddRootElementToResponse()
                        && !RESTHandlerV2.isRootElementAutoGenerated(svcName)) {
                    doWrap = false;
                }
                if (doWrap) {
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), wrapperString, out);
                    out = Values.use(wrappedOut);
                }

            }
        } else if (responseParam.getNestedProperties() != null) {
            // These settings were already recorded at the top of the method, so these calls add
            // nothing new because existing prefixes are kept.
            addNamespaceDecl(nsDecls, responseParam.getXmlProp());
            addNamespaceDecl(nsDecls, responseParam.getArrayXmlProp());

            IDataCursor outCur = out.getCursor();
            // Each root-array item gets its own xmlns attributes. The array key starts from the
            // wrapper name with the response XML name, and an unnamed response takes the array
            // setting's name.
            if (outCur.first("$rootArray")) {
                Object values = outCur.getValue();
                if (values instanceof IData[]) {
                    IData[] datas = (IData[]) values;
                    for (IData data : datas) {
                        formatXMLDataForResponse(data, responseParam.getNestedProperties(), rad.getRESTDefinitions(),
                                nsDecls);
                        addNsDeclsToIData(nsDecls, data);
                    }
                }
                String fieldKey = getXMLNameWithPrefix(responseParam.getXmlProp(), responseParam.getWrapperName());
                if ((responseParam.getXmlProp() == null || Strings.isEmpty(responseParam.getXmlProp().getName()))&& (responseParam.getArrayXmlProp() != null && !Strings.isEmpty(responseParam.getArrayXmlProp().getName()))) {
                    fieldKey = getXMLNameWithPrefix(responseParam.getArrayXmlProp(), fieldKey);
                }
                outCur.setKey(fieldKey);
                // Only a named, wrapped array setting adds the declarations at the top level and
                // nests the output under the array's prefixed name.
                if (responseParam.getArrayXmlProp() != null && !Strings.isEmpty(responseParam.getArrayXmlProp().getName()) && Boolean.TRUE.equals(responseParam.getArrayXmlProp().isWrapped())) {
                    addNsDeclsToIData(nsDecls, out);
                    IData wrappedOut  = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), prependNamespacePrefix(responseParam.getArrayXmlProp(), responseParam.getArrayXmlProp().getName()), out);
                    out = Values.use(wrappedOut);
                }
            } else {
                formatXMLDataForResponse(out, responseParam.getNestedProperties(), rad.getRESTDefinitions(), nsDecls);
                addNsDeclsToIData(nsDecls, out);
                // A non-array object is always wrapped: under the response's prefixed XML name if
                // one is set, or else under the plain parameter name.
                if (responseParam.getXmlProp() != null && !Strings.isEmpty(responseParam.getXmlProp().getName())) {
                    String wrapperString = responseParam.getXmlProp().getName();
                    wrapperString=prependNamespacePrefix(responseParam.getXmlProp(), wrapperString);
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), wrapperString, out);
                    out = Values.use(wrappedOut);
                } else {
                    IData wrappedOut = IDataFactory.create();
                    IDataUtil.put(wrappedOut.getCursor(), responseParam.getName(), out);
                    out = Values.use(wrappedOut);
                }
            }
        } else {
            // The element name for a plain value is the wrapper name or the parameter name, then
            // the XML name and prefix, then "@" when it is an attribute.
            String wrapperString = responseParam.getWrapperName();
                    String xmlFieldName = responseParam.getName();
                    if (!Strings.isEmpty(wrapperString)) {
                        xmlFieldName = wrapperString;
                    }
                    SwaggerXMLProperty xmlProperty = responseParam.getXmlProp();
                    xmlFieldName = getXMLNameWithPrefix(xmlProperty, xmlFieldName);
                    if (xmlProperty != null) {
                        xmlFieldName = addAttributePrefix(xmlProperty.isAttribute(), xmlFieldName);
                    }
            IDataCursor outCur = out.getCursor();
            if (outCur.first("$rootArray")) {
                // Only an empty name falls back to the array setting's name and prefix.
                if (Strings.isEmpty(xmlFieldName)) {
                    xmlFieldName = getXMLNameWithPrefix(responseParam.getArrayXmlProp(), xmlFieldName);

                }
                Object[] values = (Object[]) outCur.getValue();
                // Without namespaces, the items become a String[] of their formatted text, and
                // null results stay null.
                if (nsDecls.isEmpty()) {
                    String[] formattedArray = new String[values.length];
                    int i = 0;
                    for (Object data : values) {
                        Object formattedData = RADHandler.formatRootData(data, responseParam, false);
                        formattedArray[i] = formattedData != null ? formattedData.toString() : null;
                        i++;
                    }
                    outCur.setValue(formattedArray);
                    outCur.setKey(xmlFieldName);
                } else {
                    // With namespaces, each item becomes its own IData holding the text under
                    // "*body" plus the xmlns attributes, so every element carries its
                    // declarations.
                    IData[] formattedArray = new IData[values.length];
                    int i = 0;
                    for (Object data : values) {
                        Object formattedData = RADHandler.formatRootData(data, responseParam, false);
                        IData newOut = IDataFactory.create(new Object[][] { { "*body", formattedData.toString() } });
                        addNsDeclsToIData(nsDecls, newOut);
                        formattedArray[i] = newOut;
                        i++;
                    }
                    outCur.setValue(formattedArray);
                    outCur.setKey(xmlFieldName);
                }
            } else if (outCur.first("$rootValue")) {
                // A single root value is formatted and renamed in place; if namespaces exist, the
                // output is replaced by a wrapper holding "*body" and the xmlns attributes under
                // the element name.
                outCur.setValue(RADHandler.formatRootData(outCur.getValue(), responseParam, false));
                outCur.setKey(xmlFieldName);
                if (!nsDecls.isEmpty()) {
                    IData newOut = IDataFactory.create(new Object[][] { { "*body", outCur.getValue() } });
                    addNsDeclsToIData(nsDecls, newOut);
                    IData wrappper  = IDataFactory.create();
                    IDataUtil.put(wrappper.getCursor(), xmlFieldName, newOut);
                    out = Values.use(wrappper);
                }
            }
        }
        // Output with neither "$rootArray" nor "$rootValue" in the plain-value case is returned
        // unchanged.
        return out;
    }

    static String addAttributePrefix(Boolean attribute, String xmlFieldName) {
        if (Boolean.TRUE == attribute) {
            return XML_ATTRIBUTE_PREFIX + xmlFieldName;
        }
        return xmlFieldName;
    }
}
