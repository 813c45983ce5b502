/*
 * Passes each two-factor authentication service straight to TotpManager, wrapping the pipeline in
 * an IDataMap so the manager reads its inputs from, and writes its results to, that same pipeline.
 */
package wm.server;

import com.talrero.is.auth.totp.TotpManager;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The wm.server.totp services: two-factor authentication with time-based one-time passwords,
 * handed on to TotpManager.
 */
public class totp {

    /**
     * Only static services live here, so no instance is made.
     */
    private totp() {
    }

    public static void initiateSetup(IData pipeline) throws ServiceException {
        // None of these services checks inputs itself; validation and errors come from
        // TotpManager.
        TotpManager.initiateSetup(new IDataMap(pipeline));
    }

    public static void isEnabled(IData pipeline) throws ServiceException {
        TotpManager.isEnabled(new IDataMap(pipeline));
    }

    public static void confirmSetup(IData pipeline) throws ServiceException {
        TotpManager.confirmSetup(new IDataMap(pipeline));
    }

    public static void verifyTotpCode(IData pipeline) throws ServiceException {
        TotpManager.verifyTotpCode(new IDataMap(pipeline));
    }

    public static void disable(IData pipeline) throws ServiceException {
        TotpManager.disable(new IDataMap(pipeline));
    }

    public static void generateBackupCodes(IData pipeline) throws ServiceException {
        TotpManager.generateBackupCodes(new IDataMap(pipeline));
    }

    public static void verifyBackupCode(IData pipeline) throws ServiceException {
        TotpManager.verifyBackupCode(new IDataMap(pipeline));
    }
}
