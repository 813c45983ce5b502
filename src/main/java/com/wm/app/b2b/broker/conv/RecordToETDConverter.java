/*
 * Walks the document type recursively, building a nested type definition for each field and
 * recording unsupported fields in a RecordContext instead of stopping, so def may be only partly
 * filled.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a Broker event type definition with the fields of a document type: strings and objects
 * as they are, documents and document references as structs of their own fields, lists as
 * sequences of their element.
 */
public final class RecordToETDConverter {

    private RecordToETDConverter() {
    }

    /** Fills def from record; the result tells whether every field could be converted. */
    public static IData convert(BrokerAdminTypeDef def, String name, NSRecord record) {
        RecordContext context = new RecordContext();
        // path starts empty and holds the records on the current nesting chain.
        fill(def, name, record, context, new ArrayList<NSRecord>());
        return context.packageResult();
    }

    private static void fill(BrokerAdminTypeDef def, String name, NSRecord record, RecordContext context,
            List<NSRecord> path) {
        // Added here and removed at the end, so the same record type under two sibling fields is
        // not taken for a cycle.
        path.add(record);
        for (NSField field : record.getFields()) {
            BrokerAdminTypeDef fdef;
            if (field instanceof NSRecord) {
                // A record nested inside itself cannot become a finite struct, so the field is
                // reported under the top-level name and left out of def.
                if (path.contains(field)) {
                    context.addError("typeCoder003", new LocalizedMessage(ConverterExceptionBundle.class,
                            ConverterExceptionBundle.UNSUPPORTED_FIELD, null, new String[] {field.getName(), name}));
                    continue;
                }
                fdef = new BrokerAdminTypeDef(field.getName(), BrokerAdminTypeDef.FIELD_TYPE_STRUCT);
                fill(fdef, name, (NSRecord) field, context, path);
            } else {
                // Every non-record field that is not a string becomes an object field.
                fdef = new BrokerAdminTypeDef(field.getName(), field.getType() == NSField.FIELD_STRING
                        ? BrokerAdminTypeDef.FIELD_TYPE_STRING : BrokerAdminTypeDef.FIELD_TYPE_OBJECT);
            }
            // Each dimension wraps the definition once: a two-dimensional string field becomes a
            // sequence whose element is a sequence whose element is a string.
            for (int d = 0; d < field.getDimensions(); d++) {
                BrokerAdminTypeDef seq = new BrokerAdminTypeDef(field.getName(), BrokerAdminTypeDef.FIELD_TYPE_SEQUENCE);
                seq.setFieldDef("element", fdef);
                fdef = seq;
            }
            def.setFieldDef(field.getName(), fdef);
        }
        path.remove(path.size() - 1);
    }
}
