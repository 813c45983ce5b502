package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.types.ProductType;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class EFormAsset extends NSRecordAsset
{

  private final String _docNSName;
  private final String _docDisplayName;
  private final String _isDisplayName;

  private final String _sourcePath;
  private final String _description;

  public EFormAsset(NSRecordAsset parentAsset,
                    NSRecord      rec,
                    com.wm.app.b2b.server.Package pkg,
                    String        name,
                    String        displayName,
                    boolean       isInternal)
  {
    super   (null, rec, pkg, name, displayName, isInternal);

    Values hints = rec.getHints();
    // A hint that is present but is not an IData throws a ClassCastException at this cast.
    IDataMap eFormMetadata = new IDataMap((IData)hints.get("eFormMetadata"));
    IDataMap docAsset = new IDataMap(eFormMetadata.getAsIData("docAsset"));
    // The document's namespace name and the source path are read under keys qualified by two
    // different namespace URIs, so each key must match exactly as written.
    _docNSName      = docAsset.getAsString ("{http://namespaces.ibm.com/webMethods/metadata}nsName");
    _docDisplayName = docAsset.getAsString ("name");
    IDataMap isAsset = new IDataMap(eFormMetadata.getAsIData("isAsset"));
    _isDisplayName  = isAsset.getAsString ("name");
    _sourcePath     = eFormMetadata.getAsString("{http://namespaces.softwareag.com/webMethods/metadata}sourcePath");
    _description    = eFormMetadata.getAsString("description");
  }
      
  public String     getSourcePath     () { return _sourcePath; }
        
  public String     getDescription    () { return _description; }
        
  public String     getDocNSName      () { return _docNSName; }
  public String     getDocDisplayName () { return _docDisplayName; }
  public String     getISDisplayName  () { return _isDisplayName; }
        
  public List<String> getOriginURIs()
  {
    List<String> originURIs = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    sb.append("eform://");
    sb.append(_sourcePath);
    String eformURI = sb.toString();
    originURIs.add(eformURI);
    return originURIs;
  }
    
  public AssetType getType             ()
  {
    return AssetType.BPME_FORM;
  }

  public ProductType getProductType()
  {
    return ProductType.WEBMETHODS_BPM;
  }


}
