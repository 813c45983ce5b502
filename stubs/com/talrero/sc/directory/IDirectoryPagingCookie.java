// Stands in for the maker's central directory (the portal's user directory): a search page.
package com.talrero.sc.directory;

public interface IDirectoryPagingCookie
{
    /** The most results of a search; -1 for the directory's default. */
    void setPageSize(int size);

    int getPageSize();
}
