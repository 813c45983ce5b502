// Stand-in for the maker's auditing library: a second output (the console) of a logger.
package com.talrero.sc.auditing.api.config;

public interface IWmAltOutputConfig {
    enum AltDestination { ALT_DEST, BOTH }

    AltDestination getAltDestination();

    boolean isJSON();

    String getSourceId();

    String getFieldDelimiter();

    String getRecordDelimiter();
}
