/*
 * Stands for the Trading Networks group that TN assets are constructed with. Its name is the fixed
 * constant, its location is TN and its category is OTHER, and none of these depend on any state.
 */
package com.talrero.is.metadata.assets.tn;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;

public class TNGroupAsset extends Asset {
    /**
     * Fixed name of the Trading Networks group asset.
     */
    public static final String NAME = ".tnassets";

    @Override
    public String getName() {
        return TNGroupAsset.NAME;
    }

    @Override
    public AssetLocationType getLocation() {
        return AssetLocationType.TN;
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }
}
