/*
 * Normalises a cursor entry so that audit readers always find the key, holding an empty string
 * rather than null.
 */
package com.wm.app.b2b.server.audit;

import com.wm.data.IDataCursor;

/**
 * Helpers of the audit record readers.
 */
public class AuditUtils {
    private AuditUtils() {
    }

    /** A key with no value is shown as an empty string. */
    public static void replaceNullValue(IDataCursor cursor, String key) {
        // Moves the cursor to the key's first occurrence; when the key is absent, the empty value
        // is inserted at the cursor's current position.
        if (cursor.first(key)) {
            if (cursor.getValue() == null) {
                cursor.setValue("");
            }
        } else {
            cursor.insertAfter(key, "");
        }
    }
}
