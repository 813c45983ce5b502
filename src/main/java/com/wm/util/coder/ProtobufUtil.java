/*
 * Static checks on document types before they are mapped to protobuf messages: a field name must
 * fit the protobuf identifier form and must not occur twice in a record.
 */
package com.wm.util.coder;

import java.util.regex.Pattern;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/**
 * Checks that a document type can be carried as a protocol buffer message.
 */
public class ProtobufUtil {

    /**
     * The whole name must match, so "1a", "a-b" and the empty string fail.
     */
    private static final Pattern PB_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private ProtobufUtil() {
    }

    /** Tells whether the name can name a protocol buffer field: a letter or underscore, then letters, digits and underscores. */
    public static boolean isValidPbName(String name) {
        return name != null && PB_NAME.matcher(name).matches();
    }

    /** Tells whether the record holds more than one field of the name. */
    public static boolean isDuplicateField(NSRecord record, String name) {
        NSField[] same = record.getFieldsByName(name);
        // A null result from getFieldsByName counts as no duplicate.
        return same != null && same.length > 1;
    }
}
