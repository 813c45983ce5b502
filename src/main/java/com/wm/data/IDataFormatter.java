/*
 * Recursively walks an IData with a cursor, writing one key line per pair and indenting nested
 * data and array elements by four spaces per level.
 */
package com.wm.data;

import java.lang.reflect.Array;

/**
 * Renders an IData as readable text, one "key: value" line per pair, nested data indented.
 */
public class IDataFormatter {

    /**
     * Platform line separator, so output lines end as on the host system.
     */
    private static final String NL = System.getProperty("line.separator");

    public String format(IData data) {
        StringBuilder sb = new StringBuilder();
        append(sb, data, "");
        return sb.toString();
    }

    private void append(StringBuilder sb, IData data, String indent) {
        if (data == null) {
            return;
        }
        IDataCursor c = data.getCursor();
        while (c.next()) {
            appendValue(sb, c.getKey(), c.getValue(), indent);
        }
        c.destroy();
    }

    private void appendValue(StringBuilder sb, String key, Object value, String indent) {
        sb.append(indent).append(key).append(':');
        // IDataCodable and IDataPortable values are expanded as nested data too, since asIData
        // converts them.
        IData nested = IDataUtil.asIData(value);
        if (nested != null) {
            sb.append(NL);
            append(sb, nested, indent + "    ");
        } else if (value != null && value.getClass().isArray()) {
            sb.append(NL);
            for (int i = 0; i < Array.getLength(value); i++) {
                // Array elements take keys [0], [1], ...: {"x","y"} under key a gives "a:" then
                // indented "[0]: x" and "[1]: y".
                appendValue(sb, "[" + i + "]", Array.get(value, i), indent + "    ");
            }
        } else {
            // Null prints as an empty value, giving "key: ".
            sb.append(' ').append(value == null ? "" : value).append(NL);
        }
    }
}
