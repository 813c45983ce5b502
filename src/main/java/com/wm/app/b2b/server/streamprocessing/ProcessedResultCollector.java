package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.streamprocessing.operations.Collect;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.streamprocessing.operations.CollectConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/*
 * This class collects the configured document of each event, wrapped in its parent path, into a list.
 */

public class ProcessedResultCollector implements Collector<IData, List<IData>, List<IData>>
{
	String _sortKey = null;
	boolean _distinctEnabled = false;
	String _distinctKey = null;
	Collect _collectOp = null;

	public static ProcessedResultCollector toProcessedResultCollector()
	{
		return new ProcessedResultCollector();
	}

	public static ProcessedResultCollector toProcessedResultCollector(Collect collectOp)
	{
		return new ProcessedResultCollector(collectOp);
	}
	
	public ProcessedResultCollector()
	{
	}
	
	public ProcessedResultCollector(Collect collectOp)
	{
		_collectOp = collectOp;
	}
	
	@Override
	public Supplier<List<IData>> supplier() 
	{
		return ArrayList::new;
	}

	@Override
	public BiConsumer<List<IData>, IData> accumulator() 
	{
		// Runs once per event; the retain check scans the whole list, so each add costs time
		// linear in the number of documents collected so far.
		return (resultList, event) -> {
			
			if (event == null)
			{
				return;
			}
			
			// window dedup is only checked when no group-by field is set
			String groupByKey = _collectOp.getGroupByField();
			// With a group-by field set, no retain policy is applied and every event with the
			// included document is added.
			if(groupByKey == null || groupByKey.isBlank())
			{
				// Check window dedup retain policy
				CollectConfig.Retain retainPolicy = _collectOp.getRetainPolicy();
				
				// If the retain policy is retain all, then this is trivially true and we bail
				if(retainPolicy != CollectConfig.Retain.ALL)
				{
				
					String searchDocKey = null;
					try {
						 // A lookup failure is only printed, leaving searchDocKey null, which
						 // findDocKeyIndex never matches, so the event is kept as if unique.
						 searchDocKey = getFieldStringValue(_collectOp.getDocumentKey(), event);
					} catch (Exception e1) {
						System.err.println(e1.getMessage());
					}
					
					int dupIndex = -1;
					try {
						// If the scan throws, dupIndex stays -1, so the event is kept as if
						// unique.
						dupIndex = findDocKeyIndex(resultList, searchDocKey); // pre-check for duplicates
					} catch (Exception e1)
					{
						System.err.println(e1.getMessage());
					}

					switch(retainPolicy)
					{
						case FIRST: if(dupIndex>-1)
									{
										return;
									}
									break;
									
						case LAST: 	// we have a match, so just remove the old element. the input event will be added at the end.
									if(dupIndex>-1)
									{
										// Removing before the add below moves the kept copy to the
										// end of the list, so order follows the latest arrival.
										resultList.remove(dupIndex);
									}
									break;		
						default: break;
					}
			
				}				
			}
			
			String docToIncludeName = _collectOp.getDocumentToInclude();
			IData docToInclude = getFieldIDataWrappedValue(docToIncludeName, event);
			// Events whose included document resolves to null are skipped, including duplicates
			// already removed under LAST.
			if (docToInclude != null)
			{
				resultList.add(docToInclude);
			} 
		};
	}
	
	/**
	 * Returns the position of the first collected document whose key string equals searchDocKey,
	 * or -1 if none matches or searchDocKey is null.
	 */
	private int findDocKeyIndex(List<IData> list, String searchDocKey) throws Exception
	{
		// Get the doc key for each doc, and if this matches our searchDocKey, return its position
		for(int i=0;i<list.size();i++)
		{
			IData item = list.get(i);
			String itemDocKey = getFieldStringValue(_collectOp.getDocumentKey(), item);
			if ( searchDocKey != null && searchDocKey.equals(itemDocKey))
			{
				return i;
			}
		}
		
		return -1;
	}

	@Override
	public BinaryOperator<List<IData>> combiner() 
	{
		// Appends list2 after list1 in place; no retain check runs across the two lists, so
		// duplicates split between them both survive.
		return (list1, list2) -> {
		    list1.addAll(list2);
		    return list1;
		};
	}

	@Override
	public Function<List<IData>, List<IData>> finisher() 
	{
		// Returns a copy, so callers never hold the accumulation list itself.
		return ArrayList::new;
	}

	@Override
	public Set<Characteristics> characteristics() 
	{
		return Collections.emptySet();
	}
	
	/**
	 * Returns String.valueOf of the node, or null for a missing node, so documents without the
	 * key never count as equal keys.
	 */
	private String getFieldStringValue(String field, IData data) throws Exception
	{
		try
		{
			// All '%' characters are stripped before parsing, so "%a/b%" resolves as the path
			// "a/b".
			field = field.replace("%", "");
			Object result = new Object();		
			MapWmPathInfo pathInfo = MapWmPathInfo.create(field);
			if(data != null && pathInfo != null )
			{
				// input doc
				result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
			}
			
			return result == null ? null : String.valueOf(result);
		}
		catch(Exception e)
		{
			throw new Exception("Failed to process field with path " + field + " due to exc: " + e.getMessage());
		}
	}
	
	private IData getFieldIDataWrappedValue(String field, IData data)
	{
		field = field.replace("%", "");
		Object result = new Object();		
		MapWmPathInfo pathInfo = MapWmPathInfo.create(field);
		if(data != null && pathInfo != null )
		{
			// input doc
			result = IDataWmPathProcessor.getNode(data, pathInfo.getPathItems());
		}
		
		if (result == null)
		{
			return null;
		}
		
		// Rebuilds the parent path around the value, innermost first; for "a/b" holding 5 this
		// gives {a: {b: 5}}.
		String[] parents = field.split("/");
		IData resultToWrap = null;
		for (int i = parents.length-1; i >= 0; i--) 
		{
			IData wrappedResult = IDataFactory.create();
			IDataCursor ic = wrappedResult.getCursor();
			
			IDataUtil.put(ic, parents[i], resultToWrap == null ? result : resultToWrap);
			
			ic.destroy();			
			resultToWrap = wrappedResult;
		}
		
		return resultToWrap;
	}
}
