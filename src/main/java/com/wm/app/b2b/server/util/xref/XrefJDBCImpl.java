/*
 * Implements the cross-reference store with plain SQL on one table. Each statement borrows a
 * connection from the JDBC function's pool and returns it right after. All operations go through
 * run, which binds string parameters and returns a single value or an update count. run also turns
 * any SQL error into an XRefException with a message key and arguments. Adding a mapping first
 * checks for an existing canonical key, and every operation writes a debug journal entry.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * The cross-reference store in the XREFTABLE of the database of the "Xref" JDBC function.
 */
public class XrefJDBCImpl implements IXrefAccess {

    /**
     * Name of the JDBC function whose pool supplies connections.
     */
    static final String FUNCTION = "Xref";
    /**
     * Journal facility. The message keys thrown here share it as their prefix.
     */
    private static final int FAC = 105;

    /**
     * New rows start unlatched ('N'). The placeholders run APPID, OBJECTID, NATIVEID,
     * CANONICALKEY, and the call in add follows that order rather than the method's parameter
     * order.
     */
    private static final String INSERT = "INSERT INTO XREFTABLE (APPID, OBJECTID, NATIVEID, CANONICALKEY, ISLOCKED) VALUES (?, ?, ?, ?, 'N')";
    private static final String SELECT_KEY = "SELECT CANONICALKEY FROM XREFTABLE WHERE APPID = ? AND NATIVEID = ? AND OBJECTID = ?";
    private static final String SELECT_NATIVE = "SELECT NATIVEID FROM XREFTABLE WHERE APPID = ? AND CANONICALKEY = ? AND OBJECTID = ?";
    private static final String SELECT_LOCKED = "SELECT ISLOCKED FROM XREFTABLE WHERE APPID = ? AND CANONICALKEY = ? AND OBJECTID = ?";
    private static final String DELETE = "DELETE FROM XREFTABLE WHERE APPID = ? AND CANONICALKEY = ? AND OBJECTID = ?";
    private static final String DELETE_OBJECT = "DELETE FROM XREFTABLE WHERE OBJECTID = ?";
    /**
     * Empty argument list for errors whose message carries only the database text.
     */
    private static final Object[] NONE = {};
    /**
     * The first placeholder is the latch flag, Y or N.
     */
    private static final String LOCK = "UPDATE XREFTABLE SET ISLOCKED = ? WHERE APPID = ? AND CANONICALKEY = ? AND OBJECTID = ?";

    public XrefJDBCImpl() throws XRefException {
        // Construction fails early with 105.9 or 105.10 when no connection can be had. The test
        // connection is handed straight back.
        release(connect());
    }

    private Connection connect() throws XRefException {
        Connection conn;
        try {
            conn = JDBCConnectionManager.getConnection(FUNCTION);
        } catch (SQLException e) {
            throw new XRefException("105.9", e.getMessage());
        }
        // A pool that returns null instead of throwing is reported under its own key.
        if (conn == null) {
            throw new XRefException("105.10");
        }
        return conn;
    }

    private void release(Connection conn) {
        try {
            JDBCConnectionManager.releaseConnection(FUNCTION, conn);
        } catch (SQLException e) {
            // A failed release is only logged, so it never replaces the result or the exception of
            // the statement that ran.
            JournalLogger.logError(11, FAC, e.getMessage());
        }
    }

    /**
     * Runs the statement with the values; the first column of the first row of a query, or the
     * update count. A failure is the error message, with its arguments and the database's text.
     */
    private Object run(String sql, boolean query, String errorKey, Object[] errorArgs, Object... values) throws XRefException {
        // One connection per call, returned in finally whether the statement succeeds or fails.
        Connection conn = connect();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // Every value is bound as a string, so callers must pass only Strings.
                ps.setString(i + 1, (String) values[i]);
            }
            if (!query) {
                return ps.executeUpdate();
            }
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first column of the first row is read. No row gives null.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            // The database message is appended after the given arguments. Four arguments become
            // five substitutions, and NONE leaves just the message.
            Object[] subs = java.util.Arrays.copyOf(errorArgs, errorArgs.length + 1);
            subs[errorArgs.length] = e.getMessage();
            throw new XRefException(errorKey, subs);
        } finally {
            release(conn);
        }
    }

    public String createXReference(String appId, String nativeId, String objId) throws XRefException {
        // A random UUID without hyphens, which is 32 hex characters.
        String key = UUID.randomUUID().toString().replace("-", "");
        add(appId, nativeId, key, objId);
        JournalLogger.logDebug(16, FAC, new Object[] { appId, nativeId, key, objId });
        return key;
    }

    public void insertXReference(String appId, String nativeId, String canonicalKey, String objId) throws XRefException {
        add(appId, nativeId, canonicalKey, objId);
        JournalLogger.logDebug(17, FAC, new Object[] { appId, nativeId, canonicalKey, objId });
    }

    private void add(String appId, String nativeId, String canonicalKey, String objId) throws XRefException {
        // A native id that already has a key for that application and type is refused with 105.4
        // instead of getting a second row.
        if (getCanonicalKey(appId, nativeId, objId) != null) {
            throw new XRefException("105.4", appId, nativeId, canonicalKey, objId);
        }
        run(INSERT, false, "105.5", new Object[] { appId, nativeId, canonicalKey, objId }, appId, objId, nativeId, canonicalKey);
    }

    public String getCanonicalKey(String appId, String nativeId, String objId) throws XRefException {
        String key = (String) run(SELECT_KEY, true, "105.3", NONE, appId, nativeId, objId);
        JournalLogger.logDebug(15, FAC, new Object[] { appId, nativeId, objId, key });
        return key;
    }

    public String getNativeId(String appId, String canonicalKey, String objId) throws XRefException {
        String id = (String) run(SELECT_NATIVE, true, "105.8", NONE, appId, canonicalKey, objId);
        JournalLogger.logDebug(21, FAC, new Object[] { appId, canonicalKey, objId, id });
        return id;
    }

    public void deleteXReference(String appId, String canonicalKey, String objId) throws XRefException {
        run(DELETE, false, "105.24", new Object[] { appId, canonicalKey, objId }, appId, canonicalKey, objId);
        JournalLogger.logDebug(20, FAC, new Object[] { appId, canonicalKey, objId });
    }

    public void deleteByObjectId(String objId) throws XRefException {
        run(DELETE_OBJECT, false, "105.14", new Object[] { objId }, objId);
        JournalLogger.logDebug(19, FAC, objId);
    }

    public void closeLatch(String appId, String canonicalKey, String objId) throws XRefException {
        run(LOCK, false, "105.6", NONE, "Y", appId, canonicalKey, objId);
        JournalLogger.logDebug(18, FAC, new Object[] { appId, canonicalKey, objId });
    }

    public void openLatch(String appId, String canonicalKey, String objId) throws XRefException {
        run(LOCK, false, "105.7", NONE, "N", appId, canonicalKey, objId);
        JournalLogger.logDebug(23, FAC, new Object[] { appId, canonicalKey, objId });
    }

    public boolean isLatchClosed(String appId, String canonicalKey, String objId) throws XRefException {
        // No row gives null, which counts as open, as does N.
        boolean closed = "Y".equals(run(SELECT_LOCKED, true, "105.13", NONE, appId, canonicalKey, objId));
        JournalLogger.logDebug(22, FAC, new Object[] { appId, canonicalKey, objId, closed });
        return closed;
    }
}
