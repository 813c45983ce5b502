/*
 * Holds one access token's id, the id of its base token, its creation time and its expiry, and
 * copies these to and from field-name maps through the ConfigBase contract. setMap accepts the id
 * under either "access_token_id" or "access_token". getAsMap masks both ids unless
 * watt.server.oauth.showTokens reads as true, so its output cannot always be fed back into setMap.
 * isExpired compares the expiry with the current clock.
 */
package com.talrero.is.oauth.config;

import com.wm.util.Config;

import java.util.AbstractMap;

/**
 * An access token persisted in table IS_OAUTH_ACCESSTOKEN, linked to its base token. Its column
 * order matches ACCESSTOKEN_COLUMNS.
 */
public class AccessToken extends ConfigBase
{
   private static final long serialVersionUID = 1L;

   public static final String ACCESSTOKEN_TABLE = "IS_OAUTH_ACCESSTOKEN";
   public static String[] ACCESSTOKEN_COLUMNS = { "ACCESSTOKEN_ID", "TOKEN_ID", "CREATED_TIME", "EXPIRE_TIME" };

   private String access_token_id;
   private String token_id;
   private long created_time;
   /** Milliseconds since the epoch; -1 never expires. */
   private long expire_time = -1;
   private Token baseToken;
   /** Set when a refresh has issued the token that replaces this one. */
   private boolean replaced = false;

   public AccessToken()
   {
      super();
   }

   /**
    * Calls setMap itself instead of super(map): with super(map), the field initializers would run
    * after setMap and reset an expire_time read from the map back to -1.
    */
   public AccessToken(AbstractMap<String, Object> map)
   {
      setMap(map);
   }

   public String getAccessTokenId() { return this.access_token_id; }
   public void setAccessTokenId(String accessTokenId) { this.access_token_id = accessTokenId; }
   public String getTokenId() { return this.token_id; }
   public void setTokenId(String tokenId) { this.token_id = tokenId; }
   public long getCreatedTime() { return this.created_time; }
   public void setCreatedTime(long createdTime) { this.created_time = createdTime; }
   public long getExpireTime() { return this.expire_time; }
   public void setExpireTime(long expireTime) { this.expire_time = expireTime; }
   public Token getBaseToken() { return this.baseToken; }
   public void setBaseToken(Token baseToken) { this.baseToken = baseToken; }
   public boolean isReplaced() { return this.replaced; }
   public void setReplaced(boolean replaced) { this.replaced = replaced; }

   public boolean isExpired()
   {
      // The comparison is strict, so a token whose expiry equals the current millisecond still
      // counts as valid, and -1 is never expired.
      return this.expire_time != -1 && this.expire_time < System.currentTimeMillis();
   }

   @Override
   public void setMap(AbstractMap<String, Object> map)
   {
      if (map == null)
         return;
      String accessTokenId = (String) map.get("access_token_id");
      if (accessTokenId == null)
         accessTokenId = (String) map.get("access_token");
      setAccessTokenId(accessTokenId);
      setTokenId((String) map.get("token_id"));
      Object created = map.get("created_time");
      // The casts need Long values; an Integer stored under these keys throws ClassCastException.
      if (created != null)
         setCreatedTime((Long) created);
      Object expire = map.get("expire_time");
      if (expire != null)
         setExpireTime((Long) expire);
   }

   @Override
   public void getAsMap(AbstractMap<String, Object> map)
   {
      if (map == null)
         return;
      // Only a value that Boolean.valueOf reads as true, in any case, shows the real ids; every
      // other value writes the mask instead.
      boolean showSecure = Boolean.valueOf(Config.getProperty("false", "watt.server.oauth.showTokens"));
      map.put("access_token_id", showSecure ? getAccessTokenId() : "********");
      map.put("token_id", showSecure ? getTokenId() : "********");
      map.put("created_time", getCreatedTime());
      map.put("expire_time", getExpireTime());
   }
}
