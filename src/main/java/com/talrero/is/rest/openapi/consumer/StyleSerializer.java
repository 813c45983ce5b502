/*
 * Picks a serializer per OpenAPI style and drives it for one parameter or header value. serialize
 * first turns a Date into a formatted string. It then dispatches on the schema: DOCUMENT to the
 * document methods, dimension 1 to the array methods, and anything else to the scalar method. The
 * explode flag picks the exploded variant. The encode helpers and isEncode decide whether output
 * is URL-encoded.
 */
package com.talrero.is.rest.openapi.consumer;

import com.talrero.is.util.DateUtil;
import com.wm.data.IData;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rsd.RESTParamSourceType;
import com.wm.net.EncodeURL;

import java.util.Date;
import java.util.Optional;

public interface StyleSerializer {

  /**
   * Seven style names are recognised here; a name outside them throws
   * UnsupportedOperationException.
   */
  public static StyleSerializer createSerializer(Parameter parameter) {
    switch (parameter.getStyle()) {
      case "form":
        return new FormStyle(parameter.getName());
      case "matrix":
        return new MatrixStyle(parameter.getName());
      case "simple":
        return new SimpleStyle();
      case "label":
        return new LabelStyle();
      case "spaceDelimited":
        // The delimiter is passed already percent-encoded, "%20" for space and "%7C" for pipe.
        return new DelimiterStyle(parameter.getName(), "%20");
      case "pipeDelimited":
        return new DelimiterStyle(parameter.getName(), "%7C");
      case "deepObject":
        return new DeepObjectStyle(parameter.getName());
      default:
        throw new UnsupportedOperationException("Style not supported");
    }
  }

  /**
   * Without a Parameter, only "simple" and "label" are available, since the other styles need the
   * parameter name.
   */
  public static StyleSerializer createSerializer(String style) {
    switch (style) {
      case "simple":
        return new SimpleStyle();
      case "label":
        return new LabelStyle();
      default:
        throw new UnsupportedOperationException("Style not supported");
    }
  }

  default Optional<String> serialize(Optional<Object> value, Optional<Parameter> parameter,
      boolean isEncode) {
    Optional<Date> date = value.filter(Date.class::isInstance).map(Date.class::cast);
    // With no parameter present, the map yields empty, so a Date value becomes an empty Optional.
    if (date.isPresent())
      value = parameter.map(Parameter::getSchema).map(schm -> formatDate(date.get(), schm));
    if (parameter.map(Parameter::getSchema).map(Schema::getType)
        .filter(type -> type.equals(ParameterType.DOCUMENT)).isPresent()) {
      // A value that is not IData becomes an empty Optional, so the document method returns empty.
      Optional<IData> data = value.filter(IData.class::isInstance).map(IData.class::cast);
      // Exploded only when the parameter is present and isExplode is true; an absent parameter
      // gives the plain form.
      return parameter.map(Parameter::isExplode).filter(explode -> explode).isPresent()
          ? serializeExplodedForDocument(data, isEncode)
          : serializeDocumentType(data, isEncode);
    }
    // An absent parameter fails both schema checks, so every value then goes to
    // serializeSimpleObject.
    if (parameter.map(Parameter::getSchema).map(Schema::getDimension).filter(dim -> dim == 1)
        .isPresent()) {
      Optional<Object[]> data = value.filter(Object[].class::isInstance).map(Object[].class::cast);
      return parameter.map(Parameter::isExplode).filter(explode -> explode).isPresent()
          ? serializeExplodedForArray(data, isEncode) : serializeArrayType(data, isEncode);
    }
    return serializeSimpleObject(value, isEncode);
  }

  /**
   * A DATE schema gives a date-only string; every other type, not just date-time, gets the
   * date-time format.
   */
  static String formatDate(Date date, Schema schema) {
    if (schema.getType() == ParameterType.DATE)
      return DateUtil.dateToString(date);
    return DateUtil.datetimeToString(date);
  }

  /**
   * Same flow as the Parameter overload, except that explode comes from the header's Boolean.
   */
  default Optional<String> serialize(Optional<Object> value, Optional<Header> header,
      String headerName, boolean encode) {
    Optional<Date> date = value.filter(Date.class::isInstance).map(Date.class::cast);
    if (date.isPresent())
      value = header.map(Header::getSchema).map(schm -> formatDate(date.get(), schm));
    if (header.map(Header::getSchema).map(Schema::getType)
        .filter(type -> type.equals(ParameterType.DOCUMENT)).isPresent()) {
      Optional<IData> data = value.filter(IData.class::isInstance).map(IData.class::cast);
      // A null explode Boolean leaves the Optional empty and counts as false.
      return header.map(Header::getExplode).map(Boolean::booleanValue).filter(explode -> explode)
          .isPresent() ? serializeExplodedForDocument(data, encode)
              : serializeDocumentType(data, encode);
    }
    if (header.map(Header::getSchema).map(Schema::getDimension).filter(dim -> dim == 1)
        .isPresent()) {
      Optional<Object[]> data = value.filter(Object[].class::isInstance).map(Object[].class::cast);
      return header.map(Header::getExplode).map(Boolean::booleanValue).filter(explode -> explode)
          .isPresent() ? serializeExplodedForArray(data, encode) : serializeArrayType(data, encode);
    }
    return serializeSimpleObject(value, encode);
  }

  default String encode(Object parameterValue) {
    // A null value gives "" rather than the string "null".
    return parameterValue != null ? EncodeURL.encode(parameterValue.toString()) : "";
  }

  default String encode(Object parameterValue, boolean isEncoded) {
    if(isEncoded)
      return encode(parameterValue);
    // With encoding off, the raw toString is returned; null still gives "".
    return parameterValue != null ? parameterValue.toString() : "";
  }

  Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode);

  Optional<String> serializeDocumentType(Optional<IData> value, boolean encode);

  Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode);

  Optional<String> serializeExplodedForArray(Optional<Object[]> value, boolean encode);

  Optional<String> serializeSimpleObject(Optional<Object> value, boolean encode);

  default boolean isEncode(Optional<Parameter> parameter) {
    // Encoding applies unless the parameter is present with source type HEADER; an absent
    // parameter or a null source type means true.
    return !parameter.isPresent() || parameter.get().getSourceType() == null
        || !parameter.get().getSourceType().equals(RESTParamSourceType.HEADER);
  }
}
