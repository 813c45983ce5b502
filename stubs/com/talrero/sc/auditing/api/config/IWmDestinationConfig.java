// Stand-in for the maker's auditing library: a log destination (file:, dir: or a data source name).
package com.talrero.sc.auditing.api.config;

public interface IWmDestinationConfig {
    String getName();

    void setName(String name);

    String getUri();

    void setUri(String uri);

    boolean isFile();

    boolean isDirectory();

    IWmRolloverConfig[] getRolloverConfig();

    void setRolloverConfig(IWmRolloverConfig[] rollover);

    String getFieldDelimiterString();

    void setFieldDelimiterString(String delimiter);

    String getRecordDelimiterString();

    void setRecordDelimiterString(String delimiter);

    String getTSTimeZone();

    void setTSTimeZone(String timeZone);
}
