package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/** Clears all the text of the focused text field, when it can be edited. */
public class ClearAllAction extends TextAction {
  public ClearAllAction() {
    super("Clear All");
  }

  public void actionPerformed(ActionEvent e) {
    JTextComponent text = getFocusedComponent();
    // Null when no text field has had the focus; a field that cannot be edited keeps its text.
    if (text != null && text.isEditable()) text.setText("");
  }
}
