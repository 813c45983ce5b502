/*
 * Checks SFTP server aliases by testing a connection through one user alias bound to each server
 * alias. Server aliases with no user alias are skipped. Nothing is reported when there are no
 * server aliases, no user aliases, or no server alias has a user. Each tested alias is marked up
 * or down, and the overall status is down if any test fails. A failure while listing aliases or
 * building the mapping reports down with the exception.
 */
package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.sftp.client.SFTPUserAlias;
import com.wm.health.ISHealth;
import com.wm.health.ISHealthStatus;

import java.util.HashMap;
import java.util.Map;

public class SFTPServerHealthIndicator extends SagHealthIndicator {

    public SFTPServerHealthIndicator() {
        super("SFTPServers");
    }

    public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
        return true;
    }

    @Override
    public void doHealthCheck(ISHealth.Builder builder) throws SagHealthIndicatorException {
        boolean returnPayload = false;
        boolean sftpStatus = true;

        Map<String, Object> aliases = new HashMap<>();

        try {
            String[] serverAliasNames = SFTPClientManager.getInstance().listSFTPServerAliasNameOnly();

            // Returning here leaves the builder with no status or detail.
            if (serverAliasNames == null || serverAliasNames.length == 0) {
                return;
            }

            // List All SFTP Users and their corresponding SFTP Server
            Map<String, String> sftpServerUserMapping = buildSFTPServerUserMapping();
            // A null mapping means no user aliases exist at all.
            if (sftpServerUserMapping == null) {
                return;
            }

            for (String aliasName : serverAliasNames) {
                Map<String, Object> aliasDetail = new HashMap<>();
                boolean status = true;

                try {

                    String userAlias = sftpServerUserMapping.get(aliasName);
                    // The continue skips the status and detail code below, so unmapped aliases get
                    // no entry and do not set returnPayload.
                    if (userAlias == null) {
                        // SFTP Server Alias is not being utilized by any of the
                        // SFTP User Alias. So, no need to do healthcheck.
                        continue;
                    }

                    // The returned value is ignored; only a thrown exception marks the alias down.
                    checkSFTPServerAlias(aliasName, userAlias);

                } catch (Throwable t) {
                    status = false;
                    // Here only the message is stored, under "exception", instead of going through
                    // reportException.
                    aliasDetail.put("exception", t.getMessage());
                }

                if (status) {
                    aliasDetail.put("status", STATUS.UP.toString());
                } else {
                    aliasDetail.put("status", STATUS.DOWN.toString());
                }

                aliases.put(aliasName, aliasDetail);
                sftpStatus = sftpStatus && status;
                // Set only after a tested alias, so the payload appears only when at least one
                // alias was tested.
                returnPayload = true;
            }

        } catch (Exception e) {
            // The outer catch sets status and detail itself and clears returnPayload so the block
            // below does not set them again.
            returnPayload = false;
            sftpStatus = false;
            reportException(aliases, e);
            builder.status(ISHealthStatus.DOWN).withDetail(getName(), aliases);
        }

        if (returnPayload) {
            if (sftpStatus) {
                builder.up();
            } else {
                builder.down();
            }
            builder.withDetail(getName(), aliases);
        }
    }

    /**
     * Returns the result of testConnection for the given user alias; the caller ignores it.
     */
    private int checkSFTPServerAlias(String aliasName, String userAlias) throws Exception {
        // Tests the connection through the user alias bound to this server alias
        return SFTPClientManager.getInstance().testConnection(userAlias);
    }

    /**
     * Builds a map from server alias to the first user alias seen for it, and returns null rather
     * than an empty map when there are no user aliases.
     */
    private Map<String, String> buildSFTPServerUserMapping() {
        Map<String, String> sftpServerUserMapping = new HashMap<>();

        Map<String, SFTPUserAlias> allUserAliases = SFTPClientManager.getInstance().getAllUserAliases();
        if (allUserAliases == null || allUserAliases.size() == 0) {
            return null;
        }

        for (SFTPUserAlias userAlias : allUserAliases.values()) {
            // Later user aliases for the same server are skipped, so only the first one in the
            // manager map's iteration order is tested.
            if (sftpServerUserMapping.get(userAlias.getSftpServerAlias()) != null) {
                // Already processed.
                continue;
            }
            // SFTP Server Alias Name -> SFTP User Alias Name
            sftpServerUserMapping.put(userAlias.getSftpServerAlias(), userAlias.getAlias());
        }
        return sftpServerUserMapping;
    }
}
