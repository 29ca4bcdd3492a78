package com.welrira.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringManagerTest {
  /** Text with quotes goes into SQL as the screens build it, and comes back unchanged. */
  @Test
  void quoteInTextIsEscapedForSQL(@TempDir Path dir) throws Exception {
    String name = "O'Neil's";
    // Each single quote is doubled, so "O'Neil's" becomes "O''Neil''s".
    assertEquals("O''Neil''s", StringManager.SQLStringFormat(name));

    // Derby's log goes beside the database rather than into the working directory.
    if (System.getProperty("derby.stream.error.file") == null) System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
    String db = "jdbc:derby:" + dir.resolve("db");
    // The PRIMARY territory-based collation compares text without regard to case or accents.
    try (Connection connection = DriverManager.getConnection(db + ";create=true;territory=en_GB;collation=TERRITORY_BASED:PRIMARY");
        Statement statement = connection.createStatement()) {
      statement.executeUpdate("create table tblContactType (ID integer, Name varchar(50))");
      statement.executeUpdate("insert into tblContactType values (1, '" + StringManager.SQLStringFormat(name) + "')");
      // The lower-case pattern "neil's" matches "O'Neil's" because the collation ignores case.
      ResultSet resultSet = statement.executeQuery("select Name from tblContactType where Name like '%" + StringManager.SQLStringFormat("neil's") + "%'");
      assertTrue(resultSet.next());
      assertEquals(name, resultSet.getString(1));
    }
    try {
      // Shuts the database down so its files are freed before the temporary folder is removed.
      DriverManager.getConnection(db + ";shutdown=true");
    }
    catch (SQLException ex) {
      // Derby reports a shut down as an exception.
    }
  }
}
