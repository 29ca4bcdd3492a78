package com.welrira.textfields;

import javax.swing.JTextField;

/** A field in which a whole number is typed. */
public class LightNumberField extends JTextField {
  public LightNumberField(int columns) {
    super(columns);
    setHorizontalAlignment(RIGHT);
  }

  /** The number typed, or 0 when the field is empty or holds no whole number. */
  public int getNumber() {
    try {
      // Trimmed so that spaces round the digits are allowed; text beyond the int range also gives
      // 0.
      return Integer.parseInt(getText().trim());
    }
    catch (NumberFormatException e) {
      return 0;
    }
  }
}
