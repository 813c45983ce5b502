/*
 * Hands the pipeline straight to the server's diagnostic collector, which does all the work and
 * writes its outputs back into the same pipeline; no input is checked before the call.
 */
package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.diagnostic.DataCollector;
import com.wm.data.IData;

/**
 * The wm.server.admin services.
 */
public class admin
{
    private admin()
    {
    }

    /**
     * Writes the diagnostics zip (configuration, runtime data and logs) to the log folder:
     * "filename" names it (optional), "maxLogSize" caps each log in bytes; the pipeline gets
     * $diag_filename and $diag_zipstream.
     */
    public static void getDiagnosticData(IData pipeline) throws ServiceException
    {
        DataCollector.getDiagnosticData(pipeline);
    }
}
