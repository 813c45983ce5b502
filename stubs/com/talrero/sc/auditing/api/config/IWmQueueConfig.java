// Stand-in for the maker's auditing library: a queue between loggers and a destination.
package com.talrero.sc.auditing.api.config;

public interface IWmQueueConfig {
    enum QueueType { GUARANTEED, VOLATILE }

    String getName();

    void setName(String name);

    QueueType getType();

    void setType(QueueType type);

    boolean isGuaranteed();

    String getDestination();

    void setDestination(String destination);

    int getMaxSize();

    void setMaxSize(int maxSize);

    int getRetries();

    void setRetries(int retries);

    long getBackoff();

    void setBackoff(long backoff);

    IWmQueueProvider getProvider();

    void setProvider(IWmQueueProvider provider);
}
