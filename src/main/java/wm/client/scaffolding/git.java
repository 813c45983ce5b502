/*
 * Provides repository services for a project package. Each public service reads its own inputs
 * from the pipeline, wraps the matching AssetUtils call in an anonymous Operation, and passes it
 * to run. run reads the credential fields, calls exactly one of the Operation's three methods, and
 * copies the response's status, message lines and error codes back into the same pipeline.
 * listLocalChanges alone bypasses run: it calls AssetUtils with only projectName and writes one
 * string array per kind of change. Checked WpmExceptions and any RuntimeException leave every
 * service wrapped in a ServiceException.
 */
package wm.client.scaffolding;

import com.talrero.is.scaffolding.ScaffoldingConstants;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.scaffolding.model.CTPAuthProperties;
import com.talrero.is.scaffolding.resources.ManifestProcessingMsgBundle;
import com.talrero.is.scaffolding.util.AssetUtils;
import com.talrero.is.util.IDataMap;
import com.talrero.is.wpm.api.IMessage;
import com.talrero.is.wpm.api.IResponse;
import com.talrero.is.wpm.api.Status;
import com.talrero.is.wpm.api.WpmException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.merge.MergeStrategy;

/**
 * The wm.client.scaffolding.git services on a project package's repository: save (commit and
 * push), pull, reset, and the list of its commits and local changes. The repository is signed in
 * to with gitUsername and gitToken when given, else with the cloud account's git access of
 * wmioUsername and wmioGithubAccount when given, else with the cloud access token. Each answers
 * result ("Success" or "Failure"), messages [{message}] and errorCode.
 */
public class git {

    private git() {
    }

    /**
     * There is one method per sign-in mode, and run calls only one of them per request. Each
     * service therefore captures its other inputs in the anonymous implementation before it calls
     * run.
     */
    private interface Operation {
        IResponse basic(String project, String user, String token) throws WpmException;

        IResponse ctp(String project, CTPAuthProperties ctp) throws WpmException;

        IResponse cloud(String project) throws WpmException;
    }

