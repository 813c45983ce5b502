package com.talrero.is.metadata.assets;

import java.net.URI;

/**
 * The interface to an asset.
 * <p>The primary purpose of an <code>IAsset</code> is to represent
 * an artifact in the IS server. An asset defines the identity of the
 * artifact and how it is classified.
 */
public interface IAsset
{
    /**
     * Returns the classification of the artifact this asset represents.
     */
    String getClassification();
    /**
     * Returns the URI that identifies the artifact.
     */
    URI getURI();
    String getName();
    String getDisplayName();
}
