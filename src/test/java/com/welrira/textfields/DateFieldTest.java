package com.welrira.textfields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DateFieldTest {
  /** A date typed into the field, then the SQL a search builds from it (as Contacts and Tasks do). */
  @Test
  void typedDateGivesDerbyLiteralAndEmptyGivesNull() throws Exception {
    DateField date = new DateField(8);
    date.setDisplayFormat("dd/MM/yyyy", "'", "yyyy-MM-dd");

    date.setText("25/12/2026");
    // 25/12/2026 in the display format becomes the quoted value '2026-12-25' in the database
    // format.
    assertEquals("'2026-12-25'", date.getDBQueryDate());
    assertEquals("'2026-12-25'", date.getDBDate());

    date.setText("");
    // Empty text gives the SQL keyword NULL, not an empty string.
    assertEquals("NULL", date.getDBQueryDate());

    // Text that is not a date is refused with a message, and gives no date in SQL.
    date.setText("31/02/2026");
    // 31 February is refused rather than rolled over into March.
    assertThrows(Exception.class, () -> date.setDate(date.getText()));
    assertEquals("31/02/2026", date.getText());
    assertEquals("NULL", date.getDBQueryDate());
  }
}
