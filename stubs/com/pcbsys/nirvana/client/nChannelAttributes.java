// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, the name of a channel to find or make.
package com.pcbsys.nirvana.client;

public class nChannelAttributes {

    private String name;

    public nChannelAttributes() {
    }

    public nChannelAttributes(String name) {
        this.name = name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private byte[][] protobufDescriptorSets = new byte[0][];

    /** The protocol buffer descriptor sets of the channel's events, if it has any. */
    public byte[][] getProtobufDescriptorSets() {
        return protobufDescriptorSets;
    }

    public void setProtobufDescriptorSets(byte[][] sets) {
        protobufDescriptorSets = sets;
    }
}
