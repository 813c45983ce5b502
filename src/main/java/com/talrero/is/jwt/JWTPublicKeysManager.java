package com.talrero.is.jwt;

import com.talrero.is.util.IDataMap;
import com.talrero.sc.StringUtils;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jwt.JWTException;
import com.wm.app.b2b.server.jwt.resources.JWTExceptionBundle;
import com.wm.data.IData;
import com.wm.net.HttpContext;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;
import com.wm.util.coder.JSONCoder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains the methods to get, refresh  and periodically sync public keys for a JWKS URL.
 *
 */
public class JWTPublicKeysManager implements Runnable {

    public static final Integer CRON_JOB_START_NOW = 0;

    // Map of JWKSUrl to Map of Kid, Keys
    private static final Map<String, Map<String, String>> jwksUrlToPublicKeys = new ConcurrentHashMap<>();

    private static int jwtPublicKeysSyncInterval = 60; // in minutes

    /**
     * gets JWt public keys sync interval in minutes.
     *
     * @return the jwtPublicKeysSyncInterval
     */
    public static int getJwtPublicKeysSyncInterval() {
        return jwtPublicKeysSyncInterval;
    }

    /**
     *  sets JWt public keys sync interval in minutes.
     *
     * @param jwtPublicKeysSyncInterval to set
     */
    public static void setJwtPublicKeysSyncInterval(int jwtPublicKeysSyncInterval) {
        JWTPublicKeysManager.jwtPublicKeysSyncInterval = jwtPublicKeysSyncInterval;

        // update the interval if cron job is initialised
        CronJob cronJob = getJWTPublicKeysSyncCronJob();
        if (cronJob != null) {
            // Interval is held in minutes but the cron job takes milliseconds, so 60 minutes
            // becomes 3,600,000 ms.
            cronJob.setInterval(jwtPublicKeysSyncInterval * 60 * 1000);
        }
    }

    /**
     * add a new jwks url config if not already exists.
     * initialises the periodic sync if not done already
     *
     * @throws Exception
     */
    public static void addJwksUrl(final String jwksUrl) throws Exception {
        // Registers the URL with an empty key map first, so it is known and later re-synced even
        // if the fetch below fails.
        jwksUrlToPublicKeys.put(jwksUrl, new HashMap<>());

        // Fetch failures are logged inside and not rethrown, so the URL stays registered with an
        // empty key map.
        refreshPublicKeysForJwksUrl(jwksUrl);

        // The scheduler task is created only when this is the first registered URL and no task
        // with the sync name exists yet.
        if (jwksUrlToPublicKeys.size() == 1  && getJWTPublicKeysSyncCronJob() == null) {
            Scheduler.scheduleTask("JWT Public Keys Sync", new JWTPublicKeysManager(), CRON_JOB_START_NOW,
                    getJwtPublicKeysSyncInterval() * 60 * 1000, 5);
        }
    }

    /**
     * removes a jwks url config, if exists
     *
     * @param jwksUrl
     */
    public static void removeJwksUrl(final String jwksUrl) {
        if (StringUtils.isNotEmpty(jwksUrl)) {
            jwksUrlToPublicKeys.remove(jwksUrl);
        }

        // all jwks uri removed so cancel cron job if initialised previously
        if (jwksUrlToPublicKeys.size() == 0) {
            // With no URLs left the periodic task has nothing to refresh, so it is cancelled; a
            // later add schedules it again.
            CronJob job = getJWTPublicKeysSyncCronJob();
            if (job != null) {
                job.cancel();
            }
        }
    }

