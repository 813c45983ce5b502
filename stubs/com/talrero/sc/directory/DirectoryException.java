// Stands in for the maker's central directory (the portal's user directory): a directory failure.
package com.talrero.sc.directory;

public class DirectoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
