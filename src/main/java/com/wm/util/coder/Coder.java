/*
 * Leaves the stream format to subclasses through encode and decode, and builds byte-array and file
 * conversions on top of them. The convenience methods wrap a target in a stream and hand it to a
 * small writer or reader callback, so each format implements only the two stream methods.
 */
package com.wm.util.coder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.wm.util.Values;

/**
 * Writes Values to a stream and reads them back; the server's content handlers and
 * configuration files use coders of this kind.
 */
public abstract class Coder {

    public abstract void encode(OutputStream os, Values data) throws IOException;

    public abstract Values decode(InputStream is) throws IOException;

    public byte[] encodeToBytes(Values data) throws IOException {
        return toBytes(os -> encode(os, data));
    }

    public Values decodeFromBytes(byte[] bytes) throws IOException {
        return decode(new ByteArrayInputStream(bytes));
    }

    public void writeToFile(File file, Values data) throws IOException {
        toFile(file, os -> encode(os, data));
    }

    public Values readFromFile(File file) throws IOException {
        return fromFile(file, this::decode);
    }

    /** Writes data to a stream; the coders' encode. */
    interface StreamWriter {
        void write(OutputStream os) throws IOException;
    }

    /** Reads data from a stream; the coders' decode. */
    interface StreamReader<T> {
        T read(InputStream is) throws IOException;
    }

    static byte[] toBytes(StreamWriter w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w.write(b);
        return b.toByteArray();
    }

    static void toFile(File file, StreamWriter w) throws IOException {
        // FileOutputStream creates or truncates the file; the try closes the buffered stream,
        // which flushes what encode wrote, even when encode throws.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
            w.write(os);
        }
    }

    static <T> T fromFile(File file, StreamReader<T> r) throws IOException {
        // The stream is closed as soon as the reader returns, so the reader must consume
        // everything it needs before then.
        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            return r.read(is);
        }
    }
}
