/*
 * Holds a package's name and numeric package type, and marks a package as a system package when
 * its name starts with a fixed prefix; toString yields the bare name.
 */
package com.wm.lang.ns;

/**
 * A package of the namespace: the unit that holds nodes.
 */
public class NSPackage {

    /** A package with a code/jars folder. */
    public static final int PACKAGE_TYPE_JARS = 2;

    protected String name;
    protected int packageType;

    public NSPackage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getPackageType() {
        return packageType;
    }

    public void setPackageType(int type) {
        this.packageType = type;
    }

    /** The server's own packages are named Wm... */
    public boolean isSystemPackage() {
        String n = getName();
        // A null name is never a system package, and the test is case sensitive, so a name
        // starting "wm" does not match.
        return n != null && n.startsWith("Wm");
    }

    @Override
    public String toString() {
        return getName();
    }
}
