/*
 * Reports hybrid connection health by invoking a platform service that returns a tenant array,
 * then turning each tenant and its accounts into up or down entries keyed by tenant alias. Nothing
 * runs unless the WmCloud package is present and enabled. The overall status is down if any tenant
 * or account is not "UP", or if processing throws. A failed service call reports down with the
 * exception, and an empty tenant list reports nothing.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.health.ISHealth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HybridHealthIndicator extends SagHealthIndicator {

    /**
     * Key names shared by the service output fields and the detail maps built from them.
     */
    public static final String IS_ALIVE = "isAlive";
    public static final String ALIAS = "alias";
    public static final String STAGE = "stage";
    public static final String GET_CONNECTION_HEALTH_STATUS = "getConnectionHealthStatus";

    public HybridHealthIndicator() {
        super("HybridConnections");
    }

    public boolean validateProperty(String propertyName, String propertyValue) {
        return true;
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) {

        // Check if WmCloud package exists and is enabled.
        if (!isWmCloudPresent()) {
            // When the package is absent or disabled, the builder gets no status or detail from
            // this indicator.
            return;
        }

        IData svcIn = IDataFactory.create();
        Map<String, Object> result = new HashMap<String, Object>();
        boolean hybridStatus = true;
        boolean report = true;

        IDataMap out = null;
        try {
            // A failed invocation ends the check at once with down and the exception in the
            // detail, and skips tenant processing.
            out = new IDataMap(Service.doInvoke("wm.client.integrationlive.health.HybridConnectionHealth", GET_CONNECTION_HEALTH_STATUS, svcIn));
        } catch (Exception e) {
            reportException(result, e);
            builder.down().withDetail(getName(), result);
            return;
        }

        // If the output has no TenantArray, the length check below throws inside the try, and the
        // catch reports down with the exception.
        IData[] tenantList = (IData[]) out.get("TenantArray");

        try {

            // An empty list turns off reporting; the loop then runs zero times and the builder is
            // left untouched.
            if (tenantList.length == 0) {
                report = false;
            }

            for (IData tenant : tenantList) {

                IDataMap tenantMap = new IDataMap(tenant);
                boolean status = true;
                Map<String, Object> tenantResult = new HashMap<String, Object>();
                List<Object> accounts = new ArrayList<Object>();

                tenantResult.put(ALIAS, tenantMap.getAsString(ALIAS));
                // A tenant's status entry is written only when isAlive is present, so a tenant
                // without it gets no status entry and does not by itself make the result down.
                if (tenantMap.containsKey(IS_ALIVE)) {
                    if (tenantMap.getAsString(IS_ALIVE).equalsIgnoreCase("UP")) {
                        tenantResult.put("status", STATUS.UP.toString());
                    } else {
                        status = false;
                        tenantResult.put("status", STATUS.DOWN.toString());

                    }
                }
                IData[] accountList = (IData[]) tenantMap.get("accounts");

                if (accountList != null) {
                    for (IData account : accountList) {
                        IDataMap accountMap = new IDataMap(account);
                        Map<String, Object> accountResult = new HashMap<String, Object>();
                        // Any value other than "UP", ignoring case, marks the account down, and
                        // that also makes its tenant down.
                        if (accountMap.getAsString(IS_ALIVE).equalsIgnoreCase("UP")) {
                            accountResult.put("status", STATUS.UP.toString());
                        } else {
                            status = false;
                            accountResult.put("status", STATUS.DOWN.toString());
                        }
                        accountResult.put(ALIAS, accountMap.getAsString(ALIAS));
                        accountResult.put(STAGE, accountMap.getAsString(STAGE));
                        accounts.add(accountResult);
                    }
                }

                // Once any tenant or account is down, the overall status stays down for the rest
                // of the loop.
                hybridStatus = hybridStatus && status;

                if (!accounts.isEmpty()) {
                    tenantResult.put("accounts", accounts);
                }
                // Results are keyed by tenant alias, so tenants that share an alias overwrite each
                // other.
                result.put(tenantMap.getAsString(ALIAS), tenantResult);
            }

        } catch (Exception e) {
            // Tenants processed before the exception stay in the result next to the exception
            // entry; report is still true for a non-empty list, so the check is down.
            hybridStatus = false;
            reportException(result, e);
        }

        if (report) {
            if (hybridStatus) {
                builder.up();
            } else {
                builder.down();
            }
            builder.withDetail(getName(), result);
        }

    }

    /**
     * Looks the package up in the current namespace; returns false when it is absent or disabled.
     */
    public boolean isWmCloudPresent() {
        com.wm.app.b2b.server.Package pkg = (com.wm.app.b2b.server.Package) Namespace.current().getPackage("WmCloud");
        return pkg != null && pkg.isEnabled();
    }

}
