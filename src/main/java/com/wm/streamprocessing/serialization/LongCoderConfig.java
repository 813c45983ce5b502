/*
 * Writes decodeAsString as "true" or "false", so the key is always present and the base
 * setFromData reads it back.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;

/** Config of the LONG coder: whether values decode as their text. */
public class LongCoderConfig extends BaseCoderConfig {

    public LongCoderConfig() {
        super(CoderType.LONG);
    }

    @Override
    public IData getTypeData() {
        return data(new Object[][] {{"decodeAsString", String.valueOf(decodeAsString)}});
    }
}
