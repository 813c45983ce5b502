/*
 * Sets the contract shared by the OAuth records: setMap fills fields from a field-name map,
 * getAsMap writes them into a caller's map, and a flag marks the record as already stored.
 */
package com.talrero.is.oauth.config;

import java.io.Serializable;
import java.util.AbstractMap;

/**
 * Base of the OAuth records kept in the caches and the database. A record is built from a map of
 * its field names and shows itself as one; the update flag tells that it is already stored.
 */
public abstract class ConfigBase implements Serializable
{
   private static final long serialVersionUID = 1L;

   private boolean update = false;

   public ConfigBase()
   {
   }

   /**
    * Runs the subclass's setMap before the subclass's field initializers, so any initialized field
    * is reset afterwards; subclasses with such fields call setMap themselves.
    */
   public ConfigBase(AbstractMap<String, Object> map)
   {
      setMap(map);
   }

   public boolean isUpdate()
   {
      return this.update;
   }

   public void setUpdate(boolean update)
   {
      this.update = update;
   }

   public abstract void setMap(AbstractMap<String, Object> map);

   public abstract void getAsMap(AbstractMap<String, Object> map);
}
