/*
 * Reads and writes the asset publisher settings through the shared APConfiguration instance.
 * getSettings copies four values into the pipeline. setSettings applies only the keys present in
 * the pipeline and writes the configuration once, and only when some setter reports a change.
 */
package wm.ap;

import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.util.APConfiguration;
import com.talrero.is.metadata.util.APLog;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.IOException;

/**
 * The wm.ap.config services of WmAssetPublisher: the settings of assetpublisher.cnf.
 */
public final class config {

    private config() {
    }

    /** is_hostname, is_identifier, library_url and library_username. */
    public static void getSettings(IData pipeline) {
        APConfiguration cfg = APConfiguration.getInstance();
        IDataMap p = new IDataMap(pipeline);
        // The library password is not among the values put here.
        p.put(APConfiguration.IS_HOSTNAME, cfg.getHostName());
        p.put(APConfiguration.IS_IDENTIFIER, cfg.getIdentifier());
        p.put(APConfiguration.LIBRARY_URL, cfg.getLibraryURL());
        p.put(APConfiguration.LIBRARY_USERNAME, cfg.getLibraryUsername());
    }

    /**
     * Sets those of is_hostname, library_url, library_username and library_password (kept in the
     * password store) that are given, and writes assetpublisher.cnf when one changed.
     */
    public static void setSettings(IData pipeline) throws ServiceException {
        APConfiguration cfg = APConfiguration.getInstance();
        IDataMap p = new IDataMap(pipeline);
        boolean changed = false;
        // containsKey decides, not a null check, so a key that is present with a null value is
        // still passed to its setter.
        if (p.containsKey(APConfiguration.IS_HOSTNAME)) {
            // With |=, changed stays true once any setter returns true, and every setter for a
            // present key still runs.
            changed |= cfg.setHostName(p.getAsString(APConfiguration.IS_HOSTNAME));
        }
        if (p.containsKey(APConfiguration.LIBRARY_URL)) {
            changed |= cfg.setLibraryURL(p.getAsString(APConfiguration.LIBRARY_URL));
        }
        if (p.containsKey(APConfiguration.LIBRARY_USERNAME)) {
            changed |= cfg.setLibraryUsername(p.getAsString(APConfiguration.LIBRARY_USERNAME));
        }
        if (p.containsKey(APConfiguration.LIBRARY_PASSWORD)) {
            changed |= cfg.setLibraryPassword(p.getAsString(APConfiguration.LIBRARY_PASSWORD));
        }
        // When no setter reports a change, nothing is written and nothing is logged.
        if (changed) {
            try {
                cfg.write();
            } catch (IOException e) {
                throw new ServiceException(e);
            }
            APLog.info(APMessageBundle.SETTINGS_CHANGED);
        }
    }
}
