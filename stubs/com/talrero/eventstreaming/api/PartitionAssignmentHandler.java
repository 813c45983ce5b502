// Stand-in for the maker's event-streaming API: told when a consumer's partitions are assigned, revoked or lost.
package com.talrero.eventstreaming.api;

import java.util.Collection;

public interface PartitionAssignmentHandler {

    void onAssigned(Collection<TopicPartition> partitions, Consumer consumer);

    void onRevoked(Collection<TopicPartition> partitions, Consumer consumer);

    void onLost(Collection<TopicPartition> partitions, Consumer consumer);
}
