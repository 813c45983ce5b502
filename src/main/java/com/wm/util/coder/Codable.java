/*
 * Exposes an object's state as named values that coders read out and set back.
 */
package com.wm.util.coder;

/**
 * An object that the coders write as its named values and rebuild, through its no-argument
 * constructor, by setting each value again.
 */
public interface Codable {

    String[] getValueKeys();

    Object getValue(String key);

    void setValue(String key, Object value);
}
