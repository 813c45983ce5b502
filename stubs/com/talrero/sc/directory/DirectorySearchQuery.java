// Stands in for the maker's central directory (the portal's user directory): a search.
package com.talrero.sc.directory;

/**
 * Principals whose name contains the text (any principal for null), at most max of them.
 */
public class DirectorySearchQuery
{
    private final String text;
    private final int max;

    public DirectorySearchQuery(String text, int max, String[] attributes)
    {
        this.text = text;
        this.max = max;
    }

    public String getText()
    {
        return text;
    }

    public int getMax()
    {
        return max;
    }
}
