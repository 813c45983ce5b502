/*
 * Checks a TLS server's certificate against the host name that was called and reads the
 * certificate's subject common names. verify collects the DNS and IP entries of the first peer
 * certificate, falls back to the subject CNs, and compares them without regard to case. Both
 * public methods share commonNames, which parses the subject DN.
 */
package com.wm.ext.jsse;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLSession;

/**
 * TLS helpers: whether a server certificate names the host that was called, and its common name.
 */
public class JSSEUtils {

    /**
     * True when the peer certificate's DNS or IP subject alternative names (or, with none, its
     * common name) match the host; a "*." name matches one label.
     */
    public static boolean verify(String hostname, SSLSession session) {
        if (hostname == null || session == null) return false;
        try {
            Certificate[] chain = session.getPeerCertificates();
            // Only the first certificate, the peer's own, is checked; an empty or non-X.509 chain
            // never matches.
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) return false;
            X509Certificate cert = (X509Certificate) chain[0];
            List<String> names = new ArrayList<String>();
            if (cert.getSubjectAlternativeNames() != null) {
                for (List<?> san : cert.getSubjectAlternativeNames()) {
                    Integer type = (Integer) san.get(0);
                    // Entries tagged 2 and 7 are the DNS-name and IP-address forms of
                    // X509Certificate.getSubjectAlternativeNames; every other kind is ignored.
                    if (type == 2 || type == 7) names.add((String) san.get(1));
                }
            }
            // The CN is consulted only when the certificate has no DNS or IP alternative names at
            // all.
            if (names.isEmpty()) {
                names.addAll(commonNames(cert));
            }
            // Locale.ROOT keeps lower-casing independent of the default locale, so letters such as
            // "I" are mapped the same way everywhere.
            String host = hostname.toLowerCase(Locale.ROOT);
            for (String n : names) {
                String name = n.toLowerCase(Locale.ROOT);
                if (name.equals(host)) return true;
                // The host's text from its first dot must equal the name after "*": "*.b.c"
                // matches "a.b.c" but not "x.a.b.c" or "b.c". The indexOf > 0 test also rejects a
                // host that starts with a dot.
                if (name.startsWith("*.") && host.indexOf('.') > 0
                        && host.substring(host.indexOf('.')).equals(name.substring(1))) return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure, such as an unverified peer or an odd SAN entry, gives false, meaning no
            // match.
            return false;
        }
    }

    /**
     * The common name of the peer certificate's subject ("" when there is none).
     */
    public static String getCommonName(SSLSession session) {
        try {
            // Several CNs are joined with commas. With none, the join of an empty list is "".
            return String.join(",", commonNames((X509Certificate) session.getPeerCertificates()[0]));
        } catch (Exception e) {
            return "";
        }
    }

    private static List<String> commonNames(X509Certificate cert) throws InvalidNameException {
        List<String> names = new ArrayList<String>();
        // LdapName parses the subject in RFC 2253 form, and every RDN of type CN, in any case, is
        // kept.
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
            if ("CN".equalsIgnoreCase(rdn.getType())) names.add(rdn.getValue().toString());
        }
        return names;
    }
}
