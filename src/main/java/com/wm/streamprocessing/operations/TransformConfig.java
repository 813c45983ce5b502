/*
 * Holds the service of a transform step as an NSName, parsed from the "serviceName" string and
 * written back as its full name.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.streamprocessing.ConfigData;

/**
 * A transform step: a service maps each event.
 */
public class TransformConfig implements IntermediateConfig {

    private NSName serviceName;

    public TransformConfig(IData data) {
        setFromData(data);
    }

    public OperationType getType() {
        return OperationType.TRANSFORM;
    }

    public NSName getServiceName() {
        return serviceName;
    }

    public void setServiceName(NSName serviceName) {
        this.serviceName = serviceName;
    }

    public void setFromData(IData data) {
        String s = ConfigData.string(data, "serviceName");
        // An empty string counts as missing and leaves the service null.
        serviceName = s == null || s.isEmpty() ? null : NSName.create(s);
    }

    /**
     * Gives the same service entry as getAsData but without the "type" key; a null service is
     * passed on as a null value.
     */
    public IData getTypeData() {
        return ConfigData.of("serviceName", serviceName == null ? null : serviceName.getFullName());
    }

    public IData getAsData() {
        return ConfigData.of("type", getType(), "serviceName", serviceName == null ? null : serviceName.getFullName());
    }
}
