/*
 * Wraps the QuiesceModeManager singleton as pipeline services. The getters turn an unset quiesce
 * port into empty strings and the mode into the QUIESCE or ACTIVE constant. Going quiet or active
 * returns the handlers' reports, which put flattens into "mode" and a "reports" array of strings.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeConstants;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.List;

/**
 * The wm.server.quiesce services: the quiesce port and going quiet and active again.
 */
public class quiesce
{
    private quiesce()
    {
    }

    /** "mode": QUIESCE or ACTIVE. */
    public static void getCurrentMode(IData pipeline) throws Exception
    {
        new IDataMap(pipeline).put("mode", QuiesceModeManager.getInstance().isQuiesceMode()
                ? QuiesceModeConstants.MODE_QUIESCE : QuiesceModeConstants.MODE_ACTIVE);
    }

    /** "portAlias" and "port" (its key) of the quiesce port. */
    public static void getQuiescePort(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        QuiesceModeManager m = QuiesceModeManager.getInstance();
        // Both outputs are empty strings, never null, when no quiesce port is set.
        p.put("portAlias", m.getQuiescePortAlias() == null ? "" : m.getQuiescePortAlias());
        p.put("port", m.getQuiescePort() == null ? "" : m.getQuiescePort());
    }

    /** Sets the quiesce port to the port of "portAlias" (none when empty); "success" says whether it was taken. */
    public static void setQuiescePort(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String alias = p.getAsString("portAlias");
        // A missing alias is passed as "", and the manager's boolean answer goes out as the string
        // "true" or "false".
        p.put("success", String.valueOf(QuiesceModeManager.getInstance().setQuiescePort(alias == null ? "" : alias)));
    }

    /** Whether the quiesce port is missing or disabled, so the server cannot go quiet. */
    public static void isDisableQuiescePort(IData pipeline) throws Exception
    {
        String alias = QuiesceModeManager.getInstance().getQuiescePortAlias();
        // With no alias set, or an alias that no listener carries, l stays null and the port
        // counts as disabled.
        ServerListenerIf l = alias == null ? null : ListenerAdmin.getListenerByAlias(alias);
        new IDataMap(pipeline).put("disabled", String.valueOf(l == null || !l.isEnabled()));
    }

    /** Goes quiet, waiting up to "timeout" minutes for running services; "reports" of the handlers. */
    public static void setQuiesceMode(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String t = p.getAsString("timeout");
        // A missing or empty timeout passes 0. Otherwise the text is parsed, so "5" waits up to 5
        // minutes and a non-numeric value throws NumberFormatException out of the service.
        List<QuiesceAssetHandlerReport> reports = QuiesceModeManager.getInstance()
                .goQuiet(t == null || t.length() == 0 ? 0 : Integer.parseInt(t));
        put(p, reports);
    }

    /** Goes active again; "reports" of the handlers. */
    public static void setActiveMode(IData pipeline) throws Exception
    {
        put(new IDataMap(pipeline), QuiesceModeManager.getInstance().goActive());
    }

    private static void put(IDataMap p, List<QuiesceAssetHandlerReport> reports)
    {
        // The mode is read again after the switch, so it shows the state the manager reached
        // rather than the one requested.
        p.put("mode", QuiesceModeManager.getInstance().isQuiesceMode()
                ? QuiesceModeConstants.MODE_QUIESCE : QuiesceModeConstants.MODE_ACTIVE);
        // With no reports, only "mode" is written, and any "reports" already in the pipeline is
        // left as it was.
        if (reports == null)
        {
            return;
        }
        java.util.List<IData> out = new java.util.ArrayList<IData>();
        for (QuiesceAssetHandlerReport r : reports)
        {
            // a handler that failed outright gives no report
            if (r == null)
            {
                continue;
            }
            // Each report becomes a flat document of strings, so callers need no handler classes.
            IDataMap m = new IDataMap(IDataFactory.create());
            // String.valueOf turns a null asset type into the text "null".
            m.put("assetType", String.valueOf(r.getAssetType()));
            // A missing message or failure status becomes "", never null.
            m.put("message", r.getMessage() == null ? "" : r.getMessage());
            m.put("failure", r.getStatusFailure() == null ? "" : r.getStatusFailure());
            // Only the number of failed assets goes out, not the assets themselves; three failures
            // give "3".
            m.put("failedAssets", String.valueOf(r.getFailedAssets().size()));
            out.add(m.getIData());
        }
        p.put("reports", out.toArray(new IData[0]));
    }
}
