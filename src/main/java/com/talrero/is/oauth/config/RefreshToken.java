/*
 * Holds one refresh token record: its id, the id of the token it belongs to, how many refreshes
 * are left, and when it was created and last refreshed. setMap fills the fields from a map and
 * derives a cache expiry from the map's expire_time. getAsMap writes the fields back, masking both
 * ids unless the showTokens property is on.
 */
package com.talrero.is.oauth.config;

import com.talrero.is.oauth.ConfigStore;
import com.wm.util.Config;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;

public class RefreshToken extends ConfigBase
{
   private static final long serialVersionUID = 1L;

   public static final String REFRESHTOKEN_TABLE = "IS_OAUTH_REFRESHTOKEN";
   /**
    * Table and column names, listed in the same order as the fields below.
    */
   public static String[] REFRESHTOKEN_COLUMNS = { "REFRESHTOKEN_ID", "TOKEN_ID", "REMAINING_REFRESHES", "CREATED_TIME",
      "LAST_REFRESHED_TIME" };

   private String refresh_token_id;
   private String token_id;
   private int remaining_refreshes;
   private long created_time;
   private long last_refreshed_time;

   /**
    * Stays -1 unless setMap gets a non-negative TTL from ConfigStore.
    */
   private int cacheExpireTime = -1;

   public RefreshToken()
   {
      super();
   }

   public RefreshToken(AbstractMap<String, Object> map)
   {
      // Fills the fields through setMap; a null map leaves all defaults.
      setMap(map);
   }

   public void setRefreshTokenId(String refreshTokenId)
   {
      this.refresh_token_id = refreshTokenId;
   }

   public String getRefreshTokenId()
   {
      return this.refresh_token_id;
   }

   public String getTokenId()
   {
      return this.token_id;
   }

   public void setTokenId(String tokenId)
   {
      this.token_id = tokenId;
   }

   public void setRemainingRefreshes(int remainingRefreshes)
   {
      this.remaining_refreshes = remainingRefreshes;
   }

   public int getRemainingRefreshes()
   {
      return this.remaining_refreshes;
   }

   public long getCreatedTime()
   {
      return this.created_time;
   }

   public void setCreatedTime(long createdTime)
   {
      this.created_time = createdTime;
   }

   public void setLastRefreshedTime(long lastRefreshedTime)
   {
      this.last_refreshed_time = lastRefreshedTime;
   }

   public long getLastRefreshedTime()
   {
      return this.last_refreshed_time;
   }

   public int getCacheExpireTime()
   {
      return this.cacheExpireTime;
   }

   public void setCacheExpireTime(int cacheExpireTime)
   {
      this.cacheExpireTime = cacheExpireTime;
   }

   @Override
   public void setMap(AbstractMap<String, Object> map)
   {
      if (map == null)
      {
         return;
      }
      // Accepts either field name; refresh_token_id wins when both are present.
      String refreshTokenId = (String)map.get("refresh_token_id");
      if (refreshTokenId == null) // try the default field name
      {
         refreshTokenId = (String)map.get("refresh_token");
      }
      setRefreshTokenId(refreshTokenId);
      setTokenId((String)map.get("token_id"));
      // These casts unbox, so a missing remaining_refreshes or created_time throws
      // NullPointerException; last_refreshed_time is optional and stays 0 when absent.
      setRemainingRefreshes((Integer)map.get("remaining_refreshes"));
      setCreatedTime((Long)map.get("created_time"));
      Object lastRefresh = map.get("last_refreshed_time");
      if (lastRefresh != null)
      {
         setLastRefreshedTime((Long)lastRefresh);
      }
      //If the underlying token is in cache it must expire at the same time
      int accessTokTTL = ConfigStore.getInstance().getAccessTokenTTL((Long)map.get("expire_time"));
      // A negative TTL from ConfigStore leaves the cache expiry at -1.
      if (accessTokTTL >= 0)
      {
         setCacheExpireTime(accessTokTTL);
      }
   }

   @Override
   public void getAsMap(AbstractMap<String, Object> map)
   {
      if (map == null)
      {
         return;
      }
      // Boolean.valueOf is true only for the text "true" in any case, so any other property value
      // masks the ids.
      boolean showSecure = Boolean.valueOf(Config.getProperty("false", "watt.server.oauth.showTokens"));

      if (showSecure)
      {
         map.put("refresh_token_id", getRefreshTokenId());
         map.put("token_id", getTokenId());
         map.put("remaining_refreshes", getRemainingRefreshes());
         map.put("created_time", getCreatedTime());
         map.put("last_refreshed_time", getLastRefreshedTime());
      }
      else
      {
         // Both ids become eight asterisks; counts and times are written in either branch.
         map.put("token_id", "********");
         map.put("refresh_token_id", "********");
         map.put("remaining_refreshes", getRemainingRefreshes());
         map.put("created_time", getCreatedTime());
         map.put("last_refreshed_time", getLastRefreshedTime());
      }
   }

   @Override
   public String toString()
   {
      // Times are epoch milliseconds shown in the JVM's default time zone; a last-refreshed time
      // of 0 prints as the epoch start in that zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

      StringBuffer sb = new StringBuffer();
      sb.append("{value=");
      sb.append(getRefreshTokenId());
      sb.append(", created=");
      sb.append(sdf.format(new Date(getCreatedTime())));
      sb.append(", lastRefreshed=");
      sb.append(sdf.format(new Date(getLastRefreshedTime())));
      sb.append(", refreshesRemaining=");
      sb.append(getRemainingRefreshes());
      sb.append('}');

      return sb.toString();
   }
}
