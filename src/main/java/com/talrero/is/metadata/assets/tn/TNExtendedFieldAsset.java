/*
 * Holds one extended field of a Trading Networks profile as an id, a name and a value, all set
 * only through the constructor. TNProfileAsset keeps a list of these, but its own equals leaves
 * them out. Two fields are equal only when name, id and value all collate equal under the default
 * locale.
 */
package com.talrero.is.metadata.assets.tn;

import com.talrero.is.metadata.lang.ObjectExt;
import com.talrero.is.metadata.types.AssetCategoryType;

import java.text.Collator;

public class TNExtendedFieldAsset extends TNAsset {
    private final String _id;
    private final String _name;
    private final String _value;

    /**
     * @param id
     * @param name
     * @param value
     * @param tnGroup
     */
    public TNExtendedFieldAsset(String id, String name, String value,
            TNGroupAsset tnGroup) {
        super(tnGroup);
        _id = id;
        _name = name;
        _value = value;
    }

    @Override
    public String getIdentifier() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Any object that is not a TNExtendedFieldAsset, including null, is unequal, because
        // instanceof is false for null.
        if (obj instanceof TNExtendedFieldAsset) {
            TNExtendedFieldAsset other = (TNExtendedFieldAsset) obj;
            Collator coll = Collator.getInstance();
            return coll.equals(getName(), other.getName())
                    && coll.equals(getIdentifier(), other.getIdentifier())
                    && coll.equals(this.getValue(), other.getValue());
        }
        return false;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares.
        return ObjectExt.createHashCode(getName(), getIdentifier(), getValue());
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }
}
