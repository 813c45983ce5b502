package com.wm.app.b2b.server.streaming.admin;

import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.serialization.Coder;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.streamprocessing.serialization.CoderConfig;
import com.wm.util.JournalLogger;

import java.util.Objects;

/**
 * Class representing a source for events.
 */
public class EventSource implements Comparable<EventSource> {
    /**
     * Part of equals and hashCode, so changing fields through the setters changes the hash of a
     * set entry.
     */
    private String referenceId;
    private String topicName;
    private Coder<?> keyCoder;
    private Coder<?> valueCoder;

    /**
     * Creates an event source with the given coders
     */
    public EventSource(String referenceId, String sourceName, Coder<?> keyCoder, Coder<?> valueCoder) {
        this.referenceId = referenceId;
        this.topicName = sourceName;
        this.keyCoder = keyCoder;
        this.valueCoder = valueCoder;
    }

    public EventSource(String referenceId, String sourceName, CoderConfig keyCoderConfig, CoderConfig valueCoderConfig) throws StreamingSubsystemException {
        this(referenceId,
                sourceName,
                keyCoderConfig == null ? null : Coder.newInstance(keyCoderConfig),
                valueCoderConfig == null ? null : Coder.newInstance(valueCoderConfig));
    }

    /**
     * @param data
     * @throws StreamingSubsystemException
     */
    public EventSource(IData data) throws StreamingSubsystemException {
        setFromData(data);
    }

    /**
     * Returns the event specification as an IData object
     */
    public IData getAsData() {
        IData data = IDataFactory.create();
        IDataCursor ic = data.getCursor();

        IDataUtil.put(ic, "referenceId", this.referenceId);
        IDataUtil.put(ic, "topicName", this.topicName);

        // Write out the key coder.
        if (this.keyCoder != null) {
            // A null coder is written as a record with type NONE, so the saved form always has
            // both coder keys.
            IDataUtil.put(ic, "keyCoder", this.keyCoder.getAsData());
        } else {
            // Need to write out empty key coder
            IData noConfig = IDataFactory.create();
            IDataCursor noConfig_ic = noConfig.getCursor();
            IDataUtil.put(noConfig_ic, "type", "NONE");
            IDataUtil.put(noConfig_ic, "type_display", "none");
            noConfig_ic.destroy();
            IDataUtil.put(ic, "keyCoder", noConfig);
        }
        
        // Write out the value coder.
        if (this.valueCoder != null) {
            IDataUtil.put(ic, "valueCoder", this.valueCoder.getAsData());
        } else {
            // Need to write out empty value coder
            IData noConfig = IDataFactory.create();
            IDataCursor noConfig_ic = noConfig.getCursor();
            IDataUtil.put(noConfig_ic, "type", "NONE");
            IDataUtil.put(noConfig_ic, "type_display", "none");
            noConfig_ic.destroy();
            IDataUtil.put(ic, "valueCoder", noConfig);
        }

        ic.destroy();
        return data;
    }

    /**
     * Sets an Event Spec from an IData representation
     * 
     * The IData is expected to hold the keys referenceId, topicName,
     * keyCoder and valueCoder.
     * 
     * @param data
     * @throws StreamingSubsystemException
     */
    public void setFromData(IData data) throws StreamingSubsystemException {
        // Null data leaves every field unchanged.
        if (data == null) return;
        IDataCursor ic = data.getCursor();

        this.referenceId = IDataUtil.getString(ic, "referenceId");
        this.topicName = IDataUtil.getString(ic, "topicName");
        
        // Parse the coder configurations
        IData keyCoderData = IDataUtil.getIData(ic, "keyCoder");
        IData valueCoderData = IDataUtil.getIData(ic, "valueCoder");
        
        // A missing coder record keeps the current coder instead of clearing it.
        if (keyCoderData != null) {
            JournalLogger.logDebugPlus(2,
                    998,
                    179,
                    "Loading Event Specification KeyCoder for " + this.referenceId + ": " + keyCoderData);
            this.keyCoder = Coder.newInstance(keyCoderData);
        }
        if (valueCoderData != null) {
            JournalLogger.logDebugPlus(2,
                    998,
                    179,
                    "Loading Event Specification ValueCoder for " + this.referenceId + ": " + valueCoderData);
            this.valueCoder = Coder.newInstance(valueCoderData);
        }

        ic.destroy();
    }

    /**
     * Returns the name/reference id of this event spec
     * 
     * @return The name (or reference) of this event spec, if set, or <code>null</code> if not.
     */
    public String getReferenceId() {
        return this.referenceId;
    }

    /**
     * Sets the reference id for this event spec.
     * 
     * @param referenceId
     */
    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * Retrieves the name/reference id for the stream associated with these events
     * 
     * @return The name associated with the stream, of <code>null</code> if not set
     */
    public String getTopicName() {
        return this.topicName;
    }

    /**
     * Sets the stream/topic name for this event spec
     * 
     * @param topicName
     */
    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Retrieve the KeyCoder for this spec, or <code>null</code> if not set.
     *
     * @return A coder instance for the key values.
     */
    public Coder<?> getKeyCoder() {
        return keyCoder;
    }

    /**
     * Set the Key Coder for this Message type
     * @param keyCoder Provides coder instance for this type of message.
     */
    public void setKeyCoder(Coder<?> keyCoder) {
        this.keyCoder = keyCoder;
    }

    /**
     * Retrieve the ValueCoder for this spec, or <code>null</code> if not set.
     *
     * @return A coder instance for the message values.
     */
    public Coder<?> getValueCoder() {
        return valueCoder;
    }

    /**
     * Set the Value Coder for this Message type
     *
     * @param valueCoder Provides coder instance for this type of message.
     */
    public void setValueCoder(Coder<?> valueCoder) {
        this.valueCoder = valueCoder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EventSource that = (EventSource) o;
        return Objects.equals(referenceId, that.referenceId) &&
                Objects.equals(topicName, that.topicName) &&
                Objects.equals(keyCoder, that.keyCoder) &&
                Objects.equals(valueCoder, that.valueCoder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(referenceId, topicName, keyCoder, valueCoder);
    }

    @Override
    public int compareTo(EventSource other) {
        // A null reference id sorts after non-null ones, and the other object's null is checked
        // first; two nulls compare as -1 both ways, so the order is not symmetric.
        return other.getReferenceId() == null ? -1 : this.getReferenceId() == null ? 1 : this.getReferenceId().compareTo(other.getReferenceId());
    }

    public void validate() throws StreamingSubsystemException {
        // we need to validate the basic requirements of the Event Source
        if (this.referenceId == null || this.referenceId.length() < 1) {
            throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_INVALID, "Event Specification Name");
        }

        if (this.topicName == null || this.topicName.length() < 1) {
            throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_INVALID, "Topic Name");
        }

        // try to validate the codecs
        try {
            if (keyCoder != null) {
                keyCoder.validate();
            }

            if (valueCoder != null) {
                valueCoder.validate();
            }
        } catch (IllegalArgumentException iae) {
            throw new StreamingSubsystemException(StreamingBundle.EVENT_SOURCE_INVALID_ERROR,
                    new String[]{this.referenceId, iae.getMessage()});
        }
    }
}
