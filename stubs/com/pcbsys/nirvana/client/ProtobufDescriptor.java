// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, the protocol buffer descriptor set a channel's events are checked against.
package com.pcbsys.nirvana.client;

public class ProtobufDescriptor {

    private final String name;
    private final byte[] descriptorSet;

    public ProtobufDescriptor(String name, byte[] descriptorSet) {
        this.name = name;
        this.descriptorSet = descriptorSet;
    }

    public String getName() {
        return name;
    }

    public byte[] getDescriptorSet() {
        return descriptorSet;
    }
}
