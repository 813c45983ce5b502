/*
 * Runs DockerfileMaker as a command line tool and checks the Dockerfile each command writes: its
 * EXPOSE lines, its FROM image, which package directories it copies and its log setting. A
 * temporary home holds a packages directory that the maker finds through the packages.dir system
 * property. make calls main inside this JVM and returns the written file. run starts a separate
 * JVM so that exit codes and the usage text on standard output or standard error can be checked.
 */
package com.talrero.is.docker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DockerfileMakerTest {

    @TempDir
    Path home;

    @BeforeEach
    void packages() throws Exception {
        // The three packages let the assertions tell the commands apart: base must copy WmPublic
        // but not Orders, and pkg must copy Orders but not WmPublic.
        for (String p : new String[] {"Default", "WmPublic", "Orders"}) {
            Files.createDirectories(home.resolve("packages").resolve(p));
        }
    }

    private String make(String... args) throws Exception {
        // System properties are global to the JVM, so the old value is saved here and restored in
        // the finally block; otherwise this test's temporary directory would leak into later
        // tests.
        String old = System.getProperty("packages.dir");
        System.setProperty("packages.dir", home.resolve("packages").toString());
        try {
            DockerfileMaker.main(args);
        } finally {
            if (old == null) {
                System.clearProperty("packages.dir");
            } else {
                System.setProperty("packages.dir", old);
            }
        }
        return Files.readString(Path.of(args[args.length - 1]));
    }

    @Test
    void eachCommandWritesItsDockerfile() throws Exception {
        String base = make("base", "-i", "default", "-p", "5555,9999", "-f", home.resolve("Dockerfile.base").toString());
        assertTrue(base.contains("EXPOSE 5555"), base);
        assertTrue(base.contains("packages/WmPublic/"), base);
        assertFalse(base.contains("packages/Orders/"), base);
        // The failure message here is fixed text rather than the Dockerfile contents.
        assertFalse(base.contains("WM_IS_LOG_DESTINATION"), "no --log, no log destination");

        String msr = make("baseMSR", "-p", "5555", "--log", "stdout", "-f", home.resolve("Dockerfile.msr").toString());
        assertTrue(msr.contains("EXPOSE 5555"), msr);
        assertTrue(msr.contains("ENV WM_IS_LOG_DESTINATION stdout"), msr);

        String pkg = make("pkg", "-i", "default", "-m", "my_is_image", "-f", home.resolve("Dockerfile.pkg").toString());
        assertTrue(pkg.startsWith("FROM my_is_image"), pkg);
        assertTrue(pkg.contains("packages/Orders/"), pkg);
        assertFalse(pkg.contains("packages/WmPublic/"), pkg);

        // packageMSR names its package with -pkg instead of picking it from the packages
        // directory.
        String pkgMsr = make("packageMSR", "-m", "my_msr_image", "-pkg", "Orders", "-f", home.resolve("Dockerfile.pkgmsr").toString());
        assertTrue(pkgMsr.startsWith("FROM my_msr_image"), pkgMsr);
        assertTrue(pkgMsr.contains("Orders"), pkgMsr);
    }

    /** Runs the maker in its own JVM, as a command line does; returns exit code, stdout and stderr. */
    private String[] run(String... args) throws Exception {
        // The class path is the location DockerfileMaker was loaded from. packages.dir is passed
        // with -D because the child JVM cannot see this JVM's properties.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of(DockerfileMaker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
                "-Dpackages.dir=" + home.resolve("packages"), DockerfileMaker.class.getName()));
        cmd.addAll(List.of(args));
        File out = home.resolve("out.txt").toFile();
        File err = home.resolve("err.txt").toFile();
        Process p = new ProcessBuilder(cmd).redirectOutput(out).redirectError(err).start();
        // waitFor returns false after 60 seconds, which fails the test before exitValue could
        // throw on a process that is still running.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[] {String.valueOf(p.exitValue()), Files.readString(out.toPath()), Files.readString(err.toPath())};
    }

    @Test
    void badArgumentsPrintUsageAndExitOne() throws Exception {
        // base needs ports
        String[] r = run("base", "-i", "default", "-f", home.resolve("Dockerfile").toString());
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("USAGE: java com.talrero.is.docker.DockerfileMaker"), r[2]);
        // A failed argument check must not leave a Dockerfile behind.
        assertFalse(home.resolve("Dockerfile").toFile().exists());
        // a package Dockerfile needs its base image
        r = run("pkg", "-i", "default", "-f", home.resolve("Dockerfile").toString());
        assertEquals("1", r[0]);
        // help is usage on standard output, and no error
        r = run("help", "now");
        assertEquals("0", r[0]);
        assertTrue(r[1].contains("USAGE:"), r[1]);
    }
}
