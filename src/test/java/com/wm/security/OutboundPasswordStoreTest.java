package com.wm.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.talrero.sc.security.passman.impl.PassMan;
import com.talrero.sc.security.passman.impl.PassManFactory;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.util.security.WmSecureString;

class OutboundPasswordStoreTest {

    /** The server's password manager as it is built at start from config/passman.cnf defaults. */
    private static PassMan open(File configDir) throws Exception {
        PassManFactory.removePassMan("test");
        return PassManFactory.create("test", new OPMConfig(configDir).asPassManConfig());
    }

    @Test
    void secretsSurviveARestartEncryptedOnDisk(@TempDir Path dir) throws Exception {
        PassMan store = open(dir.toFile());
        assertTrue(store.storePassword("wm.is.admin.jdbc.pool1", new WmSecureString("s3cr3t-pw")));
        store.storePassword("wm.is.admin.other", new WmSecureString("gone"));
        assertTrue(store.removePassword("wm.is.admin.other"));

        String onDisk = new String(Files.readAllBytes(dir.resolve(OPMConfig.DEF_DS_FILE)), "ISO-8859-1");
        assertFalse(onDisk.contains("s3cr3t-pw"), "secret stored in clear text");

        PassMan again = open(dir.toFile());
        assertEquals("s3cr3t-pw", again.retrievePassword("wm.is.admin.jdbc.pool1").toString());
        assertEquals(OPMConfig.DEF_DEF_ENC_CODE, again.retrieveEncryptionCode("wm.is.admin.jdbc.pool1"));
        assertNull(again.retrievePassword("wm.is.admin.other"));
        assertFalse(again.handleInUse("wm.is.admin.other"));
    }

    @Test
    void newMasterPasswordReencryptsAndOldOneNoLongerOpens(@TempDir Path dir) throws Exception {
        PassMan pm = open(dir.toFile());
        pm.storePassword("h1", new WmSecureString("value1"));
        assertTrue(pm.sanityCheck());
        assertThrows(RuntimeException.class,
                () -> pm.updateMasterPassword(new WmSecureString("wrong"), new WmSecureString("n3w-master")));
        assertEquals(1, pm.updateMasterPassword(new WmSecureString("manage"), new WmSecureString("n3w-master")));
        assertFalse(pm.getMasterPasswordStore().validateNewMaster(new WmSecureString("manage")), "old master reused");

        PassMan reopened = open(dir.toFile());
        assertTrue(reopened.sanityCheck());
        assertTrue(reopened.verifyMasterPassword(new WmSecureString("n3w-master")));
        assertEquals("value1", reopened.retrievePassword("h1").toString());

        // a store whose master password file is lost cannot open its entries any more
        Files.delete(dir.resolve(OPMConfig.DEF_MPW_FILE));
        PassMan lost = open(dir.toFile());
        assertFalse(lost.sanityCheck());
        assertThrows(RuntimeException.class, () -> lost.retrievePassword("h1"));
    }
}
