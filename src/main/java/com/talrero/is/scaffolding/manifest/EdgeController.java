package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentFileSystem;
import com.talrero.is.scaffolding.cloud.CloudProperties;
import com.talrero.is.scaffolding.util.CloudUtils;
import com.wm.util.Strings;

import java.util.Optional;

/**
 * EdgeController is responsible for bootstrapping and creating nodes that
 * will be responsible for processing requests originating from the cloud. The
 * EdgeController will create/bootstrap one or more EdgeNodes (inclusive) and
 * they will be responsible for processing requests from the cloud.
 *
 */
public interface EdgeController extends OperationEdge {
    /**
     * Creates a new EdgeController.
     *
     * @param args the arguments with which webMethods is startup
     * @return the EdgeController instance (empty if cannot be created)
     */
    public static Optional<EdgeController> startUpController(String[] args) {
        // Each setting resolves in a fixed order: environment variable, then its old name, then
        // the definition default, and a non-empty command-line switch or system property overrides
        // all of these.
        Environment environment = new SystemEnvironment();

        String cloudUrl = getWMParameterFromEnvironmentVariable(environment, EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_URL);
        // The tenant host system property, when set, wins over the URL switch; the environment
        // value is used only when both are absent or empty.
        String switchValue = getCloudParam(args);
        if (switchValue != null && !switchValue.isEmpty()) {
            cloudUrl = switchValue;
        }
        String token = getWMParameterFromEnvironmentVariable(environment,  EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_TOKEN);
        // A token given on the command line beats the pairing token system property, and either
        // one beats the environment.
        switchValue = getTokenParam(args);
        if (switchValue != null && !switchValue.isEmpty()) {
            token = switchValue;
        }
        // The alias is resolved but never passed to _startUpController, so it has no effect on the
        // controller created here.
        String cloudAlias = getWMParameterFromEnvironmentVariable(environment,  EdgeSwitchDefinition.WM_IS_CLOUD_EDGE_CLOUD_ALIAS);
        switchValue = CloudUtils.getCloudPropertyFor(args, EdgeSwitchDefinition.WM_IS_CLOUD_EDGE_CLOUD_ALIAS.getSwitchName());
        if (switchValue != null && !switchValue.isEmpty()) {
            cloudAlias = switchValue;
        }
        
        String wpmServer = getWMParameterFromEnvironmentVariable(environment,  EdgeSwitchDefinition.WPM_SAG_SERVER);
        // For the WPM server only the system property can override the environment; no
        // command-line switch is read.
        switchValue = System.getProperty("watt.wpm.sag.server");
    	if (switchValue != null && !switchValue.isEmpty()) {
    		wpmServer = switchValue;
    	}

        Integer retryCountInt = getIntegerWMParameterFromEnvironmentVariable(environment, args, EdgeSwitchDefinition.WM_IS_CLOUD_RETRY_COUNT);
        Integer requestTimeoutInt = getIntegerWMParameterFromEnvironmentVariable(environment, args, EdgeSwitchDefinition.WM_IS_CLOUD_REQUEST_TIMEOUT_SECONDS);
        Integer requestTTLInt = getIntegerWMParameterFromEnvironmentVariable(environment, args, EdgeSwitchDefinition.WM_IS_CLOUD_TTL_SECONDS);
        // Passing adhoc false means already stored cloud properties, if present, are reused and
        // the values resolved above are ignored.
        return _startUpController(cloudUrl, token, wpmServer, retryCountInt, requestTimeoutInt, requestTTLInt, false);
    }

