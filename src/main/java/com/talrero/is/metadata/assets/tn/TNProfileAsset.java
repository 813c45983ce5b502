/*
 * Models a Trading Networks profile as an id, a name and an optional list of TNExtendedFieldAsset
 * values. The IData constructor reads only the TypeID and TypeName keys and leaves the extended
 * fields unset. The other constructor copies the list it is given. Identity rests on id and name
 * alone, and equals, hashCode and toString all ignore the extended fields.
 */
package com.talrero.is.metadata.assets.tn;

import com.talrero.is.metadata.lang.ObjectExt;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;

public class TNProfileAsset extends TNAsset {
    private final String _id;
    private final String _name;
    private final List<TNExtendedFieldAsset> _extFields;

    public TNProfileAsset(IData data, TNGroupAsset tnGroup) {
        super(tnGroup);

        IDataMap dm = new IDataMap(data);

        _id = dm.getAsString("TypeID");
        _name = dm.getAsString("TypeName");
        // No extended fields are read from the record, and getExtendedFields turns this null into
        // an empty list.
        _extFields = (List<TNExtendedFieldAsset>) null;
    }

    /**
     * @param id
     * @param name
     * @param extFields
     *            A {@value java.util.List} containing the extended fields that
     *            belong to this <code>TNProfileAsset</code>.
     */
    public TNProfileAsset(String id, String name,
            List<TNExtendedFieldAsset> extFields, TNGroupAsset tnGroup) {
        super(tnGroup);
        _id = id;
        _name = name;
        // The list is copied, so later changes to the caller's list do not reach this asset. A
        // null list makes the ArrayList constructor throw NullPointerException.
        _extFields = new ArrayList<>(
                extFields);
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
        if (obj instanceof TNProfileAsset) {
            TNProfileAsset other = (TNProfileAsset) obj;
            Collator coll = Collator.getInstance();
            return coll.equals(getName(), other.getName())
                    && coll.equals(getIdentifier(), other.getIdentifier());
        }
        return false;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#hashCode()
     */
    @Override
    public int hashCode() {
        return ObjectExt.createHashCode(getName(), getIdentifier());
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#toString()
     */
    @Override
    public String toString() {
        // For id "42" and name "Partner", this gives "42, Partner".
        return this._id + ", " + this._name;
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getCategory()
     */
    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.PROFILE;
    }

    /**
     * @return a copy of the _extFields; empty when none were given
     */
    public List<TNExtendedFieldAsset> getExtendedFields() {
        if (_extFields == null) {
            return new ArrayList<>();
        }
        // Each call returns a new list, so callers may change it freely.
        return new ArrayList<>(_extFields);
    }
}
