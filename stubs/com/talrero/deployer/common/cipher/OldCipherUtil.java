// Stands in for the maker's deployer cipher of older releases: "{DES}" + Base64 of DES text
// under a placeholder key (all zero bytes, as CipherUtil's default AES key).
package com.talrero.deployer.common.cipher;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class OldCipherUtil {

    private static final String PREFIX = "{DES}";
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[8], "DES");

    private OldCipherUtil() {
    }

    public static boolean isOldCipher(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public static String encrypt(String value) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, KEY);
        return PREFIX + Base64.getEncoder().encodeToString(c.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String value) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, KEY);
        return new String(c.doFinal(Base64.getDecoder().decode(value.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }
}
