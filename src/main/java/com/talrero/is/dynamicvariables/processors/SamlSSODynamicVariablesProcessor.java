/*
 * Writes SAML single sign-on settings into samlsso.cnf under the server's conf/security/saml
 * folder, after SAMLSSOHelper converts the incoming properties to their persisted form. Template
 * properties come from the current SAML SSO configuration through the same helper.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.auth.SAMLSSOHelper;
import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SamlSSODynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {

    private static final String ASSET_TYPE = "samlsso";
    private static final String SECURITY_CONFIG_DIRECTORY = "security";
    private static final String SAML_CONFIG_DIRECTORY = "saml";

    @Override
    public String getType() {
        return ASSET_TYPE;
    }

    /**
     * Rewraps the helper's IOException, so callers of process deal with only
     * DynamicVariablesException.
     */
    private Properties transformToPersistedProperties(final Properties props) throws DynamicVariablesException {
        try {
            return SAMLSSOHelper.transformToPersistedProperties(props);
        } catch (IOException e) {
            throw new DynamicVariablesException(e);
        }
    }

    @Override
    public void process(Properties p) throws DynamicVariablesException {
        // The security folder is ensured before the saml folder inside it, because the inner
        // folder's parent must exist first. The config file is then recreated before the
        // transformed properties are written into it.
        checkAndCreateFolder(Server.getConfDir(), SECURITY_CONFIG_DIRECTORY);
        final File securityFolder = new File(Server.getConfDir(), SECURITY_CONFIG_DIRECTORY);
        checkAndCreateFolder(securityFolder, SAML_CONFIG_DIRECTORY);
        final File samlFolder = new File(securityFolder, SAML_CONFIG_DIRECTORY);
        final File samlssoCnfFile = new File(samlFolder, "samlsso.cnf");
        checkAndRecreateFile(samlssoCnfFile);
        super.processProperties(samlssoCnfFile, transformToPersistedProperties(p));
    }

    @Override
    public Properties getTemplateProperties(){
        // If reading the configuration fails, the error is logged and null is returned, so callers
        // must handle a missing template.
        Properties templateProperties = null;
        try {
            templateProperties = SAMLSSOHelper.getSAMLSSOConfigAsProps();
        } catch (IOException e) {
            JournalLogger.logError(9999, 12,
                    new Object[]{String.format("Error occurred while generating SAML SSO configuration as properties. The error message is: %s.", e.getMessage())});
        }
        return templateProperties;
    }

}
