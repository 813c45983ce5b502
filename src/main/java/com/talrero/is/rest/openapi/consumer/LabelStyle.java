/*
 * Serializes parameter values in OpenAPI label style, where every output starts with '.' and parts
 * are joined with '.'. Documents become '.k=v.k2=v2' when exploded and '.k.v.k2.v2' otherwise,
 * arrays become '.a.b.c' whether exploded or not, and simple values become '.v'. An absent value
 * yields just '.'. Each value passes through the interface's encode helper with the caller's
 * encode flag, while keys are appended as they are.
 */
package com.talrero.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class LabelStyle implements StyleSerializer {

    public LabelStyle() {
    }

    @Override
    public Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(".");
        if (value.isPresent()) {
            IDataCursor cursor = value.get().getCursor();
            while (cursor.next()) {
                serializedParam.append(cursor.getKey());
                serializedParam.append("=");
                serializedParam.append(encode(cursor.getValue(), encode));
                // hasMoreData is checked after next(), so separators go only between pairs and
                // there is no trailing '.'.
                if (cursor.hasMoreData())
                    serializedParam.append(".");

            }
        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeDocumentType(Optional<IData> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(".");
        if (value.isPresent()) {
            IDataCursor cursor = value.get().getCursor();
            while (cursor.next()) {
                serializedParam.append(cursor.getKey());
                serializedParam.append(".");
                serializedParam.append(encode(cursor.getValue(), encode));
                if (cursor.hasMoreData())
                    serializedParam.append(".");

            }
        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(".");
        if (value.isPresent()) {
            // An empty array still yields just '.'.
            serializedParam.append(String.join(".",
                    Arrays.stream(value.get()).map(e -> encode(e, encode)).toArray(String[]::new)));
        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeExplodedForArray(Optional<Object[]> value, boolean encode) {
        // Label arrays read the same whether exploded or not, so the exploded form delegates.
        return serializeArrayType(value, encode);
    }

    @Override
    public Optional<String> serializeSimpleObject(Optional<Object> value, boolean encode) {

        StringBuilder serializedParam = new StringBuilder(".");
        if (value.isPresent()) {
            serializedParam = new StringBuilder(".");
            serializedParam.append(encode(value.get(), encode));
        }

        return Optional.of(serializedParam.toString());
    }
}
