/*
 * Each test gets a fresh Derby database from TestDatabase in a temporary folder and shuts it down
 * afterwards. The Parameters test sets values straight into the screen's private fields, reached
 * by reflection through field(), then saves and commits. A second screen must then read every
 * value back unchanged and report itself unmodified. The other tests check the version step,
 * IDGenerator and the name and address formats, with queryInt() reading single numbers.
 */
package com.welrira.atom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.ResultSet;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database made from the version 1 script and brought up by checkVersion(), the
 * Parameters screen on it, IDGenerator and the name and address formats. Needs a display (xvfb).
 */
class DatabaseTest {
	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		TestDatabase.open(dir);
	}

	@AfterEach
	void tearDown() {
		TestDatabase.close();
	}

	@Test
	void newDatabaseAtVersion4KeepsTheParametersScreenSettings() throws Exception {
		// Set-up alone must leave the version row at 4, with no further call.
		assertEquals(4, queryInt("select Version from tblDatabaseVersion where ID = 1"));

		Parameters screen = new Parameters();
		screen.init();
		assertFalse(screen.modified());
		((JRadioButton) field(screen, "userAccount")).setSelected(true);
		((JTextField) field(screen, "smsUsername")).setText("sms user");
		((JTextField) field(screen, "smsPassword")).setText("o'secret");
		((JTextField) field(screen, "smsAccount")).setText("EX0001");
		((JTextField) field(screen, "smsOriginator")).setText("Atom");
		((JTextField) field(screen, "postcodeAccessToken")).setText("token-123");
		assertTrue(screen.modified());
		screen.save();
		Params.db.commit();

		Parameters reread = new Parameters();
		reread.init();
		assertTrue(((JRadioButton) field(reread, "userAccount")).isSelected());
		assertFalse(((JRadioButton) field(reread, "outlookAccount")).isSelected());
		assertEquals("sms user", ((JTextField) field(reread, "smsUsername")).getText());
		// The single quote in the password checks that text with quotes survives the save and the
		// reread as typed.
		assertEquals("o'secret", ((JTextField) field(reread, "smsPassword")).getText());
		assertEquals("EX0001", ((JTextField) field(reread, "smsAccount")).getText());
		assertEquals("Atom", ((JTextField) field(reread, "smsOriginator")).getText());
		assertEquals("token-123", ((JTextField) field(reread, "postcodeAccessToken")).getText());
		assertFalse(reread.modified());
	}

	@Test
	void existingDatabaseIsLeftAsItIs() throws Exception {
		Params.db_statement.executeUpdate("insert into tblContactType (ID, Name) values (1, 'Customer')");
		Params.db.commit();
		// Running creation and the version check again over a database that holds data must
		// neither reset the version nor lose the row added above.
		Params.createDatabase();
		DatabaseVersion.checkVersion();
		assertEquals(4, queryInt("select Version from tblDatabaseVersion where ID = 1"));
		assertEquals(1, queryInt("select count(*) from tblContactType"));
	}

	@Test
	void idGeneratorNeverGivesAnIDTwice() throws Exception {
		Params.db_statement.executeUpdate("insert into tblContact (ID, Surname) values (7, 'Smith')");
		// With the highest ID at 7, the first ID given is 8. The second call must not repeat it,
		// even though no row with ID 8 was inserted.
		long first = IDGenerator.getID("tblContact", "ID");
		long second = IDGenerator.getID("tblContact", "ID");
		assertEquals(8, first);
		assertNotEquals(first, second);
		assertTrue(second > 7);
	}

	@Test
	void blankPartsAreLeftOutOfNamesAndAddresses() {
		// Parts are trimmed and blank or null ones dropped, so " John " becomes John. The address
		// keeps only its non-blank lines, joined by line breaks.
		assertEquals("Mr John Smith", Params.formatName("Mr", " John ", "Smith"));
		assertEquals("Jane Doe", Params.formatName(null, "Jane", "Doe"));
		assertEquals("Mrs Doe", Params.formatName("Mrs", "", "Doe"));
		assertEquals("1 High Street\nLeeds\nLS1 1AA",
				Params.formatAddress("1 High Street", "", null, "Leeds", "  ", "LS1 1AA", ""));
	}

	/**
	 * Reads the first column of the first row as an int, so the query must return at least one
	 * row.
	 */
	private int queryInt(String query) throws Exception {
		ResultSet resultSet = Params.db_statement.executeQuery(query);
		resultSet.next();
		int value = resultSet.getInt(1);
		resultSet.close();
		return value;
	}

	/**
	 * Reads a field declared on the object's own class, not a superclass, with access checks
	 * turned off so private fields can be read.
	 */
	private Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
