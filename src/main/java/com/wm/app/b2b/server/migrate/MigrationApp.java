/*
 * Runs the migrators in list order, each with the input gathered under its name. The events that
 * the migrators and this class record go into one shared list. That list is cleared at the start
 * of each run, guarded by the class lock, and handed out only as a copy. The user feedback
 * provider set here is what migrators and MigrationUtil read for directories and silent mode.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs the migrators of a migration one after another and keeps the events they record.
 */
public class MigrationApp {

    private static UserFeedbackProvider userFeedbackProvider;
    private static final List<MigrationEvent> migrationEvents = new ArrayList<MigrationEvent>();

    public static UserFeedbackProvider getUserFeedbackProvider() {
        return userFeedbackProvider;
    }

    public static void setUserFeedbackProvider(UserFeedbackProvider provider) {
        userFeedbackProvider = provider;
    }

    public static synchronized void addMigrationEvent(MigrationEvent event) {
        migrationEvents.add(event);
        MigrationUtil.recordDebugMessage(event.toString());
    }

    public static synchronized List<MigrationEvent> getMigrationEvents() {
        // A copy, so callers can iterate over it while migrators keep adding events.
        return new ArrayList<MigrationEvent>(migrationEvents);
    }

    /**
     * Runs each migrator with its input (an empty IData when none was gathered). A migrator that
     * throws is recorded as a failed event; the run goes on when the user allows it.
     *
     * @return true when no event failed
     */
    public static boolean migrate(List<MigratorBean> migrators, Map<String, IData> inputs) {
        synchronized (MigrationApp.class) {
            migrationEvents.clear();
        }
        for (MigratorBean bean : migrators) {
            IData input = inputs.get(bean.getName());
            try {
                MigrationUtil.recordMessage("migrationAppRunMigrator", bean.getName());
                // A missing input becomes an empty IData, so migrators need not check for null.
                bean.createMigrator().migrate(input == null ? IDataFactory.create() : input);
            } catch (Throwable t) {
                addMigrationEvent(new MigrationEvent(bean.getName(), bean.getName(), "migrationAppMigratorFailed",
                        false, t.getLocalizedMessage(), t));
                MigrationUtil.recordError("migrationAppMigratorFailed", new Object[] {bean.getName()}, t);
                // Stopping skips every later migrator; events already recorded stay.
                if (!MigrationUtil.continueOnError(t.getLocalizedMessage())) {
                    break;
                }
            }
        }
        // Failures recorded by the migrators themselves count, as well as the ones caught here.
        for (MigrationEvent event : getMigrationEvents()) {
            if (!event.isSuccess()) {
                return false;
            }
        }
        return true;
    }
}
