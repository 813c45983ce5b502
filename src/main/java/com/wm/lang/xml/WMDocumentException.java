/*
 * Another WattException subtype, raised for document access; catching WattException also covers
 * it, and the cause is kept when one is given.
 */
package com.wm.lang.xml;

import com.wm.lang.widl.WattException;

/**
 * An XML document could not be read or navigated.
 */
public class WMDocumentException extends WattException
{
    private static final long serialVersionUID = 1L;

    public WMDocumentException(String msg)
    {
        super(msg);
    }

    public WMDocumentException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
