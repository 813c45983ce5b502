/*
 * Holds an authorization code together with the client, scope, state, resource owner, redirect
 * URI, PKCE challenge and expiry it was issued for, and copies these to and from field-name maps
 * through ConfigBase. setMap reads only code, client_id, scope, state and redirect_uri, so the
 * resource owner, the PKCE fields and the expiry must be set through their setters. getAsMap
 * writes every field, so a map taken from getAsMap and passed back into setMap loses those four
 * values.
 */
package com.talrero.is.oauth.config;

import java.util.AbstractMap;

/**
 * An authorization code with the request it was issued for, persisted in table
 * IS_OAUTH_AUTH_CODE. Its column order matches AUTH_CODE_COLUMNS.
 */
public class AuthCode extends ConfigBase
{
   private static final long serialVersionUID = 1L;

   public static final String AUTH_CODE_TABLE = "IS_OAUTH_AUTH_CODE";
   public static String[] AUTH_CODE_COLUMNS = { "AUTH_CODE", "CLIENT_ID", "SCOPE", "STATE", "RESOURCE_OWNER",
      "REDIRECT_URI", "CODE_CHALLENGE", "CODE_CHALLENGE_METHOD", "EXPIRE_TIME" };
   /** The key column alone, for deletes. */
   public static String[] AUTH_CODE = { "AUTH_CODE" };

   private String auth_code;
   private String client_id;
   private String scope;
   private String state;
   private String resource_owner;
   private String redirect_uri;
   private String code_challenge;
   private String code_challenge_method;
   /**
    * Has no initializer, so it stays 0 until setExpire_time is called; setMap never sets it.
    */
   private long expire_time;

   public AuthCode()
   {
      super();
   }

   /** From the approval request: client_id, scope, state and redirect_uri. */
   public AuthCode(AbstractMap<String, Object> map)
   {
      // super(map) runs setMap before this class's field initializers. That works only because no
      // field here has an initializer; adding one, such as expire_time = -1, would overwrite the
      // value read from the map.
      super(map);
   }

   public String getAuthCode() { return this.auth_code; }
   public void setAuthCode(String authCode) { this.auth_code = authCode; }
   public String getClientId() { return this.client_id; }
   public void setClientId(String clientId) { this.client_id = clientId; }
   public String getScope() { return this.scope; }
   public void setScope(String scope) { this.scope = scope; }
   public String getState() { return this.state; }
   public void setState(String state) { this.state = state; }
   public String getResourceOwner() { return this.resource_owner; }
   public void setResourceOwner(String resourceOwner) { this.resource_owner = resourceOwner; }
   public String getRedirectUri() { return this.redirect_uri; }
   public void setRedirectUri(String redirectUri) { this.redirect_uri = redirectUri; }
   public String getCodeChallenge() { return this.code_challenge; }
   public void setCodeChallenge(String codeChallenge) { this.code_challenge = codeChallenge; }
   public String getCodeChallengeMethod() { return this.code_challenge_method; }
   public void setCodeChallengeMethod(String method) { this.code_challenge_method = method; }
   public long getExpire_time() { return this.expire_time; }
   public void setExpire_time(long expireTime) { this.expire_time = expireTime; }

   @Override
   public void setMap(AbstractMap<String, Object> map)
   {
      if (map == null)
         return;
      // The code is read from the key "code", the same key getAsMap writes, not from "auth_code".
      setAuthCode((String) map.get("code"));
      setClientId((String) map.get("client_id"));
      setScope((String) map.get("scope"));
      setState((String) map.get("state"));
      setRedirectUri((String) map.get("redirect_uri"));
   }

   @Override
   public void getAsMap(AbstractMap<String, Object> map)
   {
      if (map == null)
         return;
      map.put("code", getAuthCode());
      map.put("client_id", getClientId());
      map.put("scope", getScope());
      map.put("state", getState());
      map.put("resource_owner", getResourceOwner());
      map.put("redirect_uri", getRedirectUri());
      map.put("code_challenge", getCodeChallenge());
      map.put("code_challenge_method", getCodeChallengeMethod());
      map.put("expire_time", getExpire_time());
   }
}
