package com.talrero.is.metadata.assets;

import java.net.URI;

/**
 * This represents a value attribute in the form of an RDF
 * statement composed of a property/value and a literal.
 */
public class StatementAttribute<E> extends Attribute
{
    private final E _value;
    private final URI _dataType;
    private final String _language;


    /**
     * The data type and language may be null; the short constructor passes null for both.
     */
    public StatementAttribute(String property, E value, URI dataType, String language)
    {
        super(property);
        _value = value;
        _dataType = dataType;
        _language = language;
    }

    public StatementAttribute(String property, E value)
    {
        this(property, value, null, null);
    }

    public String getValue()
    {
        // String.valueOf turns a null value into the text "null" rather than throwing.
        return String.valueOf(_value);
    }

    public URI getDatatype()
    {
        return _dataType;
    }

    public String getLanguage()
    {
        return _language;
    }

    @Override
    public String toString()
    {
        return getValue();
    }
}
