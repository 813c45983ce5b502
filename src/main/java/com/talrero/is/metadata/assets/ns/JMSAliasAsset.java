/*
 * Turns the JMS connection aliases in the server's runtime JMS configuration into assets.
 * getJMSAliases pulls the alias list out of the configuration data, createAll builds one asset per
 * entry, and create(String) scans the same list for a matching name. Each asset copies a fixed set
 * of alias settings into a sorted map of string values when it is built.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * A JMS Connection Alias as an Asset.
 *
 */
public class JMSAliasAsset extends ConnectionAsset
{

  public static final String CLIENTID = "clientID";
  public static final String NWM_BROKERHOST = "nwm_brokerHost";
  public static final String NWM_BROKERLIST = "nwm_brokerList";
  public static final String NWM_BROKERNAME = "nwm_brokerName";
  public static final String NWM_CLIENTGROUP = "nwm_clientGroup";
  public static final String NWM_ENCRYPTED = "nwm_encrypted";
  public static final String NWM_KEYSTORE = "nwm_keystore";
  public static final String NWM_KEYSTORETYPE = "nwm_keystoreType";
  public static final String NWM_TRUSTSTORE = "nwm_truststore";
  public static final String NWM_TRUSTSTORETYPE = "nwm_truststoreType";
  public static final String ALIAS_NAME = "aliasName";

  /**
   * These are the keys copied from the alias data; a key absent from the data is stored with a
   * null value, so every asset's map holds all eleven keys.
   */
  protected static final String[] FIELD_NAMES =
  {
    ALIAS_NAME,
    CLIENTID,
    NWM_BROKERHOST,
    NWM_BROKERLIST,
    NWM_BROKERNAME,
    NWM_CLIENTGROUP,
    NWM_ENCRYPTED,
    NWM_KEYSTORE,
    NWM_KEYSTORETYPE,
    NWM_TRUSTSTORE,
    NWM_TRUSTSTORETYPE,
  };

  /**
   * A TreeMap keeps the copied settings ordered alphabetically by key.
   */
  private final Map<String, String> properties = new TreeMap<String, String> ();

  public static IData[] getJMSAliases ()
  {
    /**
     * Convert this to an IDataMap
     */
    IDataMap jmsData = new IDataMap (JMSSubsystem.getInstance ().getRuntimeConfiguration ().getAsData ());
    /**
     * Find the value of the aliasDataList (a list of JMSConnectionAliasData, which isn't
     * accessible)
     */
    return jmsData.getAsIDataArray ("aliasDataList");
  }

  public static Collection<JMSAliasAsset> createAll ()
  {
    Collection<JMSAliasAsset> assets = new ArrayList<JMSAliasAsset> ();
    // Each call rereads the runtime configuration, so the assets reflect the aliases defined at
    // that moment, and an empty alias list yields an empty collection.
    IData[] aliasDataList = getJMSAliases ();
    for (IData aliasDatum : aliasDataList)
    {
      IDataMap adm = new IDataMap (aliasDatum);
      assets.add (create (adm));
    }
    return assets;
  }

  public static JMSAliasAsset create (IDataMap dm)
  {
    String name = dm.getAsString ("aliasName");
    return new JMSAliasAsset (name, dm);
  }

  public static JMSAliasAsset create (String aliasName)
  {
    IData[] aliasDataList = getJMSAliases ();
    for (IData aliasDatum : aliasDataList)
    {
      IDataMap adm = new IDataMap (aliasDatum);
      String name = adm.getAsString ("aliasName");
      // The comparison is case-sensitive and the first match wins; a null aliasName argument
      // throws, and no match returns null.
      if (aliasName.equals (name))
      {
        return create (adm);
      }
    }
    return null;
  }

  public JMSAliasAsset (String name, IDataMap dm)
  {
    // The alias name serves as both name and display name, and the other three base arguments are
    // null.
    super (null, null, null, name, name);
    for (String fieldName : FIELD_NAMES)
    {
      Object val = dm.get (fieldName);
      // Values are stored as their string form, so non-string settings such as flags are kept as
      // text.
      properties.put (fieldName, val == null ? null : val.toString ());
    }
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.JMS_ALIAS;
  }

  @Override
  public AssetLocationType getLocation ()
  {
    return null;
  }

  @Override
  public AssetCategoryType getCategory ()
  {
    return AssetCategoryType.JMS;
  }
}
