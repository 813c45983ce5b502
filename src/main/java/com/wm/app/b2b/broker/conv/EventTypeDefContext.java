package com.wm.app.b2b.broker.conv;

/**
 * What turning a document type into a provider definition found.
 */
public class EventTypeDefContext extends RecordContext {
}
