/*
 * Stand-in for the Bluetooth thermal-printer SDK com.printer.bluetooth.android (vendor library,
 * not served by any registry); not that SDK.
 */
package com.printer.bluetooth.android;

import java.util.List;

/**
 * Rows of text to print as a table: each row is one String whose columns are separated by
 * matches of the regular expression; columnWidth gives the width of each column in characters.
 */
public class Table {
    private final String regularExpression;
    private final List tableData;
    private final int[] columnWidth;
    private final boolean separator;

    public Table(String regularExpression, List tableData, int[] columnWidth, boolean separator) {
        this.regularExpression = regularExpression;
        this.tableData = tableData;
        this.columnWidth = columnWidth;
        this.separator = separator;
    }

    public String getRegularExpression() {
        return regularExpression;
    }

    public List getTableData() {
        return tableData;
    }

    public int[] getColumnWidth() {
        return columnWidth;
    }

    public boolean hasSeparator() {
        return separator;
    }
}