    /**
     * Every service shares the same credential precedence here. A non-empty gitUsername wins even
     * when the wmio fields are also set. The wmio pair is used only when both of its fields are
     * non-empty. Otherwise the cloud variant is the fallback, so wmioUsername given with an empty
     * wmioGithubAccount ends up in cloud.
     */
    private static void run(IData pipeline, Operation op) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String project = p.getAsString("projectName");
        String user = p.getAsString("gitUsername");
        String token = p.getAsString("gitToken");
        String wmioUser = p.getAsString("wmioUsername");
        String wmioAccount = p.getAsString("wmioGithubAccount");
        try {
            IResponse response;
            if (user != null && !user.isEmpty()) {
                // A username without a token is rejected before any repository call. The request
                // does not fall back to the wmio or cloud modes.
                if (token == null || token.isEmpty()) {
                    throw new ServiceException(ManifestProcessorLogger.getMessage(ManifestProcessingMsgBundle.GIT_TOKEN_MUST_BE_PRESENT));
                }
                response = op.basic(project, user, token);
            } else if (wmioUser != null && !wmioUser.isEmpty() && wmioAccount != null && !wmioAccount.isEmpty()) {
                response = op.ctp(project, new CTPAuthProperties(wmioUser, wmioAccount));
            } else {
                response = op.cloud(project);
            }
            // One IMessage may carry several text lines, and every line becomes its own {message}
            // record. A message with three lines therefore yields three entries, in order.
            List<IData> messages = new ArrayList<>();
            for (IMessage m : response.getMessages()) {
                for (String line : m.getText()) {
                    messages.add(IDataMap.of("message", line).getIData());
                }
                // Each later non-zero code overwrites errorCode, so only the last failing
                // message's code remains. Zero codes never touch the field.
                if (m.getErrorCode() != 0) {
                    p.put("errorCode", String.valueOf(m.getErrorCode()));
                }
            }
            // Any status other than SUCCESS, null included, is reported as Failure. messages is
            // always written on this path, even when it is empty.
            p.put("result", (Status.SUCCESS.equals(response.getStatus()) ? ScaffoldingConstants.Result.SUCCESS
                    : ScaffoldingConstants.Result.FAILURE).toString());
            p.put("messages", messages.toArray(new IData[0]));
        } catch (WpmException | RuntimeException e) {
            // The failure is rethrown as the service's declared exception type, with the original
            // exception kept as the cause.
            throw new ServiceException(e);
        }
    }

    /**
     * projectName, message, version, force, saveAllFiles and files [{relativePath}]: commits the
     * files (all changes with saveAllFiles) and pushes them.
     */
    public static void save(IData pipeline) throws ServiceException {
        // All inputs are read before run, so the anonymous Operation can capture them as
        // effectively final locals.
        IDataMap p = new IDataMap(pipeline);
        String message = p.getAsString("message");
        String version = p.getAsString("version");
        // Boolean.parseBoolean yields true only for a case-insensitive "true". An absent or other
        // value leaves force and saveAllFiles off.
        boolean force = Boolean.parseBoolean(p.getAsString("force"));
        boolean all = Boolean.parseBoolean(p.getAsString("saveAllFiles"));
        // LinkedHashSet drops duplicate relativePath values and keeps the order given. A missing
        // files list yields an empty set.
        Set<String> files = new LinkedHashSet<>();
        for (IData f : p.getAsIDataArray("files", new IData[0])) {
            files.add(IDataMap.of(f).getAsString("relativePath"));
        }
        run(pipeline, new Operation() {
            public IResponse basic(String project, String user, String token) throws WpmException {
                return AssetUtils.saveChanges(project, user, token, message, version, force, files, all);
            }

            public IResponse ctp(String project, CTPAuthProperties ctp) throws WpmException {
                // Unlike the other two variants, the ctp call also passes the wmio username, read
                // back from the auth properties.
                return AssetUtils.saveChanges(project, ctp, message, version, force, files, all, ctp.getWmioUsername());
            }

            public IResponse cloud(String project) throws WpmException {
                return AssetUtils.saveChanges(project, message, version, force, files, all);
            }
        });
    }

    /** projectName, mergeStrategy (recursive when absent) and rebase: pulls the remote's changes. */
    public static void pull(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsString("mergeStrategy");
        // An absent or empty name gives RECURSIVE. Otherwise the name is lower-cased and looked up
        // among JGit's registered strategies, so "OURS" and "ours" both resolve. An unregistered
        // name gives null, which the next check handles.
        MergeStrategy strategy = name == null || name.isEmpty() ? MergeStrategy.RECURSIVE : MergeStrategy.get(name.toLowerCase());
        if (strategy == null) {
            // An unknown strategy is rejected before run is called. No repository work happens and
            // no result fields are written.
            throw new ServiceException(ManifestProcessorLogger.getMessage(ManifestProcessingMsgBundle.INVALID_MERGE_STRATEGY, name));
        }
        // rebase is off unless the value is "true" in any case.
        boolean rebase = Boolean.parseBoolean(p.getAsString("rebase"));
        run(pipeline, new Operation() {
            public IResponse basic(String project, String user, String token) throws WpmException {
                return AssetUtils.pullChanges(project, user, token, strategy, rebase);
            }

            public IResponse ctp(String project, CTPAuthProperties ctp) throws WpmException {
                return AssetUtils.pullChanges(project, ctp, strategy, rebase);
            }

            public IResponse cloud(String project) throws WpmException {
                return AssetUtils.pullChanges(project, strategy, rebase);
            }
        });
    }

    /**
     * projectName, resetType (HARD when absent), commitHash and resetToRemote: resets the package
     * to the commit, or to its branch on the remote.
     */
    public static void reset(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String type = p.getAsString("resetType");
        ResetCommand.ResetType resetType;
        try {
            // Upper-casing lets any case of a JGit ResetType constant through, such as "soft"
            // becoming SOFT. Any other name throws IllegalArgumentException, which is wrapped
            // before any repository work.
            resetType = type == null || type.isEmpty() ? ResetCommand.ResetType.HARD : ResetCommand.ResetType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new ServiceException(e);
        }
        // commitHash and resetToRemote go unchanged to whichever sign-in variant run picks.
        String commit = p.getAsString("commitHash");
        boolean toRemote = Boolean.parseBoolean(p.getAsString("resetToRemote"));
        run(pipeline, new Operation() {
            public IResponse basic(String project, String user, String token) throws WpmException {
                return AssetUtils.resetRepository(project, user, token, resetType, commit, toRemote);
            }

            public IResponse ctp(String project, CTPAuthProperties ctp) throws WpmException {
                return AssetUtils.resetRepository(project, ctp, resetType, commit, toRemote);
            }

            public IResponse cloud(String project) throws WpmException {
                return AssetUtils.resetRepository(project, resetType, commit, toRemote);
            }
        });
    }

    /** projectName: messages, one per commit of the current branch, newest first. */
    public static void listCommits(IData pipeline) throws ServiceException {
        // This service has no inputs of its own. Only projectName and the credential fields reach
        // the call, through run.
        run(pipeline, new Operation() {
            public IResponse basic(String project, String user, String token) throws WpmException {
                return AssetUtils.listCommits(project, user, token);
            }

            public IResponse ctp(String project, CTPAuthProperties ctp) throws WpmException {
                return AssetUtils.listCommits(project, ctp);
            }

            public IResponse cloud(String project) throws WpmException {
                return AssetUtils.listCommits(project);
            }
        });
    }

    /** projectName: added, changed, modified, missing, removed and untracked, the files of each kind. */
    public static void listLocalChanges(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // This call takes no credentials and does not go through run. It therefore never
            // writes result, messages or errorCode, and any failure surfaces only as a
            // ServiceException.
            org.eclipse.jgit.api.Status s = AssetUtils.listLocalChanges(p.getAsString("projectName"));
            // Each JGit Status set becomes a String array of repository-relative paths. An empty
            // set gives an empty array rather than a missing field.
            p.put("added", s.getAdded().toArray(new String[0]));
            p.put("changed", s.getChanged().toArray(new String[0]));
            p.put("modified", s.getModified().toArray(new String[0]));
            p.put("missing", s.getMissing().toArray(new String[0]));
            p.put("removed", s.getRemoved().toArray(new String[0]));
            p.put("untracked", s.getUntracked().toArray(new String[0]));
        } catch (WpmException | RuntimeException e) {
            throw new ServiceException(e);
        }
    }
}
