package com.wm.app.b2b.server.util.xref;

/**
 * XrefAccessFactory is a static class that provides the access object for cross reference entries.
 * The access layer is database based.
 *
 */
public class XrefAccessFactory {

    /* This member defines the (only) concrete xref access instance. */
    private static IXrefAccess _xrefAccess;

    /**
     * Identifies the xref mapping support to be Server repository based.
     */
    public static final String XREF_TYPE_REPO = "REPO";

    /**
     * Identifies the xref mapping support to be database based.
     */
    public static final String XREF_TYPE_JDBC = "JDBC";

    // Prevents instantiation
    private XrefAccessFactory() {
    }


    /**
     * Returns the xref access object, creating it on first use.
     *
     * @return The xref access object.
     */
    public static IXrefAccess getXrefAccess() throws XRefException {
        // The check and assignment are not synchronized, so two threads racing on first use may
        // each construct an instance; only the last assignment is kept.
        if (_xrefAccess == null) {
            _xrefAccess = new XrefJDBCImpl();
        }
        // Every later call returns the same instance; the deprecated type constants never affect
        // which implementation is built.
        return _xrefAccess;

    }


    /**
     * @deprecated Changing the xref type is no longer supported; this method does nothing.
     */
    @Deprecated
    public static void changeXrefAccess(String xrefType) {
        // Intentionally does nothing.
    }
}
