/*
 * Enumerates four named Java service settings; the constants carry no data.
 */
package com.talrero.is.scaffolding.config;

public enum JavaServiceSetting {
    ALL,

    NONE,

    RESTRICTED,

    PROJECT
}
