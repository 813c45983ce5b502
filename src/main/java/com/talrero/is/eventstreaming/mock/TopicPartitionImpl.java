/*
 * Pairs a topic name with a partition number as an immutable value.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.TopicPartition;

import java.util.Objects;

/**
 * A topic and partition number; equal when both are, so it can key the events of a batch.
 */
public class TopicPartitionImpl implements TopicPartition {

    private final String _topic;

    private final int _partition;

    public TopicPartitionImpl(String topic, int partition) {
        this._topic = topic;
        this._partition = partition;
    }

    public String getTopic() {
        return _topic;
    }

    public int getPartition() {
        return _partition;
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any TopicPartition, not only to this class, comparing through that object's
        // getters. A null topic matches only another null topic.
        return o instanceof TopicPartition tp && _partition == tp.getPartition() && Objects.equals(_topic, tp.getTopic());
    }

    @Override
    public int hashCode() {
        return Objects.hash(_topic, _partition);
    }

    public String toString() {
        // Topic and partition joined by a dash, for example orders-3.
        return _topic + "-" + _partition;
    }
}
