/*
 * Keeps the base getTypeData, so its IData holds only the type keys.
 */
package com.wm.streamprocessing.serialization;

/** Config of the RAW coder, which has no settings. */
public class RawCoderConfig extends BaseCoderConfig {

    public RawCoderConfig() {
        super(CoderType.RAW);
    }
}
