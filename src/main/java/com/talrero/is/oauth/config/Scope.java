/*
 * Holds one OAuth scope: its name, its value list, a description and URL templates, with
 * conversion to and from a map. The two arrays can also be turned into binary blobs and back. Each
 * array is stored as the binary encoding of an IData holding it under its own key, and the
 * FromBytes setters decode that same layout.
 */
package com.talrero.is.oauth.config;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.AbstractMap;

public class Scope extends ConfigBase
{
   private static final long serialVersionUID = 1L;

   public static final String SCOPE_TABLE = "IS_OAUTH_SCOPE";
   /**
    * Column names, listed in the same order as the fields below.
    */
   public static String[] SCOPE_COLUMNS = { "SCOPE_NAME", "SCOPE_VALUE", "SCOPE_DESCRIPTION", "SCOPE_URL_TEMPLATES" };

   private String name;
   private String[] values;
   private String description;
   private String[] urlTemplates;

   public Scope()
   {
      super();
   }

   public Scope(AbstractMap<String, Object> map)
   {
      // Fills the fields through setMap; a null map leaves all fields null.
      setMap(map);
   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public void setValues(String[] values)
   {
      this.values = values;
   }

   public String[] getValues()
   {
      return this.values;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      // So once this setter runs, getDescription never returns null.
      this.description = (description == null) ? "" : description;
   }

   public String[] getUrlTemplates()
   {
      return this.urlTemplates;
   }

   public void setUrlTemplates(String[] urlTemplates)
   {
      this.urlTemplates = urlTemplates;
   }

   @Override
   public void setMap(AbstractMap<String, Object> map)
   {
      if (map == null)
      {
         return;
      }
      setName((String)map.get("name"));
      // The array entries must hold String[] here; any other array type fails the cast with
      // ClassCastException.
      setValues((String[])map.get("values"));
      setDescription((String)map.get("description"));
      setUrlTemplates((String[])map.get("urlTemplates"));
   }

   @Override
   public void getAsMap(AbstractMap<String, Object> map)
   {
      if (map == null)
      {
         return;
      }
      map.put("name", getName());
      map.put("values", getValues());
      map.put("description", getDescription());
      map.put("urlTemplates", getUrlTemplates());
   }

   public byte[] getValuesAsBytes()
      throws IOException
   {
      // The array is wrapped in an IData under "values", the key setValuesFromBytes reads back.
      IData data = IDataFactory.create(new Object[][] { { "values", getValues() } });
      // encode to binary
      IDataBinCoder coder = new IDataBinCoder();
      return coder.encodeToBytes(data);
   }

   public void setValuesFromBytes(byte[] bytes)
      throws IOException
   {
      IDataBinCoder coder = new IDataBinCoder();
      IDataMap datamap = new IDataMap(coder.decodeFromBytes(bytes));
      setValues(datamap.getAsStringArray("values"));
   }

   public byte[] getUrlTemplatesAsBytes()
      throws IOException
   {
      // The array is wrapped under "urlTemplates", the key setUrlTemplatesFromBytes reads back.
      IData data = IDataFactory.create(new Object[][] { { "urlTemplates", getUrlTemplates() } });
      // encode to binary
      IDataBinCoder coder = new IDataBinCoder();
      return coder.encodeToBytes(data);
   }

   public void setUrlTemplatesFromBytes(byte[] bytes)
      throws IOException
   {
      // Null bytes leave the current templates unchanged.
      if (bytes != null)
      {
         IDataBinCoder coder = new IDataBinCoder();
         IDataMap datamap = new IDataMap(coder.decodeFromBytes(bytes));
         setUrlTemplates(datamap.getAsStringArray("urlTemplates"));
      }
   }
}
