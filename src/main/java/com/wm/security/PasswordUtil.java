/*
 * Creates and checks PBKDF2WithHmacSHA256 password hashes. getPasswordHash_v2 draws a 16-byte salt
 * and derive stretches the password. format then joins iterations, salt and hash into one string,
 * which checkPassword later splits apart to repeat the derivation. getPasswordKey uses the same
 * algorithm to produce a raw key.
 */
package com.wm.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Salted password hashes of the users file. A supported hash has the form
 * <code>{PBKDF2}iterations$salt$hash</code>, salt and hash in Base64.
 */
public class PasswordUtil
{
    public static final String PREFIX = "{PBKDF2}";
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final SecureRandom random = new SecureRandom();

    /** True when the stored value is a hash of the supported form. */
    public static boolean isPasswordSupported(String stored)
    {
        // Base64 never produces '$', so a well-formed value splits into exactly three parts; the
        // prefix stays attached to the iteration count at this point.
        return stored != null && stored.startsWith(PREFIX) && stored.split("\\$").length == 3;
    }

    /** Hashes the password (user name followed by the password) with a new random salt. */
    public static String getPasswordHash_v2(String password, String encoding) throws Exception
    {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return format(ITERATIONS, salt, derive(password, encoding, salt, ITERATIONS));
    }

    /** True when the password hashes to the stored value. */
    public static boolean checkPassword(String password, String stored, String encoding) throws Exception
    {
        if (!isPasswordSupported(stored))
            return false;
        String[] parts = stored.substring(PREFIX.length()).split("\\$");
        // The count is read from the stored value, so hashes made with a count other than
        // ITERATIONS still verify. A non-numeric count or bad Base64 throws instead of returning
        // false.
        int iterations = Integer.parseInt(parts[0]);
        byte[] salt = Base64.getDecoder().decode(parts[1]);
        byte[] expected = Base64.getDecoder().decode(parts[2]);
        return MessageDigest.isEqual(expected, derive(password, encoding, salt, iterations));
    }

    /** Derives a 128 bit secret key from a password and a salt. */
    public static byte[] getPasswordKey(char[] password, String encoding, byte[] salt)
            throws java.security.NoSuchAlgorithmException, java.security.spec.InvalidKeySpecException
    {
        if (password == null)
            return null;
        // 128 bits gives a 16-byte key, unlike the 32-byte hashes that derive produces.
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 128);
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }

    private static byte[] derive(String password, String encoding, byte[] salt, int iterations) throws Exception
    {
        // the encoding is applied so that the same characters hash the same way on every platform
        String text = new String(password.getBytes(encoding == null ? "UTF-8" : encoding), encoding == null ? "UTF-8" : encoding);
        PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, iterations, KEY_BITS);
        return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
    }

    private static String format(int iterations, byte[] salt, byte[] hash)
    {
        Base64.Encoder enc = Base64.getEncoder();
        // With a 16-byte salt and a 256-bit hash, the result is {PBKDF2}10000$ followed by 24
        // Base64 characters, a '$', then 44 more characters.
        return PREFIX + iterations + "$" + enc.encodeToString(salt) + "$" + enc.encodeToString(hash);
    }
}
