package com.wm.app.b2b.server.auth;

import com.wm.util.Config;
import com.wm.util.SecurityUtil;

/**
 * A helper class to authenticate a user based on HTTP Digest authentication.
 */
public class DigestAuthenticator {
    
    private static String opaque;

    private static final String QOP = "auth";

    private static String key;

    protected static long lastTimestamp = 0;
    protected static final Object lastTimestampLock = new Object();
    
    private DigestAuthenticator() {
    }
    
    /**
     * Returns the value of the authentication header (WWW-Authenticate).
     * 
     * @param remoteHost
     *            The HTTP connection's remote host.
     * @param nonce
     *            A nonce. May be null.
     * @return The value of the authentication header (WWW-Authenticate).
     */
    
    public static String getAuthenticationHeader(String remoteHost, String nonce) {
        boolean isNonceStale = false;
        if (nonce != null) {
            isNonceStale = isNonceStale(nonce);
        }

        String authenticateHeader = null;
        // Only a stale nonce adds stale=true; in both cases a fresh nonce for this host is issued.
        if (isNonceStale == true) {
            authenticateHeader = "Digest realm=\""
                    + com.wm.util.Config.getHttpSecurityRealm()
                    + "\", qop=\"auth\", nonce=\"" + generateNonce(remoteHost)
                    + "\", opaque=\"" + getOpaque() + "\", stale=true";
        } else {
            authenticateHeader = "Digest realm=\""
                    + com.wm.util.Config.getHttpSecurityRealm()
                    + "\", qop=\"auth\", nonce=\"" + generateNonce(remoteHost)
                    + "\", opaque=\"" + getOpaque() + "\"";
        }

        return authenticateHeader;
    }
    
    /**
     * Returns a nonce used for digest based authentication. It keeps track of
     * the last timestamp used so that two or more consecutive calls to this
     * method in the same millisecond don't return the same nonce.
     * 
     * @param remoteHost
     *            The HTTP connection's remote host.
     * @return A nonce.
     */

    public static String generateNonce(String remoteHost) {
        long currentTime = System.currentTimeMillis();

        // The lock guarantees strictly increasing timestamps: if two calls fall in the same
        // millisecond, such as 1000 and 1000, the second uses 1001, so no two nonces share a time
        // part.
        synchronized (lastTimestampLock) {
            if (currentTime > lastTimestamp) {
                lastTimestamp = currentTime;
            } else {
                currentTime = ++lastTimestamp;
            }
        }
        // The digest covers host, time and secret key, so a nonce cannot be re-made for another
        // host or time without the key.
        String hostTimeStampKey = (remoteHost + ":") + (currentTime + ":")
                + getKey();
        
        byte[] buffer = DigestUtil.getDigest(hostTimeStampKey.getBytes());
        // The nonce has the form "time:encodedDigest"; isNonceStale reads the time back from the
        // text before the first colon.
        String nonce = currentTime + ":" + SecurityUtil.encode(buffer);

        // build a nonceInfo object and store it in the cache
        NonceInfo info = new NonceInfo(currentTime, 100);
        NonceCacheManager.getInstance().put(nonce, info);

        return nonce;
    }

    /**
     * Returns a unique number associated with this host.
     * 
     * @return A unique number associated with this host.
     */
    public static String getOpaque() {
        // Opaque and key are created lazily without a lock, so concurrent first calls may produce
        // different values.
        if (opaque == null) {
            opaque = DigestUtil.generateUniqueRandomNumber();
        }
        
        return opaque;
    }

    /**
     * Returns the random key used when generating nonces.
     * 
     * @return The random key used when generating nonces.
     */
    public static String getKey() {
        if (key == null) {
            key = DigestUtil.generateUniqueRandomNumber();
        }

        return key;
    }

    /**
     * Authenticates a user using the digest information of the given
     * ISCredentials. Returns a String that will contain the name of the
     * user if the user has been authenticated, null otherwise.
     * 
     * @param credentials
     *            The ISCredentials object as received from the user trying to
     *            authenticate
     * @return A String that will contain the name of the user if the user has
     *         been authenticated, null otherwise
     */
    public static String authenticate(ISCredentials credentials) {
        String userName = null;

        // authenticate this by validating it against the nonce
        DigestInfo digestInfo = credentials.getDigestInfo();

        // Validation uses the current static opaque and key fields, which hold whatever
        // getOpaque() and getKey() last set.
        if (digestInfo.validate(opaque, key, QOP) == true) {
            userName = digestInfo.authenticate();
        }

        return userName;
    }
    
    /**
     * Returns true if the given nonce is stale.
     * 
     * @return True if the given nonce is stale. False otherwise.
     */
    private static boolean isNonceStale(String nonce) {

        long nonceTime;
        // everything before the first ":" is the time stamp of the nonce
        int i = nonce.indexOf(":");
        // A nonce with no colon, or with nothing after its colon, is treated as not stale rather
        // than rejected.
        if (i < 0 || i + 1 == nonce.length()) {
            return false;
        } else {
            try {
                nonceTime = Long.parseLong(nonce.substring(0, i));
            } catch (NumberFormatException nfe) {
                // A time part that does not parse as a number is likewise reported as not stale.
                return false;
            }
        }

        return DigestUtil.isNonceStale(nonceTime);
    }

	public static String getQop() {
	    return QOP;
    }

}
