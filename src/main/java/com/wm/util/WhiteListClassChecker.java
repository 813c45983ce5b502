/*
 * Keeps, for each list file, the class names a package allows in deserialized data, and answers
 * whether a class read from such data may pass. add decodes a file and replaces its entry, remove
 * drops it, and check consults the union of all entries. All access to the shared map goes through
 * static synchronized methods.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The classes that packages allow to be read from serialized data, from each
 * package's config/whitelistclasses.xml (the class names it lists).
 */
public class WhiteListClassChecker {
    /**
     * Keyed by file, so adding the same file again replaces its names and remove drops exactly one
     * package's list.
     */
    private static final Map<File, Set<String>> lists = new LinkedHashMap<File, Set<String>>();

    /** Adds the classes a package's list names. */
    public static synchronized void add(File file) {
        Set<String> names = new HashSet<String>();
        try (InputStream in = new FileInputStream(file)) {
            collect(new IDataXMLCoder().decode(in), names);
        } catch (Exception e) {
            // On a read failure nothing is stored, so an earlier list from the same file stays in
            // place.
            JournalLogger.logError(9999, 21, "Unable to read " + file + ": " + e);
            return;
        }
        lists.put(file, names);
    }

    public static synchronized void remove(File file) {
        lists.remove(file);
    }

    /** Whether some package's list names the class. */
    public static synchronized boolean isWhiteListed(String className) {
        for (Set<String> names : lists.values())
            if (names.contains(className))
                return true;
        return false;
    }

    /**
     * With watt.server.checkWhitelist on, refuses a class read from serialized data that is
     * neither the server's own (nor the JDK's or a library's on its class path) nor in a loaded
     * package's list.
     */
    public static Class<?> check(Class<?> c) throws InvalidClassException {
        Class<?> t = c;
        // Arrays are checked by their element class, so String[][] is checked as String.
        while (t.isArray())
            t = t.getComponentType();
        ClassLoader cl = t.getClassLoader();
        // A class loaded by this class's loader or one of its parents passes at once; the walk
        // stops at null, so bootstrap classes reach the next line with cl null and also pass.
        for (ClassLoader l = WhiteListClassChecker.class.getClassLoader(); l != null; l = l.getParent())
            if (l == cl)
                return c;
        if (cl != null && Config.getBooleanProperty(true, "watt.server.checkWhitelist") && !isWhiteListed(t.getName()))
            throw new InvalidClassException(t.getName(), "not listed in the whitelistclasses.xml of a package");
        return c;
    }

    private static void collect(IData d, Set<String> names) {
        IDataCursor c = d.getCursor();
        // Every string anywhere in the document counts as a class name, nested documents included;
        // keys are ignored.
        while (c.next()) {
            Object v = c.getValue();
            if (v instanceof String)
                names.add(((String) v).trim());
            else if (v instanceof String[]) {
                for (String s : (String[]) v)
                    if (s != null)
                        names.add(s.trim());
            } else if (v instanceof IData)
                collect((IData) v, names);
        }
        c.destroy();
    }
}
