package com.talrero.is.oauth.config;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

/**
 * Static wrapper over the outbound password manager. Every handle is the admin prefix, then
 * ".ExternalAuthorizationServer.", then the alias.
 */
public class PassmanHelper
{
   /**
    * Captured once, when the class loads. If it is null, every method except createHandle throws
    * IllegalStateException.
    */
   private static PasswordManager _pwMgr = OutboundPasswordManager.getPasswordManager();

   static String HANDLE_INFIX = ".ExternalAuthorizationServer.";

   /**
    * Save a password using the IS outbound password manager.
    *
    * @param inAlias  alias to be used to identify the password.
    * @param inPw     the password to store.
    * @throws PasswordManagerException
    */
   public static void savePassword(String inAlias, String inPw)
      throws PasswordManagerException
   {
      if ((null == inPw) || (null == inAlias) )
      {
         throw new IllegalArgumentException("inAlias and inPw are required");
      }

      if (null == _pwMgr)
      {
         throw new IllegalStateException("No OutboundPasswordManager!");
      }

      // Save/replace pw
      WmSecureString secPw = new WmSecureString(inPw);
      String handle = createHandle(inAlias);
      _pwMgr.storePassword(handle, secPw);
   }

   /**
    *
    * @param inAlias  alias to be used to identify the password.
    * @return the password stored for the alias
    * @throws PasswordManagerException
    */
   public static String getPassword(String inAlias)
      throws PasswordManagerException
   {
      if (null == inAlias)
      {
         throw new IllegalArgumentException("inAlias is required");
      }

      if (null == _pwMgr)
      {
         throw new IllegalStateException("No OutboundPasswordManager!");
      }

      String pw = null;

      // Retrieve pw
      String handle = createHandle(inAlias);
      // Returns null when nothing is stored under the handle.
      WmSecureString secPw = _pwMgr.retrievePassword(handle);
      if( secPw != null )
      {
         pw = secPw.toString();
      }
      return pw;
   }

   /**
    *
    * @param inAlias  alias used to identify the password.
    * @return Returns true if the operation succeeded; false otherwise.
    * @throws PasswordManagerException
    */
   public static boolean removePassword(String inAlias)
      throws PasswordManagerException
   {
      if ( null == _pwMgr )
      {
         throw new IllegalStateException("No OutboundPasswordManager!");
      }
      // Unlike savePassword and getPassword, a null alias is not rejected here. It produces a
      // handle ending in "null".
      String handle = createHandle(inAlias);
      return _pwMgr.removePassword(handle);
   }

   public static boolean isHandle(String str)
   {
      if (null == _pwMgr)
      {
         throw new IllegalStateException("No OutboundPasswordManager!");
      }
      boolean handle = false;
      if (null != str)
      {
         // True only for handles built by createHandle, meaning those under this class's infix.
         handle = str.startsWith(_pwMgr.adminHandlePrefix() + HANDLE_INFIX);
      }
      return handle;
   }

   private static String createHandle(String inAlias)
   {
      StringBuilder handle = new StringBuilder();
      handle.append(_pwMgr.adminHandlePrefix());
      handle.append(HANDLE_INFIX);
      handle.append(inAlias);
      return handle.toString();
   }
}
