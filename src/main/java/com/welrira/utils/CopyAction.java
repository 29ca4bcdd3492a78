package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/** Copies the selected text of the focused text field. */
public class CopyAction extends TextAction {
  public CopyAction(Icon icon) {
    super("Copy");
    putValue(SMALL_ICON, icon);
  }

  public void actionPerformed(ActionEvent e) {
    JTextComponent text = getFocusedComponent();
    // getFocusedComponent gives null when no text field has had the focus.
    if (text != null) text.copy();
  }
}
