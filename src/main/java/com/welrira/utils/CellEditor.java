package com.welrira.utils;

import java.awt.event.KeyListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/** A table cell editor over a text field, whose key listeners also see the Tab key. */
public class CellEditor extends DefaultCellEditor {
  public CellEditor(JTextField textField) {
    super(textField);
  }

  /** Tab no longer moves the focus out of the field, so that the listener can handle it. */
  public void addKeyListener(KeyListener listener) {
    // Otherwise Tab is taken by focus traversal and never reaches the listener. Each call sets
    // this again, to the same effect.
    getComponent().setFocusTraversalKeysEnabled(false);
    getComponent().addKeyListener(listener);
  }
}
