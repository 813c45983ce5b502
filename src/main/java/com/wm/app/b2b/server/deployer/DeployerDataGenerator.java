package com.wm.app.b2b.server.deployer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds the data of deployment exports; keeps the properties the export steps share
 * (e.g. "createAclPkgCnfFile").
 */
public class DeployerDataGenerator {

    private static final Map<String, String> commonProperties = new ConcurrentHashMap<String, String>();

    public static Map<String, String> getCommonProperties() {
        return commonProperties;
    }
}
