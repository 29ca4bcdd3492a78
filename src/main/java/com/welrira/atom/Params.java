package com.welrira.atom;

import com.moyosoft.connector.ms.outlook.Outlook;
import com.welrira.atom.dataxfer.DataTable;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Settings and shared objects of the running application: the definition file, the database
 * connection, the logged-on user, the formats and fonts, and the helpers the screens share.
 */
class Params {
	// Application window
	static JFrame frame = null;
	static byte applicationLF = 0;
	// 0 = Windows, 1 = any other operating system
	static byte opSystem = (byte) (System.getProperty("os.name", "").startsWith("Windows") ? 0 : 1);
	static boolean logFile = false;
	static String iconFile = "atom.ico";
	static String jarFile = "atom.jar";

	// Definition file
	static String definitionFile = "Atom.properties";
	/**
	 * These defaults match the ones in loadDefinitionFile, so a missing key gives the same value
	 * as never loading the file.
	 */
	static String database = "DERBY";
	static String db_url = "";
	static String db_username = "";
	static String db_password = "";
	static String db_server = "localhost";
	static String db_port = "1527";
	static String attachmentDirectory = "Attachments";
	static String licensedToName = "";
	static String licensedApplicationTitle = "Atom";
	static boolean disableLicProtector = false;
	static boolean securityEnabled = false;
	static String postcodeLookupURL = "https://pcls1.craftyclicks.co.uk/xml/rapidaddress";

	// Database connection. Screens write through db_statement and Navigation commits db, so db
	// does not auto-commit.
	static Connection db = null;
	/**
	 * Three statements on one connection let a second query run while a ResultSet from another
	 * statement is still open.
	 */
	static Statement db_statement = null;
	static Statement db_statement2 = null;
	static Statement db_statement3 = null;

	// Logged-on user. SYSTEM is the user with full rights when security is off.
	static String userID = "SYSTEM";
	static String userName = "SYSTEM";
	static int userTypeID = 0;
	static String userTypeName = "SYSTEM";
	static Logon userLogon = null;

	// Menu items the user type may use, and the user-defined menu shortcuts
	static Vector<MenuItemAccess> menuItemAccess = new Vector<MenuItemAccess>();
	static Vector<MenuItemAccelerator> menuItemAccelerators = new Vector<MenuItemAccelerator>();

	// Shared objects
	static Navigation navigation = null;
	static MyTasks myTasks = null;
	static Outlook outlookApplication = null;
	static Vector<File> tempFiles = new Vector<File>();

	// Display and database formats of dates and times
	static String dateFormat = "dd/MM/yyyy";
	static String dateTimeFormat = "dd/MM/yyyy HH:mm";
	/**
	 * Database formats are year-first. A date goes into SQL as yyyy-MM-dd wrapped in
	 * dateDelimiter.
	 */
	static String dateDBFormat = "yyyy-MM-dd";
	static String dateTimeDBFormat = "yyyy-MM-dd HH:mm:ss";
	static String dateDelimiter = "'";
	static String timeDelimiter = "'";

	// Fonts and colours
	static String defaultFontFace = "Arial";
	static int defaultLabelDetailFontSize = 10;
	static int defaultReportDetailFontSize = 10;
	/**
	 * Background colour for fields that cannot be edited.
	 */
	static Color noEditColour = new Color(238, 238, 238);

	// Contact history choices. The index is what tblContactHistory stores: type 1 is an email,
	// 2 a letter, 6 an SMS; direction 1 is made to the contact, 2 received from it.
	static String[] contactTypes = {"", "Email", "Letter", "Telephone", "Fax", "Note", "SMS"};
	static String[] contactDirections = {"", "Made", "Received"};

