/*
 * Serializes a document parameter in deep-object form, one name[key]=value pair per entry joined
 * by "&". All other shapes throw UnsupportedOperationException.
 */
package com.talrero.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Optional;

public class DeepObjectStyle implements StyleSerializer {
    private String parameterName;

    public DeepObjectStyle(String parameterName) {
        this.parameterName = parameterName;
    }

    /**
     * With parameterName "filter" and entries a=1, b=2 the result is "filter[a]=1&filter[b]=2".
     * Each value goes through encode with the given flag, and "&" is added only when more entries
     * follow.
     */
    @Override
    public Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode) {
        StringBuilder serializedParam = null;
        if (value.isPresent()) {
            serializedParam = new StringBuilder();
            IDataCursor cursor = value.get().getCursor();
            while (cursor.next()) {
                serializedParam.append(parameterName);
                serializedParam.append("[");
                serializedParam.append(cursor.getKey());
                serializedParam.append("]");
                serializedParam.append("=");
                serializedParam.append(encode(cursor.getValue(), encode));

                if (cursor.hasMoreData()) {
                    serializedParam.append("&");
                }

            }
        }
        // An absent document or one with no entries leaves the builder empty or null, so the
        // result is Optional.empty().
        return Optional.ofNullable(serializedParam != null && serializedParam.length() > 0 ? serializedParam.toString() : null);
    }

    @Override
    public Optional<String> serializeDocumentType(Optional<IData> value, boolean encode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode) {
        throw new UnsupportedOperationException();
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
