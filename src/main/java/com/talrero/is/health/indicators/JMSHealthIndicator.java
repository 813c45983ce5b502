/*
 * Reports on enabled JMS connection aliases from the runtime configuration. Each enabled alias is
 * up only when it is connected and keepAlive returns true. Disabled or missing aliases are
 * skipped, and when none is enabled no status or detail is set.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.health.ISHealth;

import java.util.HashMap;
import java.util.Map;

public class JMSHealthIndicator extends SagHealthIndicator {

    public JMSHealthIndicator() {
        super("JMS");
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return true;
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
        boolean jmsStatus = true;
        boolean report = false;
        Map<String, Object> jmsdetail = new HashMap<>();

        try {

            String[] connAliases = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAliasList();

            for (String alias : connAliases) {
                // The runtime configuration is fetched again for every alias in the list.
                ConnectionAlias conn = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(alias);
                boolean status = true;

                if (conn != null) {
                    if (conn.isEnabled()) {
                        report = true;
                        // Both checks run, and either one failing marks the alias down.
                        if (!conn.isConnected()) {
                            status = false;
                        }
                        if (!conn.keepAlive()) {
                            status = false;
                        }

                        Map<String, Object> aliasDetail = new HashMap<>();
                        aliasDetail.put("name", conn.getName());
                        if (status) {
                            aliasDetail.put("status", STATUS.UP.toString());
                        } else {
                            aliasDetail.put("status", STATUS.DOWN.toString());
                        }

                        jmsStatus = jmsStatus && status;
                        // Keyed by the listed alias string, while the entry's "name" comes from
                        // the connection object.
                        jmsdetail.put(alias, aliasDetail);
                    }
                }
            }
        } catch (Exception e) {
            jmsStatus = false;
            // The exception goes to the builder rather than into the detail map. Status is set
            // only if an enabled alias was found before the failure, so an early failure leaves
            // only the exception.
            builder.withException(e);
        }

        if (report) {
            if (jmsStatus) {
                builder.up();
            } else {
                builder.down();
            }
            builder.withDetail(getName(), jmsdetail);
        }
    }
}
