/*
 * Serializes parameter values in OpenAPI matrix style, where output starts with ';' and, except
 * for exploded documents, names the parameter. With the name 'id', a simple value gives ';id=5'
 * and an array gives ';id=3,4,5', or ';id=3;id=4;id=5' when exploded. A document gives
 * ';id=role,admin,age,5', or ';role=admin;age=5' when exploded. Absent values collapse to ';id'.
 * Values pass through the interface's encode helper with the caller's encode flag, while the
 * parameter name and keys are appended unencoded.
 */
package com.talrero.is.rest.openapi.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Arrays;
import java.util.Optional;

public class MatrixStyle implements StyleSerializer {

    /**
     * Parameter name used in the serialized output
     */
    String parameterName;

    /**
     * Constructor
     * @param parameterName parameter name to be used in the serialized output
     */
    public MatrixStyle(String parameterName) {
        this.parameterName = parameterName;
    }

    @Override
    public Optional<String> serializeExplodedForDocument(Optional<IData> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(";");
        if (value.isPresent()) {
            IDataCursor cursor = value.get().getCursor();

            while (cursor.next()) {

                serializedParam.append(cursor.getKey());
                serializedParam.append("=");
                serializedParam.append(encode(cursor.getValue(), encode));
                if (cursor.hasMoreData())
                    serializedParam.append(";");
            }
        } else {
            // An absent document yields ';' plus the parameter name, while a present but empty
            // document yields just ';'.
            serializedParam.append(this.parameterName);
        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeDocumentType(Optional<IData> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(";");
        serializedParam.append(this.parameterName);
        if (value.isPresent()) {
            serializedParam.append("=");
            IDataCursor cursor = value.get().getCursor();

            while (cursor.next()) {

                serializedParam.append(cursor.getKey());
                // Keys and values alternate in one comma-separated list, with separators only
                // between entries because of the hasMoreData check.
                serializedParam.append(",");
                serializedParam.append(encode(cursor.getValue(), encode));
                if (cursor.hasMoreData())
                    serializedParam.append(",");
            }

        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeArrayType(Optional<Object[]> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(";");
        serializedParam.append(this.parameterName);
        if (value.isPresent()) {
            serializedParam.append("=");
            serializedParam.append(String.join(",",
                    Arrays.stream(value.get()).map(e -> encode(e, encode)).toArray(String[]::new)));
        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeExplodedForArray(Optional<Object[]> value, boolean encode) {
        StringBuilder serializedParam = new StringBuilder(";");
        if (value.isPresent()) {
            // Each element gets its own 'name=' prefix; a present but empty array yields only ';'.
            String[] serializedArray = Arrays.stream(value.get())
                                                .map(e -> encode(e, encode))
                                                .map(v -> this.parameterName + "=" + v)
                                                .toArray(String[]::new);
            serializedParam.append(String.join(";", serializedArray));
        } else {
            serializedParam.append(this.parameterName);
        }
        return Optional.of(serializedParam.toString());
    }

    @Override
    public Optional<String> serializeSimpleObject(Optional<Object> value, boolean encode) {

        StringBuilder serializedParam = new StringBuilder(";");
        serializedParam.append(this.parameterName);
        if (value.isPresent()) {
            serializedParam.append("=");
            serializedParam.append(encode(value.get(), encode));
        }

        return Optional.of(serializedParam.toString());
    }
}
