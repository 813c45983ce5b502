/*
 * Exports the configuration of a source home with one global variable and one URL alias. It then
 * starts a server on a separate target home and deploys the exported isconfiguration descriptor
 * and zip from the repository's latest configuration folder. Both assets must then exist in the
 * running server. The server is stopped in a finally block whatever the deploy does.
 */
package com.wm.app.b2b.server.deployer.processors;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.deployer.SolutionAssembler;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.Values;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration exported offline from one server home is deployed into a started server
 * through the asset deployers.
 */
class DeployerProcessorTest {

    @TempDir
    Path tmp;

    @Test
    void deploysAnExportedConfigurationIntoAStartedServer() throws Exception {
        Path source = StartedServer.copyHome(tmp.resolve("source"), false);
        new IDataXMLCoder().writeToFile(source.resolve("config/globalVariables.cnf").toFile(), IDataMap.of(
                "globalVariables", new IData[] {IDataMap.of("key", "opsHost", "value", "db.example", "isSecure", "false")
                        .getIData()}).getIData());
        // urlalias.cnf is a Values written by XMLCoder, mapping an alias name to its path.
        Values aliases = new Values();
        aliases.put("opsAlias", "invoke/wm.server/ping");
        new XMLCoder().writeToFile(source.resolve("config/urlalias.cnf").toFile(), aliases);
        File repo = tmp.resolve("repository").toFile();
        System.setProperty("watt.server.homeDir", source.toString());
        System.setProperty("watt.server.deployer.exportType", "run");
        System.setProperty("watt.server.deployer.repository", repo.getPath());
        SolutionAssembler.export();
        // the offline export read the source home's variables; the started server reads its own
        GlobalVariablesManager.shutdown();

        // The target is a fresh copy, so finding the variable and alias there shows the deploy put
        // them in, not the start.
        StartedServer.start(StartedServer.copyHome(tmp.resolve("target"), false));
        try {
            StartedServer.asAdministrator();
            // The descriptor and zip are read from DeployerProcessor.CONFIGURATION/latest under
            // the repository; the work folder is created new for the deploy.
            File dir = new File(new File(repo, DeployerProcessor.CONFIGURATION), "latest");
            List<AcdlReportMessage> messages = new DeployerProcessor().deploy(new File(dir, "isconfiguration.acdl"),
                    new File(dir, "isconfiguration.zip"), Files.createDirectories(tmp.resolve("work")).toString());
            String report = messages.stream().map(String::valueOf).collect(Collectors.joining("\n"));
            // The deploy's report is shown if either asset is missing.
            assertTrue(GlobalVariablesManager.getInstance().globalVariableExists("opsHost"), report);
            assertTrue(URLAliasAdmin.isAlias("opsAlias"), report);
        } finally {
            StartedServer.stop();
        }
    }
}
