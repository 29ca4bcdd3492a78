package com.welrira.textfields;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field for a date, shown in the display format. Text typed into it is taken as the date
 * when the date or its SQL is asked for; text that is not a date then counts as no date (NULL).
 */
public class DateField extends JTextField {
  private final LightDateField date = new LightDateField();
  // The text the field last showed for its date. Other text was typed or set from outside.
  private String shownText = "";

  public DateField() {
  }

  public DateField(int columns) {
    super(columns);
  }

  public void setDisplayFormat(String displayFormat, String dateDelimiter, String dbFormat) {
    date.setDisplayFormat(displayFormat, dateDelimiter, dbFormat);
  }

  /** Shows the date in the display format; text that is not a date throws and is left as it is. */
  public void setDate(String text) throws Exception {
    date.setDate(text);
    showValue();
  }

  public void setDate(Date date) {
    this.date.setDate(date);
    showValue();
  }

  public void setDate(Calendar date) {
    this.date.setDate(date);
    showValue();
  }

  public Calendar getDate() {
    readText();
    return date.getDate();
  }

  public String getDBDate() {
    readText();
    return date.getDBDate();
  }

  public String getDBQueryDate() {
    readText();
    return date.getDBQueryDate();
  }

  private void showValue() {
    // Recording the text shown lets readText recognise it and skip parsing it again.
    shownText = date.getText();
    setText(shownText);
  }

  private void readText() {
    // Unchanged text means the LightDateField already holds the date it shows.
    if (getText().equals(shownText)) return;
    try {
      date.setDate(getText());
    }
    catch (Exception e) {
      // Text that is not a date becomes no date here instead of throwing.
      date.setDate((Calendar) null);
    }
    // The text is remembered, so the same bad text is not parsed again on the next call.
    shownText = getText();
  }
}
