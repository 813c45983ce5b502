package com.wm.app.b2b.server.ilive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrero.is.oauth.StartedServer;
import com.talrero.is.scaffolding.cloud.ControlPlaneStandIn;
import com.wm.app.b2b.server.PackageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Integration Live with a paid tenant (t1): at start the tenant package pkg_t1_stage00 is cloned
 * from its git repository on disk and loaded after the other packages; the tenant package updater
 * then brings it up to a new commit of its repository.
 */
class TenantPackagesTest {

    static Path tmp;

    @BeforeAll
    static void start() throws Exception {
        tmp = Files.createTempDirectory("tenant");
        ControlPlaneStandIn.projectRepository(tmp.resolve("repos"), "pkg_t1_stage00.git", "master");
        Path home = StartedServer.copyHome(tmp, false);
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.iLive=true\n"
                + "watt.wmic.downloadCSPackagesClass=com.talrero.wmio.commons.PackageDownloaderImpl\n"
                + "watt.server.ilive.git.host=" + tmp.resolve("repos").toUri() + "\n"
                + "watt.server.ilive.updateSeconds=1\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.setProperty("TENANT_ID", "t1");
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void tenantPackageIsClonedAtStartAndKeptUpToDate() throws Exception {
        assertEquals("1.0", PackageManager.getPackage("pkg_t1_stage00").getManifest().getVersion());

        Path work = tmp.resolve("work");
        try (Git git = Git.cloneRepository().setURI(tmp.resolve("repos/pkg_t1_stage00.git").toUri().toString())
                .setDirectory(work.toFile()).call()) {
            Files.writeString(work.resolve("manifest.v3"), Files.readString(work.resolve("manifest.v3")).replace(">1.0<", ">2.0<"));
            git.commit().setAll(true).setMessage("second").setAuthor("dev", "dev@example.com").call();
            git.push().call();
        }
        long end = System.currentTimeMillis() + 20000;
        while (!"2.0".equals(PackageManager.getPackage("pkg_t1_stage00").getManifest().getVersion())
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("2.0", PackageManager.getPackage("pkg_t1_stage00").getManifest().getVersion());
    }
}
