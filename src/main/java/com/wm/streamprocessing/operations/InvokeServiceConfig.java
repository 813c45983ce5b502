/*
 * Keeps the service an invoke target calls as an NSName, parsed from its full-name string and
 * written back in the same form.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.streamprocessing.ConfigData;

/**
 * The target that invokes a service with the processed events.
 */
public class InvokeServiceConfig implements TargetConfig {

    private NSName serviceName;

    public InvokeServiceConfig(IData data) {
        setFromData(data);
    }

    public OperationType getType() {
        return OperationType.INVOKE_SERVICE;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public void setServiceName(NSName serviceName) {
        this.serviceName = serviceName;
    }

    public void setFromData(IData data) {
        String s = ConfigData.string(data, "serviceName");
        // An empty name counts as a missing one, so the field stays null and validate rejects it.
        serviceName = s == null || s.isEmpty() ? null : NSName.create(s);
    }

    public IData getAsData() {
        // Writing getFullName keeps the stored form readable by setFromData, so saving and
        // reloading yields the same service.
        return ConfigData.of("type", getType(), "serviceName", serviceName == null ? null : serviceName.getFullName());
    }

    public void validate() {
        if (serviceName == null) {
            throw new IllegalArgumentException("Invoke step names no service.");
        }
    }
}
