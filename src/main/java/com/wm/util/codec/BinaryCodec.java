/*
 * Serializes objects to byte arrays and reads them back through CodecObjectInputStream, whose
 * class checks apply to every decode.
 */
package com.wm.util.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Turns objects into bytes with Java serialization and back, reading classes
 * through the server's class loader.
 */
public class BinaryCodec {

    public static void setClassLoader(ClassLoader cl) {
        // Stored in a static field of CodecObjectInputStream, so it affects every later decode.
        CodecObjectInputStream.setClassLoader(cl);
    }

    public static byte[] encode(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data before the bytes are taken.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        return bytes.toByteArray();
    }

    public static Object decode(byte[] data) throws IOException, ClassNotFoundException {
        try (CodecObjectInputStream in = new CodecObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        }
    }
}
