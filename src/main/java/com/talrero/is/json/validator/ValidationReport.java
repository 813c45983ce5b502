/*
 * Collects ValidationMessages in insertion order. A report is valid exactly when it holds none,
 * and it can expose its errors as IData for service output.
 */
package com.talrero.is.json.validator;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This class represents the ValidationReport.
 *
 */
public class ValidationReport {
	private Collection<ValidationMessage> validationMessages = new ArrayList<ValidationMessage>();

	/**
	 * Package-private, so reports are created only by validators in this package.
	 */
	ValidationReport(){}
	
	public boolean isValid(){
		return validationMessages.isEmpty();
	}
	
	protected void addValidationMessage(ValidationMessage message){
		// Null messages are dropped, so they can never make a report invalid.
		if(message != null) {
			validationMessages.add(message);
		}
		
	}
	
	/**
	 * Returns the live collection rather than a copy.
	 */
	protected Collection<ValidationMessage> getValidationMessages(){
		return validationMessages;
	}
	
	public IData[] getErrorsAsIData(){
		IData[] errors = null;
		// A valid report yields null rather than an empty array, so callers must check for null.
		// Otherwise each array element is one message's IData, in insertion order.
		if(!validationMessages.isEmpty()){
			errors =  new IData[validationMessages.size()];
			int i = 0;
			for(ValidationMessage message : validationMessages){
				errors[i] = message.getIData();
				i++;
			}
		}
		return errors;
	}
}
