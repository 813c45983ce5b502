/*
 * Keeps the base getTypeData, so its IData holds only the type keys.
 */
package com.wm.streamprocessing.serialization;

/** Config of the NONE coder, which has no settings. */
public class NoCoderConfig extends BaseCoderConfig {

    public NoCoderConfig() {
        super(CoderType.NONE);
    }
}
