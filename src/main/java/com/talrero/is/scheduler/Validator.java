package com.talrero.is.scheduler;

import com.talrero.is.log.Message;
import com.talrero.is.scheduler.resources.ValidatorBundle;

import java.util.TreeSet;

/**
 * Checks a set of integers against optional inclusive bounds. It only logs warnings and never
 * changes or rejects the set.
 */
public class Validator {

	private final Integer minimum;
	private final Integer maximum;
	
	public Validator(Integer min, Integer max) {
		minimum = min;
		maximum = max;
	}
	
	/**
	 * Validates a TreeSet<Integer> against the  minimum and maximum bounds specified.
	 * If any value is found to be out of bounds, warning messages will be written to the journal.
	 * @param values Set of values to check for out-of-bounds condition
	 */
	public void validate(TreeSet<Integer> values) {
		
		TreeSet<Integer> invalidValues = new TreeSet<Integer>();
		
		// A null bound means no limit on that side. headSet excludes the minimum itself, so the
		// minimum is valid. For min 1, {0,1,5} flags only 0.
		if(minimum != null) {
			//only collect the head set (up through but not including min)
			invalidValues.addAll(values.headSet(minimum));
		}
		
		if(maximum != null) {
			//collect tail away from max.  all values greater than max
			invalidValues.addAll(values.tailSet(maximum, false));
		}
		
		if(!invalidValues.isEmpty()) {
			// A single value is logged on its own; several are logged as one set. Both messages
			// take the bounds as {1} and {2}.
			if(invalidValues.size() == 1) {
				Message msg = ValidatorBundle.VALUE_OUT_OF_RANGE;
				msg.logAsWarn(new Object[] {invalidValues.first(), minimum, maximum});
			} else {
				Message msg = ValidatorBundle.VALUES_OUT_OF_RANGE;
				msg.logAsWarn(new Object[] {invalidValues, minimum, maximum});

			}
		}
	}
}
