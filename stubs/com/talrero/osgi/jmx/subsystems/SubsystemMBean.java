// Stand-in for the maker's OSGi JMX subsystem contract: the management interface of a subsystem and its event type.
package com.talrero.osgi.jmx.subsystems;

import javax.management.ObjectName;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

public interface SubsystemMBean {
    /** The life-cycle states of a subsystem. */
    enum State { INSTALLED, RESOLVING, RESOLVED, STARTING, ACTIVE, STOPPING, INCONSISTENT }

    /** The data of a SubsystemEvent notification. */
    CompositeType EVENT_TYPE = EventTypeHolder.create();

    ObjectName getObjectName();

    String getSymbolicName();

    String getVersion();

    String getState();

    String getName();

    String getSubsystemId();

    String getProductId();

    void start();

    void stop();

    void resolve();

    final class EventTypeHolder {
        private EventTypeHolder() {
        }

        static CompositeType create() {
            String[] names = {"SymbolicName", "Version", "State", "Name", "SubsystemId"};
            OpenType<?>[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                SimpleType.STRING};
            try {
                return new CompositeType("SubsystemEvent", "A subsystem state change", names, names, types);
            } catch (OpenDataException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
