/*
 * Invokes each ResubmitData's service with its pipeline through Service.doInvoke and collects the
 * outputs in a list the caller reads afterwards.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.Service;
import com.wm.data.IData;

import java.util.ArrayList;
import java.util.List;

/**
 * Submits service runs again: each service runs with its saved pipeline, and
 * the results are kept; runs that fail are reported together.
 */
public class Resubmission {
	/**
	 * Never cleared, so a second call appends to the first call's results.
	 */
	private final List<IData> results = new ArrayList<IData>();

	/** Runs each service with its pipeline. */
	public void setServiceResubmitData(ResubmitData[] data) throws ResubmitException {
		StringBuilder failures = new StringBuilder();
		// A null array runs nothing and throws nothing.
		for (int i = 0; data != null && i < data.length; i++) {
			try {
				results.add(Service.doInvoke(data[i].getServiceName(), data[i].getPipeline()));
			} catch (Exception e) {
				// The loop goes on after a failure, so later entries still run; results holds only
				// successful outputs, and its indexes need not match data's.
				failures.append(data[i].getServiceName()).append(": ").append(e.getMessage()).append('\n');
			}
		}
		// Thrown only after every entry has run, with one line per failure; trim drops the final
		// newline.
		if (failures.length() > 0)
			throw new ResubmitException(failures.toString().trim());
	}

	public List<IData> getResults() {
		return results;
	}
}
