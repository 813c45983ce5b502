// Stand-in for the maker's platform-migration library: its migrator of the service wrapper's custom configuration.
package com.talrero.platform.migration.migrators;

/**
 * Migrates configuration/custom_wrapper.conf of a profile; products extend the work (see the
 * server's ISCustomWrapperMigrator), which starts from this migrator's installation directories.
 */
public class CustomWrapperConfigurationMigrator extends AbstractMigrator {
}
