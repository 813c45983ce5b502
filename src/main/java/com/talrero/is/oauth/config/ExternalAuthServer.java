/*
 * Keeps the list of external authorization servers in memory, loaded from JSON files in the oauth
 * folder under the server's security directory. Adding or replacing an entry writes that server's
 * file, and removing one deletes it. init must run first, since it creates the file store and the
 * static list that every other static method reads. On load, a client secret that is not all
 * asterisks is moved to the password manager and masked in its file. Each instance wraps one
 * server's settings map and can download that server's JWKS set, caching each key's JSON in a map
 * that all instances share and that getPublicKeyForKid reads.
 */
package com.talrero.is.oauth.config;

import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oidc.IdProviderCommunicator;
import com.talrero.is.util.ConfigFiles;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.JSONCoder;
import com.wm.util.text.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalAuthServer implements IDataCodable
{
   /**
    * Matches any text holding at least one character other than an asterisk: "abc" and "**a"
    * match, while "******" and the empty string do not, so an already masked secret is left alone.
    */
   public static final String NON_ASTERISK_REGEX = ".*[^\\*].*";
   /**
    * Settings of this one server, read and written under the key names below.
    */
   private IDataMap data;

   private static final String AUTHSERVERNM = "name";
   private static final String INTROENDPOINT = "introspection_endpoint";
   private static final String CLIENTID = "client_id";
   private static final String CLIENTSECRET = "client_secret";
   private static final String USERNM = "user";
   private static final String KEYSTORE = "keystoreAlias";
   private static final String TRUSTSTORE = "truststoreAlias";
   private static final String KEY = "keyAlias";
   private static final String DEFAULTSCOPE = "defaultScope";
   private static final String JWKS_URI = "jwks_uri";
   private static final String AUDIENCE = "audience";
   private static final String ISSUER = "issuer";

   /**
    * Static state filled by init; authServerList keeps load order, and new servers are appended at
    * its end.
    */
   private static List<ExternalAuthServer> authServerList;
   private static ConfigFiles store;
   /**
    * JWKS keys of every instance together, keyed by a server's JWKS URI, "---" and the key id, so
    * servers with different URIs do not clash.
    */
   private static HashMap<String, String> jwKeySet = new HashMap<String, String>();

   private static ResourceBundle getBundle()
   {
      // Error texts come from the OAuth error bundle in the locale of the current invocation,
      // looked up again on each call.
      return BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle", InvokeState.getCurrentLocale());
   }

   public static void init()
   {
      File dir = new File(Server.getResources().getSecurityDir(), "oauth");
      store = new ConfigFiles(dir, new JSONCoder(), ".json");
      // The store must exist before buildList reads it, and the list must exist before
      // handleClientSecretUpdates, whose save goes through setAuthorizationServer.
      authServerList = buildList();
      handleClientSecretUpdates(authServerList);
   }

   private static List<ExternalAuthServer> buildList()
   {
      List<IData> idataList = new ArrayList<IData>();
      List<ExternalAuthServer> asList = new ArrayList<ExternalAuthServer>();
      // readAll fills idataList, and each entry is wrapped in its own instance below.
      store.readAll(idataList);

      for (IData idata:idataList )
      {
         ExternalAuthServer as = new ExternalAuthServer();
         as.setIData(idata);
         asList.add(as);
      }
      return asList;
   }

   /**
    * Allow us to set client secret in the authorization server file on start-up.
    * A plain-text secret is moved to the password manager and masked in the file.
    */
   private static void handleClientSecretUpdates(List<ExternalAuthServer> list)
   {
      Pattern pattern = Pattern.compile(NON_ASTERISK_REGEX);
      for (ExternalAuthServer as : list)
      {
         if (as.getClientSecret() != null)
         {
            Matcher matcher = pattern.matcher(as.getClientSecret());
            // Only a secret with some non-asterisk character is treated as plain text; a masked
            // one such as "******" is skipped.
            if (matcher.matches())
            {
               // Same alias that getUnencryptedClientSecret reads back, e.g. server A gives
               // "A.ClientSecret".
               String pwAlias = as.getAuthServerName() + ".ClientSecret";
               try
               {
                  PassmanHelper.savePassword(pwAlias, as.getClientSecret());
                  as.setClientSecret("******");
                  // The name is already listed, so setAuthorizationServer takes its replace
                  // branch; ArrayList.set is not a structural change, so the loop over this same
                  // list keeps going, and the file is rewritten with the masked value.
                  ExternalAuthServer.setAuthorizationServer(as);
               }
               catch (Exception e)
               {
                  // A failure from the password manager or the file write is logged with the
                  // server's file name, and the loop goes on with the next server.
                  String msg = BundleUtil.getString(getBundle(), "ISS.0010.8054", as.getAuthServerName() + ".json");
                  Server.logError(e, msg);
               }
            }
         }
      }
   }

   /**
    * Returns a new List with references to the same objects.
    *
    * @return The current list of all ExternalAuthServer instances
    */
   public static List<ExternalAuthServer> getList()
   {
      List<ExternalAuthServer> list = new ArrayList<ExternalAuthServer>();
      // Only the list is new: callers can add or remove without touching the registry, but the
      // elements are the shared instances.
      list.addAll(authServerList);
      return list;
   }

   /**
    * Returns an array with references to the same objects.
    *
    * @return The current list of all ExternalAuthServer instances
    */
   public static ExternalAuthServer[] getArray()
   {
      int size = authServerList.size();
      ExternalAuthServer[] array = new ExternalAuthServer[size];
      // The array is sized to the list, so toArray fills and returns that same array.
      return authServerList.toArray(array);
   }

   public static boolean exists(String name)
   {
      // Linear search by exact, case-sensitive name.
      for (ExternalAuthServer as : authServerList)
      {
         if (as.getAuthServerName().equals(name))
         {
            return true;
         }
      }
      return false;
   }

   /**
    *
    * @param name The authorization server name
    * @return The ExternalAuthServer with the given name
    */
   public static ExternalAuthServer getAuthorizationServer(String name)
   {
      ExternalAuthServer authServer = null;

      // The first entry with an equal name wins; null when none matches.
      for (ExternalAuthServer as : authServerList)
      {
         if (as.getAuthServerName().equals(name))
         {
            authServer = as;
            break;
         }
      }
      return authServer;
   }

   /**
    *
    * @param authServer The authorization server to add or replace
    * @return The previous instance of ExternalAuthServer replaced
    * @throws IOException if the configuration file cannot be written
    */
   public static ExternalAuthServer setAuthorizationServer(ExternalAuthServer authServer)
      throws IOException
   {
      ExternalAuthServer existingAuthServer = null;
      String name = authServer.getAuthServerName();
      int index = 0;

      // index counts entries passed before the match, so when existingAuthServer is set it holds
      // the match's position.
      for (ExternalAuthServer as : authServerList)
      {
         if (as.getAuthServerName().equals(name))
         {
            existingAuthServer = as;
            break;
         }
         index++;
      }

      // A new name is appended; an existing one is replaced at its position, keeping the list
      // order.
      if (existingAuthServer == null)
      {
         authServerList.add(authServer);
      }
      else
      {
         authServerList.set(index, authServer);
      }

      // The file is written after the list changes, so if write throws, the in-memory list already
      // holds the new entry.
      store.write(authServer.getAuthServerName(), authServer.getIData());

      return existingAuthServer;
   }

   /**
    *
    * @param name The authorization server name
    * @return The removed ExternalAuthServer, or null if none had the given name
    * @throws IOException if the configuration file cannot be deleted
    */
   public static ExternalAuthServer removeAuthorizationServer(String name)
      throws IOException
   {
      // The server named by this system property cannot be removed; trying throws
      // IllegalArgumentException before anything changes.
      String currentAuthServer = System.getProperty("watt.server.oauth.authServer.alias");

      if (name.equals(currentAuthServer))
      {
         String msg = BundleUtil.getString(getBundle(), "ISS.0010.8056", name);
         throw new IllegalArgumentException(msg);
      }

      ExternalAuthServer authServer = null;
      int index = 0;

      for (ExternalAuthServer as : authServerList)
      {
         if (as.getAuthServerName().equals(name))
         {
            // Removing shifts later entries, so the loop must stop at once; continuing the
            // for-each after remove would throw ConcurrentModificationException.
            authServer = authServerList.remove(index);
            store.deleteFile(name);
            break;
         }
         index++;
      }

      return authServer;
   }

   /**
    * Obtain a public key corresponding to the given key id from the JWKS endpoint.
    * @param kid - Key Id
    * @return Public Key
    * @throws Exception
    */
   public String getPublicKeyForKid(String kid)
      throws Exception
   {
      JournalLogger.log(9999, 10, 4, "Get public key for Key Id.");
      // The lookup key is the JWKS URI, "---" and the kid, e.g. URI U and kid k1 give "U---k1".
      String mapKey = getPrefix() + kid;
      String jwk = jwKeySet.get(mapKey);

      if (jwk == null)
      {
         if (!OAuthUtil.jwksDownloadSchedulerStarted) // no download scheduled yet, trigger a one-time JWKS download
         {
            JournalLogger.log(9999, 10, 4, "Download public keys from the JWKS endpoint.");
            OAuthUtil.startOneTimeScheduler(this);
         }

         // The map is read again after the download was started; if the key is still missing, or a
         // scheduler was already running, the exception names the kid, URI and server.
         jwk = jwKeySet.get(mapKey);
         if (jwk == null)
         {
            String errMessage = BundleUtil.getString(getBundle(), "ISS.0010.9033",new String[] { kid, getJwksUri(), getAuthServerName() });
            throw new Exception(errMessage);
         }
      }
      JournalLogger.log(9999, 10, 4, "Public key found for Key Id.");
      return jwk;
   }

   /**
    * Make appropriate connection to the JWKS Set endpoint and download keyset.
    */
   public void loadJWKSet()
      throws Exception
   {
      JournalLogger.log(9999, 10, 4, "Downloading JWK Set.");
      String jwksUri = getJwksUri();

      // An empty URI fails before any HTTP call is made.
      if (Strings.isEmpty(jwksUri))
      {
         String errMessage = BundleUtil.getString(getBundle(), "ISS.0010.9034", new String[] { jwksUri, getAuthServerName() });
         throw new Exception(errMessage);
      }

      // Steps run in order: fetch, check status and content type, then parse the JSON body and
      // take its keys array.
      IData response = getJWKSetFromUri(jwksUri);
      validateJWKSResponse(response);
      IData jwKeys = OAuthUtil.getJSONResponseContent(response);
      IDataMap jwKeysMap = new IDataMap(jwKeys);
      IData[] keys = jwKeysMap.getAsIDataArray("keys");

      // A missing or empty keys array empties the shared map for every server before throwing.
      if (keys == null || keys.length == 0)
      {
         jwKeySet.clear(); // clear the existing keys
         String errMessage = BundleUtil.getString(getBundle(), "ISS.0010.9035", new String[] { jwksUri, getAuthServerName() });
         throw new Exception(errMessage);
      }

      // On success the shared map is replaced as a whole by the map built from this download.
      jwKeySet = createKeysMap(keys);
      JournalLogger.log(9999, 10, 4, "Downloading JWK Set is completed.");
   }

   // Store all the keys in JWKS Set into a Map keyed by the JWKS URI prefix and the key Id.
   public HashMap createKeysMap(IData[] keys)
      throws Exception
   {
      // Each key is stored as its own JSON text, re-encoded from the parsed IData; a repeated kid
      // keeps the last one.
      JSONCoder jcoder = new JSONCoder();
      HashMap<String, String> localMap = new HashMap<String, String>();

      for (IData key : keys)
      {
         IDataMap keyMap = new IDataMap(key);
         String kid = keyMap.getAsNonEmptyString("kid");
         String jwk = new String(jcoder.encodeToBytes(Values.use(key)));
         String mapKey = getPrefix() + kid;
         localMap.put(mapKey, jwk);
      }

      return localMap;
   }

   // Execute pub.client:http service to obtain JWKS Set from the Authorization Server.
   public IData getJWKSetFromUri(String jwksUri)
      throws Exception
   {
      // GET request for pub.client:http asking for JSON, with the body loaded as bytes.
      IData headers = IDataFactory.create(new Object[][] {
            { "Content-Type", "application/json" },
            { "Accept",       "application/json" } });
      Object[][] inputs = {
         { "url",     jwksUri },
         { "method",  "get" },
         { "headers", headers },
         { "loadAs",  "bytes" } };
      IData request = IDataFactory.create(inputs);
      // The caller's user is saved so it can be put back after the call.
      User originalUser = InvokeState.getCurrentUser();
      InvokeState state = InvokeState.getCurrentState();
      // Creates an InvokeState when this thread has none, so the session and user can be set on
      // it.
      if (state == null)
      {
         InvokeState.setCurrentState(new InvokeState());
      }

      // The call runs as the admin user from IdProviderCommunicator, in a new session context
      // created for that user's name.
      User user = IdProviderCommunicator.getAdminUser();
      Session session = StateManager.createContext(user.getName());
      session.setUser(user);
      InvokeState.setCurrentSession(session);
      InvokeState.setCurrentUser(session.getUser());

      try
      {
         return Service.doInvoke("pub.client", "http", request);
      }
      finally
      {
         // Puts back the caller's user whether the call returned or threw.
         InvokeState.setCurrentUser(originalUser);
      }
   }

   public void validateJWKSResponse(IData response)
      throws Exception
   {
      String contentType;
      IDataMap responseMap = new IDataMap(response);
      String statusStr = (String) responseMap.getNested(new Object[] { "header", "status" });
      // header.status is parsed as an int, so a non-numeric status throws NumberFormatException.
      int status = Integer.parseInt(statusStr);
      // Any status other than 200 fails, with the status and header.statusMessage in the message.
      if (status != 200)
      {
         String reason = (String) responseMap.getNested(new Object[] { "header", "statusMessage" });
         String errMessage = BundleUtil.getString(getBundle(), "ISS.0010.9036",
            new String[] { getJwksUri(), getAuthServerName(), Integer.toString(status), reason });
         throw new Exception(errMessage);
      }

      contentType = IdProviderCommunicator.getContentType(responseMap);
      // A prefix test, so "application/json; charset=utf-8" passes, while a missing type or
      // "text/html" fails.
      if ((contentType == null) || !contentType.startsWith("application/json"))
      {
         String errMessage = BundleUtil.getString(getBundle(), "ISS.0010.9037",
            new String[] { getJwksUri(), getAuthServerName(), contentType });
         throw new Exception(errMessage);
      }
   }

   private String getPrefix()
   {
      // Cached entries are tied to the JWKS URI, not the server name, so two servers with one URI
      // share keys.
      return getJwksUri() + "---";
   }

   public String getAuthServerName()
   {
      return data.getAsNonEmptyString(AUTHSERVERNM);
   }

   public void setAuthServerName(String authServerName)
   {
      this.data.put(AUTHSERVERNM, authServerName);
   }

   public String getUserName()
   {
      return this.data.getAsNonEmptyString(USERNM);
   }

   public void setUserName(String userName)
   {
      this.data.put(USERNM, userName);
   }

   public String getIntrospectionEndpoint()
   {
      return this.data.getAsNonEmptyString(INTROENDPOINT);
   }

   public void setIntrospectionEndpoint(String introspectionEndpoint)
   {
      this.data.put(INTROENDPOINT, introspectionEndpoint);
   }

   public String getClientId()
   {
      return this.data.getAsNonEmptyString(CLIENTID);
   }

   public void setClientId(String client_id)
   {
      this.data.put(CLIENTID, client_id);
   }

   public String getClientSecret()
   {
      return this.data.getAsNonEmptyString(CLIENTSECRET);
   }

   public String getUnencryptedClientSecret()
      throws PasswordManagerException
   {
      // Reads the secret saved under name + ".ClientSecret" by handleClientSecretUpdates; once
      // moved, the file holds only the mask.
      String pwAlias = getAuthServerName() + ".ClientSecret";
      return PassmanHelper.getPassword(pwAlias);
   }

   public void setClientSecret(String client_secret)
   {
      this.data.put(CLIENTSECRET, client_secret);
   }

   public String getKeystoreAlias()
   {
      return this.data.getAsNonEmptyString(KEYSTORE);
   }

   public void setKeystoreAlias(String keystoreAlias)
   {
      this.data.put(KEYSTORE, keystoreAlias);
   }

   public String getKeyAlias()
   {
      return this.data.getAsNonEmptyString(KEY);
   }

   public void setKeyAlias(String keyAlias)
   {
      this.data.put(KEY, keyAlias);
   }

   public String getTruststoreAlias()
   {
      return this.data.getAsNonEmptyString(TRUSTSTORE);
   }

   public void setTruststoreAlias(String truststoreAlias)
   {
      this.data.put(TRUSTSTORE, truststoreAlias);
   }

   public String getDefaultScope()
   {
      return this.data.getAsNonEmptyString(DEFAULTSCOPE);
   }

   public void setDefaultScope(String defaultScope)
   {
      this.data.put(DEFAULTSCOPE, defaultScope);
   }

   public String getJwksUri()
   {
      return this.data.getAsNonEmptyString(JWKS_URI);
   }

   public void setJwksUri(String jwksUri)
   {
      this.data.put(JWKS_URI, jwksUri);
   }

   public String getAudience() {
      return this.data.getAsNonEmptyString(AUDIENCE);
   }

   public void setAudience(String audience) {
      this.data.put(AUDIENCE, audience);
   }

   public String getIssuer() {
      return this.data.getAsNonEmptyString(ISSUER);
   }

   public void setIssuer(String issuer) {
      this.data.put(ISSUER, issuer);
   }


   public void setIData(IData idata)
   {
      // Replaces all settings of this instance with the given IData.
      this.data = new IDataMap(idata);
   }

   @Override
   public com.wm.data.IData getIData()
   {
      try
      {
         // IDataUtil.deepClone declares IOException, which this override cannot throw, so it is
         // rethrown as a RuntimeException keeping the message and the original stack trace.
         return IDataUtil.deepClone(this.data.getIData());
      }
      catch (IOException e)
      {
         RuntimeException re = new RuntimeException(e.getLocalizedMessage());
         re.setStackTrace(e.getStackTrace());
         throw re;
      }
   }
}
