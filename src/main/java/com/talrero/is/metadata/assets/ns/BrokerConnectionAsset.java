/*
 * Builds connection assets from the server's broker transport settings. getBrokerSettings takes
 * those settings either from the default endpoint in the updated transport properties or from the
 * live broker transport factory. getAsMap packs them into a sorted map keyed by the field-name
 * constants. The create methods and createAll turn such a map into an asset named after the broker
 * name, and the constructor copies each listed field into a string property map. The asset has no
 * namespace node, package or location and is in the BROKER category.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Metadata extractor for Broker connections.
 */
public class BrokerConnectionAsset extends ConnectionAsset
{
  public static final String BROKERHOST       = "brokerHost";
  public static final String BROKERNAME       = "brokerName";
  public static final String CLIENTGROUPNAME  = "clientGroupName";
  public static final String CLIENTAUTH       = "clientAuth";
  public static final String CLIENTPREFIX     = "CLIENTPREFIX";
  public static final String BROKERUSER       = "brokerUser";
  public static final String BROKERPASSWORD   = "brokerPassword";
  public static final String CERTFILE         = "certfile";
  public static final String CERTFILETYPE     = "certfileType";
  public static final String TRUSTSTORE       = "truststore";
  public static final String TRUSTSTORETYPE   = "truststoreType";
  public static final String DNAME            = "dname";
  public static final String ISENCRYPTED      = "isEncrypted";
  public static final String PASSWORD         = "password";
  public static final String ISCONNECTED      = "isConnected";

  /**
   * These are the fields the constructor copies into the property map; PASSWORD is not among them,
   * so that entry from getAsMap is not copied.
   */
  private static final String[] FIELD_NAMES = new String[]{
    BROKERHOST,
    BROKERNAME,
    BROKERPASSWORD,
    BROKERUSER,
    CERTFILE,
    CERTFILETYPE,
    CLIENTAUTH,
    CLIENTGROUPNAME,
    CLIENTPREFIX,
    DNAME,
    ISCONNECTED,
    ISENCRYPTED,
    TRUSTSTORE,
    TRUSTSTORETYPE
  };

  public static List<String> getFieldNames()
  {
    // The list is a fixed-size view over the array, so callers cannot add or remove names.
    return Arrays.asList(FIELD_NAMES);
  }

