/*
 * Holds one registered client's settings (identity, type, token lifetime and refresh limit,
 * secret, approval-page texts, allowed grants, PKCE rule, redirect URIs and scopes) and converts
 * them to and from field-name maps. setMap parses loosely: numbers may arrive as Number objects,
 * digit strings or "true"/"false", and grants and lists may arrive as arrays or strings. Several
 * getters resolve a setting instead of returning it raw: getEffectiveTokenLifetime and
 * isPkceRequired fall back to server-wide values for negative settings, and getClientSecret
 * decrypts the secret or fetches it from the password manager.
 */
package com.talrero.is.oauth.config;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.wm.app.b2b.server.Server;
import com.wm.util.CipherUtil;
import com.wm.util.Config;
import com.wm.util.text.Strings;

import java.util.AbstractMap;

/**
 * A registered OAuth client, persisted in IS_OAUTH_CLIENTS with its redirect URIs in
 * IS_OAUTH_CLIENT_REDIR and its scopes in IS_OAUTH_CLIENT_SCOPE. Column order matches the bind
 * indexes of DBOAuthPersistor.
 */
public class ClientRegistration extends ConfigBase
{
   private static final long serialVersionUID = 1L;

   public static final String CLIENT_REG_TABLE = "IS_OAUTH_CLIENTS";
   public static String[] CLIENT_REG_COLUMNS = { "CLIENT_ID", "APPL_NAME", "APPL_VERSION", "CLIENT_TYPE",
      "TOKEN_LIFETIME", "TOKEN_REFRESH_LIMIT", "CLIENT_SECRET", "ENABLED", "NOTES", "APPROVAL_PAGE_TITLE",
      "APPROVAL_PAGE_HEADING", "APPROVAL_PAGE_LOGO", "APPROVAL_PAGE_FOOTER", "APPROVAL_PAGE_FILENAME",
      "ALLOWED_GRANTS", "REQUIRE_PKCE" };
   public static String[] CLIENT_SECRET_COLUMN = { "CLIENT_ID", "CLIENT_SECRET" };

   public static final String CLIENT_REDIR_TABLE = "IS_OAUTH_CLIENT_REDIR";
   public static String[] CLIENT_REDIR_COLUMNS = { "CLIENT_ID", "REDIRECT_URI" };

   public static final String CLIENT_SCOPE_TABLE = "IS_OAUTH_CLIENT_SCOPE";
   public static String[] CLIENT_SCOPE_COLUMNS = { "CLIENT_ID", "SCOPE_NAME" };

   public static final String TYPE_CONFIDENTIAL = "confidential";
   public static final String TYPE_PUBLIC = "public";

   private String client_id;
   private String name;
   private String version;
   /**
    * Stays confidential when setMap receives an empty or missing type.
    */
   private String type = TYPE_CONFIDENTIAL;
   /** Seconds; -1 takes the server's default lifetime, 0 never expires. */
   private int token_lifetime = -1;
   /** Refreshes allowed; 0 issues no refresh token, -1 refreshes without limit. */
   private int token_refresh_limit = 0;
   private String client_secret;
   private boolean enabled = true;
   private String notes;
   private String approvalPageTitle;
   private String approvalPageHeading;
   private String approvalPageLogoFilename;
   private String approvalPageFooter;
   private String approvalPageFilename;
   /**
    * A new client may use the authorization code and implicit grants (bitmask 3); setMap keeps
    * this value when the map has no allowed_grants, or has one that is neither a String nor a
    * String[].
    */
   private AllowedGrants allowedGrants = new AllowedGrants(AllowedGrants.AUTHORIZATION_CODE | AllowedGrants.IMPLICIT);
   /** 1 requires PKCE of this public client, 0 does not, -1 follows watt.server.oauth.requirePKCE. */
   private int requirePKCE = -1;
   private String[] redirectURIs;
   private String[] scopes;

   public ClientRegistration()
   {
      super();
   }

   public ClientRegistration(AbstractMap<String, Object> map)
   {
      // Calls setMap after the field initializers have run, so the defaults above hold for keys
      // the map lacks; with ConfigBase(map), the initializers would instead overwrite type,
      // enabled and allowedGrants after setMap had set them.
      setMap(map);
   }

   public String getClientId() { return this.client_id; }
   public void setClientId(String clientId) { this.client_id = clientId; }
   public String getName() { return this.name; }
   public void setName(String name) { this.name = name; }
   public String getVersion() { return this.version; }
   public void setVersion(String version) { this.version = version; }
   public String getType() { return this.type; }
   public void setType(String type) { this.type = type; }

