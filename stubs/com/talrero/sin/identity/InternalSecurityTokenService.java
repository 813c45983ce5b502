// Stand-in for the maker's identity service (issues and validates SAML 2.0 assertions).
package com.talrero.sin.identity;

import com.talrero.sin.common.jaas.principals.WebmethodsGeneralSecurityException;

import java.util.Map;

/**
 * Issues signed SAML assertions for a user and turns a presented assertion back into a token.
 */
public interface InternalSecurityTokenService {

    String issueAssertion(String userId, String[] groups) throws WebmethodsGeneralSecurityException;

    String issueAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes)
            throws WebmethodsGeneralSecurityException;

    /** @return the token, or null when the assertion names nobody */
    WebmethodsSecurityToken parseAssertion(String assertion) throws WebmethodsGeneralSecurityException;
}
