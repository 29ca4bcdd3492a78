/*
 * Renders a table cell as a multi-line text area. The constructors set line wrapping once, and
 * each render call restyles the one shared component before showing the value's text.
 */
package com.welrira.utils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/** Shows a cell's text on several lines, one for each line break in it. */
public class MultiLineCellRenderer extends JTextArea implements TableCellRenderer {
  public MultiLineCellRenderer() {
  }

  public MultiLineCellRenderer(boolean lineWrap) {
    setLineWrap(lineWrap);
  }

  public MultiLineCellRenderer(boolean lineWrap, boolean wrapStyleWord) {
    setLineWrap(lineWrap);
    setWrapStyleWord(wrapStyleWord);
  }

  /**
   * One component paints every cell, so colours, font and text are all reset on each call.
   * Otherwise a cell would keep the last one's look, and a null value shows as empty.
   */
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
    setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
    setFont(table.getFont());
    setText(value == null ? "" : value.toString());
    return this;
  }
}
