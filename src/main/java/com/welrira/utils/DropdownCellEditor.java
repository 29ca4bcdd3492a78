package com.welrira.utils;

import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/**
 * A table cell editor that offers a list of choices. The combo box reads the caller's own
 * Vector, so choices added to it later are offered too.
 */
public class DropdownCellEditor extends DefaultCellEditor {
  public DropdownCellEditor(Vector<String> choices) {
    // The combo box becomes this editor's component, which addKeyListener reaches through
    // getComponent.
    super(new JComboBox<String>(choices));
  }

  /** Tab no longer moves the focus out of the combo box, so that the listener can handle it. */
  public void addKeyListener(KeyListener listener) {
    // Otherwise Tab is taken by focus traversal and never reaches the listener.
    getComponent().setFocusTraversalKeysEnabled(false);
    getComponent().addKeyListener(listener);
  }
}
