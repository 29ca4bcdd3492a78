package com.welrira.textfields;

import java.util.Calendar;
import java.util.Date;

/**
 * A date and time without a component, used to convert between display text, dates and SQL.
 * getDateTime gives the field's own Calendar: a change made to it shows in the text and the SQL
 * the field gives after. The SQL form is the date delimiter, the value in the DB format and the
 * time delimiter, or the word NULL when there is no value.
 */
public class LightDateTimeField {
  // Used until setDisplayFormat is called.
  private String displayFormat = "dd/MM/yyyy HH:mm";
  private String dateDelimiter = "'";
  /**
   * The SQL value opens with the date delimiter and closes with this one; with the defaults both
   * are single quotes.
   */
  private String timeDelimiter = "'";
  private String dbFormat = "yyyy-MM-dd HH:mm:ss";
  private boolean showDatePart = true;
  private Calendar dateTime;

  public void setDisplayFormat(String displayFormat, String dateDelimiter, String timeDelimiter, String dbFormat) {
    this.displayFormat = displayFormat;
    this.dateDelimiter = dateDelimiter;
    this.timeDelimiter = timeDelimiter;
    this.dbFormat = dbFormat;
  }

  /**
   * With false, getText gives only the time part: the display format after its first space.
   * setDateTime(String) still takes the date and the time.
   */
  public void setShowDatePart(boolean showDatePart) {
    this.showDatePart = showDatePart;
  }

  /**
   * Text is "date time" in the display format; empty text clears the value. Text that does not
   * parse throws, with a message for the user, and the value stays as it was.
   */
  public void setDateTime(String text) throws Exception {
    // The full display format is used even when showDatePart is false, so the text must hold the
    // date too.
    dateTime = LightDateField.parse(text, displayFormat);
  }

  /** The field keeps its own copy, seconds included; a null value clears it. */
  public void setDateTime(Calendar dateTime) {
    this.dateTime = dateTime == null ? null : (Calendar) dateTime.clone();
  }

  /** A null value clears the field. */
  public void setDateTime(Date dateTime) {
    this.dateTime = LightDateField.toCalendar(dateTime);
  }

  /** The field's own Calendar (not a copy), or null when there is no value. */
  public Calendar getDateTime() {
    return dateTime;
  }

  public String getText() {
    String pattern = displayFormat;
    // Only the first space splits: the default "dd/MM/yyyy HH:mm" becomes "HH:mm". A pattern with
    // no space is used whole.
    if (!showDatePart && pattern.indexOf(' ') >= 0) pattern = pattern.substring(pattern.indexOf(' ') + 1);
    return LightDateField.format(dateTime, pattern);
  }

  public String getDBDateTime() {
    if (dateTime == null) return "NULL";
    // With the defaults this gives yyyy-MM-dd HH:mm:ss inside single quotes; a value parsed from
    // the default display text has zero seconds.
    return dateDelimiter + LightDateField.format(dateTime, dbFormat) + timeDelimiter;
  }

  public String getDBQueryDateTime() {
    // Gives the same text as getDBDateTime.
    return getDBDateTime();
  }
}
