/*
 * Serves the SSH key exchange, cipher and MAC lists of two client versions from a static map that
 * fills on first use, plus fixed Diffie-Hellman key size bounds. Each lookup builds its key from
 * the version and a suffix, so any version other than "v1" or "v2" gets null.
 */
package com.wm.app.b2b.server.sftp.client;

import java.util.HashMap;
import java.util.Map;

/**
 * The SSH algorithms the SFTP client supports, by client version: v1 the older client, v2 the
 * current one. Server aliases choose among these.
 */
public class SFTPClientCommonConfig
{
    /**
     * Guarded by the class lock, because both loading and lookups are synchronized.
     */
    private static final Map<String, String> defaults = new HashMap<String, String>();

    /** Sets the supported algorithms of both client versions. */
    public static synchronized void loadDefaultConfiguration()
    {
        defaults.put("v1.kex", "ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,diffie-hellman-group14-sha1,"
                + "diffie-hellman-group-exchange-sha256,diffie-hellman-group-exchange-sha1,diffie-hellman-group1-sha1");
        defaults.put("v1.ciphers", "aes128-ctr,aes128-cbc,3des-ctr,3des-cbc,blowfish-cbc,aes192-ctr,aes192-cbc,aes256-ctr,aes256-cbc");
        defaults.put("v1.macs", "hmac-md5,hmac-sha1,hmac-sha2-256,hmac-sha1-96,hmac-md5-96");
        defaults.put("v2.kex", "curve25519-sha256,ecdh-sha2-nistp256,ecdh-sha2-nistp384,ecdh-sha2-nistp521,"
                + "diffie-hellman-group-exchange-sha256,diffie-hellman-group16-sha512,diffie-hellman-group14-sha256");
        defaults.put("v2.ciphers", "aes128-ctr,aes192-ctr,aes256-ctr,aes128-gcm@openssh.com,aes256-gcm@openssh.com,"
                + "chacha20-poly1305@openssh.com");
        defaults.put("v2.macs", "hmac-sha2-256,hmac-sha2-512,hmac-sha2-256-etm@openssh.com,hmac-sha2-512-etm@openssh.com");
    }

    private static synchronized String get(String key)
    {
        // The map fills on the first lookup if loadDefaultConfiguration was not called; calling it
        // again just rewrites the same entries.
        if (defaults.isEmpty())
            loadDefaultConfiguration();
        return defaults.get(key);
    }

    public static String getKex(String version)
    {
        return get(version + ".kex");
    }

    public static String getCiphersC2S(String version)
    {
        return get(version + ".ciphers");
    }

    public static String getMac_c2s(String version)
    {
        return get(version + ".macs");
    }

    /**
     * Both directions share the single MAC list of a version.
     */
    public static String getMac_s2c(String version)
    {
        return get(version + ".macs");
    }

    public static String getMinDHKeySize()
    {
        // Fixed bounds, returned as strings and the same for both versions.
        return "1024";
    }

    public static String getMaxDHKeySize()
    {
        return "8192";
    }
}
