/*
 * Filename filter that keeps names ending in a dot followed by the given extension.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the files with one extension, e.g. new OnlyExt("xml") accepts "ISInternal.xml".
 */
public class OnlyExt implements FilenameFilter
{
    private String _ext;

    public OnlyExt(String ext)
    {
        // Prepending the dot stops "fooxml" from matching "xml"; endsWith compares
        // case-sensitively, so "A.XML" is refused.
        _ext = "." + ext;
    }

    public boolean accept(File dir, String name)
    {
        return name.endsWith(_ext);
    }
}
