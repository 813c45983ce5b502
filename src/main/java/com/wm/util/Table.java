/*
 * Stores a fixed column list and rows of raw values, copying each array on the way in so later
 * changes by the caller do not reach the table. getRow builds a fresh Values each call, so changes
 * to it leave the stored row alone.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Rows of values under named columns; each row reads as a Values keyed by the column names.
 */
public class Table implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String[] columns;
    private final ArrayList<Object[]> rows = new ArrayList<>();

    public Table(String[] columns) {
        this.columns = columns.clone();
    }

    /** Adds a row; its values line up with the columns. */
    public void addRow(Object[] row) {
        rows.add(row.clone());
    }

    public int getRowCount() {
        return rows.size();
    }

    public Values getRow(int index) {
        Object[] row = rows.get(index);
        Values v = new Values(columns.length);
        for (int i = 0; i < columns.length; i++) {
            // Short rows read null in missing columns and extra values are ignored: columns {a, b}
            // with row {1} give {a=1, b=null}.
            v.put(columns[i], i < row.length ? row[i] : null);
        }
        return v;
    }
}
