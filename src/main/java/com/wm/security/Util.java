/*
 * Returns the SHA-256 digest of a byte array, using a fresh MessageDigest per call so that no
 * digest state is shared between callers.
 */
package com.wm.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helper of the legacy password hash form ({@link com.wm.app.b2b.server.Credential#HASH}).
 */
public class Util
{
    public static final String DIGEST_ALGORITHM = "SHA-256";

    public static byte[] getDigest(byte[] data) throws NoSuchAlgorithmException
    {
        return MessageDigest.getInstance(DIGEST_ALGORITHM).digest(data);
    }
}
