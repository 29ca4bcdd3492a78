package com.welrira.utils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/** A dialog that the Escape key cancels: Escape calls cancel(), which closes the dialog. */
public class EscapeDialog extends JDialog {
  public EscapeDialog(Frame owner, String title, boolean modal) {
    super(owner, title, modal);
    // Bound in both constructors, so every dialog of this type closes on Escape.
    cancelOnEscape();
  }

  public EscapeDialog(Dialog owner, String title, boolean modal) {
    super(owner, title, modal);
    cancelOnEscape();
  }

  /** Called by the Escape key. A dialog with its own Cancel path overrides this. */
  public void cancel() {
    dispose();
  }

  private void cancelOnEscape() {
    // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has the focus.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    getRootPane().getActionMap().put("cancel", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        // A virtual call, so a subclass's cancel runs instead of the plain dispose.
        cancel();
      }
    });
  }
}
