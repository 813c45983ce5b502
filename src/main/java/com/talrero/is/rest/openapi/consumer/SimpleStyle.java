/*
 * Turns parameter values into comma-separated text. For documents, the exploded form writes
 * key=value pairs and the plain form writes keys and values alternately. For arrays, both forms
 * join the elements with commas. Each key's value or element goes through the interface's encode,
 * which URL-encodes only when the flag is set. An absent value, or one that produces an empty
 * string, becomes an empty Optional.
 */
package com.talrero.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class SimpleStyle implements StyleSerializer {

  @Override
  public Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode) {
    // Stays null when the value is absent, so the return below can yield an empty Optional without
    // a separate branch.
    StringBuilder serializedParam = null;
    if (value.isPresent()) {
      serializedParam = new StringBuilder();
      IDataCursor cursor = value.get().getCursor();
      while (cursor.next()) {
        serializedParam.append(cursor.getKey());
        serializedParam.append("=");
        serializedParam.append(encode(cursor.getValue(), encode));
        // hasMoreData stops a trailing comma; {a:1, b:2} gives "a=1,b=2".
        if (cursor.hasMoreData())
          serializedParam.append(",");
      }
    }
    // A document with no entries leaves the builder empty, so it returns empty rather than "".
    return Optional.ofNullable(
        serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString()
            : null);
  }


  @Override
  public Optional<String> serializeDocumentType(Optional<IData> value, boolean encode) {
    StringBuilder serializedParam = null;
    if (value.isPresent()) {
      serializedParam = new StringBuilder();
      IDataCursor cursor = value.get().getCursor();
      while (cursor.next()) {
        serializedParam.append(cursor.getKey());
        // Unlike the exploded form, keys and values are both comma-separated, so {a:1, b:2} gives
        // "a,1,b,2".
        serializedParam.append(",");
        serializedParam.append(encode(cursor.getValue(), encode));
        if (cursor.hasMoreData())
          serializedParam.append(",");
      }
    }
    return Optional.ofNullable(
        serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString()
            : null);
  }


  @Override
  public Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode) {
    // The plain array form is the same as the exploded one: [1,2,3] gives "1,2,3".
    return serializeExplodedForArray(value, encode);
  }


  @Override
  public Optional<String> serializeExplodedForArray(Optional<Object[]> value, boolean encode) {
    StringBuilder serializedParam = null;
    if (value.isPresent()) {
      serializedParam = new StringBuilder();
      serializedParam.append(String.join(",",
          Arrays.stream(value.get()).map(e -> encode(e, encode)).toArray(String[]::new)));
    }
    // An empty array, or a single null element (encoded as ""), joins to "" and returns empty.
    return Optional.ofNullable(
        serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString()
            : null);
  }


  @Override
  public Optional<String> serializeSimpleObject(Optional<Object> value, boolean encode) {
    // The value is turned into a string first, so with encode false the result is its plain
    // String.valueOf text.
    return value.map(String::valueOf).map(e -> encode(e, encode));
  }
}
