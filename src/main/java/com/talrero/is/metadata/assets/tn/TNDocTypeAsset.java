/*
 * Models a Trading Networks document type as an id, a name, a description and a list of
 * attributes, built either from an IData record or from plain values. The IData constructor reads
 * the TypeID, TypeName and TypeDescription keys and turns each entry of the Attributes array into
 * a TNDocTypeAttributeAsset. Equality and hashing cover all four values, and the attributes are
 * compared through their own equals.
 */
package com.talrero.is.metadata.assets.tn;

import com.talrero.is.metadata.lang.ObjectExt;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class TNDocTypeAsset extends TNAsset {
    private final String _id;
    private final String _description;
    private final String _name;
    private final List<TNDocTypeAttributeAsset> _attributes;

    public TNDocTypeAsset(IData data, TNGroupAsset tnGroup) {
        super(tnGroup);

        IDataMap dm = new IDataMap(data);

        _id = dm.getAsString("TypeID");
        _description = dm.getAsString("TypeDescription");
        _name = dm.getAsString("TypeName");

        _attributes = new ArrayList<>();
        // If the Attributes array is missing, the list stays empty rather than null.
        IData[] attrData = dm.getAsIDataArray("Attributes");
        if (attrData != null) {
            for (IData ad : attrData) {
                _attributes.add(new TNDocTypeAttributeAsset(ad, tnGroup));
            }
        }
    }

    /**
     * @param id
     * @param name
     * @param description
     * @param attributes
     * @param tnGroup
     */
    public TNDocTypeAsset(String id, String name, String description, List<TNDocTypeAttributeAsset> attributes, TNGroupAsset tnGroup) {
        super(tnGroup);
        _id = id;
        _name = name;
        // A null description is stored as an empty string, while the attributes list is kept as
        // given and not copied.
        _description = (description == null ? "" : description);
        _attributes = attributes;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getName()
     */
    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getIdentifier() {
        return _id;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    /**
     * Returns the stored list itself, so any change a caller makes shows up in this asset's equals
     * and hashCode.
     */
    public List<TNDocTypeAttributeAsset> getAttributes() {
        return _attributes;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TNDocTypeAsset) {
            TNDocTypeAsset other = (TNDocTypeAsset) obj;
            Collator coll = Collator.getInstance();
            // Strings are compared with the default locale's collator instead of String.equals.
            // Attribute lists must hold equal elements in the same order, so [a, b] and [b, a]
            // differ.
            return coll.equals(getName(), other.getName())
                    && coll.equals(getIdentifier(), other.getIdentifier())
                    && coll.equals(getDescription(), other.getDescription())
                    && (this.getAttributes() == null ? other.getAttributes() == null : this.getAttributes().equals(other.getAttributes()));
        }
        return false;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getHasURI()
     */
    @Override
    public String getHasURI() {
        return getPhysicalURI().toString();
    }

    @Override
    public int hashCode() {
        return ObjectExt.createHashCode(getName(), getIdentifier(),
                getDescription(), getAttributes());
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.DOCTYPE;
    }
}