	/**
	 * Reads the definition file (a properties file) into the fields it holds.
	 */
	static void loadDefinitionFile(String file) throws IOException {
		// Set before reading, because readDefinitionFile and later saves use this path.
		definitionFile = file;
		Properties definition = readDefinitionFile();
		database = definition.getProperty("Database", "DERBY");
		db_url = definition.getProperty("URL", "");
		db_username = definition.getProperty("Username", "");
		db_password = definition.getProperty("Password", "");
		db_server = definition.getProperty("Server", "localhost");
		db_port = definition.getProperty("Port", "1527");
		attachmentDirectory = definition.getProperty("AttachmentDirectory", "Attachments");
		licensedToName = definition.getProperty("LicensedToName", "");
		licensedApplicationTitle = definition.getProperty("LicensedApplicationTitle", "Atom");
		// Any value other than "true", in any case, leaves security off.
		securityEnabled = definition.getProperty("SecurityEnabled", "false").equalsIgnoreCase("true");
		postcodeLookupURL = definition.getProperty("PostcodeLookupURL",
				"https://pcls1.craftyclicks.co.uk/xml/rapidaddress");
	}

	/**
	 * Writes the fields the definition file holds back to it.
	 */
	static void saveDefinitionFile() throws IOException {
		// A fresh Properties object is used, so keys in the file other than these eleven are not
		// written back. setSecurityEnabled keeps them instead.
		Properties definition = new Properties();
		definition.setProperty("Database", database);
		definition.setProperty("URL", db_url);
		definition.setProperty("Username", db_username);
		definition.setProperty("Password", db_password);
		definition.setProperty("Server", db_server);
		definition.setProperty("Port", db_port);
		definition.setProperty("AttachmentDirectory", attachmentDirectory);
		definition.setProperty("LicensedToName", licensedToName);
		definition.setProperty("LicensedApplicationTitle", licensedApplicationTitle);
		definition.setProperty("SecurityEnabled", String.valueOf(securityEnabled));
		definition.setProperty("PostcodeLookupURL", postcodeLookupURL);
		writeDefinitionFile(definition);
	}

	/**
	 * The settings the definition file holds, as they are in the file.
	 */
	static Properties readDefinitionFile() throws IOException {
		Properties definition = new Properties();
		// A relative name is resolved against the working directory.
		FileInputStream in = new FileInputStream(definitionFile);
		try {
			definition.load(in);
		}
		finally {
			// Closed in finally, so a failed load still releases the file.
			in.close();
		}
		return definition;
	}

	/**
	 * Writes the settings to the definition file.
	 */
	static void writeDefinitionFile(Properties definition) throws IOException {
		FileOutputStream out = new FileOutputStream(definitionFile);
		try {
			// store() also writes this text and a timestamp as comment lines.
			definition.store(out, "Atom definition file");
		}
		finally {
			out.close();
		}
	}

	/**
	 * Switches security on or off and saves the choice in the definition file, leaving its other
	 * settings as they are there.
	 */
	static void setSecurityEnabled(boolean enabled) throws IOException {
		// Read, change and write, so the file's other settings survive. The field changes only
		// after the write succeeds.
		Properties definition = readDefinitionFile();
		definition.setProperty("SecurityEnabled", String.valueOf(enabled));
		writeDefinitionFile(definition);
		securityEnabled = enabled;
	}

