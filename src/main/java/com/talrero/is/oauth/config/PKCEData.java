package com.talrero.is.oauth.config;

import com.wm.app.b2b.server.InvokeState;

import java.net.InetAddress;
import java.util.AbstractMap;

/**
 * Holds the PKCE code challenge and method for a single authorization request.
 */
public class PKCEData extends ConfigBase
{
   private static final long serialVersionUID = 7553419356207050017L;

   String code_challenge;
   String code_challenge_method;

   public PKCEData()
   {
      super();
   }

   public PKCEData(AbstractMap<String, Object> map)
   {
      super(map);
   }

   /**
    * Unlike the other constructors, this one does not call super with a map.
    */
   public PKCEData(String code_challenge, String code_challenge_method)
   {
      this.code_challenge = code_challenge;
      this.code_challenge_method = code_challenge_method;
   }

   public String getCodeChallenge()
   {
      return this.code_challenge;
   }

   public String getCodeChallengeMethod()
   {
      return this.code_challenge_method;
   }

   @Override
   public void setMap(AbstractMap<String, Object> map)
   {
      this.code_challenge = (String)map.get("code_challenge");
      this.code_challenge_method = (String)map.get("code_challenge_method");
   }

   @Override
   public void getAsMap(AbstractMap<String, Object> map)
   {
      if (map == null)
      {
         return;
      }
      map.put("code_challenge", this.code_challenge);
      map.put("code_challenge_method", this.code_challenge_method);
   }

   //Used to create a key to use when storing the PKCE Challenge and when retrieving the PKCE Challenge on code exchange.
   public static String makePKCEKey(String client_id)
   {
      //Even if they obtain the code from sniffing, combining client id with client ip reduces
      //the risk that they will be able to exchange the code for an access token
      InetAddress remoteAddr = InvokeState.getCurrentSocket().getInetAddress();
      return client_id + remoteAddr.getHostAddress();
   }

}