  public static IDataMap getBrokerSettings()
  {
    BrokerTransportFactory transFac =
      (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    // The connection flag and client prefix come from the factory and the configurator in both
    // branches, whichever source supplies the other settings.
    boolean isConnected  = transFac.isConnected();
    String  clientPrefix = Configurator.getClientPrefix();

    // When the transport properties have been updated, the settings come from the nested
    // BROKERTRANSPORTFACTORY, ENDPOINTS, DEFAULT_ENDPOINT entry; if that entry is missing or is
    // not an IData, null is returned.
    if (Configurator.isTransportPropsUpdated()){
      IDataMap props = new IDataMap(Configurator.getTransportProps());
      Object defEndPtObj = props.getNested(new Object[]{"BROKERTRANSPORTFACTORY", "ENDPOINTS", "DEFAULT_ENDPOINT"});
      if (defEndPtObj instanceof IData){
        IDataMap defEndPtMap = new IDataMap((IData) defEndPtObj);
        return new IDataMap(
                getAsMap(
                        defEndPtMap.getAsString(BrokerConnectionAsset.BROKERHOST),
                        defEndPtMap.getAsString(BrokerConnectionAsset.BROKERNAME),
                        defEndPtMap.getAsString(BrokerConnectionAsset.BROKERPASSWORD),
                        defEndPtMap.getAsString(BrokerConnectionAsset.BROKERUSER),

                        defEndPtMap.getAsString(BrokerConnectionAsset.CERTFILE),
                        defEndPtMap.getAsString(BrokerConnectionAsset.CERTFILETYPE),
                        defEndPtMap.getAsString(BrokerConnectionAsset.CLIENTAUTH),
                        defEndPtMap.getAsString(BrokerConnectionAsset.CLIENTGROUPNAME),
                        clientPrefix,
                        defEndPtMap.getAsString(BrokerConnectionAsset.DNAME),
                        isConnected,
                        defEndPtMap.getAsBoolean(BrokerConnectionAsset.ISENCRYPTED),
                        defEndPtMap.getAsString(BrokerConnectionAsset.PASSWORD),
                        defEndPtMap.getAsString(BrokerConnectionAsset.TRUSTSTORE),
                        defEndPtMap.getAsString(BrokerConnectionAsset.TRUSTSTORETYPE)
                )
        );
      }
      return null;
    }
    else{

      // Otherwise each value is read directly from the broker transport factory.
      return new IDataMap(
              getAsMap(
                      transFac.getBrokerHost(),
                      transFac.getBrokerName(),
                      transFac.getBrokerPassword(),
                      transFac.getBrokerUser(),
                      transFac.getCertfile(),
                      transFac.getCertfileType(),
                      transFac.getClientAuth(),
                      transFac.getClientGroup(),
                      clientPrefix,
                      transFac.getDname(),
                      isConnected,
                      transFac.isEncrypted(),
                      transFac.getPassword(),
                      transFac.getTruststore(),
                      transFac.getTruststoreType()
              )
      );

    }

  }

  /**
   * Returns a TreeMap, so entries iterate in key order; null values are accepted, and every key is
   * a non-null constant.
   */
  public static Map<String, String> getAsMap(
          String  brokerHost,
          String  brokerName,
          String  brokerPassword,
          String  brokerUser,
          String  certfile,
          String  certfileType,
          String  clientAuth,
          String  clientGroupName,
          String  clientPrefix,
          String  dname,
          boolean isConnected,
          boolean isEncrypted,
          String  password,
          String  truststore,
          String  truststoreType
  )
  {
    // raw map: the boolean flags are stored as Boolean values
    Map map = new TreeMap<String,String>();
    map.put(BROKERHOST,      brokerHost);
    map.put(BROKERNAME,      brokerName);
    map.put(BROKERPASSWORD,  brokerPassword);
    map.put(BROKERUSER,      brokerUser);
    map.put(CERTFILE,        certfile);
    map.put(CERTFILETYPE,    certfileType);
    map.put(CLIENTAUTH,      clientAuth);
    map.put(CLIENTGROUPNAME, clientGroupName);
    map.put(DNAME,           dname);
    // Reading these two entries as String would throw a ClassCastException; the constructor reads
    // them as Object and stores their toString form, for example "true".
    map.put(ISCONNECTED,     isConnected);
    map.put(ISENCRYPTED,     isEncrypted);
    map.put(PASSWORD,        password);
    map.put(TRUSTSTORE,      truststore);
    map.put(TRUSTSTORETYPE,  truststoreType);
    return map;
  }

  public static Collection<BrokerConnectionAsset> createAll()
  {
    // The result holds one asset, built from the current broker settings.
    Collection<BrokerConnectionAsset> assets = new ArrayList<BrokerConnectionAsset>();
    IDataMap         bs   = getBrokerSettings();
    assets.add(create(bs));
    return assets;
  }

  public static BrokerConnectionAsset create(IDataMap dm)
  {
    // The broker name from the map becomes both the name and the display name; a missing broker
    // name gives a null name.
    String name = dm.getAsString(BROKERNAME);
    return new BrokerConnectionAsset(name, dm);
  }

  public static BrokerConnectionAsset create(final String brokerName)
  {
    IDataMap         bs   = getBrokerSettings();
    String name = bs.getAsString(BROKERNAME);
    // Returns null unless the requested name equals the configured broker name; a null brokerName
    // argument throws a NullPointerException.
    return brokerName.equals(name) ? new BrokerConnectionAsset(name, bs) : null;
  }

  /**
   * Holds the string form of each FIELD_NAMES entry, sorted by field name; a field absent from the
   * source map maps to null.
   */
  private final Map<String,String> properties = new TreeMap<String,String>();

  public BrokerConnectionAsset(String name, IDataMap dm)
  {
    // No node, namespace name or package is passed, and the broker name serves as both name and
    // display name.
    super(null, null, null, name, name);
    for (String fieldName : FIELD_NAMES)
    {
      Object val = dm.get(fieldName);
      properties.put(fieldName, val == null ? null : val.toString());
    }
  }

  @Override
  public AssetType getType()
  {
    return AssetType.BROKER_CONNECTION;
  }

  @Override
  public AssetLocationType getLocation()
  {
    return null;
  }

  @Override
  public AssetCategoryType getCategory()
  {
    return AssetCategoryType.BROKER;
  }
}
