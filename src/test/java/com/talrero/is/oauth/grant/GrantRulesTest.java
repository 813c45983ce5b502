package com.talrero.is.oauth.grant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.PKCE;

import org.junit.jupiter.api.Test;

/**
 * The rules the grants rest on: PKCE verification, scope growth on refresh, and the redirects
 * that carry codes, tokens and errors back to the client.
 */
class GrantRulesTest {

    static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";

    @Test
    void pkceVerifierMustMatchItsChallenge() {
        // RFC 7636 appendix B
        assertTrue(PKCE.pkceMatch(VERIFIER, "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", "S256"));
        assertFalse(PKCE.pkceMatch(VERIFIER, VERIFIER, "S256"));
        assertTrue(PKCE.pkceMatch(VERIFIER, VERIFIER, "plain"));
        assertFalse(PKCE.pkceMatch("short", "short", "plain"));
        assertFalse(PKCE.pkceMatch(VERIFIER, null, "plain"));
    }

    @Test
    void refreshMayNotWidenTheScope() {
        assertFalse(OAuthGrant.scopeHasExpanded("read write ", "write"));
        assertTrue(OAuthGrant.scopeHasExpanded("read ", "read write"));
        assertTrue(OAuthGrant.scopeHasExpanded("read write ", "admin"));
    }

    @Test
    void parametersGoToTheQueryOrTheFragment() {
        assertEquals("http://c/cb?code=1&state=s", GrantUtil.appendToURI("http://c/cb", new String[][] {{"code", "1"}, {"state", "s"}}, 0));
        assertEquals("http://c/cb?x=1&code=1", GrantUtil.appendQueryParams("http://c/cb?x=1", new String[][] {{"code", "1"}, {"state", null}}));
        assertEquals("http://c/cb#error=access_denied&error_description=no+such+scope",
                GrantUtil.appendToURI("http://c/cb", new String[][] {{"error", "access_denied"}, {"error_description", "no such scope"}}, 1));
    }
}
