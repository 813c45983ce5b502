/*
 * Holds the record of one issued OAuth token (its ids, client, owner, grant type, auth code,
 * scopes, label and a cache expiry) and converts it to and from string-keyed maps. setMap fills
 * the fields from a map built by the grant flows. It accepts either a space-separated "scope"
 * string or a "scopes" array, and either the *_id keys or the plain token keys. getAsMap writes
 * the fields back out and masks the token ids unless the showTokens property reads as true. The
 * table and column constants describe the storage layout; dbUpdatePending is only set and read
 * through its accessors here.
 */
package com.talrero.is.oauth.config;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.wm.util.Config;
import com.wm.util.text.Strings;

import java.util.AbstractMap;

public class Token extends ConfigBase
{
    private static final long serialVersionUID = 1L;

public static final String TOKEN_TABLE = "IS_OAUTH_TOKEN";
    public static String[]     TOKEN_COLUMNS = { "TOKEN_ID", "CLIENT_ID", "OWNER_ID", "GRANT_TYPE",
            "AUTH_CODE", "TOKEN_TYPE", "ACCESSTOKEN_ID", "REFRESHTOKEN_ID", "TOKEN_LABEL" };

    public static final String TOKEN_SCOPE_TABLE = "IS_OAUTH_TOKEN_SCOPE";
    /**
     * Scopes have no column in TOKEN_COLUMNS; this table pairs a TOKEN_ID with one SCOPE_NAME per
     * row.
     */
    public static String[]     TOKEN_SCOPE_COLUMNS = { "TOKEN_ID", "SCOPE_NAME" };

    private String             token_id;
    private String             client_id;
    /**
     * Kept as an array; getScopesAsString gives the space-joined form.
     */
    private String[]           scopes;

    private String             owner_id;
    private String             grant_type;
    private String             auth_code;
    private String             token_type;
    private String             access_token_id;
    private String             refresh_token_id;
    /**
     * -1 means no TTL was found; setMap overwrites it only with a TTL of zero or more.
     */
    private int                cacheExpireTime    = -1;
    
    /**
     * Starts false and changes only through setDbUpdatePending.
     */
    private boolean            dbUpdatePending    = false;
    private String             tokenLabel;

    public Token()
    {

    }

    /**
     * Fills the fields through setMap; a null map leaves every field at its default.
     */
    public Token(AbstractMap<String, Object> map)
    {
        setMap(map);
    }

   
    public String getTokenId()
    {
        return this.token_id;
    }

    public void setTokenId(String tokenId)
    {
        this.token_id = tokenId;
    }

    public String getClientId()
    {
        return this.client_id;
    }

    public void setClientId(String clientId)
    {
        this.client_id = clientId;
    }

    /**
     * Returns the held array itself, so changes made by the caller show up in this token.
     */
    public String[] getScopes()
    {
        return this.scopes;
    }

    /**
     * Joins the scopes with single spaces, so {"read","write"} gives "read write". A null or empty
     * array gives null, not an empty string, and a null element is appended as the text "null".
     */
    public String getScopesAsString()
    {
        String str = null;
        if (this.scopes != null && this.scopes.length > 0)
        {
            StringBuffer sb = new StringBuffer();
            for (String scope : this.scopes)
            {
                sb.append(scope);
                sb.append(' ');
            }
            // Drops the space added after the last scope.
            sb.setLength(sb.length() - 1);
            str = sb.toString();
        }
        return str;
    }

    public void setScopes(String[] scope)
    {
        this.scopes = scope;
    }

    public String getOwnerId()
    {
        return this.owner_id;
    }

    public void setOwnerId(String username)
    {
        this.owner_id = username;
    }

    public void setGrantType(String grantType)
    {
        this.grant_type = grantType;
    }

    public String getGrantType()
    {
        return this.grant_type;
    }

    public void setAuthCode(String auth_code)
    {
        this.auth_code = auth_code;
    }

    public String getAuthCode()
    {
        return this.auth_code;
    }

    public void setTokenType(String tokenType)
    {
        this.token_type = tokenType;
    }

    public String getTokenType()
    {
        return this.token_type;
    }

    public String getAccessTokenId()
    {
        return this.access_token_id;
    }

