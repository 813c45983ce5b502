/*
 * Holds the server property keys for MTOM attachment streaming with their defaults as strings, and
 * the key under which an invoke state keeps a message's cached files.
 */
package com.wm.app.b2b.server.wss;

/**
 * Settings and keys of the web services stack: MTOM streaming of attachments.
 */
public class WSConstants {

    /** Whether MTOM attachments are streamed instead of read into memory. */
    public static final String MTOM_STREAMING_ENABLE_KEY = "watt.server.SOAP.MTOMStreaming.enable";
    /**
     * Defaults are strings, the same type as the property values they back, so streaming stays off
     * unless the property turns it on.
     */
    public static final String MTOM_STREAMING_ENABLE_DEFAULT_VALUE = "false";

    /** Where streamed attachments are cached on disk. */
    public static final String MTOM_STREAMING_CACHEDFILES_LOCATION_KEY = "watt.server.SOAP.MTOMStreaming.cachedFiles.location";
    public static final String MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE = "";

    /** Attachments above this size in bytes are streamed. */
    public static final String MTOM_STREAMING_THRESHOLD_KEY = "watt.server.SOAP.MTOMStreaming.threshold";
    public static final String MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE = "0";

    /** The invoke state's private data key of the files cached for one message. */
    public static final String MTOM_STREAMING_CACHED_FILES_KEY = "MTOMStreamingCachedFiles";

    /**
     * The private constructor keeps the class from being instantiated, since it only holds
     * constants.
     */
    private WSConstants() {
    }
}
