package com.wm.app.b2b.server.migrate;

import com.talrero.platform.migration.Messages;
import com.talrero.platform.migration.migrators.AbstractMigrator;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Migrator for the jaas config file, config/is_jaas.cnf.
 */
public class JAASConfigMigrator extends AbstractISMigrator {

    /**
     * Backslash-separated relative path; this field is not used by the code shown.
     */
    private String JAASCONFIGRELATIVEPATH = "config\\is_jaas.cnf";

    @Override
    public void migrate(IData input) throws Exception {
        // the JAAS configuration is the profile's, as the platform's migrators see it
        setInstallationDirectory(input, new AbstractMigrator());
        backup();
    }

    private void backup() throws MigrationException {

        /* determine the target location for java.security.auth.login.config property in config.init
         * then pass that to migration util
         */
        File destConfigIniFile = new File(this.destProfileDir,
                "/configuration/config.ini");

        checkExistsAndIsFile(destConfigIniFile);

        try {
            // The stream is never closed.
            InputStream configIniStream = new FileInputStream(destConfigIniFile);
            Properties configIniProperties = new Properties();
            configIniProperties.load(configIniStream);

            // If config.ini has no such property, destJaasConfigPath stays null and new File(null)
            // throws. That exception is rewrapped as a MigrationException.
            String destJaasConfigPath = configIniProperties
                    .getProperty("java.security.auth.login.config");

            if (destJaasConfigPath != null) {
                destJaasConfigPath = destJaasConfigPath.trim();
            }

            MigrationUtil.backupUsingCanonicalFilePath(new File(destJaasConfigPath));

        } catch (Exception e) {
            throw new MigrationException(e.getLocalizedMessage());
        }

    }

    /**
     * Records an error and fails if the given file does not exist or is not a regular file.
     * @param file the file to check
     * @throws MigrationException if the file is missing or not a regular file
     */
    private void checkExistsAndIsFile(File file) throws MigrationException {
        if (!file.exists()) {
            String errorMessage = Messages.getString("OGIMIGE0019"); //$NON-NLS-1$
            MigrationUtil.recordError(errorMessage, file);
            throw new MigrationException(errorMessage);
        }

        if (!file.isFile()) {
            String errorMessage = Messages.getString("OGIMIGE0020"); //$NON-NLS-1$
            MigrationUtil.recordError(errorMessage, file);
            throw new MigrationException(errorMessage);
        }
    }

}
