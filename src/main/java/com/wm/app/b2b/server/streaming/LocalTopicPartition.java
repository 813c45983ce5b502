/*
 * A topic and partition pair that the server builds itself; the constructor only passes both
 * values on to its parent.
 */
package com.wm.app.b2b.server.streaming;

import com.talrero.is.eventstreaming.mock.TopicPartitionImpl;

/**
 * A partition key made by the server itself, e.g. the one partition that all events of a
 * consumer share when a count window merges partitions.
 */
public class LocalTopicPartition extends TopicPartitionImpl {

    public LocalTopicPartition(String topic, int partition) {
        super(topic, partition);
    }
}
