/*
 * Maps a schema keyword reported by the fge validator to a MessageGenerator that formats that
 * keyword's error, using one lazily created factory instance. Each call returns a new generator.
 * Keywords without a case, such as "const", "items" or "properties", fall back to the messages
 * package's DefaultMessage.
 */
package com.talrero.is.json.validator;

import com.talrero.is.json.validator.messages.AdditionalItemsMessage;
import com.talrero.is.json.validator.messages.AdditionalPropertiesMessage;
import com.talrero.is.json.validator.messages.AllOfMessage;
import com.talrero.is.json.validator.messages.AnyOfMessage;
import com.talrero.is.json.validator.messages.DependenciesMessage;
import com.talrero.is.json.validator.messages.EnumMessage;
import com.talrero.is.json.validator.messages.MaxItemsMessage;
import com.talrero.is.json.validator.messages.MaxLengthMessage;
import com.talrero.is.json.validator.messages.MaximumMessage;
import com.talrero.is.json.validator.messages.MinItemsMessage;
import com.talrero.is.json.validator.messages.MinLengthMessage;
import com.talrero.is.json.validator.messages.MinMaxPropertiesMessage;
import com.talrero.is.json.validator.messages.MinimumMessage;
import com.talrero.is.json.validator.messages.MultipleOfMessage;
import com.talrero.is.json.validator.messages.NotMessage;
import com.talrero.is.json.validator.messages.OneOfMessage;
import com.talrero.is.json.validator.messages.PatternMessage;
import com.talrero.is.json.validator.messages.RequiredMessage;
import com.talrero.is.json.validator.messages.TypeMessage;
import com.talrero.is.json.validator.messages.UniqueItemsMessage;

/**
 * This class acts as a factory for creating messages
 *
 */
public class MessageGeneratorFactory {

	private static MessageGeneratorFactory factory = null;
	
	private MessageGeneratorFactory() {}
	
	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static MessageGeneratorFactory getInstance() {
		if(factory == null) {
			factory = new MessageGeneratorFactory();
		}
		return factory;
	}
	
	/**
	 * Switching on a String throws NullPointerException for a null keyword, so callers must pass
	 * the keyword read from the message node. Matching is exact and case-sensitive.
	 */
	MessageGenerator createMessageGenerator(String keyword) {
		MessageGenerator generator = null;
		
		switch(keyword) {
		case "required":
			generator = new RequiredMessage();
			break;
		case "type":
			generator = new TypeMessage();
			break;
		case "minimum":
			generator = new MinimumMessage();
			break;
		case "maximum":
			generator = new MaximumMessage();
			break;
		case "minLength":
			generator = new MinLengthMessage();
			break;
		case "maxLength":
			generator = new MaxLengthMessage();
			break;
		case "multipleOf":
			generator = new MultipleOfMessage();
			break;
		case "pattern":
			generator = new PatternMessage();
			break;
		case "additionalProperties":
			generator = new AdditionalPropertiesMessage();
			break;
		// Both keywords share one generator class. The keyword is not passed to its constructor,
		// so it can tell them apart only from the code and node given to it later.
		case "minProperties":
		case "maxProperties":
			generator = new MinMaxPropertiesMessage();
			break;
		case "minItems":
			generator = new MinItemsMessage();
			break;
		case "maxItems":
			generator = new MaxItemsMessage();
			break;
		case "uniqueItems":
			generator = new UniqueItemsMessage();
			break;
		case "additionalItems":
			generator = new AdditionalItemsMessage();
			break;
		case "dependencies":
			generator = new DependenciesMessage();
			break;
		case "enum":
			generator = new EnumMessage();
			break;
		case "anyOf":
			generator = new AnyOfMessage();
			break;
		case "allOf":
			generator = new AllOfMessage();
			break;
		case "oneOf":
			generator = new OneOfMessage();
			break;
		case "not":
			generator = new NotMessage();
			break;
			
			
		// Fully qualified because this package has its own DefaultMessage class with the same
		// simple name.
		default : generator = new com.talrero.is.json.validator.messages.DefaultMessage();
		}
		return generator;
	}
}
