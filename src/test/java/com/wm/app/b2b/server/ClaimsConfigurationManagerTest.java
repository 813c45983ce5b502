/*
 * Builds an offline environment of users and ACLs in a temporary home, then lets
 * ClaimsConfigurationManager.init write claims.cnf and read the ACL groups. The test adds a claim
 * and a claim set through the static maps, reloads the file, and removes the set twice to see both
 * results.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JWT claims and claim sets kept in config/claims.cnf.
 */
class ClaimsConfigurationManagerTest {

    /**
     * An instance field, so each test gets a fresh folder and a fresh claims.cnf.
     */
    @TempDir
    Path tmp;

    @Test
    void claimsAndClaimSetsAreSavedAndLoaded() throws Exception {
        // The order is needed: resources, then users, then ACLs, and only then the claims manager,
        // which reads the groups from the ACLs.
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        ACLManager.initOffline(Server.getResources().getConfigFile("acls.cnf"), true);
        ClaimsConfigurationManager.init();
        File cnf = new File(Server.getConfDir(), "claims.cnf");
        assertTrue(cnf.isFile());
        assertTrue(ClaimsConfigurationManager.groups.containsKey("Administrators"), "the ACL groups, without their local/ prefix");

        assertNotNull(ClaimsConfigurationManager.addClaim("iss", "https://idp.example", "String"));
        // The first addClaim returns the new claim; a second claim with the same name gives null
        // and leaves the first in place.
        assertNull(ClaimsConfigurationManager.addClaim("iss", "other", "String"), "a claim name is taken once");
        HashMap<String, Object> claims = new HashMap<String, Object>();
        // The set holds the very claim object that is stored under "iss".
        claims.put("iss", ClaimsConfigurationManager.systemClaimsMap.get("iss"));
        assertNotNull(ClaimsConfigurationManager.addSystemClaimsSet("partners", claims, new HashMap<String, Object>()));

        // Reloading from the file finds "partners", so adding the set must have written it to
        // claims.cnf.
        ClaimsConfigurationManager.load(cnf);
        assertEquals("partners", ((SystemClaimSet) ClaimsConfigurationManager.systemClaimsSetMap.get("partners")).getClaimSetName());
        // Removing gives true while the set exists and false once it is gone.
        assertTrue(ClaimsConfigurationManager.removeClaimSet("partners"));
        assertFalse(ClaimsConfigurationManager.removeClaimSet("partners"));
    }
}
