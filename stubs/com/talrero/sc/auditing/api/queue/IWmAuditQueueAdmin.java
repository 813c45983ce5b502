// Stand-in for the maker's auditing library: run-time control of an audit queue.
package com.talrero.sc.auditing.api.queue;

public interface IWmAuditQueueAdmin {
    String getQueueName();

    int getReaderThreadsCount();

    void setReaderThreadsCount(int count);
}
