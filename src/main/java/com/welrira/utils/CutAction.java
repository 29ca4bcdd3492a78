package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/** Cuts the selected text of the focused text field. */
public class CutAction extends TextAction {
  public CutAction(Icon icon) {
    super("Cut");
    putValue(SMALL_ICON, icon);
  }

  public void actionPerformed(ActionEvent e) {
    JTextComponent text = getFocusedComponent();
    // getFocusedComponent gives null when no text field has had the focus.
    if (text != null) text.cut();
  }
}