    /**
     * Creates and return a new EdgeController.
     *
     * @param cloudUrl the cloud URL
     * @param token the token
     * @param wpmServer the WPM server
     * @param retryCount the retry count
     * @param requestTimeout the request timeout
     * @param requestTTL the request TTL
     * @param adhoc <code>true</code> indicates a creation of an EdgeController
     * that shouldn't save the state
     * @return the {@link EdgeController} (empty if no cloud properties are available)
     */
    public static Optional<EdgeController> _startUpController(String cloudUrl, String token, String wpmServer, Integer retryCount, Integer requestTimeout, Integer requestTTL, boolean adhoc) {
        Optional<CloudProperties> cloudProperties = CloudProperties.instance();
        // An adhoc call always builds fresh properties from the arguments, even when stored ones
        // exist.
        if (cloudProperties.isEmpty() || adhoc) {
            cloudProperties = CloudProperties.instance(cloudUrl, token, wpmServer, retryCount, requestTimeout, requestTTL);
        }

        // The result stays empty only when no properties can be obtained from either source.
        return cloudProperties.map(it -> new EdgeControllerStartUp(true, AgentFileSystem.edgeAgentFilesystem(it)));
    }

    /**
     * Returns the edge controller administration interface for a running edge agent. The edge
     * agent should already be installed and configured.
     *
     * @param agentId the agent id
     * @return the edge controller
     */
    public static EdgeControllerAdmin adminController(String agentId) {
        CloudProperties cloudProperties = CloudProperties.instance(agentId);
        return new EdgeControllerAdmin(false, AgentFileSystem.edgeAgentFilesystem(cloudProperties));
    }

    /**
     * Returns the environment variable defined by the switch definition.
     *
     * @param environment the environment in question
     * @param definition the switch definition in question
     * @return the value of the environment variable
     */
    public static String getWMParameterFromEnvironmentVariable(Environment environment, EdgeSwitchDefinition definition) {
        String result = environment.getenv(definition.getEnvVariableName());
        // The old variable name is consulted only when the new one is unset; an empty string under
        // the new name still wins.
        if (result == null && definition.getOldEnvVariableName() != null) {
            result = environment.getenv(definition.getOldEnvVariableName());
        }
        // The default applies only when neither variable is set, so the method returns null when
        // there is no default either.
        if (result == null && definition.getDefaultValue() != null) {
            result = definition.getDefaultValue();
        }
        return result;
    }

    /**
     * Returns the integer value of the environment variable defined by the switch definition.
     *
     * @param environment the environment in question
     * @param args the command line arguments in question
     * @param definition the switch definition in question
     * @return the value of the environment variable as an integer
     */
    public static Integer getIntegerWMParameterFromEnvironmentVariable(Environment environment, String[] args, EdgeSwitchDefinition definition) {
        String value = getWMParameterFromEnvironmentVariable(environment, definition);
        String switchValue = CloudUtils.getCloudPropertyFor(args, definition.getSwitchName());
        if (switchValue != null && !switchValue.isEmpty()) {
            value = switchValue;
        }

        Integer result = null;
        try {
            // Null or empty input yields null rather than zero, so callers must treat null as "not
            // configured".
            if (value != null && !value.isEmpty()) {
                result = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            // An unparsable value is reported and then treated as absent, giving null; no
            // exception reaches the caller.
            System.out.println(definition.getEnvVariableName() + " must be in integer. Actual value: " + value);
        }

        return result;
    }
    
    private static String getCloudParam(String[] args) {
        final String cloudURL = CloudUtils.getCloudPropertyFor(args, EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_URL.getSwitchName());
        String host = System.getProperty("watt.edge.tenantHost");
        if (!Strings.isEmpty(host)) {
            // Backslashes are removed first, so a value such as "host\:8080" becomes "host:8080"
            // before the scheme check.
            host = Strings.replace(host, "\\", ""); // remove any backslash
            if (host.startsWith("http")) {
                return host;
            }
            return "http://" + host;
        }
        return cloudURL;
    }
    
    private static String getTokenParam(String[] args) {
        final int max = args.length;
        for (int i=0; i < max; i++) {
            // The token is taken from the argument that follows the switch; a switch that is the
            // last argument is ignored and scanning goes on.
            if (EdgeSwitchDefinition.WM_IS_CLOUD_REGISTER_TOKEN.getSwitchName().equals(args[i])) {
                int j = i + 1;
                if (j < max) {
                    return args[j];
                }
            }
        }
        return System.getProperty("watt.edge.registerPairingToken");
    }
}
