/*
 * Checks a code verifier against its stored challenge with one static method. It rejects null
 * inputs and out-of-range lengths, derives the expected challenge from the verifier, and compares
 * that with the given challenge byte by byte.
 */
package com.talrero.is.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Proof Key for Code Exchange (RFC 7636): whether a code verifier matches the code challenge sent
 * with the authorization request.
 */
public class PKCE
{
    private PKCE() {}

    /**
     * The verifier must be 43 to 128 characters. With method "S256" the challenge is the
     * unpadded base64url SHA-256 of the verifier, with "plain" the verifier itself.
     */
    public static boolean pkceMatch(String codeVerifier, String codeChallenge, String codeChallengeMethod)
    {
        if (codeVerifier == null || codeChallenge == null)
            return false;
        // Example: a 42-character verifier fails here and a 43-character one goes on.
        if (codeVerifier.length() < 43 || codeVerifier.length() > 128)
            return false;
        String expected;
        if ("S256".equals(codeChallengeMethod))
        {
            try
            {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
                // A SHA-256 digest is 32 bytes, which unpadded base64url encodes as 43 characters.
                expected = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
            }
            catch (NoSuchAlgorithmException e)
            {
                return false;
            }
        }
        else
        {
            expected = codeVerifier;
        }
        // MessageDigest.isEqual looks at every byte rather than stopping at the first difference,
        // and inputs of different lengths are unequal.
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), codeChallenge.getBytes(StandardCharsets.US_ASCII));
    }
}
