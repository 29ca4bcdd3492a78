package com.welrira.atom;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

/**
 * Gives out the IDs of new rows. Each table has a counter in memory, started from the highest ID
 * in the database on its first use, so two calls never give the same ID, even when no row is
 * inserted between them or the rows go in on another connection.
 */
class IDGenerator {
	private static Hashtable<String, Long> lastIDs = new Hashtable<String, Long>();

	/**
	 * One counter per table and column pair. Synchronized so that concurrent callers never share
	 * an ID.
	 */
	static synchronized long getID(String table, String column) throws Exception {
		String key = table + "." + column;
		Long lastID = lastIDs.get(key);

		// First use of this table: start from its highest ID
		if (lastID == null) {
			// An empty table gives a null maximum, which getLong reads as 0, so its first ID is 1.
			// A highest ID of 41 gives 42.
			String query = " select max(" + column + ") from\t " + table;
			try {
				// A statement of its own, so that a result set open on db_statement stays open
				Statement statement = Params.db.createStatement();
				ResultSet resultSet = statement.executeQuery(query);
				lastID = Long.valueOf(0);
				if (resultSet.next())
					lastID = Long.valueOf(resultSet.getLong(1));
				resultSet.close();
				statement.close();
			}
			catch (SQLException ex) {
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}
		}

		long ID = lastID.longValue() + 1;
		// The ID given out is stored, so the next call returns one more.
		lastIDs.put(key, Long.valueOf(ID));
		return ID;
	}

	/**
	 * Forgets the counters, so that each table starts again from its highest ID. Used once the
	 * rows of the database have been replaced (ImportDatabase).
	 */
	static synchronized void reset() {
		lastIDs.clear();
	}
}
