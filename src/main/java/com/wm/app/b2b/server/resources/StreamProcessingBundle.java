/*
 * Holds the text of the streaming subsystem's log and error messages, which are looked up by two
 * kinds of key. The int constants are message numbers under facility 180 and appear in contents as
 * dotted strings. For example, STARTED (0) matches "180.0" and COUNT_REACHED_CAPACITY (51) matches
 * "180.51". The String constants are plain decimal keys such as "9001" with no facility prefix.
 * The dotted keys spell out 180 by hand, so FAC and those keys must change together to keep
 * matching.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The message numbers are grouped with gaps between the groups: 0, 1 to 6, 30, 50 to 55, 60 to 63,
 * 100 to 102, 120, 140 and 996 to 999.
 */
public class StreamProcessingBundle extends B2BListResourceBundle {

    /**
     * This is the prefix written into every dotted key in contents and the value getFacility
     * returns.
     */
    public static final int FAC = 180;

    //---------------------------------------------------------------------------
    // Subsystem Lifecycle Messages
    //---------------------------------------------------------------------------
    public static final int STARTED                                               = 0;

    // Processing Engine Error messages
    public static final int PROCESSING_ENGINE_DECODE_KEY_ERROR                    = 1;
    /**
     * Both decode rows, "180.1" and "180.2", take the resource as {0} and the failure detail as
     * {1}.
     */
    public static final int PROCESSING_ENGINE_DECODE_VALUE_ERROR                  = 2;
    public static final int PROCESSING_ENGINE_COLLECT_GROUP_ERROR                 = 3;
    /**
     * The calc-table row "180.4" takes three arguments (resource, row and error), one more than
     * its neighbours.
     */
    public static final int PROCESSING_ENGINE_CALC_TABLE_ERROR                    = 4;
    public static final int PROCESSING_ENGINE_COLLECT_ERROR                       = 5;
    /**
     * The "180.6" row takes the resource and the error raised while invoking the target step.
     */
    public static final int PROCESSING_ENGINE_TARGET_INVOKE_ERROR                 = 6;

    // Processing Engine Count Batching Messages
    public static final int SINGLE_RECEIVED_EVENTS                                = 30;

    /**
     * The "180.50" row takes five arguments, with the current buffer size as {4}. It is otherwise
     * the same as the "180.30" row for SINGLE_RECEIVED_EVENTS, which takes four.
     */
    public static final int COUNT_RECEIVED_EVENTS                                 = 50;
    /**
     * The capacity and timeout rows both take only the engine as {0}; they differ only in the
     * reason they state.
     */
    public static final int COUNT_REACHED_CAPACITY                                = 51;
    public static final int COUNT_REACHED_TIMEOUT                                 = 52;
    /**
     * Both refresh rows take the resource as {0} and {1}. The "180.54" variant adds that the
     * buffered events will be processed.
     */
    public static final int COUNT_INTERRUPT                                       = 53;
    public static final int COUNT_INTERRUPT_AND_FLUSH                             = 54;
    /**
     * The count-based flush error takes the resource and the conversion error.
     */
    public static final int COUNT_FLUSH_ERROR                                     = 55;

    // Processing Engine Time Batching Messages
    public static final int TIME_RECEIVED_EVENTS                                  = 60;
    /**
     * The time-based flush error takes three arguments, adding the window key as {1} ahead of the
     * error.
     */
    public static final int TIME_FLUSH_ERROR                                      = 61;
    /**
     * These mirror the count-based refresh pair at 53 and 54, but for the time-based engine and
     * its per-window buffers.
     */
    public static final int TIME_INTERRUPT                                        = 62;
    public static final int TIME_INTERRUPT_AND_FLUSH                              = 63;

    // Filter Step messages
    public static final int FILTER_OPERATION_ERROR                                = 100;
    /**
     * The drop and keep rows both take the step as {0} and the filter expression as {1}.
     */
    public static final int FILTER_OPERATION_DROP_EVENT                           = 101;
    public static final int FILTER_OPERATION_KEEP_EVENT                           = 102;

    // Transform Step messages
    public static final int TRANSFORM_OPERATION_INVOKE                            = 120;

    // Target Step messages
    public static final int TARGET_OPERATION_INVOKE                               = 140;

    //---------------------------------------------------------------------------
    // Log Messages
    //---------------------------------------------------------------------------

    public static final int LOG_ERROR_CREATING_EXECUTORACL                        = 996;
    /**
     * The "180.997" row prefixes free text {1} with the engine name {0}.
     */
    public static final int LOG_PROCESSING_ENGINE_MSG                             = 997;
    /**
     * The "180.998" pattern is just "{0}", so the caller's text passes through unchanged.
     */
    public static final int LOG_MSG                                               = 998;
    /**
     * This is keyed "180.999", which is distinct from the String key "9999" that UNEXPECTED_ERROR
     * below maps to separate wording.
     */
    public static final int LOG_UNEXPECTED_ERROR                                  = 999;

