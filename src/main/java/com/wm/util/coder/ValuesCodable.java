/*
 * Lets an object travel through the coders as Values, rebuilt on decode by setValues.
 */
package com.wm.util.coder;

import com.wm.util.Values;

/**
 * An object that the coders write as the Values it gives and rebuild, through its no-argument
 * constructor, from that Values.
 */
public interface ValuesCodable {

    Values getValues();

    void setValues(Values values);
}
