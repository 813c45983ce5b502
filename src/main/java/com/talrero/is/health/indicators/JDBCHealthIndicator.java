/*
 * Checks each JDBC functional alias by borrowing a connection from its pool, testing it, and then
 * releasing or removing it. For each alias it records the pool name, size, availability and up or
 * down. The overall status is down if any test fails, if no function configs exist, or if reading
 * them throws. This indicator always sets both a status and a detail.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.health.ISHealth;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

public class JDBCHealthIndicator extends SagHealthIndicator {

    public JDBCHealthIndicator() {
        super("JDBC");
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return true;
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {

        boolean jdbcStatus = true;
        Map<String, Object> jdbcdetail = new HashMap<>();

        try {
            IJDBCFunctionConfig[] configs = JDBCConnectionManager.getConnPoolAdmin().getAllFunctionConfig();
            // Having no functions configured counts as down, not as nothing to report.
            if (configs.length == 0) {
                jdbcStatus = false;
            }

            for (IJDBCFunctionConfig cfg : configs) {
                String funcalias = cfg.getName();
                String poolalias = null;
                // Functions without a pool are skipped: they get no entry and do not affect the
                // status.
                IJDBCConnPool pool = JDBCConnectionManager.getConnPool(funcalias);
                if (pool != null) {
                    poolalias = pool.getPoolName();
                    Map<String, Object> aliasDetail = new HashMap<>();
                    aliasDetail.put("poolAlias", poolalias);

                    // size and avail are read before borrowing, so they show the pool before the
                    // test connection is taken.
                    aliasDetail.put("size", Integer.toString(pool.size()));
                    aliasDetail.put("avail", Integer.toString(pool.avail()));
                    boolean status = true;

                    Connection conn = null;
                    try {
                        conn = pool.getConnection(200);
                        // A null connection counts as down, and nothing is handed back to the
                        // pool.
                        if (conn == null) {
                            status = false;
                        } else if (!pool.testConnection(conn)) {
                            status = false;
                            pool.removeConnection(conn);
                        } else {
                            pool.releaseConnection(conn);
                        }
                    } catch (Throwable t) {
                        status = false;
                        reportException(aliasDetail, t);

                        if (conn != null) {
                            pool.removeConnection(conn);
                            conn = null;
                        }
                    }

                    if (status) {
                        aliasDetail.put("status", STATUS.UP.toString());
                    } else {
                        aliasDetail.put("status", STATUS.DOWN.toString());
                    }

                    jdbcStatus = jdbcStatus && status;
                    // Keyed by function alias; functions that share a pool each test it
                    // separately.
                    jdbcdetail.put(funcalias, aliasDetail);
                }
            }

        } catch (Exception e) {
            // Failures outside the per-pool try, such as listing the configs, mark the whole check
            // down and put the exception at the top level of the detail.
            jdbcStatus = false;
            reportException(jdbcdetail, e);
        }

        if (jdbcStatus) {
            builder.up();
        } else {
            builder.down();
        }
        builder.withDetail(getName(), jdbcdetail);
    }
}
