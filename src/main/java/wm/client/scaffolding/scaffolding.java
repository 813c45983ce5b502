/*
 * Provides services for a package's scaffolding and an agent's manifest. Each service wraps the
 * pipeline in an IDataMap, reads its inputs, calls an admin controller and writes YAML text, a
 * message or a result back into the same pipeline. Any exception becomes a ServiceException. Only
 * createAgentManifest and requestRefresh go through controller, which chooses by runtime type;
 * every other service always uses the default admin controller. Saving or creating scaffolding
 * also needs a git account, which account builds from the same credential fields the git services
 * read.
 */
package wm.client.scaffolding;

import com.talrero.is.scaffolding.ScaffoldingConstants;
import com.talrero.is.scaffolding.manifest.DefaultController;
import com.talrero.is.scaffolding.manifest.EdgeController;
import com.talrero.is.scaffolding.manifest.OperationAdminEdge;
import com.talrero.is.scaffolding.model.GitAcountDetails;
import com.talrero.is.scaffolding.model.ManifestData;
import com.talrero.is.scaffolding.model.ManifestModel;
import com.talrero.is.scaffolding.model.Model;
import com.talrero.is.scaffolding.model.ScaffoldingData;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The wm.client.scaffolding.scaffolding services: a package's scaffolding and an agent's manifest
 * (create, get, save, remove) through the default admin controller, and the making of an agent
 * manifest and the refresh of an agent from it through the admin controller of this runtime (the
 * edge controller on an edge runtime).
 */
public class scaffolding {

    private scaffolding() {
    }

    /**
     * On an edge runtime, the controller is the edge admin controller for the given agentId.
     * Elsewhere agentId is ignored and the shared default admin controller is returned.
     */
    private static OperationAdminEdge controller(String agentId) {
        return Server.isEdgeRuntime() ? EdgeController.adminController(agentId) : DefaultController.adminController();
    }

    /** The git account a save of scaffolding is committed with (as git:save takes it). */
    private static GitAcountDetails account(IDataMap p) {
        // All four fields are passed as given, absent ones included. The constructor order is wmio
        // username, wmio account, git username, then git token.
        return new GitAcountDetails(p.getAsString("wmioUsername"), p.getAsString("wmioGithubAccount"),
                p.getAsString("gitUsername"), p.getAsString("gitToken"));
    }

    /** projectPackageName: the package; scaffolding: its scaffolding (YAML), empty when it has none. */
    public static void getScaffolding(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // dumpYaml turns the fetched scaffold model into the YAML text that is returned.
            p.put("scaffolding", DefaultController.adminController().getScaffold(p.getAsString("projectPackageName")).dumpYaml());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * packageName and scaffolding (YAML or JSON): saves the package's scaffolding, committed to the
     * package's repository with the git account (wmioUsername, wmioGithubAccount, gitUsername, gitToken).
     */
    public static void saveScaffolding(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The scaffolding text is parsed into a model while the arguments are built, before
            // saveScaffold runs. Malformed input therefore fails with a ServiceException and
            // nothing is saved.
            DefaultController.adminController().saveScaffold(new ScaffoldingData(p.getAsString("packageName"),
                    Model.loadScaffoldingModel(p.getAsString("scaffolding")), account(p)));
            // The message is written only after saveScaffold returns without throwing.
            p.put("message", "Scaffolding of " + p.getAsString("packageName") + " saved.");
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * packageName and services (the services of the package to scaffold), overwrite and the git
     * account: works out the package's scaffolding from what the services invoke and require, and
     * saves it.
     */
    public static void createScaffolding(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String[] services = p.getAsStringArray("services");
        try {
            // A missing services list becomes an empty list. The third and fourth arguments are
            // always an empty list and an empty set.
            DefaultController.adminController().createScaffold(p.getAsString("packageName"),
                    services == null ? new ArrayList<>() : Arrays.asList(services), new ArrayList<>(), new HashSet<>(),
                    Boolean.parseBoolean(p.getAsString("overwrite")), account(p));
            // A second controller call reads the scaffold back after creation to fill the
            // scaffolding output.
            p.put("scaffolding", DefaultController.adminController().getScaffold(p.getAsString("packageName")).dumpYaml());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** agentId: agentManifest, the agent's manifest (YAML), absent when it has none. */
    public static void getAgentManifest(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String agentId = p.getAsString("agentId");
        try {
            ManifestModel m = DefaultController.adminController().getAgentManifest(agentId);
            // A null manifest leaves agentManifest unset rather than writing an empty value.
            if (m != null) {
                p.put("agentManifest", m.dumpYaml());
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** agentId and agentManifest (YAML or JSON): saves the agent's manifest. */
    public static void saveAgentManifest(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String agentId = p.getAsString("agentId");
        try {
            // The manifest text is passed unparsed inside ManifestData, together with the agent
            // id.
            DefaultController.adminController().saveAgentManifest(new ManifestData(agentId, p.getAsString("agentManifest")));
            p.put("message", "Agent manifest of " + agentId + " saved.");
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** agentId and packages: makes the agent's manifest from the packages' scaffoldings and saves it. */
    public static void createAgentManifest(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String agentId = p.getAsString("agentId");
        String[] packages = p.getAsStringArray("packages");
        try {
            // tags is passed as given and may be null. Packages are deduplicated through a
            // HashSet, and an absent list gives an empty set. The last argument is always null.
            ManifestModel m = controller(agentId).createAgentManifest(agentId, p.getAsStringArray("tags"),
                    packages == null ? new HashSet<>() : new HashSet<>(Arrays.asList(packages)), null);
            p.put("agentManifest", m.dumpYaml());
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** agentId: removes the agent's manifest. */
    public static void removeAgentManifest(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            DefaultController.adminController().removeAgentManifest(p.getAsString("agentId"));
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * agentId, agentManifest (IData, optional), projects [{packageName}] and connectionStates
     * [{connectionName, enable}]: brings the agent's packages and connections to its manifest;
     * result "Success", or "Failure" with the message of the packages that failed.
     */
    public static void requestRefresh(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String agentId = p.getAsString("agentId");
        // Here the manifest arrives as an IData document rather than text. When present it is
        // converted with loadManifestModel; otherwise null is passed on.
        IData manifest = p.getAsIData("agentManifest");
        List<String> packages = new ArrayList<>();
        // One package name is taken from each projects record, keeping order and duplicates.
        for (IData d : p.getAsIDataArray("projects", new IData[0])) {
            packages.add(IDataMap.of(d).getAsString("packageName"));
        }
        Map<String, Boolean> connections = new LinkedHashMap<>();
        for (IData d : p.getAsIDataArray("connectionStates", new IData[0])) {
            IDataMap c = IDataMap.of(d);
            // String.valueOf lets enable be a Boolean or a String, so Boolean TRUE and "true" both
            // enable. An absent value becomes "null" and disables. A repeated connectionName keeps
            // its first position but takes the last flag.
            connections.put(c.getAsString("connectionName"), Boolean.parseBoolean(String.valueOf(c.get("enable"))));
        }
        try {
            List<String> errors = controller(agentId).refreshManifest(agentId,
                    manifest == null ? null : com.talrero.is.scaffolding.model.Model.loadManifestModel(manifest), packages,
                    !connections.isEmpty(), connections);
            // An empty error list means Success. For example, errors [a, b] give Failure and the
            // message "a, b".
            p.put("result", (errors.isEmpty() ? ScaffoldingConstants.Result.SUCCESS : ScaffoldingConstants.Result.FAILURE).toString());
            if (!errors.isEmpty()) {
                p.put("message", String.join(", ", errors));
            }
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
