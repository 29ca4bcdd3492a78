package com.welrira.textfields;

import javax.swing.JTextField;

/** A field that shows a whole number, right-aligned. */
public class NumberField extends JTextField {
  public NumberField(int columns) {
    super(columns);
    setHorizontalAlignment(RIGHT);
  }

  public void setNumber(int number) {
    // Plain digits with a leading minus for negatives, and no grouping separators.
    setText(Integer.toString(number));
  }
}
