/*
 * Carries a set of engine counters as plain longs. They are written all at once through the
 * constructor or setAllValues and read back through getters for monitoring.
 * SingleEventProcessingEngine writes them under a lock on this object in updateEngineSnapshot. It
 * returns this same instance from getEngineSnapshot, so readers see the live object rather than a
 * copy.
 */
package com.wm.app.b2b.server.streamprocessing;

public class ProcessingEngineSnapshot 
{
	private long flushCount;
	private long preprocessingCount;
	private long filteredCount;
	private long errorCount;
	private long droppedCount;
	private long duplicateDroppedCount;
	private long bufferedSize;
	private long processingCount;
	
	/**
	 * Argument order puts bufferedSize third, before filteredCount, unlike the field declarations.
	 * Callers must pass values in this order, or counters land in the wrong fields.
	 */
	public ProcessingEngineSnapshot(long inFlushCount, long inPreprocessingCount, long inBufferedSize, long inFilteredCount, long inErrorCount, 
										long inDroppedCount, long inDuplicateDroppedcount, long inProcessingCount) 
	{
		this.flushCount = inFlushCount;
		this.preprocessingCount = inPreprocessingCount;
		this.bufferedSize = inBufferedSize;
		this.filteredCount = inFilteredCount;
		this.errorCount = inErrorCount;
		this.droppedCount = inDroppedCount;
		this.duplicateDroppedCount = inDuplicateDroppedcount;
		this.processingCount = inProcessingCount;
	}
	
	/*
	 * Thread safety for set done internal to ProcessingEngine during updateEngineSnapshot() via synchronized block
	 */
	
	public void setAllValues(long inFlushCount, long inPreprocessingCount, long inBufferedSize, long inFilteredCount, long inErrorCount,
								long inDroppedCount, long inDuplicateDroppedCount, long inProcessingCount) 
	{
		// Every field is overwritten, so one call replaces the whole set of counters together.
		this.flushCount = inFlushCount;
		this.preprocessingCount = inPreprocessingCount;
		this.bufferedSize = inBufferedSize;
		this.filteredCount = inFilteredCount;
		this.errorCount = inErrorCount;
		this.droppedCount = inDroppedCount;
		this.duplicateDroppedCount = inDuplicateDroppedCount;
		this.processingCount = inProcessingCount;
	}
	
	/**
	 * In SingleEventProcessingEngine this total grows by the number of events handed to the target
	 * on each successful flush.
	 */
	public long getTotalInvokeCount() 
	{
		return flushCount;
	}
	
	public long getTotalPreprocessingCount() 
	{
		return preprocessingCount;
	}
	
	public long getWindowBufferSize() 
	{
		return bufferedSize;
	}
	
	public long getTotalFilteredCount() 
	{
		return filteredCount;
	}

	public long getTotalDroppedCount() 
	{
		return droppedCount;
	}
	
	public long getTotalDuplicateDroppedCount() 
	{
		return duplicateDroppedCount;
	}
	
	public long getTotalProcessingCount() 
	{
		return processingCount;
	}

	public long getTotalErrorCount() 
	{
		return errorCount;
	}

	@Override
	public String toString()
	{
		// Fields are listed in constructor argument order, each as name=value, separated by "; ".
		return "flushCount=" + flushCount + "; " + "preprocessingCount=" + preprocessingCount + "; " + "bufferedSize=" + bufferedSize + "; " + "filteredCount=" + filteredCount + "; " +
				"errorCount=" + errorCount + "; " + "droppedCount=" + droppedCount + "; " + "duplicateDroppedCount=" + duplicateDroppedCount + "; " + "processingCount=" + processingCount;
	}
}
