/*
 * decodeAsString is written as "true" or "false", so the key is always present and reads back
 * through the base setFromData.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;

/** Config of the INTEGER coder: whether values decode as their text. */
public class IntegerCoderConfig extends BaseCoderConfig {

    public IntegerCoderConfig() {
        super(CoderType.INTEGER);
    }

    @Override
    public IData getTypeData() {
        return data(new Object[][] {{"decodeAsString", String.valueOf(decodeAsString)}});
    }
}
