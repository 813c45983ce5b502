/*
 * Reads a size and a merge flag from IData, writes them back as strings after the type, and checks
 * that the size is positive.
 */
package com.wm.streamprocessing.windowing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * A window of a number of events, of each partition or, with merged partitions, of all the
 * partitions of a consumer.
 */
public class CountWindowConfig extends WindowConfig {

    /**
     * Starts at 0, so a window read from data without "count" fails validate.
     */
    private long count;
    private boolean mergePartitions;

    public CountWindowConfig() {
        super(WindowType.COUNT_BASED);
    }

    public long getCount() {
        return count;
    }

    public boolean isMergePartitions() {
        return mergePartitions;
    }

    @Override
    public void setFromData(IData data) {
        IDataCursor c = data.getCursor();
        // Missing or blank values keep the current field, so a read only changes what the data
        // names; text such as "ten" throws NumberFormatException.
        count = longOf(c, "count", count);
        mergePartitions = IDataUtil.getBoolean(c, "mergePartitions", mergePartitions);
        c.destroy();
    }

    @Override
    public IData getAsData() {
        IData data = super.getAsData();
        IDataCursor c = data.getCursor();
        // Stored as text, for example "10", which longOf parses back on the next read.
        IDataUtil.put(c, "count", String.valueOf(count));
        IDataUtil.put(c, "mergePartitions", String.valueOf(mergePartitions));
        c.destroy();
        return data;
    }

    @Override
    public void validate() {
        if (count <= 0) {
            throw new IllegalArgumentException("Count window size must be greater than 0.");
        }
    }
}
