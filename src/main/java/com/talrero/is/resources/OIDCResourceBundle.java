/*
 * Message texts for the OpenID Connect login, looked up by id. Each placeholder {0}, {1}, {2} is
 * filled from the argument at that index, so the order of the arguments follows the numbers.
 */
package com.talrero.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the OpenID Connect login (facility 19).
 */
public class OIDCResourceBundle extends B2BListResourceBundle
{
    /**
     * Returns the shared static array itself, not a copy.
     */
    protected Object[][] getContents() { return contents; }

    public String getProdComponent() { return "S"; }

    /**
     * 19 matches the facility part of every key below, as in "ISS.0019.7004".
     */
    public int getFacility() { return 19; }

    /**
     * Ids skip numbers, so a new message needs an unused one. In ISS.0019.7015 the sentence uses
     * {1} before {0}: the arguments are maximum age, authentication time, now, as in (300, 1000,
     * 1400).
     */
    static final Object[][] contents = {
        { "ISS.0019.7004", "Could not read the client secret of OpenID provider {0}" },
        { "ISS.0019.7006", "The signature of the {0} does not verify" },
        { "ISS.0019.7007", "The token issuer {0} is not the provider's issuer" },
        { "ISS.0019.7008", "The token audience {0} does not contain the client id" },
        { "ISS.0019.7009", "The token has several audiences {0} but no authorized party" },
        { "ISS.0019.7010", "The authorized party {0} is not the client id {1}" },
        { "ISS.0019.7011", "The token expired at {0}; it is now {1}" },
        { "ISS.0019.7012", "The token was issued at {0}; at {1} it is older than {2} seconds" },
        { "ISS.0019.7013", "The authentication context class {0} is not one of {1}" },
        { "ISS.0019.7014", "The token has no authentication time" },
        { "ISS.0019.7015", "The authentication at {1} is older than the maximum age {0}; it is now {2}" },
        { "ISS.0019.7016", "The {0} is empty" },
        { "ISS.0019.7017", "Could not save OpenID provider {0}" },
        { "ISS.0019.7020", "The {0} of provider {1} is not signed with a supported algorithm" },
        { "ISS.0019.7025", "The userinfo token has no subject" },
        { "ISS.0019.7026", "The userinfo token issuer {0} is not the expected issuer {1}" },
        { "ISS.0019.7027", "The userinfo token audience {0} is not the expected audience {1}" },
        { "ISS.0019.7033", "The {0} answered with unsupported content type {1}" },
        { "ISS.0019.7034", "The JSON Web Key Set of the provider has no keys" },
        { "ISS.0019.7035", "The provider has no key with id {0}" },
        { "ISS.0019.7036", "The {0} answered with status {1} {2}" },
        { "ISS.0019.7037", "Could not sign the {0}" },
        { "ISS.0019.7038", "Could not read the {0}" },
        { "ISS.0019.7039", "The {0} names no key id" },
        { "ISS.0019.7040", "Could not read key {0} of provider {1}" },
        { "ISS.0019.7042", "Provider {0} names a token endpoint authentication method that is not supported" },
        { "ISS.0019.7045", "OpenID {0} request: {1}" },
        { "ISS.0019.7046", "OpenID {0} response: {1}" },
    };
}
