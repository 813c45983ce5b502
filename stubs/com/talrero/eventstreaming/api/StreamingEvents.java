// Stand-in for the maker's event-streaming API: the events of one poll, by topic partition.
package com.talrero.eventstreaming.api;

import java.util.List;
import java.util.Set;

public interface StreamingEvents<K, V> extends Iterable<StreamingEvent<K, V>> {

    boolean isEmpty();

    int count();

    Set<TopicPartition> partitions();

    List<StreamingEvent<K, V>> events(TopicPartition partition);
}
