/*
 * Builds a server user that carries the central directory's identity fields beside its name and
 * marks its source as CDS. All fields are set once in the constructor and only read afterwards,
 * with no checks, so any of them may be null.
 */
package com.wm.app.b2b.server.cds;

import com.wm.app.b2b.server.User;

/**
 * A user of the central directory, with its id, directory and distinguished name.
 */
public class CDSUser extends User
{
    private final String id;
    private final String directoryID;
    private final String directoryName;
    /**
     * The distinguished name is kept as the caller gave it; it is never parsed.
     */
    private final String dn;

    public CDSUser(String name, String id, String directoryID, String directoryName, String dn)
    {
        super(name);
        this.id = id;
        this.directoryID = directoryID;
        this.directoryName = directoryName;
        this.dn = dn;
        setSource(CDS);
    }

    public String getID()
    {
        return id;
    }

    public String getDirectoryID()
    {
        return directoryID;
    }

    public String getDirectoryName()
    {
        return directoryName;
    }

    public String getDN()
    {
        return dn;
    }
}
