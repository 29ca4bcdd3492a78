/*
 * One check box instance is reused to paint every Boolean cell, restyled on each call.
 */
package com.welrira.utils;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/** Shows a Boolean cell as a check box, ticked for true. */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
  public CheckBoxRenderer() {
    setHorizontalAlignment(CENTER);
    // Opaque, so that the background set for each cell is painted.
    setOpaque(true);
  }

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    // Null or any value other than Boolean.TRUE shows unticked.
    setSelected(Boolean.TRUE.equals(value));
    return this;
  }
}
