/*
 * Base for a monitored object. The constructor stores the object's texts, status and system name
 * exactly as given, and subclasses supply the current status and the access checks. The access
 * checks and the resource name are package-private abstract methods, so only subclasses in this
 * package can be concrete.
 */
package com.wm.app.b2b.server.mon;

/**
 * A managed object of the server (the server, its cluster, ...) as monitoring tools see it: its
 * names, contact, vendor, version and status, read only where the caller is permitted.
 */
public abstract class OMIManagedObject {

    protected final MessageKey gDisplayName;
    protected final MessageKey gObjectDescription;
    protected final MessageKey gContactInfo;
    protected final MessageKey gImplementationVendor;
    protected final MessageKey gImplementationVersion;
    /**
     * Only the status and the time of its last change are not final, so a subclass can replace
     * them after construction.
     */
    protected MessageKey gObjectStatus;
    protected long gLastStatusChange;
    protected final String gSystemName;

    protected OMIManagedObject(MessageKey displayName, MessageKey objectDescription, MessageKey contactInfo,
            MessageKey implementationVendor, MessageKey implementationVersion, MessageKey objectStatus,
            long lastStatusChange, String systemName) {
        gDisplayName = displayName;
        gObjectDescription = objectDescription;
        gContactInfo = contactInfo;
        gImplementationVendor = implementationVendor;
        gImplementationVersion = implementationVersion;
        gObjectStatus = objectStatus;
        gLastStatusChange = lastStatusChange;
        gSystemName = systemName;
    }

    /** The current status text of the object. */
    public abstract String getObjectStatus();

    /** Whether the current user may read the object. */
    abstract boolean permitGet();

    /** Whether the current user may change the object. */
    abstract boolean permitSet();

    /** The name the object is known by among the managed resources. */
    abstract String getResourceName();
}
