/*
 * ReferencedAsset is an immutable holder for an asset known only by its classification, reference
 * URI and names. Each value is set once in the constructor and returned unchanged by the IAsset
 * getters, unlike Asset, which derives them.
 */
package com.talrero.is.metadata.assets;

import com.talrero.is.metadata.util.APConfiguration;
import com.talrero.is.metadata.util.URIFactory;

import java.net.URI;

/**
 * An asset that only holds a reference URI and naming details of another asset.
 */
public class ReferencedAsset implements IAsset
{
	private final String _classification;
	private final URI _refUri;
	private final String _name;
	private final String _displayName;


	@Deprecated
	public static ReferencedAsset create(String classification, String location, String assetType, String nsName, String displayName)
	{
		// assetType becomes the URI category and the configured identifier is appended; nsName
		// serves as both the URI name and the asset name.
		URI refUri = URIFactory.createURI(location, assetType, nsName, APConfiguration.getInstance().getIdentifier());
		return new ReferencedAsset(classification, refUri, nsName, displayName);
	}


	public ReferencedAsset(String classification, URI refUri, String name, String displayName)
	{
		_classification = classification;
		_refUri = refUri;
		_name = name;
		_displayName = displayName;
	}

	@Override
    public String getClassification()
	{
		return _classification;
	}

	@Override
    public URI getURI()
	{
		return _refUri;
	}

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getDisplayName()
    {
        return _displayName;
    }
}
