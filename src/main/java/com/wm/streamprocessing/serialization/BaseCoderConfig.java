/*
 * Holds the settings every coder type may use, with the logic to read them from IData and write
 * them back. Subclasses choose which settings appear by overriding getTypeData, usually through
 * the data helper, and getAsData puts the type keys around them. CoderConfig.newInstance creates
 * the subclass and then calls setFromData.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A coder config: its type, and the settings of the type (charset, decode as string, document
 * type, wire format) that the subclasses use.
 */
public abstract class BaseCoderConfig implements CoderConfig {

    private final CoderType coderType;

    protected String charsetName = "UTF-8";
    protected boolean decodeAsString;
    protected String documentTypeName;

    protected BaseCoderConfig(CoderType coderType) {
        this.coderType = coderType;
    }

    @Override
    public CoderType getCoderType() {
        return coderType;
    }

    @Override
    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "type", coderType.name());
        IDataUtil.put(c, "type_display", coderType.getDisplay());
        // The type settings are merged into the same map after "type" and "type_display".
        IDataUtil.merge(getTypeData(), data);
        c.destroy();
        return data;
    }

    /** The settings of this type, without its type. */
    public IData getTypeData() {
        return IDataFactory.create();
    }

    public void setFromData(IData data) {
        // Null data leaves every default in place.
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        String charset = IDataUtil.getString(c, "charsetName");
        // An empty charset is ignored, so charsetName is never empty after a read.
        if (charset != null && !charset.isEmpty()) {
            charsetName = charset;
        }
        decodeAsString = IDataUtil.getBoolean(c, "decodeAsString", decodeAsString);
        String docType = IDataUtil.getString(c, "documentTypeName");
        // Unlike the charset, an empty document type is stored; only a missing one keeps the old
        // value.
        if (docType != null) {
            documentTypeName = docType;
        }
        c.destroy();
    }

    public String getCharsetName() {
        return charsetName;
    }

    public boolean isDecodeAsString() {
        return decodeAsString;
    }

    public String getDocumentTypeName() {
        return documentTypeName;
    }

    protected IData data(Object[][] pairs) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        for (Object[] p : pairs) {
            // Pairs with a null value are left out, so an unset document type leaves no key at
            // all.
            if (p[1] != null) {
                IDataUtil.put(c, (String) p[0], p[1]);
            }
        }
        c.destroy();
        return data;
    }
}
