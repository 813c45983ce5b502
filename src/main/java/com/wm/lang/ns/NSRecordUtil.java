/*
 * Offers one helper that sets or clears a document type's event description, which is what
 * isPublishable tests.
 */
package com.wm.lang.ns;

/**
 * Changes of document types.
 */
public final class NSRecordUtil {

    private NSRecordUtil() {
    }

    /**
     * Makes the document type publishable with the event description, or no longer publishable
     * for null.
     */
    public static void transform(NSRecord rec, EventDescription ed) {
        rec.setEventDescription(ed);
    }
}
