/*
 * Pastes the clipboard into the text component that TextAction reports as focused, under the Paste
 * name and the given icon. With none, it does nothing.
 */
package com.welrira.utils;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

/** Pastes into the focused text field. */
public class PasteAction extends TextAction {
  public PasteAction(Icon icon) {
    super("Paste");
    putValue(SMALL_ICON, icon);
  }

  public void actionPerformed(ActionEvent e) {
    JTextComponent text = getFocusedComponent();
    if (text != null) text.paste();
  }
}
