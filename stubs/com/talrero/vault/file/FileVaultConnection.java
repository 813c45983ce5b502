// Stand-in for a secrets vault server: the vault's secret and its encryption key kept in one JSON file on this machine.
package com.talrero.vault.file;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrero.is.vault.spi.AbstractVaultConnection;
import com.talrero.is.vault.spi.VaultOperations;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A vault connection whose "path" property names the JSON file that holds the secret (sub-keys
 * and values) and the key the vault encrypts values with (AES-GCM, "vault:v1:" prefix).
 */
public class FileVaultConnection extends AbstractVaultConnection {

    private static final String PREFIX = "vault:v1:";
    private static final ObjectMapper mapper = new ObjectMapper();

    public FileVaultConnection(String alias, Map<String, String> properties) {
        super(alias, properties);
    }

    @Override
    public void validateProperties() {
        if (property("path") == null) {
            throw new IllegalArgumentException("The vault connection " + alias() + " needs a path");
        }
    }

    @Override
    public VaultOperations operations() {
        return new Operations(new File(property("path")));
    }

    private static final class Operations implements VaultOperations {

        private final File file;

        Operations(File file) {
            this.file = file;
        }

        @SuppressWarnings("unchecked")
        private Map<String, Object> load() throws Exception {
            if (!file.exists()) {
                return new LinkedHashMap<String, Object>();
            }
            return mapper.readValue(file, LinkedHashMap.class);
        }

        private void save(Map<String, Object> data) throws Exception {
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, data);
        }

        public boolean ping() {
            return file.getAbsoluteFile().getParentFile().isDirectory();
        }

        @SuppressWarnings("unchecked")
        public synchronized Map<String, String> getSecret() throws Exception {
            return (Map<String, String>) load().get("secret");
        }

        public synchronized void upsertSecret(Map<String, String> secret) throws Exception {
            Map<String, Object> data = load();
            data.put("secret", new LinkedHashMap<String, String>(secret));
            save(data);
        }

        public String getSecretSubkey(String subkey) throws Exception {
            Map<String, String> s = getSecret();
            return s == null ? null : s.get(subkey);
        }

        public synchronized void setSecretSubkey(String subkey, String value) throws Exception {
            Map<String, String> s = getSecret();
            Map<String, String> next = s == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(s);
            next.put(subkey, value);
            upsertSecret(next);
        }

        public synchronized void removeSecretSubkey(String subkey) throws Exception {
            Map<String, String> s = getSecret();
            if (s != null && s.containsKey(subkey)) {
                Map<String, String> next = new LinkedHashMap<String, String>(s);
                next.remove(subkey);
                upsertSecret(next);
            }
        }

        private synchronized SecretKeySpec key() throws Exception {
            Map<String, Object> data = load();
            String k = (String) data.get("key");
            if (k == null) {
                byte[] b = new byte[32];
                new SecureRandom().nextBytes(b);
                k = Base64.getEncoder().encodeToString(b);
                data.put("key", k);
                save(data);
            }
            return new SecretKeySpec(Base64.getDecoder().decode(k), "AES");
        }

        public String encrypt(String plain) throws Exception {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + ct.length).put(iv).put(ct).array());
        }

        public String decrypt(String cipher) throws Exception {
            byte[] all = Base64.getDecoder().decode(cipher.substring(PREFIX.length()));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        }

        public boolean isEncrypted(String value) {
            return value != null && value.startsWith(PREFIX);
        }
    }
}
