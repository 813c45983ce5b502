// Stand-in for the maker's auditing library: starts the configured loggers and writes their records.
package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.queue.IWmAuditQueueAdmin;

import java.util.Map;
import java.util.TimeZone;

public interface IWmAuditingAdministrator {
    boolean isAuditingStarted();

    void configure(IWmAuditingConfig config);

    void setFileDateFormat(String format, TimeZone timeZone);

    IWmAuditQueueAdmin getAuditQueueAdmin(String queueName);

    /** Writes a record to the destination of the named logger. */
    void write(String loggerName, Map<String, Object> record) throws Exception;

    /** The records of the named logger, oldest first; none for a logger the configuration does not hold. */
    java.util.List<Map<String, Object>> read(String loggerName) throws Exception;
}
