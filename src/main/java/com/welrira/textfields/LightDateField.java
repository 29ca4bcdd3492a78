package com.welrira.textfields;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A date without a component, used to convert between display text, dates and SQL. The text is
 * in the display format; getDBDate and getDBQueryDate give the date in the DB format between the
 * date delimiters, or the word NULL when there is no date.
 */
public class LightDateField {
  // Used until setDisplayFormat is called.
  private String displayFormat = "dd/MM/yyyy";
  /**
   * The delimiters wrap the DB text, so with these defaults getDBDate gives the date as yyyy-MM-dd
   * inside single quotes.
   */
  private String dateDelimiter = "'";
  private String dbFormat = "yyyy-MM-dd";
  private Calendar date;

  public void setDisplayFormat(String displayFormat, String dateDelimiter, String dbFormat) {
    this.displayFormat = displayFormat;
    this.dateDelimiter = dateDelimiter;
    this.dbFormat = dbFormat;
  }

  /**
   * Empty text clears the date. Text that is not a date in the display format throws, with a
   * message for the user, and the date stays as it was.
   */
  public void setDate(String text) throws Exception {
    date = parse(text, displayFormat);
  }

  /** A null date clears the field. */
  public void setDate(Date date) {
    this.date = toCalendar(date);
  }

  /** The field keeps its own copy; a null date clears it. */
  public void setDate(Calendar date) {
    // Cloned so that later changes to the caller's Calendar do not reach the field.
    this.date = date == null ? null : (Calendar) date.clone();
  }

  /** The date held, or null when there is none. */
  public Calendar getDate() {
    // This is the field's own Calendar, not a copy; a change made to it shows in getText and in
    // the SQL.
    return date;
  }

  /** The date in the display format, or "" when there is none. */
  public String getText() {
    return format(date, displayFormat);
  }

  public String getDBDate() {
    // NULL has no delimiters so that the SQL reads it as a null, not as the text NULL.
    if (date == null) return "NULL";
    return dateDelimiter + format(date, dbFormat) + dateDelimiter;
  }

  public String getDBQueryDate() {
    // Gives the same text as getDBDate.
    return getDBDate();
  }

  /** Parses the whole (trimmed) text strictly; null or blank text gives null. */
  static Calendar parse(String text, String pattern) throws Exception {
    if (text == null || text.trim().equals("")) return null;
    text = text.trim();
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    // Not lenient: a day or month out of range, such as 31/02, throws instead of rolling over into
    // the next month.
    format.setLenient(false);
    ParsePosition position = new ParsePosition(0);
    // This form returns null on failure instead of throwing, and stops at the first character it
    // cannot use.
    Date parsed = format.parse(text, position);
    // An index short of the length means text was left over after a valid date, which is refused
    // too.
    if (parsed == null || position.getIndex() < text.length())
      throw new Exception("\"" + text + "\" is not a valid date. Enter it as " + pattern);
    return toCalendar(parsed);
  }

  static Calendar toCalendar(Date date) {
    if (date == null) return null;
    // Time zone and locale are the JVM defaults, here and in format.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }

  static String format(Calendar calendar, String pattern) {
    if (calendar == null) return "";
    // A new formatter on each call, so no formatter is shared between calls.
    return new SimpleDateFormat(pattern).format(calendar.getTime());
  }
}
