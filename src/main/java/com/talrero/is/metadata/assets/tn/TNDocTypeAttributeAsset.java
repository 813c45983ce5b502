/*
 * Models one attribute of a Trading Networks document type as an id, a name and a type. These come
 * either from plain values or from the AttributeID, AttributeName and AttributeType keys of an
 * IData record. TNDocTypeAsset builds these from its Attributes array and compares its lists
 * through the equals defined here.
 */
package com.talrero.is.metadata.assets.tn;

import com.talrero.is.metadata.lang.ObjectExt;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;

public class TNDocTypeAttributeAsset extends TNAsset {
    private final String _id;
    private final String _name;
    private final String _type;

    /**
     * @param id
     * @param name
     * @param type
     * @param tnGroup
     */
    public TNDocTypeAttributeAsset(String id, String name, String type,
            TNGroupAsset tnGroup) {
        super(tnGroup);
        _id = id;
        _name = name;
        _type = type;
    }

    public TNDocTypeAttributeAsset(IData data, TNGroupAsset tnGroup) {
        super(tnGroup);

        IDataMap dm = new IDataMap(data);

        _id = dm.getAsString("AttributeID");
        _name = dm.getAsString("AttributeName");
        _type = dm.getAsString("AttributeType");
    }

    @Override
    public String getIdentifier() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TNDocTypeAttributeAsset) {
            TNDocTypeAttributeAsset other = (TNDocTypeAttributeAsset) obj;
            Collator coll = Collator.getInstance();
            // All three values are compared with the default locale's collator, and the type is
            // read directly from the other object's private field.
            return coll.equals(getName(), other.getName())
                    && coll.equals(getIdentifier(), other.getIdentifier())
                    && coll.equals(this._type, other._type);
        }
        return false;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#hashCode()
     */
    @Override
    public int hashCode() {
        // String.valueOf turns a null type into the text "null", so a missing type still
        // contributes to the hash.
        return ObjectExt.createHashCode(getName(), getIdentifier(), String.valueOf(_type));
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

}
