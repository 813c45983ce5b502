// Stand-in for the maker's auditing library: reads, writes and makes auditing configurations.
package com.talrero.sc.auditing.api.config;

public interface IWmAuditingConfigurator {
    IWmAuditingConfig readAuditingConfig(String fileName);

    void writeAuditingConfig(IWmAuditingConfig config, String fileName);

    IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger, IWmQueueConfig queue,
            IWmDestinationConfig destination);

    IWmLoggerConfig createLoggerConfig();

    IWmQueueConfig createQueueConfig();

    IWmDestinationConfig createDestinationConfig();

    IWmRolloverConfig createRolloverConfig();

    IWmQueueProvider createQueueProvider();

    IWmQueueProvider createQueueProvider(IWmQueueProvider.QueueProviderType type, String uri, int readers);

    IWmAltOutputConfig createJSONAltOutputConfig(IWmAltOutputConfig.AltDestination dest, String sourceId);

    IWmAltOutputConfig createAltOutputConfig(IWmAltOutputConfig.AltDestination dest, String sourceId,
            String fieldDelimiter, String recordDelimiter);
}
