/*
 * Decides whether an invocation is metered and looks up the realm name used to meter a tenant.
 * Execution control parameters come from the invoke state's private data or, failing that, from
 * HTTP request headers that carry them as URL-encoded JSON; isMeteringToBeCaptured reads its async
 * and capture flags from them. Realm names are cached per tenant in a concurrent map written only
 * by updateSAGCloudRealmNameForTenantId, and a tenant without an entry triggers a remote
 * tenant-properties fetch first.
 */
package com.talrero.wmio.metering;

import com.talrero.is.util.IDataMap;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.talrero.wmio.utils.HttpInvokerCtp;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class WMIOMeteringUtil {

    private static boolean webMethodsIOEnabled = false;
    private static final Map<String,String> tenantIdWithSagCloudRealmNameMap = new ConcurrentHashMap<>();

    static {
        String envType = System.getProperty("watt.wmic.environment.type");
        // True only when the system property is webmethods.io or wmio in any letter case; it is
        // read once at class load, so later changes to the property are not seen.
        webMethodsIOEnabled = StringUtils.isNotBlank(envType)
                && ("webmethods.io".equalsIgnoreCase(envType) || "wmio".equalsIgnoreCase(envType)) ? Boolean.TRUE : Boolean.FALSE;
    }

    public static boolean isMeteringToBeCaptured(InvokeState state, boolean isTopService) {

        IDataMap executionControlParameters = getExecutionControlParameters();

        if (executionControlParameters != null) {

            // top-level service flagged as an asynchronous invoke
            boolean isAsyncService = isAsyncService(executionControlParameters, isTopService);

            // asynchronous service executed on delegation
            boolean isAsyncDelegatedService = isAsyncDelegatedService(executionControlParameters);

            // Example: a top-level service flagged as asynchronous and not delegated is skipped;
            // the same service run on delegation falls through to the capture flag, which defaults
            // to true when absent.
            if (isAsyncService && !isAsyncDelegatedService) {
                JournalLogger.logDebug(9999, 14, "Async service: " + state.getService());
                return false;
            } else {
                return executionControlParameters.getAsBoolean("X-WMIC-WMIO-CAPTURE-METERING", Boolean.valueOf(true));
            }
        }
        // With no parameters at all, every invocation is metered.
        return true;
    }

    private static boolean isAsyncService(IDataMap executionControlParameters, boolean isTopService) {
        return isTopService && executionControlParameters.getAsBoolean("X-WMIC-ASYNCHRONOUS-INVOKE", Boolean.FALSE);
    }

    private static boolean isAsyncDelegatedService(IDataMap executionControlParameters) {
        return executionControlParameters.getAsBoolean("_$$ASYNCHRONOUS_DELEGATED_SERVICE$$_");
    }

    public static boolean isWebMethodsIOEnabled() {
        return webMethodsIOEnabled;
    }

    public static IDataMap getExecutionControlParameters() {
        InvokeState currentInvokeState = InvokeState.getCurrentState();
        // Parameters placed in private data take precedence over anything in the HTTP headers.
        IDataMap executionControlParameters = (IDataMap)currentInvokeState.getPrivateData("_$$executionControlParameters$$_");

        if (executionControlParameters != null) {
            return executionControlParameters;
        }

        Object protocolInfoObj = currentInvokeState.getProtocolInfoIf();
        if (protocolInfoObj instanceof HTTPState) {

            HTTPState httpState = (HTTPState)protocolInfoObj;
            HttpHeader httpHeaderInState = httpState.getReqHdr();

            // if the request header is null, fall back to the one stored as protocol property
            httpHeaderInState = httpHeaderInState != null ? httpHeaderInState : (HttpHeader)httpState.getProtocolProperty("Req_Header");

            // The marker header must be present before the JSON header is read; without it the
            // result stays null.
            if (httpHeaderInState != null && httpHeaderInState.getFieldValue("X-WMIC-EXECUTION-PARAMETERS-FROM-HEADER") != null) {
                IData idata = null;
                String paramAsJsonString = null;

                try {
                    paramAsJsonString = EncodeURL.decode(
                            httpHeaderInState.getFieldValue("X-WMIC-EXECUTION-CONTROL-PARAMETERS-AS-JSON"), StandardCharsets.UTF_8.toString());

                    idata = CommonsUtil.getIDataFromJSONString(paramAsJsonString);

                } catch (Exception e) {
                    JournalLogger.logError(9999, 14, "Error while getting EXECUTION_CONTROL_PARAMETERS_AS_JSON:" + e.getMessage());
                }
                // Parsed parameters are not stored back in private data, so each call decodes the
                // headers again.
                executionControlParameters = new IDataMap(idata);
            }
        }

        return executionControlParameters;
    }

    /**
     * A tenant met for the first time gets its realm name (and metering time limit) from the
     * control plane's tenant properties, or its own id when the control plane cannot tell.
     */
    public static String getSAGCloudRealmNameForTenantId(String tenantId) {
        // The fetch runs on every call until the map holds an entry for the tenant; a failed fetch
        // is logged and the lookup returns null.
        if (!tenantIdWithSagCloudRealmNameMap.containsKey(tenantId)) {
            try {
                HttpInvokerCtp.getTenantPropertiesFromCTP(tenantId);
            } catch (ServiceException e) {
                JournalLogger.logError(9999, 14, "Could not fetch tenant properties from CTP", e);
            }
        }
        return tenantIdWithSagCloudRealmNameMap.get(tenantId);
    }

    public static void updateSAGCloudRealmNameForTenantId(String tenantId, String sagCloudRealmName) {
        // ConcurrentHashMap rejects null keys and values, so a null tenant id or realm name throws
        // NullPointerException here.
        tenantIdWithSagCloudRealmNameMap.put(tenantId, sagCloudRealmName);
    }
}
