/*
 * Adapts IDataJSONCoder to the Values-based Coder API. Every call delegates to one IDataJSONCoder
 * held per instance, so the pretty-print setting persists across later calls, and decoded IData is
 * wrapped with Values.use.
 */
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.wm.util.Values;

/**
 * The JSON form of Values, written and read by IDataJSONCoder.
 */
public class JSONCoder extends Coder {

    private final IDataJSONCoder json = new IDataJSONCoder();

    public void setPrettyPrint(boolean prettyPrint) {
        json.setPrettyPrint(prettyPrint);
    }

    @Override
    public void encode(OutputStream os, Values data) throws IOException {
        json.encode(os, data);
    }

    @Override
    public Values decode(InputStream is) throws IOException {
        return Values.use(json.decode(is));
    }

    /** Reads JSON text; no text gives null. */
    public Values decode(String text) throws IOException {
        // The text is turned into UTF-8 bytes before parsing; an empty string is still parsed
        // rather than giving null.
        return text == null ? null : decode(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