    public void setAccessTokenId(String accessTokenId)
    {
        this.access_token_id = accessTokenId;
    }

    public void setRefreshTokenId(String refreshTokenId)
    {
        this.refresh_token_id = refreshTokenId;
    }

    public String getRefreshTokenId()
    {
        return this.refresh_token_id;
    }

    public int getCacheExpireTime()
    {
        return cacheExpireTime;
    }

    public void setCacheExpireTime(int cacheExpireTime)
    {
        this.cacheExpireTime = cacheExpireTime;
    }

    @Override
    public void setMap(AbstractMap<String, Object> map)
    {
        if (map == null) { return; }

        setTokenId((String) map.get("token_id"));
        setClientId((String) map.get("client_id"));

        String[] scopes = null;
        String scope = (String) map.get("scope");
        if (!Strings.isEmpty(scope))
        {
            // A '+' after the first character marks a form-encoded string, so "read+write" is
            // decoded to "read write". A '+' only at index 0 leaves the string undecoded.
            if (scope.indexOf('+') > 0)
            {
                scope = OAuthUtil.decodeUrlUTF8(scope);
            }
            // Splits on each single space, so two spaces in a row yield an empty scope entry.
            scopes = scope.split(" ");
        }
        
        // The "scopes" array, which is the key getAsMap writes, is read only when there is no
        // usable scope string.
        if (scopes == null)
        {
            scopes = (String[]) map.get("scopes");
        }
        
        setScopes(scopes);
                
        setOwnerId((String) map.get("owner_id"));
        setGrantType((String) map.get("grant_type"));
        setAuthCode((String) map.get("auth_code"));
        setTokenType((String) map.get("token_type"));

        String accessTokenId = (String) map.get("access_token_id");
        // Falls back to "access_token", the key the authorization-code flow puts in the pipeline.
        // "access_token_id" wins when both keys are present.
        if (accessTokenId == null) accessTokenId = (String) map.get("access_token");
        setAccessTokenId(accessTokenId);
        
        String refreshTokenId = (String) map.get("refresh_token_id");
        if (refreshTokenId == null) refreshTokenId = (String) map.get("refresh_token");
        setRefreshTokenId(refreshTokenId);

        setTokenLabel((String) map.get("token_label"));
        
        // expire_time must be a Long for the cast to succeed. A negative TTL from ConfigStore
        // leaves cacheExpireTime unchanged.
        int accessTokTTL = ConfigStore.getInstance().getAccessTokenTTL((Long) map.get("expire_time"));
        if (accessTokTTL >= 0) setCacheExpireTime(accessTokTTL);
    }

    @Override
    public void getAsMap(AbstractMap<String, Object> map)
    {
        // A null map means nothing is written.
        if (map == null) { return; }

        if (Boolean.valueOf(Config.getProperty("false", "watt.server.oauth.showTokens")))
        {
            map.put("token_id", getTokenId());
            map.put("client_id", getClientId());
            map.put("scopes", getScopes());
            map.put("owner_id", getOwnerId());
            map.put("grant_type", getGrantType());
            map.put("auth_code", getAuthCode());
            map.put("token_type", getTokenType());
            map.put("access_token_id", getAccessTokenId());
            map.put("refresh_token_id", getRefreshTokenId());
        }
        else
        {
            map.put("token_id", "********");
            map.put("client_id", getClientId());
            map.put("scopes", getScopes());
            map.put("owner_id", getOwnerId());
            map.put("grant_type", getGrantType());
            map.put("auth_code", getAuthCode());
            map.put("token_type", getTokenType());
            map.put("access_token_id", "********");
            map.put("refresh_token_id", "********");
        }
        map.put("token_label", getTokenLabel());
    }

    public void setDbUpdatePending(boolean dbUpdatePending)
    {
        this.dbUpdatePending = dbUpdatePending;
    }

    public boolean isDbUpdatePending()
    {
        return this.dbUpdatePending;
    }
    
    public String getTokenLabel()
    {
        return this.tokenLabel;
    }
    
    public void setTokenLabel(String tokenLabel)
    {
        this.tokenLabel = tokenLabel;
    }

}
