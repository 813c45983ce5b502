/*
 * Models an adapter connection node as a connection asset, using an encoded property string stored
 * in the node's data. The constructor reads that string and turns it back into IData through
 * decode: UTF8 bytes, then Base64, then the binary IData coder. It then copies the enabled flag,
 * the connection properties, the adapter type name and the connection factory type name into
 * fields. Finally it passes the two type names to the wm.art.metadata getConnectionAdapterMetadata
 * service and logs a warning if that call throws. Category, category name and type are fixed
 * values; the enabled state comes from the decoded flag.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.log.Log;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.resources.APStrings;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.APLog;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSNode;
import com.wm.util.Base64;
import com.wm.util.Strings;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Metadata model for adapter connections
 */
public class AdapterConnectionAsset extends ConnectionAsset
{

  /**
   * AdapterNotificationAsset compares a dependency's type value with this string to decide that
   * the node is an adapter connection.
   */
  public static final String NSNODE_TYPE               = "ConnectionData";

  public static final String KEY_IRTNODE_PROPERTY_ENC  = "IRTNODE_PROPERTY";
  public static final String KEY_IRTNODE_PROPERTIES    = "IRTNODE_PROPERTIES";
  public static final String KEY_IRTNODE_VERSION       = "IRTNODE_VERSION";

  public static final String KEY_CONNECTION_NAME       = "connectionName";
  public static final String KEY_ENABLED               = "connectionEnabled";
  public static final String KEY_CONNECTION_PROPS      = "connectionProperties";

  public static final String UTF                       = "UTF8";
  public static final String KEY_ADAPTER_TYPE_NAME     = "adapterTypeName";
  public static final String KEY_CONNECTION_FACTORY_TYPE_NAME     = "connectionFactoryTypeName";
  public static final String KEY_CONNECTION_FACTORY_TYPE     = "connectionFactoryType";

  private String             _adapterTypeName= null;
  private String             _connectionFactoryTypeName= null;
  /**
   * Stays false unless the decoded properties carry a true connectionEnabled value; isEnabled
   * returns it.
   */
  private boolean            _resourceEnabled;
  private IData              _connectionProperties          = null;

  /**
   * Constructs a Connection Asset.
   */
  public AdapterConnectionAsset(NSNode      conn, 
                                com.wm.app.b2b.server.Package pkg)
  {
    super(conn, pkg);

    // decode and parse the irtnode properties:
    IData data = (conn == null) ? null : conn.getAsData();
    // A null node or null node data leaves the cursor null, so no properties are read and every
    // field keeps its default.
    IDataCursor idc = (data == null) ? null : data.getCursor();
    String irtNodeProperty = null;
    if (idc != null)
    {
      irtNodeProperty = IDataUtil.getString(idc, KEY_IRTNODE_PROPERTY_ENC);
    }
    if (idc != null)
    {
      // The cursor is released before decoding, since only the one encoded string is needed from
      // the node data.
      idc.destroy();
    }
    if (irtNodeProperty != null)
    {
      IData properties = decode(irtNodeProperty);
      IDataCursor pdc = properties.getCursor();
      _resourceEnabled = IDataUtil.getBoolean(pdc, KEY_ENABLED);
      _connectionProperties = IDataUtil.getIData(pdc, KEY_CONNECTION_PROPS);
      _adapterTypeName = IDataUtil.getString(pdc, AdapterConnectionAsset.KEY_ADAPTER_TYPE_NAME);
      _connectionFactoryTypeName = IDataUtil.getString(pdc, AdapterConnectionAsset.KEY_CONNECTION_FACTORY_TYPE_NAME);
      // The service input is a fresh IData holding the adapter type name under adapterTypeName and
      // the factory type name under connectionFactoryType, not under the connectionFactoryTypeName
      // key it was read from.
      IData artPipeline = IDataFactory.create();
      IDataCursor adc = artPipeline.getCursor();
      IDataUtil.put(adc, AdapterConnectionAsset.KEY_ADAPTER_TYPE_NAME, _adapterTypeName);
      IDataUtil.put(adc, AdapterConnectionAsset.KEY_CONNECTION_FACTORY_TYPE, _connectionFactoryTypeName);
      adc.destroy();
      IData output = null;
      try {
        // Any exception from the invocation or from reading its output is caught below and logged
        // as a warning, so construction still completes.
        output = Service.doInvoke("wm.art.metadata", "getConnectionAdapterMetadata", artPipeline);
        IDataCursor odc = output.getCursor();
         odc.destroy();
       } catch (Exception e) {
          Log.warn(APMessageBundle.ADAPTER_DATA_ERROR, new Object[] { Strings.getErrorText(e, false) });
       }
   }
  }

  /**
   * Decode and deserialize binary IData string into IData
   */
  protected static IData decode(String source)
  {
    IData data = null;
    ByteArrayInputStream bis = null;

    try
    {
      // The steps run in order: the string's UTF8 bytes are Base64-decoded, and the binary IData
      // coder then reads the decoded bytes from an in-memory stream.
      byte encoded[] = source.getBytes(UTF);
      byte decoded[] = Base64.decode(encoded);
      IDataBinCoder coder = new IDataBinCoder();
      bis = new ByteArrayInputStream(decoded);
      data = coder.decode(bis);
    }
    catch (UnsupportedEncodingException uee)
    {
      // Each decoding failure is only traced, and the method then returns null.
      APLog.trace("error decoding: " + uee);
    }
    catch (IOException ioe)
    {
      APLog.trace("error decoding: " + ioe);
    }
    catch (InvalidDatatypeException ide)
    {
      APLog.trace("error decoding: " + ide);
    }
    finally
    {
      // The stream is null when decoding failed before it was created, so only an opened stream is
      // closed; a failure while closing is also only traced.
      if (bis != null)
      {
        try
        {
          bis.close();
        }
        catch (Exception e)
        {
          APLog.trace("error decoding: " + e);
        }
      }
    }
    return data;
  }

  protected String onJAXRClassification()
  {
    // Returns no classification string, unlike the adapter service asset, which returns a fixed
    // name.
    return null;
  }

  @Override
  public AssetCategoryType getCategory()
  {
    return AssetCategoryType.OTHER;
  }

  public String getCategoryName()
  {
    return APStrings.get("Adapter Connection");
  }

  public AssetType getType()
  {
    return AssetType.ADAPTER_CONNECTION;
  }

  public boolean isEnabled()
  {
    return _resourceEnabled;
  }

}