   /** 0 confidential, 1 public. */
   public int getTypeAsInt()
   {
      // Any type other than "public", including null or a misspelt value, maps to 0.
      return TYPE_PUBLIC.equals(this.type) ? 1 : 0;
   }

   public void setTypeFromInt(int type)
   {
      this.type = (type == 1) ? TYPE_PUBLIC : TYPE_CONFIDENTIAL;
   }

   public int getTokenLifetime() { return this.token_lifetime; }
   public void setTokenLifetime(int tokenLifetime) { this.token_lifetime = tokenLifetime; }

   /** The client's own lifetime, or the server's default when the client sets none. */
   public int getEffectiveTokenLifetime()
   {
      // Any negative lifetime, not only -1, takes the server default; 0 is returned as it is.
      return (this.token_lifetime < 0) ? OAuthUtil.getGlobalAccessTokenLifetime() : this.token_lifetime;
   }

   public int getTokenRefreshLimit() { return this.token_refresh_limit; }
   public void setTokenRefreshLimit(int limit) { this.token_refresh_limit = limit; }

   /** The plain secret. */
   public String getClientSecret()
   {
      return getClientSecret(true);
   }

   /**
    * The secret as stored (encrypted) or, with decrypt set, in plain text. A secret left in the
    * password manager by an older release is read from there.
    */
   public String getClientSecret(boolean decrypt)
   {
      String secret = this.client_secret;
      if (!decrypt || secret == null)
         return secret;
      try
      {
         // The prefix check comes before decryption, so such a value is never passed to
         // CipherUtil, and the lookup uses the client id, not the stored string.
         if (secret.startsWith("oauth.client."))
            return ConfigStore.getSecretFromPassMan(this.client_id);
         // A value that CipherUtil does not recognise as encrypted is returned unchanged as plain
         // text.
         if (CipherUtil.isEncrypted(secret))
            return CipherUtil.decrypt(secret);
      }
      catch (Exception e)
      {
         // Any failure in the lookup or in decryption is logged and yields null, which
         // GrantUtil.getValidatedClient treats as a failed secret check.
         Server.logError(e);
         return null;
      }
      return secret;
   }

   public void setClientSecret(String secret) { this.client_secret = secret; }
   public boolean isEnabled() { return this.enabled; }
   public void setEnabled(boolean enabled) { this.enabled = enabled; }
   public int getEnabledAsInt() { return this.enabled ? 1 : 0; }
   /**
    * Any nonzero value counts as enabled.
    */
   public void setEnabledFromInt(int enabled) { this.enabled = (enabled != 0); }
   public String getNotes() { return this.notes; }
   public void setNotes(String notes) { this.notes = notes; }
   public String getApprovalPageTitle() { return this.approvalPageTitle; }
   public void setApprovalPageTitle(String s) { this.approvalPageTitle = s; }
   public String getApprovalPageHeading() { return this.approvalPageHeading; }
   public void setApprovalPageHeading(String s) { this.approvalPageHeading = s; }
   public String getApprovalPageLogoFilename() { return this.approvalPageLogoFilename; }
   public void setApprovalPageLogoFilename(String s) { this.approvalPageLogoFilename = s; }
   public String getApprovalPageFooter() { return this.approvalPageFooter; }
   public void setApprovalPageFooter(String s) { this.approvalPageFooter = s; }
   public String getApprovalPageFilename() { return this.approvalPageFilename; }
   public void setApprovalPageFilename(String s) { this.approvalPageFilename = s; }
   public AllowedGrants getAllowedGrants() { return this.allowedGrants; }
   public void setAllowedGrants(AllowedGrants grants) { this.allowedGrants = grants; }
   public int getRequirePKCE() { return this.requirePKCE; }
   public void setRequirePKCE(int requirePKCE) { this.requirePKCE = requirePKCE; }

   public boolean isPkceRequired()
   {
      // Any negative value, not only -1, defers to watt.server.oauth.requirePKCE; any value other
      // than 1 at or above zero counts as not required.
      if (this.requirePKCE < 0)
         return Config.getBooleanProperty(false, "watt.server.oauth.requirePKCE");
      return this.requirePKCE == 1;
   }

   public String[] getRedirectURIs() { return this.redirectURIs; }
   public void setRedirectURIs(String[] uris) { this.redirectURIs = uris; }
   public String[] getScopes() { return this.scopes; }
   public void setScopes(String[] scopes) { this.scopes = scopes; }

