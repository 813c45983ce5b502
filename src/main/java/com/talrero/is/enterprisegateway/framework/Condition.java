/*
 * Lists the six version comparisons a rule can name; getCondition gives each one's operator text,
 * from "=" to "!=".
 */
package com.talrero.is.enterprisegateway.framework;

/**
 * The comparisons a mobile application filter makes between the configured version and the
 * version a request carries.
 */
public enum Condition
{
    EQUALS("="),
    GREATER_THAN(">"),
    LESS_THAN("<"),
    GREATER_OR_EQUALS(">="),
    LESS_OR_EQUALS("<="),
    NOT_EQUALS("!=");

    /**
     * The operator text as it is written, such as ">=" for GREATER_OR_EQUALS.
     */
    private final String condition;

    Condition(String condition)
    {
        this.condition = condition;
    }

    public String getCondition()
    {
        return condition;
    }
}