    /**
     * Get the product component.
     *
     * @return product component.
     */
    public String getProdComponent() {
        // Returns the same "S" as the other bundles in this package.
        return "S";
    }

    /**
     * Get the facility.
     *
     * @return facility.
     */
    public int getFacility() {
        // Returns FAC rather than a second literal, so the facility is written in one place.
        return FAC;
    }

    /**
     * Return an array of the component messages.
     *
     * @return array of messages.
     */
    public Object[][] getContents() {
        // Returns the same static table on every call.
        return contents;
    }

    /**
     * These keys become "9001", "9002" and "9999". They contain no dot, so they cannot clash with
     * the "180.n" keys in the same table.
     */
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9001L);
    public static final String INVALID_PARAMETER          = String.valueOf(9002L);
    /**
     * contents is declared after these constants because naming them in its initializer before
     * their declaration would be an illegal forward reference.
     */
    public static final String UNEXPECTED_ERROR           = String.valueOf(9999L);

    /**
     * The component message keys ("facility.number" or the string constants),
     * which correspond with constants defined earlier in this file, and the
     * associated message text.
     */
    static final Object[][] contents = {
        //---------------------------------------------------------------------------
        // Subsystem Lifecycle Messages
        //---------------------------------------------------------------------------
        {"180.0", "Common Messaging subsystem started"},

        //---------------------------------------------------------------------------
        // Processing Engine Error Messages
        //---------------------------------------------------------------------------
        {"180.1", "Error occurred in Processing Engine for resource {0}: Failed to deserialize event-key: {1}"},
        {"180.2", "Error occurred in Processing Engine for resource {0}: Failed to deserialize event-value: {1}"},
        {"180.3", "Error occurred in Processing Engine for resource {0}: Collect/GroupBy step failed to process event: {1}"},
        {"180.5", "Error occurred in Processing Engine for resource {0}: Collect step found nothing the specified doc path: {1}"},
        {"180.4", "Error occurred in Processing Engine for resource {0}: Calc table reformat was unable to process row {1}: {2}"},
        {"180.6", "Error occurred in Processing Engine for resource {0}: The following error occurred invoking target step: {1}"},

        {"180.30", "Processing engine [{0}] has received {1} event(s) from {2}/{3}"},

        {"180.50", "Processing engine [{0}] has received {1} event(s) from {2}/{3} [current buffer size = {4}]"},
        {"180.51", "Processing engine [{0}] is sending buffered events to the target step because the capacity is reached"},
        {"180.52", "Processing engine [{0}] is sending buffered events to the target step because the timeout is exceeded"},
        {"180.53", "Processing Engine for resource {0}/{1} is refreshing the count-based processing engine"},
        {"180.54", "Processing Engine for resource {0}/{1} is refreshing the count-based processing engine. Existing events in the buffer will now be processed"},
        {"180.55", "Error occurred in Processing Engine for resource {0}: unable to convert map to IData list for count-based final processing: {1}"},

        {"180.60", "Processing engine [{0}] has received {1} event(s) from {2}/{3} [latest driver timestamp = {3}]"},
        {"180.61", "Error occurred in Processing Engine for resource {0}: unable to convert map to IData list for time-based final processing with key {1}: {2}"},
        {"180.62", "Processing Engine for resource {0}/{1} is refreshing the time-based processing engine"},
        {"180.63", "Processing Engine for resource {0}/{1} is refreshing the time-based processing engine. Existing events in all time window buffers will now be processed"},

        {"180.100", "Filter step    [{0}] failed while evaluating filter expression {1}: {2}"},
        {"180.101", "Filter step    [{0}] is dropping event because event data does not match filter expression {1}"},
        {"180.102", "Filter step    [{0}] is retaining event because event data does match filter expression {1}"},

        {"180.120", "Transform step [{0}] is invoking service {1} (parallel processing: {2})"},
        {"180.140", "Target step    [{0}] is invoking service {1} {2}"},

        //---------------------------------------------------------------------------
        // 900 - 999 Log Messages
        //---------------------------------------------------------------------------
        {"180.997", "Processing engine [{0}] {1}"},
        {"180.998", "{0}"},
        {"180.999", "Unexpected Error: {0}"},
        {"180.996", "Error occurred while creating tenant executor acl in wmio env: {0}" },

        //---------------------------------------------------------------------------
        // Streaming Parameter Validations and Errors
        //---------------------------------------------------------------------------
        { MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}." },
        { INVALID_PARAMETER,          "Illegal value for parameter \"{0}\". Value = {1}." },
        { UNEXPECTED_ERROR,           "Streaming subsystem experienced an unexpected error: {0}" }
    };
}
