/*
 * Writes the document type and charset. An unset document type is omitted, while the charset is
 * always present and is "UTF-8" unless the data set another.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;

/** Config of the JSON coder: the document type of the values (optional) and the charset. */
public class JSONCoderConfig extends BaseCoderConfig {

    public JSONCoderConfig() {
        super(CoderType.JSON);
    }

    @Override
    public IData getTypeData() {
        return data(new Object[][] {{"documentTypeName", documentTypeName}, {"charsetName", charsetName}});
    }
}
