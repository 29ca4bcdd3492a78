/*
 * Subclasses JTextField with only pass-through constructors; all behaviour is inherited.
 */
package com.welrira.textfields;

import javax.swing.JTextField;

/** A single-line text field. */
public class TextField extends JTextField {
  public TextField() {
  }

  public TextField(int columns) {
    super(columns);
  }
}
