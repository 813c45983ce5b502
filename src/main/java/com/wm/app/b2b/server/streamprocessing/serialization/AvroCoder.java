/*
 * Converts IData to and from Avro bytes using the document type named in the config. On each call,
 * encode, decode and validate resolve that name in the current namespace and require an NSRecord
 * that is linked to an Avro schema. encode and decode then build an IDataAvroCoder from the schema
 * and the configured wire format. For the framed and auto formats they add schema-registry details
 * when the document type uses a registry. decode also picks a schema resolver from a server
 * property, and validate runs the same lookup checks without converting any data.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.schemaRegistry.InMemorySchemaResolver;
import com.wm.app.b2b.server.schemaRegistry.RegistrySchemaResolver;
import com.wm.data.IData;
import com.wm.lang.ns.AvroSchemaDescription;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.SchemaRegistryDescription;
import com.wm.streamprocessing.serialization.AvroCoderConfig;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.util.Config;
import com.wm.util.coder.IDataAvroCoder;
import com.wm.util.coder.SchemaResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.avro.Schema;

public class AvroCoder extends Coder<IData> {
    private final AvroCoderConfig config;
    
    /**
     * Assigned only in decode, and only when the wire format is framed or auto. It is kept on the
     * instance between calls and is never used by encode.
     */
    private SchemaResolver resolver;

    /**
     * Charset name that genericEncode uses when its input is not IData.
     */
    private final String UTF8 = "UTF-8";
    
    /**
     * Starts from a default config; its settings are expected to arrive later through setFromData.
     */
    public AvroCoder() {
        this.config = new AvroCoderConfig();
    }

    public AvroCoder(AvroCoderConfig config) {
        this.config = config;
    }
    
    @Override
    public CoderType getCoderType() {
        return config.getCoderType();
    }

    @Override
    public IData getAsData() {
        return config.getAsData();
    }

    public IData getTypeData() {
        return config.getTypeData();
    }

    /**
     * The new settings take effect on the next encode or decode, because both read the document
     * type and wire format from the config on every call.
     */
    public void setFromData(IData data) {
        config.setFromData(data);
    }
    
    @Override
    public byte[] encode(IData data) throws Exception {
        // The document type is looked up afresh on each encode, so a changed schema is picked up
        // without recreating the coder.
        Namespace ns = Namespace.current();
        String docTypeName = config.getDocumentTypeName();
        if (null == docTypeName || docTypeName.isBlank())
            throw new IllegalArgumentException("Missing required input: documentTypeName");
        NSName nsName = NSName.create(docTypeName);
        NSNode node = ns.getNode(nsName);
        // A missing node or a node that is not a record falls through to the final else branch.
        if (node instanceof NSRecord docType) {
            if (!docType.isAvro())
                throw new IllegalArgumentException("'" + docTypeName + "' is not linked to an Avro schema.");
            Schema schema = docType.getAvroSchemaDescription().getSchema();
            AvroSchemaDescription.WireFormat wireFormat = config.getWireFormat();
            String schemaId = null;
            SchemaRegistryDescription.FramingFormat framingFormat = null;
            // The registry schema id and framing are passed only for BINARY_FRAMED or BINARY_AUTO
            // on a registry-linked type; in every other case the builder receives null for both.
            if ((wireFormat == AvroSchemaDescription.WireFormat.BINARY_FRAMED
                    || wireFormat == AvroSchemaDescription.WireFormat.BINARY_AUTO)
                    && docType.isUsingSchemaRegistry()) {
                schemaId = docType.getSchemaRegistryDescription().getSchemaId();
                framingFormat = docType.getSchemaRegistryDescription().getFramingFormat();
            }
            IDataAvroCoder coder = IDataAvroCoder.newBuilder()
                    .avroSchema(schema)
                    .wireFormat(wireFormat)
                    .schemaId(schemaId)
                    .framingFormat(framingFormat)
                    .build();
            
            // The whole encoded message is gathered in memory and returned as one array.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            coder.encode(os, data);
            return os.toByteArray();
        } else
            throw new IllegalArgumentException("'" + docTypeName + "' does not correspond to a valid document type.");
    }
    
    @Override
    public byte[] genericEncode(Object data) throws Exception {
        // IData is encoded as Avro. Any other value is cast to String and returned as its UTF-8
        // bytes, so an input of another type raises a ClassCastException.
        if (data instanceof IData)
            return encode((IData) data);
        return ((String) data).getBytes(UTF8);
    }

    @Override
    public IData decode(byte[] data) throws Exception {
        Namespace ns = Namespace.current();
        String docTypeName = config.getDocumentTypeName();
        if (null == docTypeName || docTypeName.isBlank())
            throw new IllegalArgumentException("Missing required config: documentTypeName");
        NSName nsName = NSName.create(docTypeName);
        NSNode node = ns.getNode(nsName);
        if (node instanceof NSRecord docType) {
            if (!docType.isAvro())
                throw new IllegalArgumentException("'" + docTypeName + "' is not linked to an Avro schema.");
            Schema schema = docType.getAvroSchemaDescription().getSchema();
            AvroSchemaDescription.WireFormat wireFormat = config.getWireFormat();
            String schemaId = null, subject = null;
            SchemaRegistryDescription.FramingFormat framingFormat = null;
            // Unlike encode, decode also passes the registry subject, and it sets up a resolver
            // for these two formats even when the type has no registry link.
            if (wireFormat == AvroSchemaDescription.WireFormat.BINARY_FRAMED
                    || wireFormat == AvroSchemaDescription.WireFormat.BINARY_AUTO) {
                if (docType.isUsingSchemaRegistry()) {
                    schemaId = docType.getSchemaRegistryDescription().getSchemaId();
                    subject = docType.getSchemaRegistryDescription().getSubject();
                    framingFormat = docType.getSchemaRegistryDescription().getFramingFormat();
                }
                // The value "registry" selects the registry-backed resolver; any other value,
                // including an unset property, selects the in-memory one.
                String resolverType = Config.getProperty("local", "watt.server.schemaRegistry.resolverType");
                if ("registry".equals(resolverType))
                    resolver = new RegistrySchemaResolver();
                else
                    resolver = new InMemorySchemaResolver();
            }
            IDataAvroCoder coder = IDataAvroCoder.newBuilder()
                    .avroSchema(schema)
                    .wireFormat(wireFormat)
                    .schemaId(schemaId)
                    .subject(subject)
                    .framingFormat(framingFormat)
                    .registryResolver(resolver)
                    .build();
            // Reads from an in-memory stream over the given bytes.
            return coder.decode(new ByteArrayInputStream(data));
        } else
            throw new IllegalArgumentException("'" + docTypeName + "' does not correspond to a valid document type.");
    }
    
    @Override
    public Object genericDecode(byte[] data) throws Exception {
        // Always returns the IData produced by decode; there is no string form for Avro.
        return decode(data);
    }
    
    @Override
    public String getDocumentType() {
        // Returns the configured name as is, without checking it against the namespace.
        return config.getDocumentTypeName();
    }
    
    @Override
    public void validate() {
        Namespace ns = Namespace.current();
        String docTypeName = config.getDocumentTypeName();
        if (null == docTypeName || docTypeName.isBlank())
            throw new IllegalArgumentException("Missing required config: documentTypeName");
        NSName nsName = NSName.create(docTypeName);
        NSNode node = ns.getNode(nsName);
        if (node instanceof NSRecord docType) {
            if (!docType.isAvro())
                throw new IllegalArgumentException("'" + docTypeName + "' is not linked to an Avro schema.");
            
            AvroSchemaDescription.WireFormat wireFormat = config.getWireFormat();
            // Only BINARY_FRAMED must be linked to a registry. BINARY_AUTO passes validation
            // without one, and encode and decode then pass a null schema id.
            if (wireFormat == AvroSchemaDescription.WireFormat.BINARY_FRAMED && !docType.isUsingSchemaRegistry())
                throw new IllegalArgumentException("'" + docTypeName + "' is not linked to a Schema Registry.");
        } else
            throw new IllegalArgumentException("'" + docTypeName + "' does not correspond to a valid document type.");
    }

}
