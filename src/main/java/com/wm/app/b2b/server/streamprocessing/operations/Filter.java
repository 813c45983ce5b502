package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.lang.flow.ExpressionEvaluator;
import com.wm.lang.flow.MalformedExpressionException;
import com.wm.streamprocessing.operations.FilterConfig;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.util.JournalLogger;

/***
 * Implementation of the Filter Intermediate operation.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public class Filter extends Intermediate  {
	private final FilterConfig config;

	public Filter(FilterConfig config) {
		this.config = config;
	}

    @Override
	public IntermediateConfig.OperationType getType() {
        return config.getType();
    }

	
	public IData getTypeData() {
		return config.getTypeData();
	}
	
	@Override
	public IntermediateOperationResult performOperation(IData pipeline, 
			ProcessingRules rules, InvokeState sharedState) {
		// Execute the filter operation
		// 1) Evaluate the filter expression
		// 2) Mark the result as filtered if this event is not included
		// Errors are reported in the result rather than thrown
		IntermediateOperationResult result = new IntermediateOperationResult(false, 0L);
		// A null pipeline returns an unsuccessful result that carries no error flag and no
		// message.
		if (pipeline == null ) {
			return result;
		}
		
		boolean includeThisEvent;
		try {
			// The duration is measured with wall-clock milliseconds around the expression
			// evaluation only.
			long startTime = System.currentTimeMillis();			
			includeThisEvent = evaluateFilter(pipeline, config.getFilterExpression());
			long duration = System.currentTimeMillis() -  startTime;
			result.setIntermediateOpDurationMs(duration);
			// Filtered means excluded: an expression that evaluates to false marks the event as
			// filtered.
			result.setFiltered(!includeThisEvent);
			result.setSuccess(true);
		} catch (Exception e) {
			// Errors are logged with the rule name and expression, then returned in the result
			// instead of being thrown.
			JournalLogger.logError(100, 180, // logCode, logOp, event type
					new Object[]{ rules.getName(), config.getFilterExpression(), e});
			result.setSuccess(false);
			result.setErrorOccurred(true);
			result.setErrorMessage(e.getMessage());
			return result;
		}
		 
		// Debug code 102 logs an included event and 101 logs an excluded one.
		if (includeThisEvent) {
			// logCode, logOp, event type
		    JournalLogger.logDebugPlus(2, 102, 180, new String[]{ rules.getName(), config.getFilterExpression()});
		} else {
		    JournalLogger.logDebugPlus(2, 101, 180, new String[]{ rules.getName(), config.getFilterExpression()});
		}

		return result;
	}

	private boolean evaluateFilter(IData data, String expression) throws MalformedExpressionException {
		// No extra evaluation context is passed, so the expression sees only the event pipeline.
		boolean includeThisEvent = ExpressionEvaluator.evalToBoolean(expression, data, null);
		return includeThisEvent;
	}
	
	public void validate() {
		config.validate();
	}

}
