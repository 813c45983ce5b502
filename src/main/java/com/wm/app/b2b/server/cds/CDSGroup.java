/*
 * Builds a server group from a central directory principal and marks its source as CDS. The
 * factories copy the name and id from the principal and the directory id and name from its
 * directory service, and leave both directory fields null when there is none. The type string
 * tells roles from groups; nothing here checks that it is one of the two.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.IDirectoryPrincipal;
import com.wm.app.b2b.server.Group;

/**
 * A group or role of the central directory (type "GROUP" or "ROLE"), with its id and directory.
 */
public class CDSGroup extends Group
{
    private final String id;
    private final String type;
    private final String directoryID;
    private final String directoryName;

    public CDSGroup(String name, String id, String type, String directoryID, String directoryName)
    {
        super(name);
        this.id = id;
        this.type = type;
        this.directoryID = directoryID;
        this.directoryName = directoryName;
        // Marks the group as coming from the central directory, which the Group base keeps as its
        // source.
        setSource(CDS);
    }

    /** A central directory group known by its name alone (no id or directory yet). */
    public CDSGroup(String name)
    {
        // Defaults to the group type, so a name-only instance never reports itself as a role.
        this(name, null, "GROUP", null, null);
    }

    public static CDSGroup createFromRole(IDirectoryPrincipal role)
    {
        return create(role, "ROLE");
    }

    public static CDSGroup createFromGroup(IDirectoryPrincipal group)
    {
        return create(group, "GROUP");
    }

    private static CDSGroup create(IDirectoryPrincipal p, String type)
    {
        // A principal without a directory service gets null directory fields instead of failing.
        // getDirectoryService is called up to three times.
        return new CDSGroup(p.getName(), p.getID(), type, p.getDirectoryService() == null ? null : p.getDirectoryService().getID(),
                p.getDirectoryService() == null ? null : p.getDirectoryService().getName());
    }

    public String getID()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getDirectoryID()
    {
        return directoryID;
    }

    public String getDirectoryName()
    {
        return directoryName;
    }
}
