package com.talrero.is.metadata.assets.tn;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.util.URIFactory;

import java.net.URI;

/**
 * Base class for Trading Networks assets such as document types, profiles,
 * document type attributes and extended fields.
 * 
 */
public abstract class TNAsset extends Asset {
    public static final AssetLocationType LOCATION_TYPE_TN = AssetLocationType.TN;

    /**
     * Creates a URI for a Trading Networks asset of the given category and
     * name.
     * 
     * @param category
     * @param name
     * @param uriType
     */
    public static URI createURI(AssetCategoryType category, String name,
            URIFactory.UriType uriType) {
        return createURI(TNAsset.LOCATION_TYPE_TN, category, name, uriType);
    }

    /**
     * @param tnGroup
     */
    public TNAsset(TNGroupAsset tnGroup) {
        super();
    }

    /**
     * @see com.talrero.is.metadata.assets.Asset#getLocation()
     */
    @Override
    public AssetLocationType getLocation() {
        return LOCATION_TYPE_TN;
    }
}
