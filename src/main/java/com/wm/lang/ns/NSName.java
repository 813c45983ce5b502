/*
 * Parses and caches namespace node names. create trims the text and hands out a single shared
 * instance per trimmed text from a concurrent cache, while equals, hashCode and compareTo work on
 * the full text. The constructor splits a name at its last colon into a folder part and a node
 * part, or, for a folder name, takes the part after the last dot as the node name. The other
 * methods derive the folder, parent, path and directory forms from those parts, and validateName
 * checks a name's form without building an instance.
 */
package com.wm.lang.ns;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.util.Name;

/**
 * The name of a namespace node: "folder.sub:node" names a node in the folder "folder.sub";
 * a name without a colon ("folder.sub") names the folder (interface) itself.
 */
public final class NSName implements Serializable, Comparable<NSName> {

    private static final long serialVersionUID = 1L;

    /**
     * Only create writes to it, and nothing removes entries, so it grows with every distinct name.
     */
    private static final ConcurrentHashMap<String, NSName> cache = new ConcurrentHashMap<>();

    private final String fullName;
    private final Name ifcName;
    private final Name nodeName;
    private final boolean isInterface;

    private NSName(String fullName) {
        this.fullName = fullName;
        // The last colon is the one used, so "a:b:c" has the folder "a:b" and the node "c".
        int colon = fullName.lastIndexOf(':');
        if (colon >= 0) {
            isInterface = false;
            // A leading colon, as in ":node", leaves the folder null, which makes it a node at the
            // root.
            ifcName = colon == 0 ? null : Name.create(fullName.substring(0, colon));
            nodeName = Name.create(fullName.substring(colon + 1));
        } else {
            isInterface = true;
            // The empty text is the root: it has no folder name, and its node name comes from the
            // whole empty text.
            ifcName = fullName.length() == 0 ? null : Name.create(fullName);
            int dot = fullName.lastIndexOf('.');
            // The folder "a.b" gets the node name "b", and the folder "a" gets "a".
            nodeName = Name.create(dot < 0 ? fullName : fullName.substring(dot + 1));
        }
    }

    /** The name of the namespace root. */
    public static NSName create() {
        return create("");
    }

    public static NSName create(String name) {
        if (name == null) {
            return null;
        }
        // Trimming makes " a:b " and "a:b" share one cached instance.
        name = name.trim();
        NSName n = cache.get(name);
        if (n == null) {
            n = new NSName(name);
            // When two threads race on the same name, both get whichever instance was stored
            // first.
            NSName old = cache.putIfAbsent(name, n);
            if (old != null) {
                n = old;
            }
        }
        return n;
    }

    /** The node named node in the folder ifc; a null or empty node gives the folder itself. */
    public static NSName create(String ifc, String node) {
        if (node == null || node.length() == 0) {
            return create(ifc);
        }
        // An empty or null folder gives ":node", which the constructor reads as a node at the
        // root.
        return create(ifc == null || ifc.length() == 0 ? ":" + node : ifc + ":" + node);
    }

    /**
     * Checks a name's form: folder parts and the node part must be non-empty and made of letters,
     * digits and the characters _ - $ and non-ASCII letters; at most one colon.
     *
     * @return null when the name is valid, else the reason it is not
     */
    public static String validateName(String name) {
        if (name == null || name.trim().length() == 0) {
            return "name is empty";
        }
        int colon = name.indexOf(':');
        // A second colon anywhere fails the name.
        if (colon >= 0 && name.indexOf(':', colon + 1) >= 0) {
            return "name contains more than one ':'";
        }
        String ifc = colon >= 0 ? name.substring(0, colon) : name;
        // The -1 limit keeps trailing empty parts, so "a." and "a..b" fail as having an empty
        // part; ":b" fails the same way.
        String[] parts = ifc.split("\\.", -1);
        for (String p : parts) {
            String err = validatePart(p);
            if (err != null) {
                return err;
            }
        }
        return colon >= 0 ? validatePart(name.substring(colon + 1)) : null;
    }

    private static String validatePart(String p) {
        if (p.length() == 0) {
            return "name contains an empty part";
        }
        // Only the first character is checked for a digit: "1a" fails, "a1" passes.
        if (Character.isDigit(p.charAt(0))) {
            return "name part '" + p + "' starts with a digit";
        }
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits; a space or '#'
            // inside a part fails.
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '-' && c != '$') {
                return "name part '" + p + "' contains the illegal character '" + c + "'";
            }
        }
        return null;
    }

    public String getFullName() {
        return fullName;
    }

    public String getValue() {
        return fullName;
    }

    public boolean isInterface() {
        return isInterface;
    }

    /** The folder part: "a.b" for "a.b:c" and for the folder "a.b"; null at the root. */
    public Name getInterfaceName() {
        return ifcName;
    }

    /** The folder as a name: "a.b" for "a.b:c"; a folder name returns itself. */
    public NSName getInterfaceNSName() {
        if (isInterface) {
            return this;
        }
        // A node at the root, such as ":x", gives the root name "".
        return ifcName == null ? create("") : create(ifcName.toString());
    }

    /** The last part: "c" for "a.b:c", "b" for the folder "a.b". */
    public Name getNodeName() {
        return nodeName;
    }

    /** The enclosing folder: "a.b" for "a.b:c", "a" for "a.b"; null for a top-level folder. */
    public NSName getParent() {
        if (!isInterface) {
            // For a node, the parent is its folder, as with getInterfaceNSName, except that a node
            // at the root gives null.
            return ifcName == null ? null : create(ifcName.toString());
        }
        int dot = fullName.lastIndexOf('.');
        // A top-level folder "a" has no dot and gives null, and so does the root "".
        return dot < 0 ? null : create(fullName.substring(0, dot));
    }

    /** The folder parts in order: [a, b] for "a.b:c" and for "a.b". */
    public Name[] getInterfacePath() {
        if (ifcName == null) {
            return new Name[0];
        }
        // The folder "a.b" gives [a, b]; split without a limit drops trailing empty parts.
        String[] parts = ifcName.toString().split("\\.");
        Name[] path = new Name[parts.length];
        for (int i = 0; i < parts.length; i++) {
            path[i] = Name.create(parts[i]);
        }
        return path;
    }

    /** The folder's directory under root: root/a/b for "a.b:c". */
    public File getInterfaceDir(File root) {
        // Dots become the platform's separator; a null folder means the root directory itself.
        return ifcName == null ? root : new File(root, ifcName.toString().replace('.', File.separatorChar));
    }

    /** The node's directory under root: root/a/b/c for "a.b:c", root/a/b for the folder "a.b". */
    public File getNodeDir(File root) {
        File dir = getInterfaceDir(root);
        return isInterface ? dir : new File(dir, nodeName.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NSName) {
            return fullName.equals(((NSName) o).fullName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return fullName.hashCode();
    }

    @Override
    public int compareTo(NSName o) {
        return fullName.compareTo(o.fullName);
    }

    @Override
    public String toString() {
        return fullName;
    }
}
