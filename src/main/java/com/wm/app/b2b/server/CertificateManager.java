/*
 * Keeps a map from client certificates to user names, loaded once from the certmap.cnf config file
 * and written back in full after each change. Lookups go through getMappings, which fills the
 * static map on first use. setMapping and removeMapping change the map and then save it while
 * holding the class lock, which getMappings also takes.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

//----------------------------------------------------------------------------
// CertificateManager
//----------------------------------------------------------------------------

/**
  Maps client certificates to users (config/certmap.cnf). A certificate is
  known by its issuer and serial number.
*/
public class CertificateManager
{
    public static final String CERTMAP_FILE = "certmap.cnf";

    private static Hashtable<String, String> mappings;

    private static String key(X509Certificate cert) {
        // The key is the issuer name in RFC 2253 form, then '#', then the serial number in
        // lowercase hexadecimal; the certificate must not be null.
        return cert.getIssuerX500Principal().getName() + "#" + cert.getSerialNumber().toString(16);
    }

    private static File getFile() {
        return Server.getResources().getConfigFile(CERTMAP_FILE);
    }

    /**
     * The map is loaded only once: a missing file leaves it empty, and a read error is logged and
     * leaves whatever was read so far, with no later retry.
     */
    private static synchronized Hashtable<String, String> getMappings() {
        if (mappings == null) {
            mappings = new Hashtable<String, String>();
            File f = getFile();
            if (f.exists()) {
                try {
                    Values v = new XMLCoder(true).readFromFile(f);
                    for (Enumeration e = v.keys(); e.hasMoreElements();) {
                        String k = (String) e.nextElement();
                        mappings.put(k, v.getString(k));
                    }
                } catch (IOException e) {
                    JournalLogger.logError(9998, 12, e);
                }
            }
        }
        return mappings;
    }

    /** The user the certificate is mapped to, or null. */
    public static User getMapping(X509Certificate cert) {
        if (cert == null) return null;
        String user = getMappings().get(key(cert));
        // The stored name is looked up in UserManager on every call, so the map holds names, not
        // User objects.
        return user == null ? null : UserManager.getUser(user);
    }

    /** Maps the certificate to the user and saves the map. */
    public static synchronized void setMapping(X509Certificate cert, String userName) throws IOException {
        getMappings().put(key(cert), userName);
        save();
    }

    /** Removes the certificate's mapping and saves the map. */
    public static synchronized void removeMapping(X509Certificate cert) throws IOException {
        getMappings().remove(key(cert));
        save();
    }

    private static void save() throws IOException {
        Values v = new Values();
        for (java.util.Map.Entry<String, String> e : getMappings().entrySet()) {
            v.put(e.getKey(), e.getValue());
        }
        // The whole file is rewritten; if writing throws, the change stays in memory.
        new XMLCoder(true).writeToFile(getFile(), v);
    }
}
