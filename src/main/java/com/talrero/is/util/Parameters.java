/*
 * Converts between an IData and its JSON text with IDataJSONCoder, always through UTF-8 bytes:
 * fromJson decodes a string into a new IData, and of wraps an IData so that toJson can encode it.
 */
package com.talrero.is.util;

import com.wm.data.IData;
import com.wm.util.coder.IDataJSONCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * An IData pipeline seen as JSON, and back.
 */
public final class Parameters {

    private final IData data;

    private Parameters(IData data) {
        this.data = data;
    }

    public static Parameters of(IData data) {
        return new Parameters(data);
    }

    public static IData fromJson(String json) throws IOException {
        return new IDataJSONCoder().decode(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    public String toJson() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new IDataJSONCoder().encode(out, data);
        } catch (IOException e) {
            // toJson declares no checked exception, so a coder failure surfaces as
            // UncheckedIOException, while fromJson lets IOException through.
            throw new UncheckedIOException(e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
