// Stand-in for the maker's password manager: AES encryption under a key made from the master password.
package com.talrero.sc.security.passman.impl.encryption;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordWrapper;
import com.talrero.sc.security.passman.encryption.EncryptionException;

/**
 * AES/ECB/PKCS5Padding with a 256-bit key, the SHA-256 digest of the master password; the
 * stored text is the Base64 of the cipher text.
 */
public class AesEcbP5Encryptor extends EncryptorImpl {

    public static final String CIPHER = "AES/ECB/PKCS5Padding";

    static SecretKeySpec key(WmSecureString master) throws Exception {
        byte[] b = master.toByteArray();
        try {
            return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(b), "AES");
        } finally {
            Arrays.fill(b, (byte) 0);
        }
    }

    public PasswordWrapper encrypt(WmSecureString password, WmSecureString master) throws EncryptionException {
        try {
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, key(master));
            return new PasswordWrapper(Base64.getEncoder().encodeToString(c.doFinal(password.toByteArray())), getCode());
        } catch (Exception e) {
            throw new EncryptionException("Cannot encrypt: " + e, e);
        }
    }

    public WmSecureString decrypt(PasswordWrapper wrapper, WmSecureString master) throws EncryptionException {
        try {
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, key(master));
            return new WmSecureString(c.doFinal(Base64.getDecoder().decode(wrapper.getPassword())));
        } catch (Exception e) {
            throw new EncryptionException("Cannot decrypt (wrong master password?): " + e, e);
        }
    }

    public String getCode() {
        return "AesEcbPkcs5";
    }

    public String getCipherName() {
        return CIPHER;
    }
}
