package com.talrero.is.dynamicvariables;

import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;

/**
 * Helpers of the dynamic variables processing.
 */
public class DynamicVariablesHelper
{
    /** The text of message 178.&lt;code&gt; with the arguments put in. */
    public static String getMessage(int code, Object... args)
    {
        return ManifestProcessorLogger.getMessage(code, args);
    }
}
