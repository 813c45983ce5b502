package com.talrero.is.metadata.assets;

/**
 * This represents an attribute with a given property name.
 */
public class Attribute
{
    private final String _property;


    /**
     * The property name is stored as given.
     */
    public Attribute(String property)
    {
        _property = property;
    }

    public String getProperty()
    {
        return _property;
    }

    @Override
    public String toString()
    {
        // This throws if the property is null.
        return getProperty().toString();
    }
}
