/*
 * Serializes parameters whose parts are separated by a fixed delimiter. A document becomes its
 * keys and values alternating with the delimiter, and an array becomes name= followed by its
 * encoded elements joined by the delimiter. The exploded and simple forms throw
 * UnsupportedOperationException.
 */
package com.talrero.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class DelimiterStyle implements StyleSerializer {

    String delimiter;
    private String parameterName;

    public DelimiterStyle(String parameterName, String delimiter) {
        this.parameterName = parameterName;
        this.delimiter = delimiter;
    }

    @Override
    public Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode) {
        throw new UnsupportedOperationException();
    }

    /**
     * With delimiter "|" and entries a=1, b=2 the result is "a|1|b|2". No parameter name is
     * prepended, and an empty document yields Optional.empty().
     */
    @Override
    public Optional<String> serializeDocumentType(Optional<IData> value, boolean encode) {
        StringBuilder serializedParam = null;
        if (value.isPresent()) {
            serializedParam = new StringBuilder();
            IDataCursor cursor = value.get().getCursor();
            while (cursor.next()) {
                serializedParam.append(cursor.getKey());
                serializedParam.append(delimiter);
                serializedParam.append(encode(cursor.getValue(), encode));

                if (cursor.hasMoreData()) {
                    serializedParam.append(delimiter);
                }

            }
        }

        return Optional.ofNullable(serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString() : null);
    }

    /**
     * With parameterName "ids", delimiter "," and elements 1, 2, 3 the result is "ids=1,2,3". An
     * empty array still yields "ids=", which is present; only an absent value gives
     * Optional.empty().
     */
    @Override
    public Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode) {
        StringBuilder serializedParam = null;
        if (value.isPresent()) {
            serializedParam = new StringBuilder();
            serializedParam.append(parameterName);
            serializedParam.append("=");
            serializedParam.append(String.join(delimiter, Arrays.stream(value.get()).map(e -> encode(e, encode)).toArray(String[]::new)));
        }

        return Optional.ofNullable(serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString() : null);
    }

    @Override
    public Optional<String> serializeExplodedForArray(Optional<Object[]> value, boolean encode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<String> serializeSimpleObject(Optional<Object> value, boolean encode) {
        throw new UnsupportedOperationException();
    }
}
