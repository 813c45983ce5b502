/*
 * Loads the SFTP aliases of one package from a temporary server home and checks how the saved
 * server alias file is rewritten. The test writes sftpServerAliases.cnf and sftpUserAliases.cnf
 * into the package's config/sftp folder. It then loads them through the SFTPClientManager
 * singleton and reads the server alias file back from disk. An alias with no version field is
 * migrated to v1, taking its key exchange algorithms from the watt.ssh.jsch.kex property. An alias
 * already marked v2 keeps only some of its MACs, and the user alias must still point at its server
 * alias.
 */
package com.wm.app.b2b.server.sftp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.IDataRegistry;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading the SFTP aliases of a package migrates its server aliases to the current client.
 */
class SFTPClientManagerTest {

    @TempDir
    Path home;

    @Test
    void packageServerAliasesGetTheAlgorithmsOfTheirClientVersion() throws Exception {
        // Points the server's resources at the temporary home so the package folder written below
        // is the one the manager reads and rewrites.
        Server.setResources(new Resources(home.toFile(), true));
        // One name in the list is supported and one is not; the assertion on
        // preferredKeyExchangeAlgorithm expects only the first to survive, so unknown names are
        // dropped during migration.
        Config.setProperty("watt.ssh.jsch.kex", "diffie-hellman-group1-sha1,no-such-kex");
        File sftp = new File(home.toFile(), "packages/Shop/config/sftp");
        sftp.mkdirs();
        // This alias carries no version field, which is what makes it the one migrated to v1
        // below.
        IData old = IDataMap.of("alias", "old", "hostname", "127.0.0.1", "port", "22").getIData();
        // Of hmac-sha2-256 and hmac-md5, only hmac-sha2-256 survives the load, and the
        // server-to-client list that held only hmac-md5 becomes empty.
        IData v2 = IDataMap.of("alias", "v2", "version", "v2", "preferredMACC2S", "hmac-sha2-256,hmac-md5",
                "preferredMACS2C", "hmac-md5").getIData();
        new IDataXMLCoder().writeToFile(new File(sftp, "sftpServerAliases.cnf"),
                IDataMap.of("SFTPServerAliases", new IData[] {old, v2}).getIData());
        new IDataXMLCoder().writeToFile(new File(sftp, "sftpUserAliases.cnf"),
                IDataMap.of("SFTPUserAliases", new IData[] {IDataMap.of("alias", "bob", "sftpServerAlias", "old").getIData()}).getIData());

        // Loading both registers the aliases in memory and rewrites sftpServerAliases.cnf, so the
        // assertions from here on read the file rather than the manager.
        SFTPClientManager.getInstance().loadPackageAliases("Shop");
        TenantData shop = SFTPClientManager.getInstance().getPackageAliases("Shop");
        assertEquals("old", shop.getUserAliases().get("bob").getSftpServerAlias());
        // The identities directory does not exist before the load, so this checks that loading
        // creates it.
        assertTrue(shop.getIdentitiesDir().isDirectory());

        IDataRegistry saved = new IDataRegistry(new File(sftp, "sftpServerAliases.cnf"), new IDataXMLCoder());
        assertEquals("yes", saved.get("isMigratedToV2"));
        IData[] aliases = (IData[]) saved.get("SFTPServerAliases");
        IDataMap migrated = new IDataMap(aliases[0]);
        assertEquals("v1", migrated.getAsString("version"));
        assertEquals("diffie-hellman-group1-sha1", migrated.getAsString("preferredKeyExchangeAlgorithm"));
        // The v1 ciphers are compared with SFTPClientCommonConfig's own v1 list, not with a fixed
        // string, so the test follows whatever that list holds.
        assertEquals(SFTPClientCommonConfig.getCiphersC2S("v1"), migrated.getAsString("preferredCiphersC2S"));
        IDataMap current = new IDataMap(aliases[1]);
        assertEquals("hmac-sha2-256", current.getAsString("preferredMACC2S"));
        assertEquals("", current.getAsString("preferredMACS2C"));
    }
}
