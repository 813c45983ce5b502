/*
 * Gives the inherited static helpers a name in this package; it cannot be instantiated.
 */
package com.talrero.is.metadata.lang;

/**
 * The asset publisher's name for {@link com.talrero.is.lang.ObjectExt}.
 */
public class ObjectExt extends com.talrero.is.lang.ObjectExt {

    private ObjectExt() {
    }
}
