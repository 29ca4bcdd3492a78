package com.welrira.atom;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Test helper: points Params at a new Derby database in a folder and brings it up to the current
 * version, as the set-up wizard and Application do.
 */
class TestDatabase {
	/**
	 * Kept from open() so that close() shuts down the same database.
	 */
	private static String dbFolder;

	/**
	 * Sets Params for a test, opens the connections and creates the database in dir.
	 */
	static void open(Path dir) throws Exception {
		dbFolder = dir.resolve("db").toString();
		Params.database = "DERBY";
		// create=true makes the database on first connection; the PRIMARY collation compares text
		// without regard to case or accents.
		Params.db_url = "jdbc:derby:" + dbFolder + ";create=true;territory=en_GB;collation=TERRITORY_BASED:PRIMARY";
		Params.db_username = "";
		Params.db_password = "";
		Params.attachmentDirectory = dir.resolve("Attachments").toString();
		Params.dateFormat = "dd/MM/yyyy";
		Params.dateTimeFormat = "dd/MM/yyyy HH:mm";
		Params.dateDBFormat = "yyyy-MM-dd";
		Params.dateTimeDBFormat = "yyyy-MM-dd HH:mm:ss";
		Params.dateDelimiter = "'";
		Params.timeDelimiter = "'";
		Params.userID = "SYSTEM";
		Params.userName = "SYSTEM";
		Params.userTypeID = 0;
		Params.userTypeName = "SYSTEM";
		// The counters of IDGenerator belong to the database a test used before
		IDGenerator.reset();
		Params.openDBConnections();
		// createDatabase() runs the version 1 script and checkVersion() then raises it, so the two
		// must run in this order.
		Params.createDatabase();
		DatabaseVersion.checkVersion();
	}

	/**
	 * Closes the connections and shuts the test database down.
	 */
	static void close() {
		Params.CloseDBConnections();
		try {
			// shutdown=true closes only this database, which frees its files before the temporary
			// folder is removed.
			DriverManager.getConnection("jdbc:derby:" + dbFolder + ";shutdown=true");
		}
		catch (SQLException ex) {
			// Derby reports a database shut down as an exception (SQL state 08006).
		}
	}
}
