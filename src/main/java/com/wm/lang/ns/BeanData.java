/*
 * Converts by reflection between model objects and the IData form of a node.ndf. write walks an
 * object graph and turns each value into text, a String or Values array, or a Values record. read
 * walks a target Java type and rebuilds the value from that form, taking element and value types
 * from generic type arguments. Both directions use the same field list from fields, so a field
 * written under its name is read back under that name.
 */
package com.wm.lang.ns;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * Writes the model objects of descriptor nodes (REST definitions, paths, OpenAPI components...)
 * into their node.ndf form and reads them back: each field that is set becomes a pair under its
 * name; texts, numbers, booleans and enums are written as text, lists as arrays, maps and objects
 * as records. An object of a subclass records its class under "_class".
 */
public final class BeanData {

    static final String KEY_CLASS = "_class";

    private BeanData() {
    }

    /** The object's IData form; null for null. */
    public static Object write(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String || o instanceof IData) {
            return o;
        }
        // Booleans, numbers and characters become their toString text; for example, Integer 42
        // becomes "42", and read parses it back according to the target type.
        if (o instanceof Boolean || o instanceof Number || o instanceof Character) {
            return o.toString();
        }
        if (o instanceof Enum) {
            return ((Enum<?>) o).name();
        }
        if (o instanceof NSName) {
            return ((NSName) o).getFullName();
        }
        if (o instanceof Collection) {
            Collection<?> c = (Collection<?>) o;
            boolean texts = true;
            Object[] out = new Object[c.size()];
            int i = 0;
            for (Object e : c) {
                out[i] = write(e);
                // The result is a String array when every element wrote to text or null: ["a", 3]
                // becomes {"a", "3"}, and an empty collection becomes a String array of length 0.
                // Otherwise it is a Values array that keeps only the elements that wrote to a
                // record, with null in every other slot.
                texts &= out[i] == null || out[i] instanceof String;
                i++;
            }
            if (texts) {
                String[] s = new String[out.length];
                System.arraycopy(out, 0, s, 0, out.length);
                return s;
            }
            Values[] d = new Values[out.length];
            for (i = 0; i < out.length; i++) {
                d[i] = out[i] instanceof IData ? Values.use((IData) out[i]) : null;
            }
            return d;
        }
        if (o instanceof Map) {
            Values v = new Values();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                // Keys become text through String.valueOf, so an Integer key 1 is written under
                // "1" and read back as the String key "1".
                v.put(String.valueOf(e.getKey()), write(e.getValue()));
            }
            return v;
        }
        // Arrays, primitive ones included, are boxed into a list and written as a collection, so
        // int[] {1, 2} becomes the String array {"1", "2"}.
        if (o.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(o); i++) {
                l.add(Array.get(o, i));
            }
            return write(l);
        }
        if (o.getClass().getName().startsWith("java.")) {
            return o.toString();
        }
        Values v = new Values();
        // Any class whose superclass is not Object records its class name, whether or not it is
        // the declared field type, so read can build that class again.
        if (o.getClass().getSuperclass() != Object.class) {
            v.put(KEY_CLASS, o.getClass().getName());
        }
        for (Field f : fields(o.getClass())) {
            try {
                Object val = f.get(o);
                // Null fields are left out, so reading the record back leaves those fields at
                // their constructor defaults.
                if (val != null) {
                    v.put(f.getName(), write(val));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    /** Reads an object of the type from its IData form. */
    @SuppressWarnings("unchecked")
    public static <T> T read(Class<T> type, Object data) {
        return (T) read((Type) type, data);
    }

    /** Reads a list of the element type from its IData form. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> readList(Class<T> type, Object data) {
        // The anonymous ParameterizedType describes List<type>, so read takes the element type
        // from it. Null data gives null rather than an empty list.
        return data == null ? null : (List<T>) read(new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return new Type[] {type};
            }

            public Type getRawType() {
                return List.class;
            }

            public Type getOwnerType() {
                return null;
            }
        }, data);
    }

    static Object read(Type type, Object data) {
        if (data == null) {
            return null;
        }
        Class<?> cls = rawClass(type);
        // Data already of the target class is returned as it is, with one exception: an IData
        // bound for a class that is not an IData type goes on to be read field by field. An Object
        // target also returns the data unchanged.
        if (cls == Object.class || cls.isInstance(data) && !(data instanceof IData && !IData.class.isAssignableFrom(cls))) {
            return data;
        }
        // Scalar targets parse only text; any other data, such as a record, gives null for them.
        String s = data instanceof String ? (String) data : null;
        if (cls == String.class) {
            return s;
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return s == null ? null : Boolean.valueOf(s);
        }
        if (cls == Integer.class || cls == int.class) {
            return s == null ? null : Integer.valueOf(s);
        }
        if (cls == Long.class || cls == long.class) {
            return s == null ? null : Long.valueOf(s);
        }
        if (cls == Double.class || cls == double.class) {
            return s == null ? null : Double.valueOf(s);
        }
        if (cls == Float.class || cls == float.class) {
            return s == null ? null : Float.valueOf(s);
        }
        if (cls == Short.class || cls == short.class) {
            return s == null ? null : Short.valueOf(s);
        }
        if (cls == Byte.class || cls == byte.class) {
            return s == null ? null : Byte.valueOf(s);
        }
        if (cls == Character.class || cls == char.class) {
            return s == null || s.isEmpty() ? null : Character.valueOf(s.charAt(0));
        }
        if (cls == BigDecimal.class || cls == Number.class) {
            // A field declared as Number reads as a BigDecimal, so "1.5" and "3" both keep their
            // exact digits.
            return s == null ? null : new BigDecimal(s);
        }
        if (cls.isEnum()) {
            // Matches the constant's exact name. An unknown or non-text value gives null rather
            // than an exception.
            for (Object c : cls.getEnumConstants()) {
                if (((Enum<?>) c).name().equals(s)) {
                    return c;
                }
            }
            return null;
        }
        if (cls == NSName.class) {
            return NSName.create(s);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            // Sets become a LinkedHashSet and every other collection an ArrayList, both keeping
            // stored order. Data that is not an array gives an empty collection.
            Collection<Object> c = Set.class.isAssignableFrom(cls) ? new LinkedHashSet<>() : new ArrayList<>();
            Type elem = typeArg(type, 0);
            if (data instanceof Object[]) {
                for (Object e : (Object[]) data) {
                    c.add(read(elem, e));
                }
            }
            return c;
        }
        if (Map.class.isAssignableFrom(cls)) {
            Map<String, Object> m = new LinkedHashMap<>();
            // The value type is the second type argument, or Object for a raw Map. Keys are always
            // text.
            Type val = typeArg(type, 1);
            if (data instanceof IData) {
                Values v = Values.use((IData) data);
                for (String k : v.getValueKeys()) {
                    m.put(k, read(val, v.get(k)));
                }
            }
            return m;
        }
        if (cls.isArray()) {
            if (!(data instanceof Object[])) {
                return null;
            }
            Object[] in = (Object[]) data;
            Object a = Array.newInstance(cls.getComponentType(), in.length);
            for (int i = 0; i < in.length; i++) {
                Array.set(a, i, read(cls.getComponentType(), in[i]));
            }
            return a;
        }
        if (!(data instanceof IData)) {
            return null;
        }
        Values v = Values.use((IData) data);
        try {
            String named = v.getString(KEY_CLASS);
            if (named != null) {
                // The recorded class is loaded, and initialised, through the declared class's
                // loader. It then replaces the declared type both for construction and for the
                // field list.
                cls = Class.forName(named, true, cls.getClassLoader());
            }
            // The class needs a no-argument constructor, of any access. A missing constructor or a
            // failing newInstance comes out as IllegalStateException.
            Constructor<?> k = cls.getDeclaredConstructor();
            k.setAccessible(true);
            Object o = k.newInstance();
            for (Field f : fields(cls)) {
                // Only keys present in the record are set, so fields missing from it keep what the
                // constructor gave them.
                if (v.containsKey(f.getName())) {
                    f.set(o, read(f.getGenericType(), v.get(f.getName())));
                }
            }
            return o;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot read " + cls.getName(), e);
        }
    }

    /**
     * Collects the instance fields of the class and its superclasses up to Object. Static,
     * transient and synthetic fields are left out, so they are never written or read.
     */
    private static List<Field> fields(Class<?> cls) {
        List<Field> list = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            List<Field> own = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    own.add(f);
                }
            }
            // Each class's own fields go to the front of the list, so superclass fields come
            // first. For B extends A the list is A's fields then B's, and records are written in
            // that order.
            list.addAll(0, own);
        }
        return list;
    }

    private static Class<?> rawClass(Type t) {
        if (t instanceof Class) {
            return (Class<?>) t;
        }
        if (t instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) t).getRawType();
        }
        // Wildcards, type variables and generic array types resolve to Object, so read returns
        // such data untouched.
        return Object.class;
    }

    private static Type typeArg(Type t, int i) {
        if (t instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) t).getActualTypeArguments();
            if (i < args.length) {
                return args[i];
            }
        }
        // When there is no usable type argument, type argument 0 of an array class is its
        // component type; everything else falls back to Object.
        return i == 0 && t instanceof Class && ((Class<?>) t).isArray() ? ((Class<?>) t).getComponentType() : Object.class;
    }
}
