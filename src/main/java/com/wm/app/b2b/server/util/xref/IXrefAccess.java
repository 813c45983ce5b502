/*
 * Declares the operations on the cross-reference store. Every operation reports failures as
 * XRefException, and XrefJDBCImpl backs them with a database table.
 */
package com.wm.app.b2b.server.util.xref;

/**
 * The cross-reference store: for an object type (objId), the native id of a record in each
 * application (appId) mapped to one canonical key, and a latch per mapping.
 */
public interface IXrefAccess {

    /** Maps the native id to a new canonical key, which it returns. */
    String createXReference(String appId, String nativeId, String objId) throws XRefException;

    /** Maps the native id to the given canonical key. */
    void insertXReference(String appId, String nativeId, String canonicalKey, String objId) throws XRefException;

    /** The canonical key of the native id, or null. */
    String getCanonicalKey(String appId, String nativeId, String objId) throws XRefException;

    /** The native id of the canonical key in the application, or null. */
    String getNativeId(String appId, String canonicalKey, String objId) throws XRefException;

    /**
     * Removes the mapping of the canonical key for that one application and object type.
     */
    void deleteXReference(String appId, String canonicalKey, String objId) throws XRefException;

    /** Drops every mapping of the object type. */
    void deleteByObjectId(String objId) throws XRefException;

    /**
     * Marks the mapping of the canonical key as latched. openLatch clears the mark and
     * isLatchClosed reads it.
     */
    void closeLatch(String appId, String canonicalKey, String objId) throws XRefException;

    void openLatch(String appId, String canonicalKey, String objId) throws XRefException;

    boolean isLatchClosed(String appId, String canonicalKey, String objId) throws XRefException;
}
