/*
 * Writes only the charset, which is always present because it starts as "UTF-8" and is never set
 * empty.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;

/** Config of the string coder: its charset. */
public class StringCoderConfig extends BaseCoderConfig {

    public StringCoderConfig() {
        super(CoderType.STRING);
    }

    @Override
    public IData getTypeData() {
        return data(new Object[][] {{"charsetName", charsetName}});
    }
}
