/*
 * Turns a parameter value into a form-style query-string fragment under the parameter name given
 * at construction, with one method for each value shape: exploded or non-exploded document,
 * exploded or non-exploded array, and single value. Each method returns empty when the input
 * Optional is empty, and passes every leaf value through encode with the caller's flag.
 */
package com.talrero.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class FormStyle implements StyleSerializer {
	private String parameterName;

	public FormStyle(String parameterName) {
		this.parameterName = parameterName;
	}

	@Override
	public Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode) {
		// Exploded documents drop the parameter name, so a document with keys a and b whose values
		// encode to 1 and 2 gives a=1&b=2. An empty document gives an empty Optional rather than
		// an empty string.
		StringBuilder serializedParam = null;
		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append("=");
				serializedParam.append(encode(cursor.getValue(), encode));
				if (cursor.hasMoreData()) {
					serializedParam.append("&");
				}
			}
		}
		return Optional.ofNullable(
				serializedParam == null || serializedParam.length() <= 0 ? null : serializedParam.toString());
	}

	@Override
	public Optional<String> serializeDocumentType(Optional<IData> value, boolean encode) {
		// Non-exploded documents flatten keys and values into one comma list after the name, so
		// the same document under name id gives id=a,1,b,2. An empty document still gives id=.
		StringBuilder serializedParam = null;
		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			serializedParam.append(parameterName);
			serializedParam.append("=");
			IDataCursor cursor = value.get().getCursor();
			while (cursor.next()) {
				serializedParam.append(cursor.getKey());
				serializedParam.append(",");
				serializedParam.append(encode(cursor.getValue(), encode));
				if (cursor.hasMoreData()) {
					serializedParam.append(",");
				}
			}
		}
		return Optional.ofNullable(serializedParam == null ? null : serializedParam.toString());
	}

	@Override
	public Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode) {
		StringBuilder serializedParam = null;
		if (value.isPresent()) {
			serializedParam = new StringBuilder();
			serializedParam.append(parameterName);
			serializedParam.append("=");
			serializedParam.append(String.join(",",
					Arrays.stream(value.get()).map(e -> encode(e, encode)).toArray(String[]::new)));
		}
		return Optional.ofNullable(serializedParam == null ? null : serializedParam.toString());
	}

	@Override
	public Optional<String> serializeExplodedForArray(Optional<Object[]> value, boolean encode) {
		String serializedValue = null;
		if (value.isPresent()) {
			// Each element becomes its own name=value pair and the pairs are joined by &, so
			// elements encoding to 1 and 2 under id give id=1&id=2. An empty array yields a
			// present empty string.
			String[] serializedArray = Arrays.stream(value.get()).map(e -> encode(e, encode))
					.map(v -> parameterName + "=" + v).toArray(String[]::new);
			serializedValue = String.join("&", serializedArray);
		}
		return Optional.ofNullable(serializedValue);
	}

	@Override
	public Optional<String> serializeSimpleObject(Optional<Object> value, boolean encode) {
		return value.map(val -> parameterName + "=" + encode(value.get(), encode));
	}

}
