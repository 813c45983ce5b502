/*
 * Pings each remote server alias listed in remote.cnf in the server's config directory by invoking
 * wm.server:ping through pub.remote:invoke. It runs only when remote invoke or guaranteed delivery
 * is licensed. The alias "local" is skipped, and if no other alias exists nothing is reported. Any
 * thrown failure stops the loop and reports down with the exception alongside the aliases checked
 * so far.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RemoteServerHealthIndicator extends SagHealthIndicator {

    public RemoteServerHealthIndicator() {
        super("RemoteServers");
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return true;
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
        // The check is skipped only when both features are unlicensed.
        if (!KeyInfo.getISComponentInfo().isRemoteInvokeLicensed() && !KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
            // if this feature is not available then don't run this health check
            return;
        }

        ISHealthStatus status = ISHealthStatus.UP;
        Map<String, Object> servers = new HashMap<>();

        // The registry is read from the file again on every check.
        ValuesRegistry rservers = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf"));
        String[] aliases = rservers.getValueKeys();

        boolean found = false;
        if (aliases != null && aliases.length > 0) {
            try {
                for (String alias : aliases) {
                    if (!alias.equals("local")) {
                        // A failed ping comes back as an exception rather than a DOWN entry, and
                        // control moves to the catch below.
                        Map<String, Object> aliasMap = checkRemoteServer(alias);
                        if (STATUS.DOWN.toString().equals(aliasMap.get("status"))) {
                            status = ISHealthStatus.DOWN;
                        }
                        found = true;
                        servers.put(alias, aliasMap);
                    }
                }

                if (found) {
                    builder.status(status).withDetail(getName(), servers);
                }
            } catch (Throwable t) {
                // Aliases pinged before the failure stay in the detail beside the exception, later
                // aliases are not checked, and the status is down.
                reportException(servers, t);
                builder.status(ISHealthStatus.DOWN).withDetail(getName(), servers);
            }
        }
    }

    /**
     * Returns an UP entry whenever invoke returns without throwing; the response content is not
     * examined.
     */
    private Map<String, Object> checkRemoteServer(String alias) throws Exception {
        Map<String, Object> aliasMap = new HashMap<>();

        // The target alias, service name and scope are all passed as string inputs to the remote
        // invoke service.
        IData svcIn = IDataFactory.create(new String[][] { { "$alias", alias }, { "$service", "wm.server:ping" }, { "$scope", "GLOBAL" } });

        Service.doInvoke("pub.remote", "invoke", svcIn);

        aliasMap.put("status", STATUS.UP.toString());
        return aliasMap;
    }
}
