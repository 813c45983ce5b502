package com.talrero.is.metadata.assets;

import java.net.URI;

/**
 * This represents a reference attribute defined by a relationship between the containing asset and the
 * asset it refers to.
 */
public class ReferenceAttribute extends Attribute
{
    /**
     * The URI of the asset being referred to.
     */
    private final URI _ref;
    /**
     * Tells whether the referenced asset is held inside the referring asset or only pointed to.
     */
    private final boolean _isContained;


    public ReferenceAttribute(String property, URI ref, boolean isContained)
    {
        super(property);
        _ref = ref;
        _isContained = isContained;
    }

    public URI getReferenced()
    {
        return _ref;
    }

    public boolean isContained()
    {
        return _isContained;
    }

    @Override
    public String toString()
    {
        // Prints the referenced URI rather than the property, and throws if that URI is null.
        return getReferenced().toString();
    }
}
