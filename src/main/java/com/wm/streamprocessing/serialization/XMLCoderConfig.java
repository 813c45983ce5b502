/*
 * Writes the document type and charset. An unset document type is omitted, but the charset is
 * always written, "UTF-8" by default.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;

/** Config of the XML coder: the document type of the values (optional) and the charset. */
public class XMLCoderConfig extends BaseCoderConfig {

    public XMLCoderConfig() {
        super(CoderType.XML);
    }

    @Override
    public IData getTypeData() {
        return data(new Object[][] {{"documentTypeName", documentTypeName}, {"charsetName", charsetName}});
    }
}
