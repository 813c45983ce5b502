// Stand-in for the maker's auditing library: a logger, the queue it writes to and its destination.
package com.talrero.sc.auditing.api.config;

public interface IWmLoggerConfig {
    String getName();

    void setName(String name);

    String getQueue();

    void setQueue(String queue);

    String getDestination();

    void setDestination(String destination);

    boolean isAsynchronous();

    boolean isComposite();

    boolean getValidate();

    void setValidate(boolean validate);

    IWmAltOutputConfig getAltOutputConfig();

    void setAltOutputConfig(IWmAltOutputConfig altOutput);
}
