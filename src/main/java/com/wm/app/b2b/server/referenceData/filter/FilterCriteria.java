/*
 * Models one match criterion: a path into a document, an operand type (string, numeric or date)
 * and an ordered list of joins. Each join holds an operator, a value and an and/or link to the
 * result so far. setIData checks the input and converts each join value to the operand type: a
 * Double for numeric, or a Date parsed with this criterion's SimpleDateFormat. Errors become
 * ValidationExceptions whose names carry the given prefix, such as
 * matchCriteria[0].joins[1].operator. doFilter reads the value at path and folds the joins from
 * left to right, with no operator precedence, so setIData must run before doFilter.
 */
package com.wm.app.b2b.server.referenceData.filter;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.data.IData;
import com.wm.util.ValidationException;
import com.wm.util.ValidationsUtil;
import com.wm.util.resources.ValidationExceptionBundle;

import java.text.SimpleDateFormat;
import java.util.EnumSet;

/**
 * An instance of this class represents an entire match criteria. It can be 
 * applied to a document, and depending on the Join criteria, the data will
 * be qualifed as matching or not.
 * 
 *
 */
public class FilterCriteria implements Filter {

	/**
	 * Used only when compareValueAs is date and no datePattern is given.
	 */
	private static final String DEFAULT_DATE_PATTERN = "MM/dd/yyyy hh:mm:ss a"; 
    public static final String KEY_PATH = "path";
    public static final String KEY_COMPARE_VALUE_AS = "compareValueAs";
    public static final String KEY_DATE_PATTERN = "datePattern";
    public static final String KEY_JOINS = "joins";
    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_VALUE = "value";
    public static final String KEY_JOIN_TYPE = "joinType";

    /**
     * The enum constant names are the exact spellings accepted from input, because
     * validateAndConvertToEnum matches names case-sensitively.
     */
    private enum OperandType {
        string,numeric,date
    }

    private enum OperatorType {
        equals,doesNotEqual,greaterThan,greaterThanOrEqual,lessThan,lessThanOrEqual,equalsIgnoreCase,contains,doesNotContain,beginsWith,doesNotBeginWith,endsWith,doesNotEndWith
    }
    
    private enum JoinType {
        and,or
    }

    private static final Class EXCEPTION_BUNDLE_CLASS = ServerExceptionBundle.class;
    private String path;
    private String datePattern;
    private OperandType compareValueAsType;
    /**
     * The date format is built only for the date type and stays null otherwise; Join reads it both
     * when parsing its value and when comparing.
     */
    private SimpleDateFormat dateFormat;
    private Join[] joins;
    
    public FilterCriteria() {
    }
    
