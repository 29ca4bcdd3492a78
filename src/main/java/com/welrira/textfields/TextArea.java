/*
 * Subclasses JTextArea and adds only two constructors that pass straight through.
 */
package com.welrira.textfields;

import javax.swing.JTextArea;

/** A multi-line text field. */
public class TextArea extends JTextArea {
  public TextArea() {
  }

  public TextArea(int rows, int columns) {
    super(rows, columns);
  }
}