    /**
     * refresh public keys for updated jwks URL.
     * adds a new entry if not present already.
     *
     * @param jwksUrl
     * @throws Exception
     */
    public static void refreshPublicKeysForJwksUrl(final String jwksUrl) throws Exception {
        try {
            // Any failure in this block is logged and swallowed, and the cached keys for the URL
            // are left as they were.
            JournalLogger.log(9998, 163, 4, "Downloading JWK Set for URL ->" + jwksUrl);

            HttpContext httpContext = new HttpContext();

            httpContext.setRequestHeader("Accept", "application/json");

            IDataJSONCoder jsonCoder = new IDataJSONCoder();

            InputStream inputStream = httpContext.get(jwksUrl);
            IData jwksIData = jsonCoder.decode(inputStream);

            IDataMap jwksIDataMap = new IDataMap(jwksIData);

            IData[] keys = jwksIDataMap.getAsIDataArray("keys");

            // A JWKS document with no keys is rejected so that a valid but empty response does not
            // wipe out the cached keys.
            if (keys == null || keys.length == 0) {
                throw new JWTException(JWTExceptionBundle.class, JWTExceptionBundle.JWT_JWKS_RESPONSE_MISSING_KEYS, null);
            }

            // The whole key map is swapped in one put, so readers see either the old set or the
            // new set, never a partial one.
            jwksUrlToPublicKeys.put(jwksUrl, createKeysMap(keys));

            JournalLogger.log(9998, 163, 4, "Downloading JWK Set is completed.");

        } catch (Exception e) {
            JournalLogger.log(9998, 163, 1,
                    "Error occurred while trying to fetch jwk set for jwksUrl" + jwksUrl);
            Server.logError(e.getMessage(),
                    "Error occurred while trying to fetch jwk set for jwksUrl" + jwksUrl);
        }
    }

    /**
     * Builds a map from kid to the JSON text of that single JWK; a later key with the same kid
     * replaces the earlier one.
     */
    public static HashMap createKeysMap(IData[] keys) throws Exception {
        JSONCoder jcoder = new JSONCoder();
        HashMap<String, String> localMap = new HashMap<>();

        for (IData key : keys) {

            IDataMap keyMap = new IDataMap(key);
            String kid = keyMap.getAsNonEmptyString("kid");

            String jwk = new String(jcoder.encodeToBytes(Values.use(key)));

            String mapKey = kid;
            localMap.put(mapKey, jwk);
        }

        return localMap;
    }
    /**
     * Returns the cached JWK JSON for the kid, refreshing from the URL once on a miss; returns
     * null if the kid is still unknown.
     */
    public static String getPublicKeyForKid(String jwksUrl, String kid) throws Exception {

        Map<String, String> publicKeysMap = jwksUrlToPublicKeys.get(jwksUrl);

        if (publicKeysMap != null && publicKeysMap.containsKey(kid)) {
            return publicKeysMap.get(kid);
        }

        // refresh key set immediately as token may have been
        // issued with a new key for a known issuer
        refreshPublicKeysForJwksUrl(jwksUrl);

        // check again after refresh
        Map<String, String> refreshedKeysMap = jwksUrlToPublicKeys.get(jwksUrl);
        if (refreshedKeysMap != null && refreshedKeysMap.containsKey(kid)) {
            return refreshedKeysMap.get(kid);
        }

        return null;
    }


    /**
     * gets JWT public keys sync cronjob instance, if present
     *
     * @return the cron job
     */
    public static CronJob getJWTPublicKeysSyncCronJob() {
        CronJob[] cronJobs = Scheduler.getTaskList();
        if (cronJobs != null) {
            for (CronJob cronJob : cronJobs) {
                // The task is found by name, compared case-insensitively, so this name must match
                // the one used when scheduling.
                if ("JWT Public Keys Sync".equalsIgnoreCase(cronJob.getName())) {
                    return cronJob;
                }

            }
        }
        return null;
    }

    /**
     * Processes the public keys fetch for all the configured oauth servers.
     *
     */
    @Override
    public void run() {
        try {
            JournalLogger.log(9998, 163, 4, "Cron job run started->JWT Public Keys Sync");

            // Iterates the concurrent map's live key set, so URLs added or removed during a run
            // may or may not be refreshed.
            for (String jwksUrl : jwksUrlToPublicKeys.keySet()) {
                JournalLogger.log(9998, 163, 4, "Cron job now refreshing public keys for ->" + jwksUrl);
                refreshPublicKeysForJwksUrl(jwksUrl);
            }

            JournalLogger.log(9998, 163, 4, "Cron job run completed ->JWT Public Keys Sync");
        } catch (Exception e) {
            Server.logError(e.getMessage(), "Error occurred while execution of cron job" + "JWT Public Keys Sync");
        }

    }

}
