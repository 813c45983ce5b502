/*
 * Parses a raw parameter string back into an object, as the counterpart of the serializers. The
 * factory knows only the "simple" style. deserialize first resolves the value against the field,
 * then picks one of five abstract parse methods from the schema and the explode flag.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.rest.openapi.ContentMapper;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;

import java.util.Optional;

public interface StyleDeserializer {

  public static StyleDeserializer createDeserializer(String style) {
    // A null style makes the switch throw NullPointerException, and any unknown name throws
    // UnsupportedOperationException.
    switch (style) {
      case "simple":
        return new SimpleDeserializer();
      default:
        throw new UnsupportedOperationException("Style not supported");
    }
  }

  default Optional<Object> deserialize(Schema schema, NSField field, String name,
      Optional<Object> value, boolean explode, boolean decode) {
    // The resolved value is cast to String, so a non-String result throws ClassCastException here.
    Optional<String> parameterValue =
        ContentMapper.getDefaultValueIfEmpty(value, field).map(String.class::cast);
    // Documents are tested before dimension, so a document schema with dimension 1 still takes a
    // document path; both DOCUMENT and DOCUMENT_REF count.
    if (schema.getType() == ParameterType.DOCUMENT || schema.getType() == ParameterType.DOCUMENT_REF)
      return explode
          ? deserializeExplodedForDocument(schema, field, parameterValue, name, decode)
          : deserializeDocumentType(schema, field, parameterValue, name, decode);
    // Only dimension exactly 1 is parsed as an array; every other dimension falls through to the
    // scalar path.
    if (schema.getDimension() == 1)
      return explode
          ? deserializeExplodedForArray(schema, field, parameterValue, name, decode)
          : deserializeArrayType(schema, field, parameterValue, name, decode);
    return deserializeSimpleObject(schema, field, parameterValue, name, decode);
    }

  Optional<Object> deserializeExplodedForDocument(Schema schema, NSField field,
      Optional<String> parameterValue, String name, boolean decode);

  Optional<Object> deserializeDocumentType(Schema schema, NSField field,
      Optional<String> parameterValue, String name, boolean decode);

  Optional<Object> deserializeArrayType(Schema schema, NSField field,
      Optional<String> parameterValue, String name, boolean decode);

  Optional<Object> deserializeExplodedForArray(Schema schema, NSField field,
      Optional<String> parameterValue, String name, boolean decode);

  Optional<Object> deserializeSimpleObject(Schema schema, NSField field,
      Optional<String> parameterValue, String name, boolean decode);
}
