package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/** Selects all the text of the focused text field. */
public class SelectAllAction extends TextAction {
  public SelectAllAction() {
    super("Select All");
  }

  public void actionPerformed(ActionEvent e) {
    JTextComponent text = getFocusedComponent();
    // getFocusedComponent gives null when no text field has had the focus.
    if (text != null) text.selectAll();
  }
}
