// Stand-in for the maker's auditing library: where a queue keeps its records.
package com.talrero.sc.auditing.api.config;

public interface IWmQueueProvider {
    enum QueueProviderType { LWQ, UM }

    QueueProviderType getProviderType();

    String getURI();

    int getNumReaderThreads();

    void setNumReaderThreads(int threads);
}
