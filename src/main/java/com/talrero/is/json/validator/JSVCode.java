/*
 * Maps JSON Schema keywords to the error codes JSV01 to JSV29, with JSV00 standing for any keyword
 * that is not listed.
 */
package com.talrero.is.json.validator;

/**
 * This enum represents the JSON Schema Validator Error Code. It's an
 * internal enum.
 * @exclude
 */
public enum JSVCode {
	JSV01("multipleOf"), JSV02("maximum"), JSV03("exclusiveMaximum"), JSV04("minimum"), JSV05("exclusiveMinimum"), JSV06("maxLength"), JSV07("minLength"), 
	JSV08("pattern"), JSV09("items"), JSV10("additionalItems"), JSV11("maxItems"), JSV12("minItems"), 
	JSV13("uniqueItems"), JSV14("contains"), JSV15("maxProperties"), JSV16("minProperties"), JSV17("required"),
	JSV18("properties"), JSV19("patternProperties"), JSV20("additionalProperties"), JSV21("dependencies"), JSV22("propertyNames"), JSV23("enum"), JSV24("const"),
	JSV25("type"), JSV26("allOf"), JSV27("anyOf"), JSV28("oneOf"), JSV29("not"), JSV00("Unknown");
	
	private String keyword;
	
	JSVCode(String keyword){
		this.keyword = keyword;
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	/**
	 * Linear search by exact, case-sensitive match on the keyword. An unlisted or null keyword
	 * yields JSV00: for example, "format" gives JSV00, while "pattern" gives JSV08.
	 */
	public static JSVCode getCode(String keyword) {
		JSVCode[] codes = values();
		JSVCode foundCode = JSV00;
		for(JSVCode code: codes) {
			if(code.keyword.equals(keyword)) {
				foundCode = code;
				break;
			}
		}
		return foundCode;
	}
}
