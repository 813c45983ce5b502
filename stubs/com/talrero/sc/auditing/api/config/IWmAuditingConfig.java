// Stand-in for the maker's auditing library: the whole auditing configuration (AuditConfig.xml).
package com.talrero.sc.auditing.api.config;

public interface IWmAuditingConfig {
    String getServerId();

    void setServerId(String serverId);

    int getDefaultMaxSize();

    IWmLoggerConfig[] getLoggers();

    IWmQueueConfig[] getQueues();

    IWmDestinationConfig[] getDestinations();

    void addLogger(IWmLoggerConfig logger);

    void deleteLogger(IWmLoggerConfig logger);

    void addQueue(IWmQueueConfig queue);

    void addDestination(IWmDestinationConfig destination);
}
