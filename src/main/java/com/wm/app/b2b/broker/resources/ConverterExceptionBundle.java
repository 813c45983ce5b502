/*
 * Message texts keyed by the constant names; {0} is a field name and {1} the document type, except
 * in NO_EVENT_TYPE, where {0} is the event type name.
 */
package com.wm.app.b2b.broker.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the document type conversion messages, by key.
 */
public class ConverterExceptionBundle extends B2BListResourceBundle {

    public static final String INVALID_FIELD_NAME_UM = "INVALID_FIELD_NAME_UM";
    public static final String FOUND_DUP_RECORD_NAME_UM = "FOUND_DUP_RECORD_NAME_UM";
    public static final String UNSUPPORTED_FIELD = "UNSUPPORTED_FIELD";
    public static final String NO_EVENT_TYPE = "NO_EVENT_TYPE";

    /**
     * RecordToETDConverter fills UNSUPPORTED_FIELD with the field and top-level record name;
     * ETDToRecordConverter fills NO_EVENT_TYPE with the event type name.
     */
    static final Object[][] contents = {
        { INVALID_FIELD_NAME_UM, "Field {0} of document type {1} is not a valid protocol buffer name." },
        { FOUND_DUP_RECORD_NAME_UM, "Field {0} of document type {1} has the same name as another field." },
        { UNSUPPORTED_FIELD, "Field {0} of document type {1} has a type the Broker cannot hold." },
        { NO_EVENT_TYPE, "The Broker has no event type {0}." },
    };

    protected Object[][] getContents() {
        return contents;
    }
}
