/*
 * Holds a calculate step's group-by setting and its list of field-function pairs, read from IData
 * and written back under the same keys plus "type". Each pair names its result by joining field
 * and function with an underscore, and getElementAndFuncArray splits such a name back apart.
 * validate checks the group-by field and that every pair is complete.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.streamprocessing.ConfigData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A calculate step: functions (sum, count, ...) of fields over the events of a window,
 * optionally grouped by a field.
 */
public class CalculateConfig implements TerminalConfig {

    public enum GroupBy { NONE, CONTENT }

    /**
     * The constant names are lower case and appear as they stand in the IData and in result names.
     */
    public enum FunctionType { sum, count, average, min, max, first, last }

    /** A function of one field; its result is named field_function. */
    public static class ElementAndFunctionPair {

        private final String elementName;
        private final FunctionType function;

        public ElementAndFunctionPair(String elementName, FunctionType function) {
            this.elementName = elementName;
            this.function = function;
        }

        public String getElementName() {
            return elementName;
        }

        public FunctionType getFunction() {
            return function;
        }

        public String getCalcElementFunctionPairName() {
            return elementName + "_" + function.name();
        }

        /** The field and function of a result name: "price_sum" gives {"price", "sum"}. */
        public static String[] getElementAndFuncArray(String calcElementFunctionPairName) {
            // lastIndexOf keeps underscores inside the field, so "unit_price_sum" gives
            // {"unit_price", "sum"}. A name without an underscore makes substring throw
            // StringIndexOutOfBoundsException.
            int i = calcElementFunctionPairName.lastIndexOf('_');
            return new String[] {calcElementFunctionPairName.substring(0, i), calcElementFunctionPairName.substring(i + 1)};
        }
    }

    private GroupBy groupBy;
    private String groupByField;
    private final List<ElementAndFunctionPair> fieldFunctionPairs = new ArrayList<>();

    public CalculateConfig(IData data) {
        // The group-by value matches ignoring case, so "content" selects CONTENT; an absent value
        // means NONE.
        groupBy = ConfigData.constant(data, "groupBy", GroupBy.class, GroupBy.NONE);
        groupByField = ConfigData.string(data, "groupByField");
        IData[] functions = ConfigData.array(data, "functions");
        if (functions != null) {
            for (IData f : functions) {
                // A missing function stays null for validate to report, while an unknown function
                // name throws at once from ConfigData.constant.
                fieldFunctionPairs.add(new ElementAndFunctionPair(ConfigData.string(f, "element"),
                        ConfigData.constant(f, "function", FunctionType.class, null)));
            }
        }
    }

    public OperationType getType() {
        return OperationType.CALCULATE;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public String getGroupByField() {
        return groupByField;
    }

    public void setGroupByField(String groupByField) {
        this.groupByField = groupByField;
    }

    public List<ElementAndFunctionPair> getFieldFunctionPairs() {
        return fieldFunctionPairs;
    }

    /** The fields calculated over, each once, comma separated. */
    public String getElementNames() {
        LinkedHashSet<String> names = new LinkedHashSet<>();
        // LinkedHashSet drops repeats and keeps first-seen order, so price sum, price max and qty
        // count give "price,qty".
        fieldFunctionPairs.forEach(p -> names.add(p.getElementName()));
        return String.join(",", names);
    }

    public IData getTypeData() {
        return ConfigData.of("groupBy", groupBy, "groupByField", groupByField, "functions",
                fieldFunctionPairs.stream().map(p -> ConfigData.of("element", p.getElementName(), "function", p.getFunction()))
                        .toArray(IData[]::new));
    }

    public IData getAsData() {
        IData data = getTypeData();
        IDataCursor c = data.getCursor();
        // Adds the step kind under "type" to the settings from getTypeData, so the stored form
        // names which step it is.
        c.insertBefore("type", getType().name());
        c.destroy();
        return data;
    }

    public void validate() {
        if (groupBy == GroupBy.CONTENT && (groupByField == null || groupByField.isEmpty())) {
            throw new IllegalArgumentException("Calculate step groups by content but names no group-by field.");
        }
        if (fieldFunctionPairs.isEmpty()) {
            throw new IllegalArgumentException("Calculate step names no function.");
        }
        for (ElementAndFunctionPair p : fieldFunctionPairs) {
            // A pair fails here when either its field or its function is missing.
            if (p.getElementName() == null || p.getElementName().isEmpty() || p.getFunction() == null) {
                throw new IllegalArgumentException("Calculate step has a function without its field.");
            }
        }
    }
}
