package com.wm.lang.schema;

/**
 * The content type of a string field: the simple type its values must have.
 */
public interface ContentType {
}
