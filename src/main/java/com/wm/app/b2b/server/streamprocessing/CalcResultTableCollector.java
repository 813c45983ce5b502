package com.wm.app.b2b.server.streamprocessing;

import com.wm.app.b2b.server.streamprocessing.operations.Calculate;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.IDataWmPathProcessor;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.streamprocessing.operations.CalculateConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Builds a table that maps a group-by value, or "Overall", to one row. Each row holds runningCount
 * plus one entry per element/function pair. Only the first Calculate in the list is applied.
 */
public class CalcResultTableCollector
implements Collector<IData, Map<String, IData>, Map<String, IData>> {


	/**
	 * Must hold at least one Calculate before accumulating. The no-argument constructor leaves it
	 * null.
	 */
	List<Calculate> _calculateOps = null;

	final String OVERALL_KEY = "Overall";
	/**
	 * Convenience method to expose a new instance of this collector
	 * 
	 * @return New instance of this collector
	 */
	public static CalcResultTableCollector toCalcResultTableCollector() {
		return new CalcResultTableCollector();
	}

	/**
	 * Convenience method to expose a new instance of this collector
	 * 
	 * @param calculateOp - calculate operations to apply
	 * @return New instance of this collector
	 */
	public static CalcResultTableCollector toCalcResultTableCollector(List<Calculate> calculateOp) {
		return new CalcResultTableCollector(calculateOp);
	}

	/**
	 * Instantiate this Collector
	 */
	public CalcResultTableCollector () {	}

	/**
	 * Instantiate this Collector
	 * 
	 * @param calculateOps - calculate operations to apply
	 */
	public CalcResultTableCollector (List<Calculate> calculateOps) {
		_calculateOps = calculateOps;
	}

	@Override
    public Supplier<Map<String, IData>> supplier() {
        // The HashMap is not synchronized, and characteristics() declares nothing, so accumulation
        // is expected on one thread.
        return HashMap::new;
    }

    @Override
    public BiConsumer<Map<String, IData>, IData> accumulator() {
        return (resultTable, event) -> {
        	if (event==null) return;

        	String tableKey = null;
        	event.getCursor();
        	final String groupByKey = _calculateOps.get(0).getGroupByField();

        	// STEP 0: If there is a group by field, retrieve it from the ie_data doc and use it as table key
        	//			If there is no group by field, the table key is Overall.
        	if (groupByKey!=null && !groupByKey.isEmpty()) {
        		Object valueObject = (Object) getFieldValueObj(groupByKey, event);

    			if (valueObject==null) {
    				throw new IllegalArgumentException("GroupBy element not found: " + groupByKey);
    			} else if (!(valueObject instanceof String || valueObject instanceof Integer)) {
    				throw new IllegalArgumentException("GroupBy must be an element of type string or int.");
    			} else {
    				tableKey = String.valueOf((Object) valueObject);
    			}
        	} else {
        		tableKey = OVERALL_KEY;
        	}

        	if (tableKey!=null) {

        		// STEP 1: Retrieve the current row from the resultTable, which maps a table key to a row.
        		//		   A null indicates that there isn't already a row in the table for this key.
        		IData currentRow = null;
        		if (resultTable.containsKey(tableKey)) {
        			currentRow = resultTable.get(tableKey);
        		}

        		final String runningCountFieldName = "runningCount"; // will be a field name
        	    // A new row starts at 1. An existing row stores the previous count plus 1, so the
        	    // third event of a group yields 3. This happens before the function loop, so
        	    // average sees a count that already includes this event.
        	    long newRunningCount = 1;

				// STEP 2: Get the runningCount field and increment it
				if (currentRow != null) {
					IDataCursor currentRowCursor = currentRow.getCursor();
					// Update runningCount.
					if (currentRowCursor.first(runningCountFieldName)) {
						newRunningCount = (1 + IDataUtil.getInt(currentRowCursor));
					}
					IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
				}
				
				Calculate calcOp = _calculateOps.get(0);
				List<CalculateConfig.ElementAndFunctionPair> elementFunctionPairs = calcOp.getElementFunctionPairs();
				
				// Iterate over the list of ElementAndFunctionPair 
				for (CalculateConfig.ElementAndFunctionPair elementFunctionPair : elementFunctionPairs) {

					//STEP 3: Lets extract the pair that we want to work with
					CalculateConfig.FunctionType function = elementFunctionPair.getFunction();
					String calcElementFunctionPairName 	= elementFunctionPair.getCalcElementFunctionPairName();
					event.getCursor();
					// A missing element yields the text "null". That fails BigDecimal parsing and
					// is treated as 0.
					Object eventFieldValueObj = getFieldValueObj(elementFunctionPair.getElementName(), event);
					String eventFieldValueStr = null;
					eventFieldValueStr = (String) String.valueOf(eventFieldValueObj);
					BigDecimal eventFieldValue = BigDecimal.valueOf(0);
					
			    	// Cast the eventFieldValueStr into a number, falling back to 0 if it is not numeric
					if (eventFieldValueStr!=null && eventFieldValueStr.length() >= 0) {
						try {
							// Non-numeric values count as 0, so they still raise the count and
							// move the sum, average, min and max.
							eventFieldValue = new BigDecimal(eventFieldValueStr);
						} catch (NumberFormatException numberFormatException) {
							long defaultValue = 0;
							eventFieldValue = BigDecimal.valueOf(defaultValue);
						}
					}

					// STEP 4: Lets do calculations
					switch (function) {
					// perform sum calculation
					case sum: 
						
						//check if current row exists.
						if(currentRow != null){
							IDataCursor currentRowCursor = currentRow.getCursor();
							//check if this calculate function has an entry in the row
							if (currentRowCursor.first(calcElementFunctionPairName)) {
								String runningSumStr = IDataUtil.getString(currentRowCursor);

								//lets get what was the previous running sum value for this consumer key
								BigDecimal runningSum = new BigDecimal(0);
								try {
									// Stored entries are read back as strings and must parse as
									// numbers. A parse failure propagates and stops the
									// collection.
									runningSum = new BigDecimal(runningSumStr);
								} catch (NumberFormatException numberFormatException) {
									throw numberFormatException;
								}
							
								runningSum = runningSum.add(eventFieldValue);

								//put the calculate number into this row's entry
								//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
								BigDecimal valueToPut = runningSum.stripTrailingZeros();
								if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
								//check if this is the first entry, if so put the value here
							} else {
								//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
								BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
								if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
							}
							currentRowCursor.destroy();
							//no need to put the row back into the table. pointers refer to the objects in the hash. 
						} else {
							// After the first pair of an event creates the row, currentRow is no
							// longer null, so later pairs of the same event take the existing-row
							// branch without an entry.
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
							BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
							if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}
						break;

					// perform count calculation
					case count: 
						
						if(currentRow != null) {
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//since that calculate row entry already exists, just update the count value
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//no need to put the row back into the table. pointers refer to the objects in the hash.  
							
						} else {
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//put the calculate number into this row's entry
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) newRunningCount);
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
						    //create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}
							
						break;

					// perform average calculation
					case average:
						
						if(currentRow != null) {
							IDataCursor currentRowCursor = currentRow.getCursor();
							//check if this calculate function has an entry in the row
							if (currentRowCursor.first(calcElementFunctionPairName)) {
								String runningAverageStr = String.valueOf(currentRowCursor.getValue());

								//lets get what was the previous running average for this consumer key
								BigDecimal runningAverage = new BigDecimal(0);
								try {
									runningAverage = new BigDecimal(runningAverageStr);
								} catch (NumberFormatException numberFormatException) {
									throw numberFormatException;
								}

								//lets calculate the new average
								BigDecimal newAverage = (runningAverage.multiply(new BigDecimal(newRunningCount-1)).add(eventFieldValue)).divide(new BigDecimal(newRunningCount),5, RoundingMode.HALF_UP);

								//put the calculate number into this row's entry
								//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
								BigDecimal valueToPut = newAverage.stripTrailingZeros();
								if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
							} else {
								
								//put the calculate number into this row's entry
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValue);
							}
							currentRowCursor.destroy();
							//no need to put the row back into the table. pointers refer to the objects in the hash. 
						} else {
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//put the calculate number into this row's entry
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValue);
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}
							
						break;

					// perform Maximum calculation
					case max:
						
						//check if current row exists.
						if(currentRow != null) {
							IDataCursor currentRowCursor = currentRow.getCursor();
							//check if this calculate function has an entry in the row
							if (currentRowCursor.first(calcElementFunctionPairName)) {
								String runningMaxStr = String.valueOf(currentRowCursor.getValue());

								//lets get what was the previous running max value for this consumer key
								BigDecimal runningMax = new BigDecimal(0);
								try {
									runningMax = new BigDecimal(runningMaxStr);
								} catch (NumberFormatException numberFormatException) {
									throw numberFormatException;
								}

								//lets compare which one is bigger
								int comparisonFlag = eventFieldValue.compareTo(runningMax);
								// BigDecimal.compareTo returns -1, 0 or 1. An equal value leaves
								// the stored max unchanged.
								if (comparisonFlag == 1) {
									//put the calculate number into this row's entry
									//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
									BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
									if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
									IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());	
								}								
							} else {
								
								//put the calculate number into this row's entry
								//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
								BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
								if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
							}
							currentRowCursor.destroy();
							//no need to put the row back into the table. pointers refer to the objects in the hash. 
						} else {
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//put the calculate number into this row's entry
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValue);
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}
							
						break;

					// perform Minimum calculation			
					case min:
						
						//check if current row exists.
						if(currentRow != null) {
							IDataCursor currentRowCursor = currentRow.getCursor();
							//check if this calculate function has an entry in the row
							if (currentRowCursor.first(calcElementFunctionPairName)) {
								String runningMinStr = IDataUtil.getString(currentRowCursor);

								//lets get what was the previous running min value for this consumer key
								BigDecimal runningMin = new BigDecimal(0);
								try {
									runningMin = new BigDecimal(runningMinStr);
								} catch (NumberFormatException numberFormatException) {
									throw numberFormatException;
								}

								//lets compare which one is smaller
								int comparisonFlag = eventFieldValue.compareTo(runningMin);
								// An equal value leaves the stored min unchanged.
								if (comparisonFlag == -1) {
									//put the calculate number into this row's entry
									//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
									BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
									if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
									IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
								}								
							} else {
								
								//put the calculate number into this row's entry
								//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
								BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
								if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
							}
							currentRowCursor.destroy();
							//no need to put the row back into the table. pointers refer to the objects in the hash. 
						} else {
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//put the calculate number into this row's entry
							//strip trailing zeros but keep at least one decimal place. For example 50.0 instead of 5E+1
							BigDecimal valueToPut = eventFieldValue.stripTrailingZeros();
							if (valueToPut.scale() < 1) valueToPut = valueToPut.setScale(1);
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) valueToPut.toPlainString());
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}
							
						break;

					// perform first calculation	
					case first:
						

						//check if current row exists.
						if(currentRow != null) {
							IDataCursor currentRowCursor = currentRow.getCursor();
							//check if this calculate function has an entry in the row, and only do the below part if this is the first time
							if (!currentRowCursor.first(calcElementFunctionPairName)) {
								
								//put the calculate number into this row's entry
								IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValueObj);
								currentRowCursor.destroy();
								//no need to put the row back into the table. pointers refer to the objects in the hash.
							}
						} else {
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//put the calculate first field into this row's entry
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValueObj);
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}

						break;

					// perform last calculation	
					case last:

						//check if current row exists.
						if(currentRow != null) {
							IDataCursor currentRowCursor = currentRow.getCursor();
							//put the calculate last field into this row's entry, always overwrite as we are planning to get the last
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValueObj);
							currentRowCursor.destroy();
							//no need to put the row back into the table. pointers refer to the objects in the hash.
						} else {
							currentRow = IDataFactory.create();
							IDataCursor currentRowCursor = currentRow.getCursor();
							
							//put the calculate last field into this row's entry
							IDataUtil.put(currentRowCursor, calcElementFunctionPairName, (Object) eventFieldValueObj);
							IDataUtil.put(currentRowCursor, runningCountFieldName, (Object) newRunningCount);
							currentRowCursor.destroy();
							//create a row, because the key doesnt exist create a new row, if we dont put it into the hash, the row is useless. 
							resultTable.put(tableKey, currentRow);
						}
						break;

					default:
						break;
					}
				}
        	}
        };
    }

	/**
	 * Extract the value of the field specified from the document and return.
	 * 
	 * @param field - element from which the data should be extracted.
	 */
    private Object getFieldValueObj(final String field, final IData doc) {
    	// '%' characters are removed so a wrapped name such as %a/b% is read as the path a/b.
    	final String field2 = field.replace("%","");
    	// This placeholder is returned when the document or the parsed path is null.
    	Object result = new Object();
    	
    	// Extract the element by its name (field : path) and return it. assume doc.get returns just one value.
		MapWmPathInfo pathInfo = MapWmPathInfo.create(field2);
		if(doc!=null && pathInfo!=null) {
			result = IDataWmPathProcessor.getNode(doc, pathInfo.getPathItems());
		}
    	return result;
    }
    
	@Override
	public BinaryOperator<Map<String, IData>> combiner() {
		// No combiner is supplied, so this collector must not be used with parallel reduction.
		return null;
	}

	@Override
	public Function<Map<String, IData>, Map<String, IData>> finisher() {
		// Copies the table into a new map, but the row IData objects are shared with the
		// accumulated table.
		return HashMap::new;
	}

	@Override
	public Set<Characteristics> characteristics() {
		return Collections.emptySet();
	}
	
}
