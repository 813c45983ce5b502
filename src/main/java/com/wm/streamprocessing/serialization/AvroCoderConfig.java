/*
 * Adds the Avro wire format to the shared coder settings; BINARY is used until the data names
 * another format.
 */
package com.wm.streamprocessing.serialization;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.AvroSchemaDescription;

/** Config of the Avro coder: the document type linked to the Avro schema, and the wire format. */
public class AvroCoderConfig extends BaseCoderConfig {

    private AvroSchemaDescription.WireFormat wireFormat = AvroSchemaDescription.WireFormat.BINARY;

    public AvroCoderConfig() {
        super(CoderType.AVRO);
    }

    public AvroSchemaDescription.WireFormat getWireFormat() {
        return wireFormat;
    }

    @Override
    public IData getTypeData() {
        // Charset and decodeAsString are left out, and data drops a null document type, so the map
        // may hold only wireFormat.
        return data(new Object[][] {{"documentTypeName", documentTypeName}, {"wireFormat", wireFormat.name()}});
    }

    @Override
    public void setFromData(IData data) {
        super.setFromData(data);
        if (data != null) {
            IDataCursor c = data.getCursor();
            String wf = IDataUtil.getString(c, "wireFormat");
            c.destroy();
            // A missing or empty value keeps the current format. Names are upper-cased first, so
            // "binary" reads as BINARY, and an unknown name throws IllegalArgumentException.
            if (wf != null && !wf.isEmpty()) {
                wireFormat = AvroSchemaDescription.WireFormat.valueOf(wf.toUpperCase());
            }
        }
    }
}
