/*
 * Downloads an external authorization server's JWK set on a background single-thread scheduler,
 * either repeatedly at a fixed delay or once. Both start methods block the caller until the first
 * download attempt ends, whether it succeeds or fails, by waiting on a latch the task releases.
 * setAuthServer must be called before starting, since the tasks call loadJWKSet on that field.
 */
package com.talrero.is.oauth;

import com.talrero.is.oauth.config.ExternalAuthServer;
import com.wm.util.JournalLogger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class JWKSetDownloadManager {

    private ScheduledExecutorService repeatingScheduler;
    private ScheduledFuture<?> scheduledFuture;
    private ScheduledExecutorService oneTimeScheduler;
    private ExternalAuthServer authServer;

    public void setAuthServer(ExternalAuthServer authServer) {
        this.authServer = authServer;
    }

    public void startRepeatingTask(long initialDelay, long interval, TimeUnit unit) {
        // Stops any previous schedule first, so each manager runs at most one repeating task.
        stopRepeatingTask();

        repeatingScheduler = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch latch = new CountDownLatch(1);

        scheduledFuture = repeatingScheduler.scheduleWithFixedDelay(() -> {
            try {
                authServer.loadJWKSet();
            } catch (Exception e) {
                JournalLogger
                        .log(9999, 10, 4, "Error occurred during download JWKS periodic task execution : " + e.getLocalizedMessage());
            } finally {
                // Only the first run counts the latch down; later runs find it already at zero.
                latch.countDown();
            }
        }, initialDelay, interval, unit);

        try {
            // Waits about initialDelay plus the first download's time. If interrupted, the task
            // stays scheduled and the method just returns.
            latch.await();
        } catch (InterruptedException e) {
            JournalLogger.log(9999, 10, 4, "download JWKS periodic task interrupted : " + e.getLocalizedMessage());
        }
    }

    public void stopRepeatingTask() {
        if (scheduledFuture != null && !scheduledFuture.isCancelled()) {
            // Passing false lets a download already in progress finish instead of interrupting it.
            scheduledFuture.cancel(false);
            if (scheduledFuture.isCancelled()) {
                JournalLogger.log(9999, 10, 4, "download JWKS periodic task stopped.");
            }
        }

        if (repeatingScheduler != null && !repeatingScheduler.isShutdown()) {
            repeatingScheduler.shutdown();
            try {
                // Allows running work up to 5 seconds to finish before forcing shutdown.
                if (!repeatingScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    repeatingScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                repeatingScheduler.shutdownNow();
            }
            JournalLogger.log(9999, 10, 4, "Scheduler for download JWKS periodic task shut down.");
        }
    }

    public void startOneTimeTask(long initialDelay, TimeUnit unit) {
        // A new executor is created on every call and shut down once the single run has ended.
        oneTimeScheduler = Executors.newSingleThreadScheduledExecutor();
        CountDownLatch latch = new CountDownLatch(1);

        oneTimeScheduler.schedule(() -> {
            try {
                authServer.loadJWKSet();
            } catch (Exception e) {
                JournalLogger
                        .log(9999, 10, 4, "Error occurred during download JWKS one-time task execution : " + e.getLocalizedMessage());
            } finally {
                latch.countDown();
            }
        }, initialDelay, unit);

        try {
            latch.await();
        } catch (InterruptedException e) {
            JournalLogger.log(9999, 10, 4, "download JWKS one-time task interrupted : " + e.getLocalizedMessage());
        } finally {
            oneTimeScheduler.shutdown();
            JournalLogger.log(9999, 10, 4, "Scheduler for download JWKS one-time task shut down.");
        }
    }

}
