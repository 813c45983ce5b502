// Stand-in for the maker's password manager: the master password kept AES-encrypted in a file (ae256mpwd.dat).
package com.talrero.sc.security.passman.impl.masterpw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.masterpw.MasterPassword;
import com.talrero.sc.security.passman.masterpw.MasterPasswordException;

/**
 * The master password in a file, encrypted with AES under the store's own file key, beside the
 * digests of the last repeatLimit master passwords, which may not be used again. Until one is
 * set the master password is "manage".
 */
public class AesEcbP5MasterPassword implements MasterPassword {

    static final String DEFAULT_MASTER = "manage";
    private static final String FILE_KEY = "com.talrero.sc.security.passman.masterpw";

    private File file;
    private int repeatLimit;
    private WmSecureString cached;

    public void setFileName(String fileName) {
        file = new File(fileName);
        cached = null;
    }

    public void setRepeatLimit(int limit) {
        repeatLimit = limit;
    }

    private static SecretKeySpec fileKey() throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(FILE_KEY.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private static String digest(WmSecureString pw) throws Exception {
        byte[] b = pw.toByteArray();
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } finally {
            Arrays.fill(b, (byte) 0);
        }
    }

    private Properties read() throws Exception {
        Properties p = new Properties();
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            }
        }
        return p;
    }

    public WmSecureString retrieve() throws MasterPasswordException {
        return retrieve(false);
    }

    public synchronized WmSecureString retrieve(boolean force) throws MasterPasswordException {
        if (cached == null || force) {
            try {
                String enc = read().getProperty("master");
                if (enc == null) {
                    cached = new WmSecureString(DEFAULT_MASTER);
                } else {
                    Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    c.init(Cipher.DECRYPT_MODE, fileKey());
                    cached = new WmSecureString(c.doFinal(Base64.getDecoder().decode(enc)));
                }
            } catch (Exception e) {
                throw new MasterPasswordException("Cannot read the master password from " + file + ": " + e, e);
            }
        }
        return new WmSecureString(cached.getChars());
    }

    public synchronized void store(WmSecureString pw) throws MasterPasswordException {
        if (file == null) {
            throw new MasterPasswordException("The master password store has no fileName");
        }
        try {
            Properties p = read();
            List<String> history = new ArrayList<String>();
            String h = p.getProperty("history", "");
            if (h.length() > 0) {
                history.addAll(Arrays.asList(h.split(",")));
            }
            history.add(0, digest(retrieve()));
            while (history.size() > Math.max(0, repeatLimit)) {
                history.remove(history.size() - 1);
            }
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, fileKey());
            p.setProperty("master", Base64.getEncoder().encodeToString(c.doFinal(pw.toByteArray())));
            p.setProperty("history", String.join(",", history));
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            try (OutputStream out = new FileOutputStream(file)) {
                p.store(out, "master password");
            }
            cached = new WmSecureString(pw.getChars());
        } catch (MasterPasswordException e) {
            throw e;
        } catch (Exception e) {
            throw new MasterPasswordException("Cannot store the master password in " + file + ": " + e, e);
        }
    }

    /** False when pw is the master password now or one of the last repeatLimit ones. */
    public synchronized boolean validateNewMaster(WmSecureString pw) throws MasterPasswordException {
        try {
            if (pw.equals(retrieve())) {
                return false;
            }
            String d = digest(pw);
            return !Arrays.asList(read().getProperty("history", "").split(",")).contains(d);
        } catch (MasterPasswordException e) {
            throw e;
        } catch (Exception e) {
            throw new MasterPasswordException("Cannot check the master password: " + e, e);
        }
    }

    /** Forgets the master password and its history; it is the default again. */
    public synchronized void reset() throws MasterPasswordException {
        if (file != null && file.exists() && !file.delete()) {
            throw new MasterPasswordException("Cannot remove " + file);
        }
        cached = null;
    }

    public int getLoginAttemptsLimit() {
        return 0;
    }

    public boolean isUseAllowed() throws MasterPasswordException {
        return true;
    }
}
