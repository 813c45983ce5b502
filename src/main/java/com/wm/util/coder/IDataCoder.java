/*
 * Base of the coders. Subclasses supply only encode and decode over streams, and the byte-array
 * and file methods wrap those two through Coder helpers by passing lambdas or method references.
 * One stream implementation therefore serves all six entry points, and the byte and file forms
 * always equal the stream form.
 */
package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.data.IData;

/**
 * Writes IData to a stream and reads it back; the byte and file forms go through the stream form.
 */
public abstract class IDataCoder {

    public abstract void encode(OutputStream os, IData data) throws IOException;

    public abstract IData decode(InputStream is) throws IOException;

    public byte[] encodeToBytes(IData data) throws IOException {
        return Coder.toBytes(os -> encode(os, data));
    }

    public IData decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void writeToFile(File file, IData data) throws IOException {
        Coder.toFile(file, os -> encode(os, data));
    }

    public IData readFromFile(File file) throws IOException {
        return Coder.fromFile(file, this::decode);
    }
}
