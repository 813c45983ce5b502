/*
 * Writes decodeAsString as "true" or "false", so the key is always present for the base
 * setFromData to read.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;

/** Config of the FLOAT coder: whether values decode as their text. */
public class FloatCoderConfig extends BaseCoderConfig {

    public FloatCoderConfig() {
        super(CoderType.FLOAT);
    }

    @Override
    public IData getTypeData() {
        return data(new Object[][] {{"decodeAsString", String.valueOf(decodeAsString)}});
    }
}
