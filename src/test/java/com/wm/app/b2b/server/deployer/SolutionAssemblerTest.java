/*
 * Builds a copied home with a minimal package, OpsDeploy, that has only a manifest and an empty ns
 * folder. It adds one global variable and a property that exports ACLs with their group
 * references. Through system properties it names the home, the package and a repository folder,
 * then runs SolutionAssembler.export offline. Checks cover the report messages, the package zip
 * with its release manifest and descriptor, and the configuration descriptor.
 */
package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The offline export of a server home: a package becomes a zip and its composite descriptor in
 * the deployment repository, and the server's configuration assets are read by the deployers.
 */
class SolutionAssemblerTest {

    @TempDir
    Path tmp;

    @Test
    void exportsAPackageAndTheConfigurationToTheRepository() throws Exception {
        Path home = StartedServer.copyHome(tmp, false);
        // createDirectories returns the ns folder; its parent is the package root, where
        // manifest.v3 goes.
        Path pkg = Files.createDirectories(home.resolve("packages/OpsDeploy/ns"));
        Files.write(pkg.getParent().resolve("manifest.v3"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value>"
                + "</Values>").getBytes(StandardCharsets.UTF_8));
        // globalVariables.cnf holds an array of records whose key, value and isSecure are all
        // strings.
        new IDataXMLCoder().writeToFile(home.resolve("config/globalVariables.cnf").toFile(), IDataMap.of(
                "globalVariables", new IData[] {IDataMap.of("key", "opsHost", "value", "db.example", "isSecure", "false")
                        .getIData()}).getIData());
        // the ACLs are exported with references to their groups
        Files.writeString(home.resolve("config/properties.cnf"), "watt.server.asset.build.enforceAclGroupAssociation=true\n");
        File repo = tmp.resolve("repository").toFile();
        // These system properties stay set for the rest of the JVM; export reads them rather than
        // taking arguments.
        System.setProperty("watt.server.homeDir", home.toString());
        System.setProperty("watt.server.deployer.packages", "OpsDeploy");
        System.setProperty("watt.server.deployer.repository", repo.getPath());
        // the packages are in the home's packages folder, not at its root
        System.setProperty("IS.useRootDir", "false");
        List<AcdlReportMessage> messages = SolutionAssembler.export();

        String report = messages.stream().map(String::valueOf).collect(Collectors.joining("\n"));
        // The report joins every message with String.valueOf and is shown when an assertion fails;
        // no message may be of type ERROR.
        assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), report);
        // a deployer's summary names its asset type alone
        assertTrue(report.contains("SUCCESS isjdbcdriveralias: 0 assets extracted, 0 failed.") && !report.contains(" null: "), report);
        List<String> files;
        // The walk collects only file names, at any depth, so the check does not depend on the
        // repository's folder layout.
        try (Stream<Path> s = Files.walk(repo.toPath())) {
            files = s.map(p -> p.getFileName().toString()).collect(Collectors.toList());
        }
        assertTrue(files.contains("OpsDeploy.zip") && files.contains("OpsDeploy.acdl"), files + "\n" + report);
        // with the package's release manifest
        try (Stream<Path> s = Files.walk(repo.toPath());
                java.util.zip.ZipFile zip = new java.util.zip.ZipFile(s.filter(p -> p.endsWith("OpsDeploy.zip")).findFirst().get().toFile())) {
            assertTrue(zip.getEntry("manifest.rel") != null);
        }
        // the global variable deployer made a component of the server's variable
        Path acdl;
        try (Stream<Path> s = Files.walk(repo.toPath())) {
            acdl = s.filter(p -> p.endsWith("isconfiguration.acdl")).findFirst().get();
        }
        String configuration = new String(Files.readAllBytes(acdl), StandardCharsets.UTF_8);
        assertTrue(configuration.contains("opsHost"), report);
        // The enforceAclGroupAssociation property makes ACL Default appear with a reference to
        // group Anonymous.
        assertTrue(configuration.contains("Acl.Default") && configuration.contains("group.Anonymous"), configuration);
    }
}
