package com.welrira.utils;

import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

/**
 * Edits a cell's text on several lines, in place. Mouse and key listeners are put on the text
 * area, so that double-clicks and keys in an edited cell reach the screen. The owner and title
 * the screens pass are not needed for editing in place.
 */
public class MultiLineCellEditor extends AbstractCellEditor implements TableCellEditor {
  /**
   * One text area serves every cell this editor edits; its text is reset at the start of each
   * edit.
   */
  private final JTextArea textArea = new JTextArea();

  public MultiLineCellEditor(Frame owner, String title, boolean lineWrap, boolean wrapStyleWord) {
    textArea.setLineWrap(lineWrap);
    textArea.setWrapStyleWord(wrapStyleWord);
  }

  /**
   * Font calls go to the text area, not to the editor object.
   */
  public void setFont(Font font) {
    textArea.setFont(font);
  }

  public Font getFont() {
    return textArea.getFont();
  }

  public void addMouseListener(MouseListener listener) {
    textArea.addMouseListener(listener);
  }

  /**
   * Listeners stay on the shared text area for every later edit.
   */
  public void addKeyListener(KeyListener listener) {
    textArea.addKeyListener(listener);
  }

  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // A null value starts as empty text.
    textArea.setText(value == null ? "" : value.toString());
    return textArea;
  }

  public Object getCellEditorValue() {
    // Always a String, so a cell holding another type gets back its text.
    return textArea.getText();
  }
}
