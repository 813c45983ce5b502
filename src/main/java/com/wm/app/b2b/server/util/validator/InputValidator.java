/*
 * Normalizes input strings through one shared RangedNormalizer and then checks the normalized
 * text. The checks are ASCII-only content, an inclusive integer range, or parsing to an int. The
 * normalizer is configured once in the constructor, and every public method normalizes before
 * doing anything else. Validation methods return the normalized string on success and null on
 * failure, while the parse methods let NumberFormatException propagate.
 */
package com.wm.app.b2b.server.util.validator;

import com.talrero.g11n.util.RangedNormalizer;

import java.io.UnsupportedEncodingException;

public class InputValidator {

    private static InputValidator _inputValidator = null;
    private RangedNormalizer rn = null;


    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static InputValidator getInstance() {
	if(_inputValidator == null) {
	    _inputValidator = new InputValidator();
	}
	return _inputValidator;
    }


    /**
     * Sets mode 1 and digit folding, then registers each named compatibility class with the
     * normalizer, so every later normalize call uses this one configuration.
     */
    public InputValidator() {
	// Normalization mode
	rn = new  RangedNormalizer();
        rn.setMode(1);
        rn.setFoldDigits(true);

        rn.addCompatClassByName("compat");
        rn.addCompatClassByName("final");
        rn.addCompatClassByName("font");
        rn.addCompatClassByName("initial");
        rn.addCompatClassByName("isolated");
        rn.addCompatClassByName("medial");
        rn.addCompatClassByName("narrow");
        rn.addCompatClassByName("noBreak");
        rn.addCompatClassByName("small");
        rn.addCompatClassByName("vertical");
        rn.addCompatClassByName("wide");
    }


    /**
     * Normalizes the string and validates that the
     * result has ascii characters only.
     *
     * @param  validatedString The string that should be
     *         validated for Ascii Compliance
     * @return Normalized String, or null if it is not ascii
     */
    public String validateAscii(String validatedString) {
	String normalizedString = rn.normalize(validatedString);
	if(normalizedString == null) return null;
	// are there any non-ascii characters?
	try {
	    // UTF-8 writes each character below 0x80 as one byte and any other character as two or
	    // more bytes.
	    byte b[] = normalizedString.getBytes("UTF-8");
	    // A byte count larger than the char count means at least one non-ASCII character, for
	    // example "abc" gives 3 bytes for 3 chars but "é" gives 2 bytes for 1 char.
	    if(b.length > normalizedString.length()) return null;
	}
	catch(UnsupportedEncodingException uee) {
	    return null;
	}
	return normalizedString;
    }


    // validate integer >= min
    public String validateIntegerGreaterEqualThan(String validatedIntString, int min) {
	// Integer.MAX_VALUE as the upper bound means only the lower check can reject a parsed value.
	return validateRangedInteger(validatedIntString, min, Integer.MAX_VALUE);
    }

    // validate integer <= max
    public String validateIntegerSmallerEqualThan(String validatedIntString, int max) {
	return validateRangedInteger(validatedIntString, Integer.MIN_VALUE, max);
    }

    public String validateRangedInteger(String validatedIntString, int min, int max) {
	String normalizedString = rn.normalize(validatedIntString);
	String result = normalizedString;
	try {
	    // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric string
	    // and for values outside the int range, and each of these yields null.
	    int numberToTest = Integer.parseInt(normalizedString);
	    // Both bounds are inclusive: with min 1 and max 5, "5" is returned as is and "6" gives
	    // null.
	    if(numberToTest < min || numberToTest > max) result = null;
	}
	catch(NumberFormatException nfe) {
	    result = null;
	}
	return result;
    }

    // parse string to integer
    public int parseInteger(String intString) throws NumberFormatException {
	return parseInteger(intString, 10);
    }

    public int parseInteger(String intString, int radix) throws NumberFormatException {
	String normalizedString = rn.normalize(intString);
	// Unlike validateRangedInteger, a parse failure here is thrown to the caller rather than
	// turned into null.
	return Integer.parseInt(normalizedString, radix);
    }

    public String normalizeString(String aString) {
	return rn.normalize(aString);
    }
}
