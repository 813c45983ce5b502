/*
 * Drives usage metering for service invocations. initMeteringAgent builds one static
 * UsageMeasurement with an invoke counter, a CPU measure and a WMIOTransactionMeasure, and it must
 * run before any metering takes effect. For a top-level service in a tenant package that should be
 * metered, startMetering resolves the tenant's realm name, stores a start timestamp in the invoke
 * state and starts measurement under that realm. publishMetering later resolves the realm again,
 * stores an end timestamp and completes the measurement, which lets the transaction measure turn
 * the elapsed time into a count.
 */
package com.talrero.wmio.metering;

import com.talrero.is.util.IDataMap;
import com.talrero.metering.agent.MeasurementException;
import com.talrero.metering.agent.UsageMeasurement;
import com.talrero.metering.agent.measures.CountMeasure;
import com.talrero.metering.agent.measures.CpuMeasure;
import com.talrero.wmio.commons.WmCloudConstants;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;

import org.apache.commons.lang.StringUtils;

public class WMIOMeteringService {

    private static UsageMeasurement usageMeasurement = null;
    private static WMIOTransactionMeasure wmioTransactionMeasure = null;
    private static boolean wmioMeteringAgentInitialized = false;

    public static void initMeteringAgent() {
        // The null check is the only guard, so a failed build leaves usageMeasurement null and the
        // next call retries with a fresh transaction measure; the initialized flag is already true
        // even when the build fails.
        if (usageMeasurement == null) {
            String productCode = KeyInfo.getProductComponentInfo().getProductCode();
            wmioTransactionMeasure = new WMIOTransactionMeasure();
            WMIOMeteringService.setWmioMeteringAgentInitialized(true);
            try {
                usageMeasurement = UsageMeasurement.builder()
                        .forProduct(productCode)
                        .measure(new CountMeasure("ServiceInvoke"))
                        .measure(new CpuMeasure())
                        .measure(wmioTransactionMeasure)
                        .build();
                JournalLogger.logInfo(9999, 14, "UsageMeasurement instance created, productCode:"+ productCode);
            } catch (MeasurementException e) {
                JournalLogger.logError(9999, 14, "UsageMeasurement instance creation failed with error,", e);
            }
        }
    }

    public static WMIOTransactionMeasure getWMIOTransactionMeasure() {
        return wmioTransactionMeasure;
    }

    public static boolean startMetering(InvokeState state, boolean isTopService) {
        // Returns true only when start was actually called; a missing agent, a null state or a
        // nested service all return false without touching the state.
        if (usageMeasurement != null && state != null && isTopService) {
            NSService svc = state.getService();
            NSPackage pkg = svc.getPackage();
            // Only services whose package name marks a tenant package are metered, and the tenant
            // id is then taken from that same package name.
            boolean isIncludePkg = CommonsUtil.isIntegrationCloudTenantPackage(pkg.getName());
            if (isIncludePkg && WMIOMeteringUtil.isMeteringToBeCaptured(state, isTopService)) {
                String sagCloudRealmName = null;
                String tenantId = CommonsUtil.getTenantIdFromTenantPackageName(pkg.getName());
                if(!StringUtils.isBlank(tenantId)) {
                    sagCloudRealmName = WMIOMeteringUtil.getSAGCloudRealmNameForTenantId(tenantId);
                } else {
                    JournalLogger.logError(9999, 14, "Without tenantId we can't fetch sagCloudRealmName from ctp");
                }

                if(!StringUtils.isBlank(sagCloudRealmName)) {
                    // The timestamp is written before start so this invocation's measurement can
                    // pair it with the end timestamp set in publishMetering.
                    state.setPrivateData(WmCloudConstants.TRANSACTION_STARTTIMESTAMP, System.currentTimeMillis());
                    usageMeasurement.start(sagCloudRealmName);
                } else {
                    JournalLogger.logError(9999, 14, "Unable to call start due to sagCloudRealmName coming as" + sagCloudRealmName);
                    return false;
                }
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

    public static void publishMetering() {
        IDataMap executionControlParameters = WMIOMeteringUtil.getExecutionControlParameters();
        // A Do-Not-Meter flag in the execution control parameters skips completion entirely; a
        // missing flag defaults to false.
        if (executionControlParameters != null &&
                executionControlParameters.getAsBoolean("Do-Not-Meter", Boolean.valueOf(false))) {
            return;
        }
        InvokeState state = InvokeState.getCurrentState();
        String sagCloudRealmName = null;
        // The state's own tenant id is preferred, and the package name is the fallback, matching
        // how startMetering found the tenant.
        String tenantId = state.getTenantID();
        if(StringUtils.isBlank(tenantId) && state.getService() != null && state.getService().getPackage() != null ) {
            tenantId = CommonsUtil.getTenantIdFromTenantPackageName(state.getService().getPackage().getName());
        }

        if(!StringUtils.isBlank(tenantId)) {
            sagCloudRealmName = WMIOMeteringUtil.getSAGCloudRealmNameForTenantId(tenantId);
        } else {
            JournalLogger.logError(9999, 14, "Without tenantId we can't fetch sagCloudRealmName from ctp");
        }
        if(!StringUtils.isBlank(sagCloudRealmName)) {
            state.setPrivateData(WmCloudConstants.TRANSACTION_ENDTIMESTAMP, System.currentTimeMillis());
            usageMeasurement.complete(sagCloudRealmName);
        } else {
            JournalLogger.logError(9999, 14, "Unable to call complete due to sagCloudRealmName coming as" + sagCloudRealmName);
        }

    }

    public static boolean isWmioMeteringAgentInitialized() {
        return wmioMeteringAgentInitialized;
    }

    public static void setWmioMeteringAgentInitialized(boolean wmioMeteringAgentInitialized) {
        WMIOMeteringService.wmioMeteringAgentInitialized = wmioMeteringAgentInitialized;
    }
}
