/*
 * Base of the simple types a field's content can have. create maps a type name to its built-in
 * datatype.
 */
package com.wm.lang.schema.datatypev2;

import com.wm.lang.ns.NSException;
import com.wm.lang.schema.ContentType;

/**
 * A simple type that constrains a field's values.
 */
public abstract class Datatype implements ContentType {

    /** Creates the built-in datatype of the given name. */
    public static Datatype create(String name) throws NSException {
        // Only "string" is known. Any other name, null included, throws NSException.
        if ("string".equals(name)) {
            return new WmString();
        }
        throw new NSException("Unknown datatype " + name);
    }
}
