/*
 * Resolves each class in a serialized stream first through the shared loader, then through the
 * default resolution. Either result goes through WhiteListClassChecker.check, which may refuse it.
 */
package com.wm.util.codec;

import com.wm.util.WhiteListClassChecker;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads serialized objects, resolving their classes through the server's
 * class loader (set at start) so that package classes can be read; a package class only when a
 * package lists it (WhiteListClassChecker).
 */
public class CodecObjectInputStream extends ObjectInputStream {
    private static volatile ClassLoader loader;

    public static void setClassLoader(ClassLoader cl) {
        loader = cl;
    }

    public CodecObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Read once into a local, so a concurrent setClassLoader cannot change the loader between
        // the test and its use.
        ClassLoader cl = loader;
        if (cl != null) {
            try {
                // Loading with initialize false does not run the class's static initializers
                // during resolution.
                return WhiteListClassChecker.check(Class.forName(desc.getName(), false, cl));
            } catch (ClassNotFoundException e) {
                // fall back to the default resolution
            }
        }
        return WhiteListClassChecker.check(super.resolveClass(desc));
    }
}
