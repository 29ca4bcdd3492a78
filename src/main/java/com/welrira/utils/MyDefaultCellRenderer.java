package com.welrira.utils;

import javax.swing.table.DefaultTableCellRenderer;

/** The table cell renderer the screens set on their columns, with a tool tip and an alignment. */
public class MyDefaultCellRenderer extends DefaultTableCellRenderer {
}
