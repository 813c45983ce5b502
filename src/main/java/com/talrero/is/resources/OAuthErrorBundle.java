package com.talrero.is.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the OAuth authorization and resource server (facility 10).
 */
public class OAuthErrorBundle extends B2BListResourceBundle
{
    protected Object[][] getContents() { return contents; }

    public String getProdComponent() { return "S"; }

    public int getFacility() { return 10; }

    static final Object[][] contents = {
        { "ISS.0010.8001", "Missing required parameter: {0}" },
        { "ISS.0010.8002", "Invalid value for parameter {0}: no such client" },
        { "ISS.0010.8005", "The refresh token is not valid" },
        { "ISS.0010.8008", "Client {0} is not registered" },
        { "ISS.0010.8009", "The {0} does not match the one used to obtain the authorization code" },
        { "ISS.0010.8027", "The redirect_uri was not given when the authorization code was requested" },
        { "ISS.0010.8028", "The requested scope \"{1}\" exceeds the scope originally granted \"{0}\"" },
        { "ISS.0010.8038", "The refresh token was not issued to the authenticated client" },
        { "ISS.0010.8039", "The authorization code was not issued to this client" },
        { "ISS.0010.8043", "Invalid value for {0}; the expected value is {1}" },
        { "ISS.0010.8044", "The access token is not valid or has expired" },
        { "ISS.0010.8045", "The client of the access token is disabled" },
        { "ISS.0010.8046", "The access token does not grant access to the requested resource" },
        { "ISS.0010.8047", "The authorization code {0} is not valid or has expired" },
        { "ISS.0010.8048", "Scope {0} is not allowed for client {1} version {2}" },
        { "ISS.0010.8049", "Could not create an access token for client {0} version {1}: {2}" },
        { "ISS.0010.8050", "Could not validate the access token with authorization server {0}: {1}" },
        { "ISS.0010.8054", "Could not save the authorization server file {0}" },
        { "ISS.0010.8056", "Authorization server {0} is the one watt.server.oauth.authServer.alias names and cannot be removed" },
        { "ISS.0010.8066", "Invalid resource owner credentials for user {0}" },
        { "ISS.0010.8070", "Unsupported {1}: {0}" },
        { "ISS.0010.8071", "The authorization server answered {0}: {1}" },
        { "ISS.0010.8072", "The authenticated client is not the client the authorization code was issued to" },
        { "ISS.0010.8073", "Client {0} is not allowed to use this grant type" },
        { "ISS.0010.8075", "Parameters {0} and {1} are required" },
        { "ISS.0010.8077", "Parameter client_id is required for a public client" },
        { "ISS.0010.8080", "The {0} does not match the code challenge" },
        { "ISS.0010.8081", "A {0} was already given in the authorization request" },
        { "ISS.0010.8082", "Parameter {0} is required for this client" },
        { "ISS.0010.8083", "Invalid value for {0}: {1}; the allowed values are S256 and plain" },
        { "ISS.0010.8084", "Invalid or missing {0}" },
        { "ISS.0010.8086", "No scope was requested and the client has no scopes" },
        { "ISS.0010.8087", "Scope {0} is not defined" },
        { "ISS.0010.8088", "Scope {0} is not registered for the client" },
        { "ISS.0010.8089", "The {0} is too short" },
        { "ISS.0010.9004", "Namespace node {0} does not exist" },
        { "ISS.0010.9005", "Namespace node {0} is not a package, folder or service" },
        { "ISS.0010.9014", "Cannot connect to the ISInternal database" },
        { "ISS.0010.9016", "The cache manager for OAuth is not available" },
        { "ISS.0010.9022", "Could not encrypt the secret of client {0}" },
        { "ISS.0010.9023", "Could not store the encrypted secret of client {0}" },
        { "ISS.0010.9024", "Could not remove the secret of client {0} from the password store" },
        { "ISS.0010.9027", "No secret of client {0} in the password store; an empty secret is stored" },
        { "ISS.0010.9030", "The token names no key id for the JSON Web Key Set at {0} of authorization server {1}" },
        { "ISS.0010.9031", "Could not verify the token signature with key {0}: {1}" },
        { "ISS.0010.9032", "Could not read key {0} of the JSON Web Key Set at {1} of authorization server {2}" },
        { "ISS.0010.9033", "No key {0} in the JSON Web Key Set at {1} of authorization server {2}" },
        { "ISS.0010.9034", "Authorization server {1} has no JSON Web Key Set URI" },
        { "ISS.0010.9035", "The JSON Web Key Set at {0} of authorization server {1} has no keys" },
        { "ISS.0010.9036", "The JSON Web Key Set URI {0} of authorization server {1} answered {2} {3}" },
        { "ISS.0010.9037", "The JSON Web Key Set URI {0} of authorization server {1} answered content type {2}, not application/json" },
        { "ISS.0010.9040", "The token for authorization server {0} is empty" },
        { "ISS.0010.9041", "No authorization server is configured for the token" },
        { "ISS.0010.9042", "The token signature does not verify with the keys of authorization server {0}" },
        { "ISS.0010.9043", "The access token is not valid" },
        { "ISS.0010.9044", "Could not validate the token with authorization server {0}: {1}" },
        { "ISS.0010.9045", "The token of authorization server {0} has no header" },
        { "ISS.0010.9046", "The token type is not at+jwt" },
        { "ISS.0010.9047", "The token names no signing algorithm" },
        { "ISS.0010.9048", "The token issuer {0} is not the issuer of authorization server {1}" },
        { "ISS.0010.9049", "The token audience {0} does not contain this server" },
        { "ISS.0010.9050", "The token of authorization server {0} has no scope and the server has no default scope" },
        { "ISS.0010.9051", "The token of authorization server {0} expired at {1}; it is now {2}" },
        { "ISS.0010.9052", "The token of authorization server {0} is not valid before {1}; it is now {2}" },
        { "ISS.0010.9053", "The token of authorization server {0} has no claims" },
        { "ISS.0010.9054", "Scope {0} of authorization server {1} does not grant access to {2}" },
        { "ISS.0010.9058", "Could not initialize the OAuth store: {0}" },
        { "ISS.0010.9059", "The OAuth persistor does not support this operation" },
        { "ISS.0010.9060", "The token has no audience" },
        { "ISS.0010.9061", "Could not remove the tokens of a removed client: {0}" },
    };
}
