// Stand-in for the maker's auditing library: rollover settings of a file destination.
package com.talrero.sc.auditing.api.config;

public interface IWmRolloverConfig {
    enum RolloverFreq { HOURLY, DAILY, WEEKLY, MONTHLY, BYSIZE }

    RolloverFreq getFrequency();

    void setFrequency(RolloverFreq frequency);

    long getThreshold();

    void setThreshold(long threshold);

    int getMaxFiles();

    void setMaxFiles(int maxFiles);
}
