/*
 * Describes one field of a document type as an asset. Nillability, type code and dimension are
 * cached at construction, while other attributes are read live from the wrapped field. For a
 * document field it also links to the asset of the record it uses, taking a caller-supplied parent
 * asset or building one from the field's parent record.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

/**
 * The NSField Asset.
 */
public class NSFieldAsset extends NSNodeAsset
{
  private final boolean _isNillable;
  private final int _type;
  private final int _dimension;
  private final String _wrapperType;
  private final NSRecordAsset _uses;
  private final NSField _field;

  public NSFieldAsset (NSField field, Package pkg)
  {
    this (field, pkg, null, null);
  }

  public NSFieldAsset (NSField field, Package pkg, String name, String displayName)
  {
    this (null, field, pkg, name, displayName);
  }

  public NSFieldAsset (NSRecordAsset parentAsset, NSField field, Package pkg, String name, String displayName)
  {
    super (field, pkg, name, displayName);
    _field = field;
    _isNillable = field.isNillable ();
    _type = field.getType ();
    _dimension = field.getDimensions ();
    // type 2 is a document (record) field
    if (_type == 2)
    {
      // A supplied parent asset is reused instead of building a second record asset; without one,
      // the field's own parent record is wrapped, or the link is null if there is no parent.
      if (parentAsset == null)
      {
        NSRecord parent = field.getParentRecord ();
        _uses = parent == null ? null : NSRecordAsset.create (parent, pkg);
      }
      else
      {
        _uses = parentAsset;
      }
    }
    else
    {
      _uses = null;
    }
    _wrapperType = String.valueOf (field.getJavaWrapperType ());
  }

  @Override
  public AssetCategoryType getCategory ()
  {
    return AssetCategoryType.OTHER;
  }

  public NSRecordAsset getUses ()
  {
    return _uses;
  }

  public String getFieldDescription ()
  {
    return getFieldDescription (getDisplayName (), _field);
  }

  /**
   * Builds displayName#TypeDims#wrapper. For example, a string list named id with wrapper type
   * java.lang.Integer gives "id#StringList#java.lang.Integer". A type code of 5 or any other
   * unlisted code adds nothing after '#', dimension 0 adds nothing, and the wrapper part is read
   * from the field's values.
   */
  public static String getFieldDescription (String displayName, NSField field)
  {
    StringBuilder sb = new StringBuilder ();
    sb.append (displayName);
    sb.append ('#');
    switch (field.getType ())
    {
    case 2:
      sb.append ("Document");
      break;
    case 4:
      sb.append ("DocumentReference");
      break;
    case 3:
      sb.append ("Object");
      break;
    case 1:
      sb.append ("String");
      break;
    }
    
    int dim = field.getDimensions ();
    if (dim == 1)
    {
      sb.append ("List");
    }
    else if (dim == 2)
    {
      sb.append ("Table");
    }
    IDataMap valMap = new IDataMap(field.getValues());
    String wrapperType = valMap.getAsString("wrapper_type");
    if (wrapperType != null)
    {
      sb.append ('#').append (wrapperType);
    }
    return sb.toString ();
  }

  public String toString ()
  {
    return _field.toString();
  }
  
  public String getFieldType ()
  {
    // Maps the numeric type codes to lower-case names; codes outside 1 to 5 give "unknown".
    int type = _field.getType ();
    switch (type)
    {
    case 1:
      return "string";
    case 2:
      return "record";
    case 3:
      return "object";
    case 4:
      return "recordref";
    case 5:
      return "fieldref";
    default:
      return "unknown";
    }
  }

  public int getDimension ()
  {
    return _field.getDimensions ();
  }

  public boolean isOptional ()
  {
    return _field.isOptional ();
  }

  public int getMinimum ()
  {
    return _field.getMin ();
  }

  public int getMaximum ()
  {
    return _field.getMax ();
  }

  public String getFieldName ()
  {
    return _field.getName();
  }

}
