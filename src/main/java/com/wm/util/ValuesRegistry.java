/*
 * Keeps a registry of Values in the given file, handing IDataRegistry an XML coder to read and
 * write it.
 */
package com.wm.util;

import java.io.File;

import com.wm.util.coder.IDataXMLCoder;

/**
 * A registry of Values kept in an XML settings file, such as the remote server and proxy
 * aliases.
 */
public class ValuesRegistry extends IDataRegistry {

    private static final long serialVersionUID = 1L;

    public ValuesRegistry(File file) {
        super(file, new IDataXMLCoder());
    }
}
