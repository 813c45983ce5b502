/*
 * Parses an HTTP Digest Authorization header into lower-cased field names and checks it in two
 * steps. validate confirms the opaque and qop values and rebuilds the nonce hash from its time
 * prefix, the client address and the server key. It also rejects stale nonces and requires the
 * nonce to be in the nonce cache with a rising count. authenticate then recomputes the expected
 * response from the user's stored digest password and compares it. setRemoteAddress and setCharset
 * must be called first, because both feed the hashes.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.SecurityUtil;
import com.wm.util.security.WmSecureString;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of an HTTP "Authorization: Digest" header, and their check against the nonce the
 * server issued and the user's digest password (kept in the outbound password store under
 * wm.is.digest.&lt;user&gt;).
 */
public class DigestInfo {

    private String method;
    private final Map<String, String> fields = new HashMap<String, String>();
    private String remoteAddress;
    private String charset;

    /** Reads the header's name=value pairs; quoted values may hold commas. */
    public void parse(String method, String authHeader) {
        this.method = method;
        fields.clear();
        String s = authHeader.trim();
        // The scheme word is matched in any letter case and dropped.
        if (s.regionMatches(true, 0, "Digest", 0, 6)) s = s.substring(6);
        int i = 0, n = s.length();
        while (i < n) {
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
            int eq = s.indexOf('=', i);
            if (eq < 0) break;
            String name = s.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            String value;
            // Example: realm="a, b" keeps "a, b" as one value, because the closing quote rather
            // than a comma ends it. An unterminated quote runs to the end of the header.
            if (i < n && s.charAt(i) == '"') {
                int end = s.indexOf('"', i + 1);
                if (end < 0) end = n;
                value = s.substring(i + 1, end);
                i = end + 1;
            } else {
                // Unquoted values end at the next comma and are trimmed.
                int end = s.indexOf(',', i);
                if (end < 0) end = n;
                value = s.substring(i, end).trim();
                i = end;
            }
            // A repeated name overwrites the earlier value.
            fields.put(name, value);
        }
    }

    public void setRemoteAddress(String remoteAddress) { this.remoteAddress = remoteAddress;}
    public void setCharset(String charset)             { this.charset = charset;}
    public String getUserName()                        { return fields.get("username");}
    public String getNonce()                           { return fields.get("nonce");}
    public String get(String name)                     { return fields.get(name);}

    /**
     * True when the opaque and qop match, and the nonce is one this server issued for the
     * client's address, is not stale and is used with a higher count than before.
     */
    public boolean validate(String opaque, String key, String qop) {
        String nonce = getNonce();
        if (nonce == null || opaque == null || key == null || !opaque.equals(fields.get("opaque"))
                || !qop.equals(fields.get("qop"))) {
            return false;
        }
        // A nonce has the form time:hash, and an empty time part is rejected.
        int i = nonce.indexOf(':');
        if (i <= 0) return false;
        long time;
        try {
            time = Long.parseLong(nonce.substring(0, i));
        } catch (NumberFormatException e) {
            return false;
        }
        // The hash ties the nonce to its issue time and the client address, so the same nonce sent
        // from another address fails the comparison.
        String expected = SecurityUtil.encode(DigestUtil.getDigest(
                ((remoteAddress + ":") + (time + ":") + key).getBytes()));
        if (!expected.equals(nonce.substring(i + 1)) || DigestUtil.isNonceStale(time)) {
            return false;
        }
        NonceInfo info = NonceCacheManager.getInstance().get(nonce);
        if (info == null) return false;
        try {
            // nc is hexadecimal, so "0000000a" means 10; a missing or malformed count gives false.
            return info.useCount(Long.parseLong(fields.get("nc"), 16));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The user name when the response matches the user's digest password, else null. */
    public String authenticate() {
        String userName = getUserName();
        User user = UserManager.getLocalUser(userName);
        // Only enabled local users with digest authentication allowed can pass.
        if (user == null || !user.isAllowDigestAuth() || !user.isEnabled()) return null;
        WmSecureString pw;
        try {
            pw = OutboundPasswordManager.retrievePassword(OutboundPasswordManager.OPE_DIGEST_HANDLE_PREFIX + "." + userName);
        } catch (PasswordManagerException e) {
            return null;
        }
        if (pw == null) return null;
        String expected = DigestUtil.response(userName, fields.get("realm"), pw.toString(), method, fields.get("uri"),
                getNonce(), fields.get("nc"), fields.get("cnonce"), fields.get("qop"), charset);
        // An exact string comparison with the client's response field.
        return expected.equals(fields.get("response")) ? userName : null;
    }
}
