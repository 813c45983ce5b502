/*
 * Stores the grant types a client may use as an int bitmask in which the i-th entry of NAMES owns
 * bit 1 << i, so NAMES and the constants must stay in the same order. The string constructor ORs
 * in the bit of each known name and ignores unknown names; getNames walks the bits back into
 * names.
 */
package com.talrero.is.oauth.config;

import java.io.Serializable;

/**
 * The grant types a client may use, kept as a bitmask in IS_OAUTH_CLIENTS.ALLOWED_GRANTS: bit 1
 * authorization code, 2 implicit, 4 client credentials, 8 resource owner password.
 */
public class AllowedGrants implements Serializable
{
   private static final long serialVersionUID = 1L;

   public static final int AUTHORIZATION_CODE = 1;
   public static final int IMPLICIT = 2;
   public static final int CLIENT_CREDENTIALS = 4;
   public static final int RESOURCE_OWNER_PASSWORD = 8;

   private static final String[] NAMES = { "authorization_code", "implicit", "client_credentials", "password" };

   private int bitmask;

   public AllowedGrants(int bitmask)
   {
      this.bitmask = bitmask;
   }

   /** From grant names as the client registration pages send them. */
   public AllowedGrants(String[] grants)
   {
      if (grants == null)
         return;
      for (String grant : grants)
      {
         for (int i = 0; i < NAMES.length; i++)
         {
            // For example, {"implicit", "password"} sets bits 2 and 8, giving bitmask 10; a
            // duplicated name sets the same bit again.
            if (NAMES[i].equals(grant))
               this.bitmask |= 1 << i;
         }
      }
   }

   public int getBitmask()
   {
      return this.bitmask;
   }

   public boolean isAllowed(int grant)
   {
      // True when any bit of grant is set, so a combined mask passes if even one of its grants is
      // allowed.
      return (this.bitmask & grant) != 0;
   }

   public String[] getNames()
   {
      java.util.List<String> names = new java.util.ArrayList<String>();
      for (int i = 0; i < NAMES.length; i++)
      {
         if ((this.bitmask & (1 << i)) != 0)
            names.add(NAMES[i]);
      }
      return names.toArray(new String[names.size()]);
   }
}
