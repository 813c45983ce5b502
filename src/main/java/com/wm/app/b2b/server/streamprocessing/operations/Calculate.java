package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.TerminalConfig;

import java.util.List;

/***
 * Implementation of the Calculate terminal operation.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public class Calculate extends Terminal {
	
	private final CalculateConfig config;

	/**
	 * The config is stored as given; every accessor delegates to it, so a null config fails only
	 * at first use.
	 */
	public Calculate(CalculateConfig config) {
		this.config = config;
	}
	
	public String getGroupByField() {
		return config.getGroupByField();
	}

	/**
	 * This writes through to the shared config object, so the change is visible to anything else
	 * holding that config.
	 */
	public void setGroupByField(String groupBy) {
		config.setGroupByField(groupBy);
	}
	
	@Override
	public TerminalConfig.OperationType getType() {
		return config.getType();
	}

	public IData getTypeData() {
		return config.getTypeData();
	}

	/**
	 * Per-event calls do nothing in this class and always report success.
	 */
	@Override
	public boolean performOperation(IData pipeline, InvokeState invokeState) {
		// Nothing to do per event; always reports success
		return true;
	}

	public String getElementNames() {
		return config.getElementNames();
	}
	
	public List<CalculateConfig.ElementAndFunctionPair> getElementFunctionPairs() {
		return config.getFieldFunctionPairs();
	}

	/**
	 * Validation is delegated to the config.
	 */
	public void validate() {
		config.validate();
	}
}
