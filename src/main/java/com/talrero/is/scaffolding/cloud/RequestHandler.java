package com.talrero.is.scaffolding.cloud;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Interfaces representing different kinds of rest requests.
 *
 */
public interface RequestHandler {

    /** Default name of Cloud endpoints configuration file */
    public static final String ENDPOINTS_CONFIG_FILE = "resturls.properties";

    /**
     * @param cloudUrl
     * @param cloudUsername
     * @param cloudPassword
     * @return RequestHandlerUsernamePassword
     */
    public static RequestHandlerUsernamePassword usernamePasswordRequest(
        String cloudUrl,
        String cloudUsername,
        String cloudPassword) {

        // Each factory returns a new handler; none are cached.
        return new RequestHandlerUsernamePassword(
            cloudUrl,
            cloudUsername,
            cloudPassword);
    }
    /**
     * @param cloudUrl
     * @param accessToken
     * @return RequestHandlerToken.Jwt
     */
    public static RequestHandlerToken.Jwt jwtTokenRequest(String cloudUrl, String accessToken) {

        return new RequestHandlerToken.Jwt(cloudUrl, accessToken);
    }
    /**
     * @param cloudUrl
     * @param accessToken
     * @return RequestHandlerToken.OAuth
     */
    public static RequestHandlerToken.OAuth oauthTokenRequest(String cloudUrl, String accessToken) {

        return new RequestHandlerToken.OAuth(cloudUrl, accessToken);
    }

    /**
     * Read config file with the Cloud endpoint URLs config
     *
     * @return Properties
     */
    public static Properties getCloudEndpoints() {

        Properties properties = new Properties();
        // The file is loaded from the classpath, and a missing file gives empty properties.
        try (InputStream endpointsConfigStream =
                RequestHandler.class.getClassLoader()
                .getResourceAsStream(
                    ENDPOINTS_CONFIG_FILE)) {

            if(endpointsConfigStream != null) {

                properties.load(endpointsConfigStream);
            }

        } catch (IOException e) {

            // Read failures are only logged at info level; any properties already loaded are still
            // returned.
            ManifestProcessorLogger.logInfo(
                25,
                e.getMessage());
        }
        return properties;
    }
}