    public void setIData(IData inputMatchCriteria, String displayNamePrefix) throws ValidationException {    
        IDataMap matchCriteriaMap = new IDataMap(inputMatchCriteria);
        
        path = ValidationsUtil.getString(matchCriteriaMap, KEY_PATH, displayNamePrefix + KEY_PATH);
        
        // compareValueAs defaults to string when absent.
        String operandTypeStr = ValidationsUtil.getString(matchCriteriaMap, KEY_COMPARE_VALUE_AS, displayNamePrefix + KEY_COMPARE_VALUE_AS, OperandType.string.name());
        
        compareValueAsType = (OperandType) validateAndConvertToEnum(OperandType.class, operandTypeStr, displayNamePrefix + KEY_COMPARE_VALUE_AS);
        
        // The date format must exist before getJoinsArray runs, because Join.setIData parses each
        // value with it. Lenient parsing rolls out-of-range fields over, so month 13 becomes
        // January of the following year instead of failing.
        if (compareValueAsType == OperandType.date) {
            datePattern = ValidationsUtil.getString(matchCriteriaMap, KEY_DATE_PATTERN, displayNamePrefix + KEY_DATE_PATTERN, DEFAULT_DATE_PATTERN);
            try {
                dateFormat = new SimpleDateFormat(datePattern);
                dateFormat.setLenient(true);
            } catch (Exception e) {
                throw new ValidationException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.MATCH_CRITERIA_DATE_ERROR_1, "", new Object[] {displayNamePrefix + KEY_DATE_PATTERN, e.getLocalizedMessage()});
            }
        }
        // A criterion with no joins list ends up with null joins, and doFilter then accepts every
        // document.
        joins = getJoinsArray((IData[]) ValidationsUtil.getObject(matchCriteriaMap, KEY_JOINS, displayNamePrefix + KEY_JOINS, IData[].class),
                compareValueAsType,
                displayNamePrefix);
	}
    
    @SuppressWarnings("unchecked")
    private <T extends Enum<T>> T validateAndConvertToEnum(Class<T> clazz, String value, String parameterDisplayName) throws ValidationException {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for a null one. Both are reported as one ValidationException
            // that lists the allowed values, for example [and, or].
            return (T) Enum.valueOf(clazz, value);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ValidationException(ValidationExceptionBundle.class, ValidationExceptionBundle.ERROR_PARAM_INVALID_VALID_VALUE, "", new Object[] {parameterDisplayName, value, EnumSet.allOf(clazz).toString()});
        } 
    }
    
    private Join[] getJoinsArray(IData[] inputArray, OperandType type, String displayNamePrefix) throws ValidationException {
        if (inputArray != null) {
            int len = inputArray.length;
            Join[] joinsArray = new Join[len];
            for (int i = 0; i < len; i++) {
                joinsArray[i] = new Join();
                // The prefix nests, so the second join of the first criterion reports names like
                // matchCriteria[0].joins[1].value.
                joinsArray[i].setIData(inputArray[i], type, displayNamePrefix + KEY_JOINS + "[" + i + "].");
            }
            return joinsArray;
        }
        return null;
    }

    /**
     * @return the path
     */
    public String getPath() {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath(String path) {
        this.path = path;
    }
    
    public boolean doFilter(IData dataToFilter) throws ValidationException {
        // No joins means no restriction, so the document passes.
        if (joins == null || joins.length == 0) {
            return true;
        }
        
        IDataMap filterMap = new IDataMap(dataToFilter);
        // Only the value at path is read, and every join tests that same value.
        Object filterValue = filterMap.get(path);
        // A null result marks the first join, whose own joinType is therefore ignored.
        Boolean previousResult = null;
        for (Join oneJoin : joins) {
            previousResult = oneJoin.evaluate(previousResult, filterValue, compareValueAsType, dateFormat);
        }
        // joins is non-empty at this point, so previousResult has been set and unboxing it is
        // sound. For the joins "x > 1", "and x < 5", "or x = 10", the result is ((x > 1 and x < 5)
        // or x = 10).
        return previousResult;
    }
    
    
    /**
     * An instance of a Join object represents one element of the filter criteria. For example in the criteria below.
     * name1 > test.txt, 
     * or 
     * name2 < name1.txt, 
     * or 
     * name2 < aaa.txt
     * 
     * this would be represented by three Join objects.
     *
     */
    public class Join {
        private JoinType joinOperator;
        private OperatorType operator;
        private Object value;
        /**
         * Keeps the raw text for the text operators, because value may have been replaced by a
         * Double or a Date.
         */
        private String originalValue;
        
        
        public void setIData(IData inputJoinIData, OperandType type, String displayNamePrefix) throws ValidationException {
            IDataMap joinMap = new IDataMap(inputJoinIData);
            String operatorStr = ValidationsUtil.getString(joinMap, KEY_OPERATOR, displayNamePrefix + KEY_OPERATOR);
            operator = (OperatorType) validateAndConvertToEnum(OperatorType.class, operatorStr, displayNamePrefix + KEY_OPERATOR);
            
            // The text operators have no meaning for converted values, so they are rejected for
            // the numeric and date types.
            if (type == OperandType.date || type == OperandType.numeric) {
                switch (operator) {
                    case equalsIgnoreCase:
                    case contains:
                    case doesNotContain:
                    case beginsWith:
                    case doesNotBeginWith:
                    case endsWith:
                    case doesNotEndWith:
                        throw new ValidationException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.MATCH_CRITERIA_INVALID_OPERATOR, "", new Object[] {displayNamePrefix + operator.name(), type.name()});
                }
            }
            
            value = ValidationsUtil.getString(joinMap, KEY_VALUE, displayNamePrefix + KEY_VALUE);
            originalValue = value.toString();
            
            if (type == OperandType.numeric) {
                // For the numeric type the value is read a second time as a double, which replaces
                // the string read above.
                value = ValidationsUtil.getDouble(joinMap, KEY_VALUE, displayNamePrefix + KEY_VALUE);
            }
            
            if (type == OperandType.date) {
                try {
                    // This uses the enclosing criterion's date format, which setIData builds
                    // before any join is created.
                    value = dateFormat.parse(value.toString());
                } catch (Exception e) {
                    throw new ValidationException(EXCEPTION_BUNDLE_CLASS, ServerExceptionBundle.MATCH_CRITERIA_DATE_ERROR_2, "", new Object[] {displayNamePrefix + value, dateFormat.toPattern()});
                }
            }
            
            String joinOperatorStr = ValidationsUtil.getString(joinMap, KEY_JOIN_TYPE, displayNamePrefix + KEY_JOIN_TYPE, JoinType.and.name());
            joinOperator = (JoinType) validateAndConvertToEnum(JoinType.class, joinOperatorStr, displayNamePrefix + KEY_JOIN_TYPE);
        }
        
        @SuppressWarnings({ "unchecked" })
        public boolean evaluate(Boolean previousResult, Object filterValue, OperandType type, SimpleDateFormat dateFormat) throws ValidationException {
            // After a false result an and join gives false without comparing, while an or join
            // still compares. So "a and b or c" with a false still evaluates c.
            if (previousResult != null && (joinOperator == JoinType.and)
                    && !previousResult) {
                return false;
            }

            Boolean currentResult = null;

            // Null handling comes before any comparison: both sides null counts as a match,
            // exactly one null counts as a mismatch, and that outcome is then joined like any
            // other result.
            if (filterValue == null && value == null) {
                currentResult = true;
            }

            if ((filterValue == null && value != null)
                    || (filterValue != null && value == null)) {
                currentResult = false;
            }

            if (currentResult == null) {
                currentResult = convertValuesAndCompare(filterValue, type, dateFormat);
            }
            
            if (previousResult != null) {
                switch (joinOperator) {
                    case and:
                        currentResult = previousResult && currentResult;
                        break;
                    case or:
                        currentResult = previousResult || currentResult;
                        break;
                }
            }
            return currentResult;
        }

        /**
         * This method takes some of the guess work out of the filtering at runtime. That is, what might
         * look like number might really be text. This way, the appropriate protocol of conversion
         * goes into play.
         * 
         * @param dateFormat used only when type is date.
         */
        @SuppressWarnings({ "unchecked" })
        private boolean convertValuesAndCompare(Object filterValue, OperandType type, SimpleDateFormat dateFormat) {
            // Ordering and equality operators compare typed values, and every other operator
            // compares text.
            switch (operator) {
            case greaterThan:
            case greaterThanOrEqual:
            case lessThan:
            case lessThanOrEqual:
            case equals:
            case doesNotEqual: {
                Comparable dataValue = null;
                Comparable userValue = (Comparable) value;

                switch (type) {
                  case string:
                      // String compareTo orders text character by character, so for the string
                      // type "10" is less than "9".
                      dataValue = filterValue.toString();
                      break;
                  case numeric:
                      try {
                          // A data value that does not parse as a number, such as "abc", makes
                          // this join false instead of raising an error.
                          dataValue = Double.valueOf(filterValue.toString());
                      } catch (Exception e) {
                          return false;
                      }
                      break;
                  case date:
                      try {
                          // The data value is parsed with the same pattern as the join value, and
                          // a parse failure makes this join false.
                          dataValue = dateFormat.parse(filterValue.toString());
                      } catch (Exception e) {
                          return false;
                      }
                      break;
                }
                return compare(dataValue, userValue);
            }
            default: 
                // Text operators compare the data value's toString against the original text, and
                // all of them are case-sensitive except equalsIgnoreCase.
                return compareAsStrings(filterValue.toString(), originalValue);
            }
        }
        
        @SuppressWarnings("unchecked")
        private boolean compare(Comparable dataValue, Comparable userValue) {
            switch (operator) {
                case greaterThan:
                    // The typed values are both Strings, both Doubles or both Dates, so compareTo
                    // works on like with like.
                    return dataValue.compareTo(userValue) > 0;
                case greaterThanOrEqual:
                    return dataValue.compareTo(userValue) >= 0;
                case lessThan:
                    return dataValue.compareTo(userValue) < 0;
                case lessThanOrEqual:
                    return dataValue.compareTo(userValue) <= 0;
                case equals:
                    return dataValue.compareTo(userValue) == 0;
                case doesNotEqual:
                    return dataValue.compareTo(userValue) != 0;
                default:
                    return false;
            }
        }
        
        private boolean compareAsStrings(String dataValue, String userValue) {
            switch (operator) {
                case equalsIgnoreCase:
                    return dataValue.equalsIgnoreCase(userValue);
                case contains:
                    return dataValue.contains(userValue);
                case doesNotContain:
                    return !dataValue.contains(userValue);
                case beginsWith:
                    return dataValue.startsWith(userValue);
                case doesNotBeginWith:
                    return !dataValue.startsWith(userValue);
                case endsWith:
                    return dataValue.endsWith(userValue);
                case doesNotEndWith:
                    return !dataValue.endsWith(userValue);
                default:
                    return false;
            }
        }
    } 
}
