/*
 * Turns server alerting off when the server is quiesced from the active state and on again at
 * resume, reporting the outcome for the ALERTING asset type. Quiescing invokes wm.server.alert
 * services to set alerting to disabled and then to disable all notifiers, keeping the notifier
 * names that service reports back. Resuming re-enables alerting and hands that saved list to
 * enableNotifiers, so resumeAssets reads state left by an earlier quiesceAssets on the same
 * instance. A failure in either direction replaces the success report with a failed one instead of
 * throwing.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

public class AlertingQuiesceHandler implements QuiesceAssetHandler {

    public static final String NS_WM_SERVER_ALERT = "wm.server.alert";

    /**
     * Written by quiesceAssets and read by resumeAssets; the handler instance carries it between
     * the two calls.
     */
    private List<String>       notifiersDisabled;

    @Override
    public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
        JournalLogger.logDebugPlus(1200, 145);

        ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport quiesceAlertingAssetReport = new QuiesceAssetHandlerReport(interestedAssetType(),
            errorMessageBundle.getString("145.1204"));

        // From any other status nothing is changed and the default success report is returned.
        if (isStatus == IS_STATUS.ACTIVE) {
            try {
                IDataMap inputMap = new IDataMap();
                inputMap.put("isEnabled", Boolean.valueOf(false));
                Service.doInvoke(NS_WM_SERVER_ALERT, "alertingStatus", (IData) inputMap.getIData());
                // The map is reused: clearing drops isEnabled before the next invoke, and
                // notifiersDisabled is then read from this same map, so the invoked service's
                // output is expected in the pipeline it was given.
                inputMap.clear();
                Service.doInvoke(NS_WM_SERVER_ALERT, "disableAllNotifiers", (IData) inputMap.getIData());
                notifiersDisabled = Arrays.asList(inputMap.getAsStringArray("notifiersDisabled"));
            } catch (Exception e) {
                String errorMsg = errorMessageBundle.getString("145.1205");
                JournalLogger.logError(9999, 145, errorMsg + " : " + e.getLocalizedMessage());
                // The success report is replaced by one marked failed with the exception text; the
                // method still returns normally and logs completion.
                quiesceAlertingAssetReport = new QuiesceAssetHandlerReport(interestedAssetType(), errorMsg);
                quiesceAlertingAssetReport.setStatusFailure(e.getLocalizedMessage());
            }
        }

        JournalLogger.logInfo(1201, 145);

        return quiesceAlertingAssetReport;
    }

    @Override
    public QuiesceAssetHandlerReport resumeAssets() {
        JournalLogger.logDebugPlus(1202, 145);

        ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
        QuiesceAssetHandlerReport quiesceAlertingAssetReport = new QuiesceAssetHandlerReport(interestedAssetType(),
            errorMessageBundle.getString("145.1203"));

        try {
            IDataMap inputMap = new IDataMap();
            inputMap.put("isEnabled", Boolean.valueOf(true));
            Service.doInvoke(NS_WM_SERVER_ALERT, "alertingStatus", (IData) inputMap.getIData());
            inputMap.clear();
            // Passes back the notifier names saved during quiesce, as a String array.
            inputMap.put("notifiersToEnable", notifiersDisabled.toArray(new String[0]));
            Service.doInvoke(NS_WM_SERVER_ALERT, "enableNotifiers", (IData) inputMap.getIData());
        } catch (Exception e) {
            String errorMsg = errorMessageBundle.getString("145.1206");
            JournalLogger.logError(9999, 145, errorMsg + " : " + e.getLocalizedMessage());
            quiesceAlertingAssetReport = new QuiesceAssetHandlerReport(interestedAssetType(), errorMsg);
            quiesceAlertingAssetReport.setStatusFailure(e.getLocalizedMessage());
        }

        JournalLogger.logInfo(1203, 145);
        return quiesceAlertingAssetReport;
    }

    @Override
    public AssetType interestedAssetType() {
        return AssetType.ALERTING;
    }

    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    private boolean requiredHandler =false;

    @Override
    public void setRequiredHandler(boolean b) {
        this.requiredHandler = b;
    }

    @Override
    public boolean isRequiredHandler() {
        return requiredHandler;
    }

}
