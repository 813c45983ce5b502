/*
 * Checks, without a server, PKCE verifier matching and the rule that a refresh may not ask for
 * scope beyond what was granted.
 */
package com.talrero.is.oauth.grant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.PKCE;

import org.junit.jupiter.api.Test;

/**
 * The rules the grants rest on: PKCE verification and scope growth on refresh.
 */
class GrantRulesTest {

    static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk";

    @Test
    void pkceVerifierMustMatchItsChallenge() {
        // RFC 7636 appendix B
        assertTrue(PKCE.pkceMatch(VERIFIER, "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", "S256"));
        // Under S256 the challenge is a hash of the verifier, so the verifier itself never counts
        // as its challenge.
        assertFalse(PKCE.pkceMatch(VERIFIER, VERIFIER, "S256"));
        assertTrue(PKCE.pkceMatch(VERIFIER, VERIFIER, "plain"));
        // An equal but too short plain verifier is refused, and a null challenge fails instead of
        // throwing.
        assertFalse(PKCE.pkceMatch("short", "short", "plain"));
        assertFalse(PKCE.pkceMatch(VERIFIER, null, "plain"));
    }

    @Test
    void refreshMayNotWidenTheScope() {
        // The granted scope keeps a trailing space; asking for a subset is no growth, while a word
        // not granted is.
        assertFalse(OAuthGrant.scopeHasExpanded("read write ", "write"));
        assertTrue(OAuthGrant.scopeHasExpanded("read ", "read write"));
        assertTrue(OAuthGrant.scopeHasExpanded("read write ", "admin"));
    }
}
