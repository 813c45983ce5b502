/*
 * Tests storing, retrieving and removing outbound passwords by handle. Each test points the global
 * server resources at a home under a per-test temporary folder and restarts the password
 * administrator on its config folder. The order is fixed: the resources and any vaults.json come
 * first, then shutdown and init, then the password calls. After each test the administrator is
 * shut down, so no store stays open into the next test.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Outbound passwords by handle: in the server's own store (whose master password can change)
 * and, with a primary vault in vaults.json, in the vault.
 */
class OutboundPasswordTest {

    @TempDir
    Path tmp;

    /**
     * Replaces the server-wide resources as a side effect, so it must run before init; it returns
     * that home's config folder.
     */
    File confDir() {
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        return Server.getResources().getConfigDir();
    }

    @AfterEach
    void release() {
        // Releases the store after every test, including tests that failed halfway.
        OutboundPasswordAdministrator.shutdown();
    }

    @Test
    void passwordsSurviveAMasterPasswordChange() throws Exception {
        // A shutdown first, in case an administrator from an earlier test is still running.
        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(confDir());
        // storePassword answers true on success, and the value reads back the same.
        assertTrue(OutboundPasswordManager.storePassword("wm.test.db", new WmSecureString("db-secret")));
        assertEquals("db-secret", OutboundPasswordManager.retrievePassword("wm.test.db").toString());

        // The master password changes from the old value to a new one; the stored password must
        // still be readable afterwards.
        OutboundPasswordAdministrator.updateMasterPassword(new com.talrero.sc.WmSecureString("manage"),
                new com.talrero.sc.WmSecureString("n3w-Master"), false);
        assertEquals("db-secret", OutboundPasswordManager.retrievePassword("wm.test.db").toString());

        // Once removed, the handle retrieves null.
        assertTrue(OutboundPasswordManager.removePassword("wm.test.db"));
        assertNull(OutboundPasswordManager.retrievePassword("wm.test.db"));
    }

    @Test
    void theStoreStaysInAHomeWhosePathHoldsNonAsciiCharacters() throws Exception {
        // The home path holds spaces and accented letters.
        Server.setResources(new Resources(tmp.resolve("My Server/Intégration Ünits/IntegrationServer").toFile(), true));
        File conf = Server.getResources().getConfigDir();
        String store = new File(conf, "txnPassStore.dat").getPath();
        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(conf);
        // The store's file name must equal the path as built here, with no characters changed.
        assertEquals(store, OutboundPasswordAdministrator.getConfigData(conf).getDataStoreParams().get("fileName"));
        assertTrue(OutboundPasswordManager.storePassword("wm.test.pool", new WmSecureString("pool-secret")));

        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(conf); // the second start reads configPassman.cnf back
        assertEquals(store, OutboundPasswordAdministrator.getConfigData(conf).getDataStoreParams().get("fileName"));
        assertEquals("pool-secret", OutboundPasswordManager.retrievePassword("wm.test.pool").toString());
    }

    @Test
    void primaryVaultOfVaultsJsonHoldsThePasswords() throws Exception {
        File conf = confDir();
        File vault = tmp.resolve("vault.json").toFile();
        // One vault entry, enabled and primary, whose path goes into a JSON string. Each backslash
        // is doubled for JSON, so C:\tmp becomes C:\\tmp.
        Files.write(new File(conf, "vaults.json").toPath(), ("[{\"alias\":\"local\",\"type\":\"com.talrero.vault.file.FileVaultConnection\","
                + "\"enabled\":true,\"primary\":true,\"properties\":{\"path\":\"" + vault.getPath().replace("\\", "\\\\") + "\"}}]")
                .getBytes(StandardCharsets.UTF_8));
        OutboundPasswordAdministrator.shutdown();
        // init runs after vaults.json is written, so it picks up the vault.
        OutboundPasswordAdministrator.init(conf);

        assertTrue(OutboundPasswordManager.storePassword("wm.test.api", new WmSecureString("api-secret")));
        // The handle appears in the vault file, showing the password went to the vault.
        assertTrue(new String(Files.readAllBytes(vault.toPath()), StandardCharsets.UTF_8).contains("wm.test.api"));
        assertEquals("api-secret", OutboundPasswordManager.retrievePassword("wm.test.api").toString());
        assertTrue(OutboundPasswordManager.removePassword("wm.test.api"));
        // After removal the handle is gone from the vault file.
        assertFalse(new String(Files.readAllBytes(vault.toPath()), StandardCharsets.UTF_8).contains("wm.test.api"));
    }

    @Test
    void aPasswordTheCachedVaultFailedToStoreIsNotRetrieved() throws Exception {
        File conf = confDir();
        File vault = tmp.resolve("down/vault.json").toFile();
        Files.createDirectories(vault.toPath().getParent());
        // The vault has a secrets cache of at most 10 entries with a ttlSeconds of 0.
        Files.write(new File(conf, "vaults.json").toPath(), ("[{\"alias\":\"cached\",\"type\":\"com.talrero.vault.file.FileVaultConnection\","
                + "\"enabled\":true,\"primary\":true,\"secretsCache\":{\"enabled\":true,\"maxEntries\":10,\"ttlSeconds\":0},"
                + "\"properties\":{\"path\":\"" + vault.getPath().replace("\\", "\\\\") + "\"}}]").getBytes(StandardCharsets.UTF_8));
        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(conf);
        // the vault's folder goes away, so each write to it fails
        Files.delete(vault.toPath());
        Files.delete(vault.toPath().getParent());

        // The failed write must surface as a PasswordManagerException.
        assertThrows(PasswordManagerException.class, () -> OutboundPasswordManager.storePassword("wm.test.lost", new WmSecureString("lost-secret")));
        // The cache must not serve the password that the vault never stored.
        assertNull(OutboundPasswordManager.retrievePassword("wm.test.lost"));
    }
}
