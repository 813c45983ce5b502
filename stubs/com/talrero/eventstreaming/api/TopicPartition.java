// Stand-in for the maker's event-streaming API: a partition of a topic.
package com.talrero.eventstreaming.api;

public interface TopicPartition {

    String getTopic();

    int getPartition();
}
