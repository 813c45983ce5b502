/*
 * Batches events per topic partition: addStreamingEventList stores a list under its partition,
 * records the partition and adds the list's size to the running count. isEmpty and count report
 * that count. iterator returns null, so readers must go through partitions and events.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.StreamingEvents;
import com.talrero.eventstreaming.api.TopicPartition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StreamingEventsImpl implements StreamingEvents<byte[], byte[]> {

    Map<TopicPartition, List<StreamingEvent<byte[], byte[]>>> _eventMap = new HashMap<TopicPartition, List<StreamingEvent<byte[], byte[]>>>();
    Set<TopicPartition> _partitions = new HashSet<TopicPartition>();
    int _count;

    @Override
    public boolean isEmpty() {
        return _count == 0;
    }

    @Override
    public int count() {
        return _count;
    }

    @Override
    public Set<TopicPartition> partitions() {
        return _partitions;
    }

    @Override
    public Iterator<StreamingEvent<byte[], byte[]>> iterator() {
        // not implemented
        return null;
    }

    @Override
    public List<StreamingEvent<byte[], byte[]>> events(TopicPartition partition) {
        // Returns null for a partition that was never added; the lookup relies on the partition's
        // equals and hashCode.
        return _eventMap.get(partition);
    }
    
    void addStreamingEventList(List<StreamingEvent<byte[], byte[]>> events, TopicPartition partition) {
         // A repeated partition replaces the stored list, while _count still includes the earlier
         // list's size.
         _eventMap.put(partition, events);
         this._partitions.add(partition);
         this._count += events.size();
    }
}
