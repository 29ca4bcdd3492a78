package com.welrira.textfields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DateTimeFieldTest {
  /**
   * The reminder cut-off as MyTasks builds it: the field's own Calendar is changed, then the SQL
   * is read. 10:42:37 becomes 10:43:00. The on-screen field keeps a change made the same way.
   */
  @Test
  void calendarChangedThroughGetDateTimeIsReadBack() throws Exception {
    LightDateTimeField now = new LightDateTimeField();
    now.setDisplayFormat("dd/MM/yyyy HH:mm", "'", "'", "yyyy-MM-dd HH:mm:ss");
    now.setDateTime(new GregorianCalendar(2026, Calendar.DECEMBER, 24, 10, 42, 37));
    // getDateTime() must return the field's own Calendar, not a copy, or these changes would not
    // reach the SQL.
    now.getDateTime().set(Calendar.SECOND, 0);
    now.getDateTime().add(Calendar.MINUTE, 1);
    assertEquals("'2026-12-24 10:43:00'", now.getDBQueryDateTime());

    DateTimeField contactDateTime = new DateTimeField(10);
    contactDateTime.setDisplayFormat("dd/MM/yyyy HH:mm", "'", "'", "yyyy-MM-dd HH:mm:ss");
    // The display format has no seconds, so the parsed time has seconds 00.
    contactDateTime.setDateTime("24/12/2026 10:00");
    // Adding 8 days to 24 December rolls over the month and the year, giving 2027-01-01.
    contactDateTime.getDateTime().add(Calendar.DATE, 8);
    assertEquals("'2027-01-01 10:00:00'", contactDateTime.getDBDateTime());
  }

  /** Tasks shows the time without its date and joins the two texts again to parse them. */
  @Test
  void timeShownWithoutDateJoinsBackWithTheDate() throws Exception {
    Calendar due = new GregorianCalendar(2026, Calendar.MARCH, 5, 14, 30);
    LightDateField taskDate = new LightDateField();
    taskDate.setDisplayFormat("dd/MM/yyyy", "'", "yyyy-MM-dd");
    taskDate.setDate(due);
    LightDateTimeField taskTime = new LightDateTimeField();
    taskTime.setDisplayFormat("dd/MM/yyyy HH:mm", "'", "'", "yyyy-MM-dd HH:mm:ss");
    // With the date part hidden, the text is only HH:mm.
    taskTime.setShowDatePart(false);
    taskTime.setDateTime(due);
    assertEquals("14:30", taskTime.getText());

    LightDateTimeField joined = new LightDateTimeField();
    joined.setDisplayFormat("dd/MM/yyyy HH:mm", "'", "'", "yyyy-MM-dd HH:mm:ss");
    // The joined text "05/03/2026 14:30" is parsed with the full display format.
    joined.setDateTime(taskDate.getText() + " " + taskTime.getText());
    assertEquals("'2026-03-05 14:30:00'", joined.getDBDateTime());
  }
}
