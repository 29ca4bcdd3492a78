package com.welrira.textfields;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;

/**
 * A text field for a date and time, shown in the display format. Text typed into it is taken as
 * the value when the value or its SQL is asked for; text that is not a date and time then counts
 * as no value (NULL). getDateTime gives the field's own Calendar: a change made to it shows in
 * the SQL the field gives after (the text stays until a value is set).
 */
public class DateTimeField extends JTextField {
  private final LightDateTimeField dateTime = new LightDateTimeField();
  // The text the field last showed for its value. Other text was typed or set from outside.
  private String shownText = "";

  public DateTimeField() {
  }

  public DateTimeField(int columns) {
    super(columns);
  }

  public void setDisplayFormat(String displayFormat, String dateDelimiter, String timeDelimiter, String dbFormat) {
    dateTime.setDisplayFormat(displayFormat, dateDelimiter, timeDelimiter, dbFormat);
  }

  /** Shows the value in the display format; text that does not parse throws and is left as it is. */
  public void setDateTime(String text) throws Exception {
    dateTime.setDateTime(text);
    showValue();
  }

  public void setDateTime(Calendar dateTime) {
    this.dateTime.setDateTime(dateTime);
    showValue();
  }

  public void setDateTime(Date dateTime) {
    this.dateTime.setDateTime(dateTime);
    showValue();
  }

  public Calendar getDateTime() {
    readText();
    return dateTime.getDateTime();
  }

  public String getDBDateTime() {
    readText();
    return dateTime.getDBDateTime();
  }

  private void showValue() {
    // Recording the text shown lets readText recognise it and skip parsing.
    shownText = dateTime.getText();
    setText(shownText);
  }

  private void readText() {
    // Skipping the parse for unchanged text keeps any change made to the Calendar from
    // getDateTime, instead of parsing the old text over it.
    if (getText().equals(shownText)) return;
    try {
      dateTime.setDateTime(getText());
    }
    catch (Exception e) {
      // Text that does not parse becomes no value instead of throwing.
      dateTime.setDateTime((Calendar) null);
    }
    // The text is remembered, so the same text is not parsed again.
    shownText = getText();
  }
}
