/*
 * Asset is the abstract base for assets: it gives each one its URIs, classification, ordering,
 * equality and checksum data. Subclasses supply the name, location and category. The URIs are
 * built from these values through URIFactory. The physical URI drives compareTo, equals and
 * getURI, while the logical URI is what getHasURI and setAssetBean hand out. Classification goes
 * through the onJAXRClassification hook, guarded by a static flag that every asset instance
 * shares.
 */
package com.talrero.is.metadata.assets;

import com.talrero.is.metadata.beans.ISBean;
import com.talrero.is.metadata.resources.APMessageBundle;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.types.AssetSourceType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.APLog;
import com.talrero.is.metadata.util.URIFactory;
import com.talrero.is.metadata.util.URIFactory.UriType;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base class for all asset types in the metadata system.
 */
public abstract class Asset implements IAsset, Comparable<Asset>
{
    public static final AssetSourceType SOURCE_TYPE_IS = AssetSourceType.IS;

    /**
     * The two overloads taking enum location and category fix the source to SOURCE_TYPE_IS; the
     * String-typed overloads pass no source type to URIFactory.
     */
    public static URI createURI(AssetLocationType location, AssetCategoryType category, String name, UriType uriType)
    {
        return URIFactory.createURI(SOURCE_TYPE_IS, location, category, name, uriType);
    }

    public static URI createURI(AssetLocationType location, AssetCategoryType category, String name, String identifier)
    {
        return URIFactory.createURI(SOURCE_TYPE_IS, location, category, name, identifier);
    }

    public static URI createURI(String location, String category, String name, boolean usePhysicalUri)
    {
        // true maps to UriType.Physical and false to UriType.Logical.
        return URIFactory.createURI(location, category, name, usePhysicalUri ? UriType.Physical : UriType.Logical);
    }

    public static URI createURI(String location, String category, String name, UriType uriType)
    {
        return URIFactory.createURI(location, category, name, uriType);
    }


    // cleared once the classification classes turn out to be missing, so the lookup is not retried
    private static boolean metadataAvailable = true;

    /**
     * Hook for subclasses; the default null means no classification. Anything it throws is caught
     * by getJAXRClassification, never by the caller.
     */
    protected String onJAXRClassification()
    {
        return null;
    }

    public final String getJAXRClassification()
    {
        String jaxrVocab = null;
        // Once the flag is cleared, no asset's hook runs again and every asset reports a null
        // classification.
        if (metadataAvailable)
        {
            try {
                jaxrVocab = onJAXRClassification();
            } catch (Throwable t) {
                // Only missing-class errors clear the flag; any other failure is logged at debug
                // and yields null, and the hook is tried again on the next call.
                if (t instanceof NoClassDefFoundError || t instanceof ClassNotFoundException) {
                    metadataAvailable = false;
                }

                APLog.debug(APMessageBundle.API_GATEWAY_GET_API_DATA_INTERNAL_ERROR, new Object[]{getClass().getName(), t.getMessage()}); 
            }
        }

        return jaxrVocab;
    }

    /**
     * Both flags start true; only reusable has a setter here.
     */
    private boolean _isPublished = true;
    private boolean _isReusable = true;

    public String getIdentifier()
    {
        // The identifier is the name part of every URI built by createURI(UriType), so overriding
        // it changes both URIs and therefore ordering and equality.
        return getName();
    }

    @Override
    public abstract String getName();

    @Override
    public String getDisplayName()
    {
        return getName();
    }

    @Override
    public String toString()
    {
        return getName();
    }

    public URI getPhysicalURI()
    {
        return getURI(UriType.Physical);
    }

    public URI getLogicalURI()
    {
        return getURI(UriType.Logical);
    }

    public URI getURI(UriType uriType)
    {
        return createURI(uriType);
    }

    public URI createURI(UriType uriType)
    {
        // Resolves to the static enum-typed overload, so instance URIs always carry
        // SOURCE_TYPE_IS.
        return createURI(getLocation(), getCategory(), getIdentifier(), uriType);
    }

    public String getDescription()
    {
        return null;
    }

    public abstract AssetLocationType getLocation();

    public abstract AssetCategoryType getCategory();

    // Deprecated, use getCategory instead
    @Deprecated
    public String getAssetType()
    {
        return getCategory().toString();
    }

    @Override
    public String getClassification()
    {
        return getJAXRClassification();
    }

    @Override
    public int compareTo(Asset other)
    {
        // Assets are ordered by physical URI, so two assets with the same location, category and
        // identifier compare as 0 whatever their subclass.
        return getPhysicalURI().compareTo(other.getPhysicalURI());
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality follows compareTo: null or non-Asset arguments give false.
        return (obj instanceof Asset) && (compareTo((Asset) obj) == 0);
    }

    @Override
    public URI getURI()
    {
        // The IAsset URI is the physical one, unlike getHasURI, which reports the logical one.
        return getPhysicalURI();
    }

    public String getHasURI()
    {
        // always return logical uri
        return getLogicalURI().toString();
    }

    public void setAssetBean(ISBean assetBean)
    {
        String uri = getHasURI().toString();
        assetBean.setHasURI(uri);
    }

    public boolean isPublished()
    {
        return _isPublished;
    }

    public void setReusable(boolean isReusable)
    {
        _isReusable = isReusable;
    }

    public boolean isReusable()
    {
        return _isReusable;
    }

    public String getDigest()
    {
        return null;
    }

    public AssetType getType()
    {
        return null;
    }

    public Map<String, String> getChecksumData()
    {
        // TreeMap keeps keys sorted, so the iteration order is stable, and it holds null values.
        // With name "a" and no digest the result is {checksum=null, name=a, nodeType=null}. putAll
        // runs last, so type data overrides name or checksum if it uses those keys.
        Map<String, String> data = new TreeMap<>();
        data.put("name", getName());
        data.put("checksum", getDigest());
        data.putAll(getTypeData());

        return data;
    }

    public Map<String, String> getTypeData()
    {
        Map<String, String> data = new TreeMap<>();
        // Subclasses override this to add type-specific entries; the default contributes only a
        // null nodeType.
        data.put("nodeType", null);

        return data;
    }    
}
