/*
 * Points the Server resources at a temporary home and writes a vaults.json there with two
 * file-vault entries sharing one path: an enabled primary "main" and a disabled "off". The cache
 * is refreshed from that file, secrets are stored through the primary connection, and they are
 * then read back through VaultDelegateImpl both without an alias and by alias. The disabled alias
 * is refused even though it points at the same file.
 */
package com.wm.app.b2b.server.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.vault.spi.VaultConnection;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Secrets of the vaults in the server's vaults.json through the vault delegate: the primary vault's
 * sub-keys come back decrypted, a disabled vault is refused by alias.
 */
class VaultDelegateImplTest {

    @TempDir
    Path tmp;

    @Test
    void secretsOfThePrimaryVaultAndRefusalOfADisabledOne() throws Exception {
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        // Backslashes are doubled so that a Windows path stays a valid JSON string literal once it
        // is spliced into the text below.
        String path = tmp.resolve("vault.json").toString().replace("\\", "\\\\");
        Files.write(new File(Server.getResources().getConfigDir(), "vaults.json").toPath(),
                ("[{\"alias\":\"main\",\"type\":\"com.talrero.vault.file.FileVaultConnection\",\"enabled\":true,\"primary\":true,"
                        + "\"properties\":{\"path\":\"" + path + "\"}},"
                        + "{\"alias\":\"off\",\"type\":\"com.talrero.vault.file.FileVaultConnection\",\"enabled\":false,\"primary\":false,"
                        + "\"properties\":{\"path\":\"" + path + "\"}}]").getBytes(StandardCharsets.UTF_8));
        // The refresh comes after the file is written, so the cache is built from both entries.
        VaultConnectionCache.refresh();
        VaultConnection main = VaultConnectionCache.getPrimary().get();
        // "db" is stored as the output of encrypt and "plain" as plain text. The delegate returns
        // both as plain text, so it decrypts only a value that is encrypted.
        main.operations().setSecretSubkey("db", main.operations().encrypt("s3cret"));
        main.operations().setSecretSubkey("plain", "open");

        VaultDelegateImpl delegate = new VaultDelegateImpl();
        // The one-argument form reads from the primary vault. The two-argument form names the
        // vault by its alias.
        assertEquals("s3cret", delegate.getSecretSubkey("db"));
        assertEquals("open", delegate.getSecretSubkey("main", "plain"));
        assertTrue(delegate.isEncrypted(delegate.encrypt("x")));
        // The disabled vault fails with IllegalArgumentException whose message names it as
        // disabled.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> delegate.getSecretSubkey("off", "db"));
        assertTrue(e.getMessage().contains("disabled"));
    }
}
