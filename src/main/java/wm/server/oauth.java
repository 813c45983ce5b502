/*
 * Maps pipeline inputs onto the OAuth configuration singletons and back. Clients, scopes and
 * tokens go through ConfigStore, scope removal goes through ScopeMap, token checks go through
 * ResourceServer, and external authorization servers go through ExternalAuthServer's static store.
 * Each service reads its inputs with IDataMap and writes its results into the same pipeline.
 * Checked failures of the stores are wrapped in ServiceException, except in the token check, which
 * reports its LoginException as oauth_error.
 */
package wm.server;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.ResourceServer;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.ExternalAuthServer;
import com.talrero.is.oauth.config.PassmanHelper;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.oauth.grant.ScopeMap;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * The wm.server.oauth services: administration of the OAuth clients, scopes and tokens of the
 * server's authorization server, and the token check other servers call.
 */
public class oauth {

    private oauth() {
    }

    /**
     * Registers a client from client_name, client_version, type, redirect_uris, scopes and the
     * other settings of a registration; returns its new client_id and, for a confidential
     * client, its client_secret.
     */
    public static void registerClient(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // Only client_name is checked here; ClientRegistration reads every other setting from the
        // pipeline.
        if (p.getAsNonEmptyString(ConfigStore.CLIENT_NAME) == null) {
            throw new ServiceException("Missing required parameter: " + ConfigStore.CLIENT_NAME);
        }
        ClientRegistration client = new ClientRegistration(p);
        // The client id is always generated here, so any client_id the constructor read is
        // replaced by a fresh one.
        String clientId = UUID.generate();
        client.setClientId(clientId);
        String secret = null;
        if (ClientRegistration.TYPE_CONFIDENTIAL.equals(client.getType())) {
            // The secret is two generated ids joined together, and it is returned to the caller in
            // client_secret.
            secret = UUID.generate() + UUID.generate();
            client.setClientSecret(secret);
        } else {
            // Any other client type gets no secret, even one given in the input, and client_secret
            // is then put as null.
            client.setClientSecret(null);
        }
        // The client is stored under its new id before the outputs are set, so a failing store
        // leaves no client_id in the pipeline.
        ConfigStore.getInstance().storeClientRegistration(clientId, client);
        p.put("client_id", clientId);
        p.put("client_secret", secret);
    }

    /** clients: the registered clients. */
    public static void listClients(IData pipeline) {
        new IDataMap(pipeline).put("clients", ConfigStore.getInstance().listClientRegistrations());
    }

    /** Removes the client client_id with its tokens. */
    public static void removeClient(IData pipeline) throws ServiceException {
        String clientId = new IDataMap(pipeline).getAsNonEmptyString("client_id");
        try {
            ConfigStore.getInstance().removeClientRegistration(clientId);
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /** Adds or changes the scope "name" with its "values" (folders and services) and "description". */
    public static void addScope(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String name = p.getAsNonEmptyString("name");
        // Both name and values are required; when both are missing, only name is reported.
        if (name == null || p.getAsStringArray("values") == null) {
            throw new ServiceException("Missing required parameter: " + (name == null ? "name" : "values"));
        }
        Scope scope = new Scope(p);
        // The update flag records whether a scope of this name already exists, so this one service
        // both adds and changes scopes.
        scope.setUpdate(ConfigStore.getInstance().getScopeMapping(name) != null);
        ConfigStore.getInstance().storeScopeMapping(name, scope);
    }

    public static void removeScope(IData pipeline) throws ServiceException {
        // Removal goes through ScopeMap, while the other scope services use ConfigStore.
        ScopeMap.getInstance().removeScope(new IDataMap(pipeline).getAsNonEmptyString("name"));
    }

    /** scopes: the defined scopes. */
    public static void listScopes(IData pipeline) {
        List<Scope> scopes = ConfigStore.getInstance().listScopeMappings();
        // A null list gives an empty scopes array.
        IData[] out = new IData[scopes == null ? 0 : scopes.size()];
        for (int i = 0; i < out.length; i++) {
            IDataMap m = new IDataMap();
            // Each scope writes its fields into a new map, which becomes one entry of the output.
            scopes.get(i).getAsMap(m);
            out[i] = m.getIData();
        }
        new IDataMap(pipeline).put("scopes", out);
    }

    /** tokens: the tokens, of the client client_id when given. */
    public static void listTokens(IData pipeline) {
        IDataMap p = new IDataMap(pipeline);
        // Without client_id, the store receives null as the client filter.
        p.put("tokens", ConfigStore.getInstance().listTokens(p.getAsNonEmptyString("client_id")));
    }

    /**
     * Checks the access token "token" for the resource request_uri, for a server that uses this
     * one as its authorization server: resource_owner, client_id and scopes, or oauth_error.
     */
    public static void validateAccessToken(IData pipeline) {
        IDataMap p = new IDataMap(pipeline);
        try {
            // A rejected token arrives as a LoginException, and its reason is read from the
            // current invoke state, so nothing is thrown to the caller.
            Token token = ResourceServer.getInstance().validateToken(p.getAsNonEmptyString("token"), p.getAsNonEmptyString("request_uri"));
            p.put("resource_owner", token.getOwnerId());
            p.put("client_id", token.getClientId());
            p.put("scopes", token.getScopesAsString());
        } catch (LoginException e) {
            p.put("oauth_error", InvokeState.getCurrentState().getOAuthError());
        }
    }

    /**
     * Adds or changes the external authorization server "name" (introspection_endpoint,
     * client_id, client_secret, jwks_uri, issuer, audience, ...); its secret goes to the
     * password store.
     */
    public static void addAuthServer(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        if (p.getAsNonEmptyString("name") == null) {
            throw new ServiceException("Missing required parameter: name");
        }
        ExternalAuthServer server = new ExternalAuthServer();
        // All pipeline pairs set the server's settings, including the client secret as it was
        // given.
        server.setIData(pipeline);
        String secret = server.getClientSecret();
        // Only a secret matching NON_ASTERISK_REGEX is saved to the password store, under the
        // server name plus ".ClientSecret"; any other value is kept in the settings as given.
        if (secret != null && secret.matches(ExternalAuthServer.NON_ASTERISK_REGEX)) {
            try {
                PassmanHelper.savePassword(server.getAuthServerName() + ".ClientSecret", secret);
            } catch (Exception e) {
                throw new ServiceException(e);
            }
            // After a save, the stored configuration holds only asterisks in place of the secret.
            server.setClientSecret("******");
        }
        try {
            // The configuration is written after the password store, so a failed password save
            // leaves it unchanged.
            ExternalAuthServer.setAuthorizationServer(server);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    public static void removeAuthServer(IData pipeline) throws ServiceException {
        try {
            ExternalAuthServer.removeAuthorizationServer(new IDataMap(pipeline).getAsNonEmptyString("name"));
        } catch (IOException | IllegalArgumentException e) {
            throw new ServiceException(e);
        }
    }

    /** authServers: the external authorization servers. */
    public static void listAuthServers(IData pipeline) {
        ExternalAuthServer[] servers = ExternalAuthServer.getArray();
        IData[] out = new IData[servers.length];
        for (int i = 0; i < out.length; i++) {
            // Each server is returned in its IData form, which holds asterisks for a secret that
            // addAuthServer moved to the password store.
            out[i] = servers[i].getIData();
        }
        new IDataMap(pipeline).put("authServers", out);
    }
}