	/**
	 * A new connection to the database, not auto-committing.
	 */
	static Connection getDBConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(db_url, db_username, db_password);
		// With auto-commit off, writes through this connection are kept only on commit().
		connection.setAutoCommit(false);
		return connection;
	}

	static Statement getDBStatement(Connection connection) throws SQLException {
		return connection.createStatement();
	}

	/**
	 * Opens the application's connection and its three statements.
	 */
	static void openDBConnections() throws SQLException {
		db = getDBConnection();
		db_statement = getDBStatement(db);
		db_statement2 = getDBStatement(db);
		db_statement3 = getDBStatement(db);
	}

	/**
	 * Closes the application's connection. Work not yet committed is rolled back.
	 */
	static void CloseDBConnections() {
		// Any SQLException is ignored, and db is set to null either way, so a second call does
		// nothing.
		try {
			if (db != null) {
				db_statement.close();
				db_statement2.close();
				db_statement3.close();
				// Rolling back before close discards uncommitted work explicitly. Some drivers,
				// Derby among them, refuse to close a connection with a transaction open.
				db.rollback();
				db.close();
			}
		}
		catch (SQLException ex) {}
		db = null;
	}

	/**
	 * Creates the version 1 tables from the script shipped with Atom, unless the database already
	 * has them. DatabaseVersion.checkVersion() then brings the database to the current version.
	 */
	static void createDatabase() throws Exception {
		try {
			// The name is compared case-insensitively because databases such as Derby store
			// unquoted names in upper case.
			ResultSet tables = db.getMetaData().getTables(null, null, null, new String[] {"TABLE"});
			while (tables.next()) {
				if (tables.getString("TABLE_NAME").equalsIgnoreCase("tblDatabaseVersion")) {
					// The result set is closed before the early return as well as after the loop.
					tables.close();
					return;
				}
			}
			tables.close();

			// The resource name is resolved relative to this class's package.
			InputStream in = Params.class.getResourceAsStream("database-v1.sql");
			String script = new String(in.readAllBytes(), "UTF-8");
			in.close();
			// Statements end with a semicolon; lines starting with -- are comments.
			String[] statements = script.replaceAll("(?m)^--.*$", "").split(";");
			for (int i = 0; i < statements.length; i++) {
				// Blank pieces, such as the text after the final semicolon, are skipped.
				if (!statements[i].trim().equals(""))
					db_statement.executeUpdate(statements[i].trim());
			}
			// One commit covers the whole script. On an SQLException, whatever has not been
			// committed is rolled back.
			db.commit();
		}
		catch (SQLException ex) {
			try {db.rollback();} catch (SQLException ex_rollback) {}
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Every data table of the database, for the whole-database jobs (clear down, export, import).
	 */
	static Vector<DataTable> getDataTables() {
		// A table added to the database must also be added here, or those jobs leave it out.
		Vector<DataTable> dataTables = new Vector<DataTable>();
		dataTables.addElement(new DataTable("tblDatabaseVersion", "database version"));
		dataTables.addElement(new DataTable("tblParameters", "parameters"));
		dataTables.addElement(new DataTable("tblEmailAccount", "email accounts"));
		dataTables.addElement(new DataTable("tblUserType", "user types"));
		dataTables.addElement(new DataTable("tblUser", "users"));
		dataTables.addElement(new DataTable("tblMenuAccess", "menu access"));
		dataTables.addElement(new DataTable("tblMenuAccelerator", "menu accelerators"));
		dataTables.addElement(new DataTable("tblLoggedOnUser", "logged on users"));
		dataTables.addElement(new DataTable("tblContactType", "contact types"));
		dataTables.addElement(new DataTable("tblCompanyBusinessActivity", "company business activities"));
		dataTables.addElement(new DataTable("tblProduct", "products"));
		dataTables.addElement(new DataTable("tblStandardLetter", "standard letters"));
		dataTables.addElement(new DataTable("tblAddress", "addresses"));
		dataTables.addElement(new DataTable("tblContact", "contacts"));
		dataTables.addElement(new DataTable("tblContactProduct", "contact products"));
		dataTables.addElement(new DataTable("tblContactHistory", "contact history"));
		dataTables.addElement(new DataTable("tblEmail", "emails"));
		dataTables.addElement(new DataTable("tblEmailAttachment", "email attachments"));
		dataTables.addElement(new DataTable("tblLetter", "letters"));
		dataTables.addElement(new DataTable("tblTask", "tasks"));
		return dataTables;
	}

	/**
	 * Loads the menu items the logged-on user's type may use.
	 */
	static void setupMenuItemAccess() {
		// Rebuilt from scratch, so a previous user's rights do not carry over. Rows read before an
		// error are kept.
		menuItemAccess = new Vector<MenuItemAccess>();
		String query = " select MenuName,\t MenuItemName from\t tblMenuAccess where\t UserTypeID = " + userTypeID;
		try {
			ResultSet resultSet = db_statement.executeQuery(query);
			while (resultSet.next()) {
				menuItemAccess.addElement(new MenuItemAccess(resultSet.getString(1), resultSet.getString(2)));
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			JOptionPane.showMessageDialog(frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Loads the user-defined menu shortcuts. An accelerator that is not a key stroke is skipped.
	 */
	static void setupMenuItemAccelerators() {
		// Rebuilt from scratch on each call. Rows read before an error are kept.
		menuItemAccelerators = new Vector<MenuItemAccelerator>();
		String query = " select MenuName,\t MenuItemName,\t Accelerator from\t tblMenuAccelerator";
		try {
			ResultSet resultSet = db_statement.executeQuery(query);
			while (resultSet.next()) {
				String accelerator = resultSet.getString(3);
				KeyStroke keyStroke = null;
				if (accelerator != null)
					keyStroke = KeyStroke.getKeyStroke(accelerator.trim());
				if (keyStroke != null)
					menuItemAccelerators.addElement(new MenuItemAccelerator(resultSet.getString(1), resultSet.getString(2), keyStroke));
			}
			resultSet.close();
		}
		catch (SQLException ex) {
			JOptionPane.showMessageDialog(frame, ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
					+ ex.getErrorCode(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Today, with the time of day cleared.
	 */
	static Calendar getCurrentDate() {
		Calendar today = Calendar.getInstance();
		// HOUR_OF_DAY is used because the 12-hour HOUR field would leave the AM/PM half of the day
		// in place.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today;
	}

	/**
	 * The current date and time.
	 */
	static Calendar getCurrentTime() {
		return Calendar.getInstance();
	}

	/**
	 * A name from its parts, for example "Mr John Smith". Blank parts are left out.
	 */
	static String formatName(String salutation, String forenames, String surname) {
		String name = "";
		String[] parts = {salutation, forenames, surname};
		for (int i = 0; i < parts.length; i++) {
			// Null and whitespace-only parts are skipped. formatName(null, " John ", "Smith")
			// gives "John Smith".
			if (parts[i] != null && !parts[i].trim().equals("")) {
				if (!name.equals(""))
					name += " ";
				name += parts[i].trim();
			}
		}
		return name;
	}

	/**
	 * An address from its parts, one part a line. Blank parts are left out.
	 */
	static String formatAddress(String line1, String line2, String line3, String town, String county,
			String postcode, String country) {
		String address = "";
		String[] parts = {line1, line2, line3, town, county, postcode, country};
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && !parts[i].trim().equals("")) {
				if (!address.equals(""))
					address += "\n";
				address += parts[i].trim();
			}
		}
		return address;
	}

	/**
	 * A length of time in words, for example "1 day 2 hours 5 minutes"; the seconds are shown only
	 * when showSeconds is true.
	 */
	static String formatTime(long seconds, boolean showSeconds) {
		// Example: 93900 seconds is 1 day (86400), then 7500 gives 2 hours (7200), then 300 gives
		// 5 minutes, so the result is "1 day 2 hours 5 minutes".
		long days = seconds / 86400;
		long hours = (seconds % 86400) / 3600;
		// A day is a whole number of hours, so seconds % 3600 already drops the days and the
		// hours.
		long minutes = (seconds % 3600) / 60;
		long secs = seconds % 60;
		String time = "";
		if (days > 0)
			time += days + (days == 1 ? " day " : " days ");
		if (hours > 0)
			time += hours + (hours == 1 ? " hour " : " hours ");
		// With seconds hidden and no larger unit shown, minutes always appear. 45 seconds gives "0
		// minutes".
		if (minutes > 0 || (!showSeconds && time.equals("")))
			time += minutes + (minutes == 1 ? " minute " : " minutes ");
		// With seconds shown, an empty result falls back to seconds, so 0 gives "0 seconds".
		if (showSeconds && (secs > 0 || time.equals("")))
			time += secs + (secs == 1 ? " second " : " seconds ");
		// Each unit adds a trailing space, which is trimmed here.
		return time.trim();
	}
}
