/*
 * Tests each configured JNDI alias by invoking the server's JNDI lookup test service, and reports
 * each alias as up or down with any messages, keyed by alias name. The overall status is down when
 * any alias's entry says down. With no aliases it still reports up with an empty detail map.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;

import java.util.HashMap;
import java.util.Map;

public class JNDIAliasHealthIndicator extends SagHealthIndicator {

    public JNDIAliasHealthIndicator() {
        super("JNDIAliases");
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return true;
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
        ISHealthStatus status = ISHealthStatus.UP;
        Map<String, Object> aliases = new HashMap<>();

        JNDIConfigurationManager jndiConfig = JNDIConfigurationManager.getInstance();
        String aliasNames[] = jndiConfig.getJNDIAliasNames();
        for (String aliasName : aliasNames) {
            // The builder is passed in because a lookup that throws writes a status and detail to
            // it directly.
            Map<String, Object> oneAlias = checkJNDIAlias(aliasName, builder);
            if (STATUS.DOWN.toString().equals(oneAlias.get("status"))) {
                status = ISHealthStatus.DOWN;
            }
            aliases.put(aliasName, oneAlias);
        }

        builder.status(status).withDetail(getName(), aliases);
    }

    /**
     * On a normal service result the map holds "status" and, if any were returned, "messages".
     */
    private Map<String, Object> checkJNDIAlias(String aliasName, ISHealth.Builder builder) {
        Map<String, Object> oneAlias = new HashMap<>();
        try {
            IData svcIn = IDataFactory.create(new Object[][] { { "jndiAliasName", aliasName } });
            IData svcOut = Service.doInvoke("wm.server.jndi", "testJNDILookup", svcIn);
            IDataMap out = new IDataMap(svcOut);

            String testResult = out.getAsString("test");
            // Only the exact string "success" counts as up; any other or missing value is down.
            if ("success".equals(testResult)) {
                oneAlias.put("status", STATUS.UP.toString());
            } else {
                oneAlias.put("status", STATUS.DOWN.toString());
            }
            String[] messages = (String[]) out.get("messages");
            // Null or empty message arrays are left out of the entry.
            if (messages != null && messages.length > 0) {
                oneAlias.put("messages", messages);
            }
        } catch (Throwable t) {
            reportException(oneAlias, t);
            // After a thrown error the map holds what reportException added, and it is also sent
            // to the builder with status DOWN under the indicator name.
            builder.status(ISHealthStatus.DOWN).withDetail(getName(), oneAlias);
        }
        return oneAlias;
    }
}