   public boolean isScopeAllowed(String scope)
   {
      // A null scope or an empty registration allows nothing, and matching is exact and
      // case-sensitive.
      if (this.scopes != null && scope != null)
      {
         for (String s : this.scopes)
         {
            if (scope.equals(s))
               return true;
         }
      }
      return false;
   }

   @Override
   public void setMap(AbstractMap<String, Object> map)
   {
      if (map == null)
         return;
      setClientId((String) map.get("client_id"));
      setName((String) map.get(ConfigStore.CLIENT_NAME));
      setVersion((String) map.get(ConfigStore.CLIENT_VERSION));
      String type = (String) map.get("type");
      if (!Strings.isEmpty(type))
         setType(type);
      // Missing or blank values become -1 (server default lifetime) and 0 (no refresh token); text
      // that is not a number makes toInt throw NumberFormatException.
      setTokenLifetime(toInt(map.get("token_lifetime"), -1));
      setTokenRefreshLimit(toInt(map.get("token_refresh_limit"), 0));
      setClientSecret((String) map.get("client_secret"));
      Object enabled = map.get("enabled");
      // Parsed from its text, so only "true" in any case enables the client; a missing key keeps
      // the current value, which is true for a new object.
      if (enabled != null)
         setEnabled(Boolean.valueOf(enabled.toString()));
      setNotes((String) map.get("notes"));
      setApprovalPageTitle((String) map.get("approvalpg_title"));
      setApprovalPageHeading((String) map.get("approvalpg_heading"));
      setApprovalPageLogoFilename((String) map.get("approvalpg_logo_filename"));
      setApprovalPageFooter((String) map.get("approvalpg_footer"));
      setApprovalPageFilename((String) map.get("approvalpg_filename"));
      Object grants = map.get("allowed_grants");
      // Grants arrive either as an array of names or as one string split on spaces and commas; for
      // example, "implicit, password" gives bitmask 10.
      if (grants instanceof String[])
         setAllowedGrants(new AllowedGrants((String[]) grants));
      else if (grants instanceof String)
         setAllowedGrants(new AllowedGrants(((String) grants).split("[ ,]+")));
      // Accepts "true" and "false" as 1 and 0 through toInt; a missing value means -1, which
      // follows the server setting.
      setRequirePKCE(toInt(map.get("pkce_required"), -1));
      setRedirectURIs(toArray(map.get("redirect_uris")));
      setScopes(toArray(map.get("scopes")));
   }

   /**
    * Turns a map value into an int. Null or blank gives the default, a Number gives its intValue
    * (truncated), exactly "true" or "false" gives 1 or 0, and any other text goes through
    * Integer.parseInt after trimming, so " 3600 " gives 3600 and "abc" throws.
    */
   private static int toInt(Object value, int deflt)
   {
      if (value == null || value.toString().trim().length() == 0)
         return deflt;
      if (value instanceof Number)
         return ((Number) value).intValue();
      if ("true".equals(value))
         return 1;
      if ("false".equals(value))
         return 0;
      return Integer.parseInt(value.toString().trim());
   }

   private static String[] toArray(Object value)
   {
      if (value instanceof String)
         return Strings.isEmpty((String) value) ? null : ((String) value).trim().split("\\s+");
      // Null passes through; any other type that is not a String[] throws ClassCastException.
      return (String[]) value;
   }

   @Override
   public void getAsMap(AbstractMap<String, Object> map)
   {
      if (map == null)
         return;
      map.put("client_id", getClientId());
      map.put(ConfigStore.CLIENT_NAME, getName());
      map.put(ConfigStore.CLIENT_VERSION, getVersion());
      map.put("type", getType());
      // Numbers go out as strings, which toInt parses back. The secret is never written, so a map
      // taken from here and passed to setMap leaves client_secret null.
      map.put("token_lifetime", Integer.toString(getTokenLifetime()));
      map.put("token_refresh_limit", Integer.toString(getTokenRefreshLimit()));
      map.put("enabled", Boolean.toString(isEnabled()));
      map.put("notes", getNotes());
      map.put("approvalpg_title", getApprovalPageTitle());
      map.put("approvalpg_heading", getApprovalPageHeading());
      map.put("approvalpg_logo_filename", getApprovalPageLogoFilename());
      map.put("approvalpg_footer", getApprovalPageFooter());
      map.put("approvalpg_filename", getApprovalPageFilename());
      // Grants go out as names, the form the String[] constructor reads back; this throws if
      // setAllowedGrants was given null.
      map.put("allowed_grants", getAllowedGrants().getNames());
      map.put("pkce_required", Integer.toString(getRequirePKCE()));
      map.put("redirect_uris", getRedirectURIs());
      map.put("scopes", getScopes());
   }
}
