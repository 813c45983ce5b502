package com.wm.util.coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Base64;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.Values;
import com.wm.util.WhiteListClassChecker;

/**
 * What the coders share: the codable objects they write as records and rebuild by class name,
 * numbers rebuilt from text, and other serializable objects carried as Java serialization.
 */
final class CoderObjects {

    /** The record class written for plain IData. */
    static final String VALUES_CLASS = Values.class.getName();

    /** The loader that finds the classes named in coded data; the server sets its package loader. */
    private static volatile ClassLoader loader;

    private CoderObjects() {
    }

    static void setClassLoader(ClassLoader cl) {
        loader = cl;
    }

    static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader cl = loader;
        if (cl != null) {
            try {
                return Class.forName(name, false, cl);
            } catch (ClassNotFoundException e) {
                // fall back to the loader of the coders
            }
        }
        return Class.forName(name, false, CoderObjects.class.getClassLoader());
    }

    /** Tells whether the object is written as a record: IData, or an object that gives IData. */
    static boolean isRecord(Object o) {
        return o instanceof IData || o instanceof Codable || o instanceof IDataCodable
                || o instanceof ValuesCodable || o instanceof IDataPortable;
    }

    /** The pairs a record is written with. */
    static IData recordData(Object o) {
        if (o instanceof IData) {
            return (IData) o;
        }
        if (o instanceof IDataCodable) {
            return ((IDataCodable) o).getIData();
        }
        if (o instanceof ValuesCodable) {
            return ((ValuesCodable) o).getValues();
        }
        if (o instanceof IDataPortable) {
            return ((IDataPortable) o).getAsData();
        }
        Codable c = (Codable) o;
        Values v = new Values();
        for (String key : c.getValueKeys()) {
            v.put(key, c.getValue(key));
        }
        return v;
    }

    /** The class name a record is written with. */
    static String recordClass(Object o) {
        return o instanceof IData ? VALUES_CLASS : o.getClass().getName();
    }

    /**
     * Rebuilds a record: a codable class is created with its no-argument constructor and given
     * the pairs; plain IData, and a class that cannot be found or made, give the Values itself.
     */
    static Object fromRecord(String className, Values data) throws IOException {
        if (className == null || className.equals(VALUES_CLASS)) {
            return data;
        }
        Class<?> cls;
        try {
            cls = load(className);
        } catch (ClassNotFoundException | LinkageError e) {
            return data;
        }
        boolean codable = Codable.class.isAssignableFrom(cls) || IDataCodable.class.isAssignableFrom(cls)
                || ValuesCodable.class.isAssignableFrom(cls) || IDataPortable.class.isAssignableFrom(cls);
        if (!codable) {
            return data;
        }
        Object o;
        try {
            o = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new InvalidDatatypeException("Cannot create " + className + ": " + e);
        }
        if (o instanceof IDataCodable) {
            ((IDataCodable) o).setIData(data);
        } else if (o instanceof ValuesCodable) {
            ((ValuesCodable) o).setValues(data);
        } else if (o instanceof IDataPortable) {
            ((IDataPortable) o).setFromData(data);
        } else {
            IDataCursor c = data.getCursor();
            while (c.next()) {
                ((Codable) o).setValue(c.getKey(), c.getValue());
            }
            c.destroy();
        }
        return o;
    }

    /** A number of the named class from its text; a class that is no Number is refused. */
    static Object number(String className, String text) throws IOException {
        try {
            return load(className == null ? "java.lang.Integer" : className).asSubclass(Number.class)
                    .getConstructor(String.class).newInstance(text.trim());
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new InvalidDatatypeException("Invalid number " + text + " of type " + className);
        }
    }

    /** Java serialization of the object, or null when it cannot be serialized. */
    static byte[] serialize(Object o) {
        if (!(o instanceof Serializable)) {
            return null;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ObjectOutputStream os = new ObjectOutputStream(b)) {
            os.writeObject(o);
        } catch (IOException e) {
            return null;
        }
        return b.toByteArray();
    }

    static String serializeToText(Object o) {
        byte[] b = serialize(o);
        return b == null ? null : Base64.getEncoder().encodeToString(b);
    }

    static Object deserialize(byte[] bytes) throws IOException {
        try (ObjectInputStream is = new LoaderObjectInputStream(new ByteArrayInputStream(bytes))) {
            return is.readObject();
        } catch (ClassNotFoundException e) {
            throw new InvalidDatatypeException("Unknown class in coded object: " + e.getMessage());
        }
    }

    static Object deserializeText(String text) throws IOException {
        try {
            return deserialize(Base64.getMimeDecoder().decode(text.trim()));
        } catch (IllegalArgumentException e) {
            throw new InvalidDatatypeException("Invalid coded object: " + e.getMessage());
        }
    }

    /** Resolves the classes of serialized objects through the coders' loader. */
    private static final class LoaderObjectInputStream extends ObjectInputStream {

        LoaderObjectInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return WhiteListClassChecker.check(load(desc.getName()));
            } catch (ClassNotFoundException e) {
                return WhiteListClassChecker.check(super.resolveClass(desc));
            }
        }
    }
}
