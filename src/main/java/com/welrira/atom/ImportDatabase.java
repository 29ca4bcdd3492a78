package com.welrira.atom;

import com.welrira.atom.dataxfer.DataTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Background thread that reads a file written by ExportDatabase into the database on its own
 * connection, reporting progress to the dialog. The database must be empty. The import is one
 * transaction: it is committed only when the whole file has been read, so a failed or stopped
 * import leaves the database empty.
 */
class ImportDatabase extends Thread {
	private ImportDatabaseDialog parent;
	private File importFile;
	/**
	 * Written by cancel on another thread; volatile so the read loop sees the change.
	 */
	private volatile boolean keepRunning = true;
	/**
	 * Tables checked for emptiness form the progress total. tableCount counts the Types lines read
	 * against it.
	 */
	private long numberOfTables = 0;
	private long tableCount = 0;

	private Connection dbImport = null;
	private Statement importStatement = null;

	ImportDatabase(ImportDatabaseDialog parent, File importFile) {
		this.parent = parent;
		this.importFile = importFile;
	}

	@Override
	public void run() {
		try {
			parent.setProgressLabel("Preparing ...");
			try {
				dbImport = Params.getDBConnection();
				importStatement = Params.getDBStatement(dbImport);
			}
			catch (SQLException ex) {
				throw new Exception("Error creating database connection - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			importDatabase();

			// After a cancel nothing is committed, and close rolls the rows back.
			if (keepRunning) {
				dbImport.commit();
				// IDs given out before the import may be below those of the imported rows
				IDGenerator.reset();
			}
		}
		catch (SQLException ex) {
			// close runs first so the rollback is done before the dialog hears of the failure.
			close();
			parent.processException(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			return;
		}
		catch (Exception e) {
			close();
			parent.processException(e.getMessage());
			return;
		}

		close();

		if (keepRunning)
			parent.processCompleted();
		else
			parent.processAborted();
	}

	/**
	 * Called from another thread. The import stops after the row being read, and nothing of it
	 * is kept.
	 */
	public void cancel() {
		keepRunning = false;
	}

	/**
	 * Rolls back whatever has not been committed and closes the connection.
	 */
	private void close() {
		try {
			if (importStatement != null) importStatement.close();
			if (dbImport != null) {dbImport.rollback(); dbImport.close();}
		}
		catch (SQLException e) {}
	}

	private void importDatabase() throws Exception {
		// Check the database is empty
		parent.setProgressLabel("Checking the database is empty");
		Vector<DataTable> dataTables = Params.getDataTables();
		for (int table = 0; table < dataTables.size(); table++) {
			String tableName = dataTables.elementAt(table).getTableName();
			// The version table need not be empty and is left out of the progress total.
			if (tableName.equals("tblDatabaseVersion"))
				continue;
			numberOfTables++;
			ResultSet rs = importStatement.executeQuery(" select count(*) from " + tableName);
			rs.next();
			long rowCount = rs.getLong(1);
			rs.close();
			if (rowCount > 0)
				throw new Exception("The database is not empty (" + dataTables.elementAt(table).getTableDescription() +
				                    "). Clear down the database before importing.");
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(importFile), StandardCharsets.UTF_8));
		try {
			String line = in.readLine();
			if (line == null || !line.equals(ExportDatabase.FILE_HEADER))
				throw new Exception(importFile.getPath() + " is not an Atom database export file");

			boolean endOfFile = false;
			String tableName = null;
			int[] types = null;
			PreparedStatement insert = null;

			// Each table in the file is a Table line, a Columns line, a Types line, then its Row
			// lines. End closes the file, and unknown tags are skipped. Cancel is checked before
			// each line.
			while (keepRunning && !endOfFile && (line = in.readLine()) != null) {
				// The limit of -1 keeps trailing empty fields, so a row ending in two empty values
				// still has all its fields.
				String[] fields = line.split("\t", -1);

				if (fields[0].equals("Table")) {
					if (insert != null) insert.close();
					insert = null;
					tableName = fields[1];
					parent.setProgressLabel("Importing " + decode(fields[2]));
				}
				else if (fields[0].equals("Columns")) {
					StringBuilder columns = new StringBuilder();
					StringBuilder values = new StringBuilder();
					for (int column = 1; column < fields.length; column++) {
						columns.append(column > 1 ? ", " : "").append(fields[column]);
						values.append(column > 1 ? ", ?" : "?");
					}
					// Field i of a Row line binds to parameter i, the i-th name on the Columns
					// line.
					insert = dbImport.prepareStatement(" insert into " + tableName + " (" + columns + ") values (" + values + ")");
				}
				else if (fields[0].equals("Types")) {
					// types[i - 1] holds the SQL type of column i, which setNull needs.
					types = new int[fields.length - 1];
					for (int column = 1; column < fields.length; column++)
						types[column - 1] = Integer.parseInt(fields[column]);
					tableCount++;
					parent.setProgress(tableCount, numberOfTables);
				}
				else if (fields[0].equals("Row")) {
					for (int column = 1; column < fields.length; column++) {
						String value = decode(fields[column]);
						if (value == null)
							insert.setNull(column, types[column - 1]);
						else
							insert.setString(column, value);
					}
					insert.executeUpdate();
				}
				else if (fields[0].equals("End"))
					endOfFile = true;
			}

			if (insert != null) insert.close();

			// A cancelled import is not an error here; run reports it as aborted.
			if (keepRunning && !endOfFile)
				throw new Exception(importFile.getPath() + " is not a complete Atom database export file");
		}
		finally {
			in.close();
		}
	}

	/**
	 * Returns a value as ExportDatabase wrote it before encoding.
	 */
	static String decode(String value) {
		// Only a whole field of backslash-N means null. An empty field is an empty string.
		if (value.equals("\\N"))
			return null;
		StringBuilder decoded = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash before t, n or r gives tab, newline or return. Before any other
			// character the backslash is dropped, so a doubled backslash gives one. A final lone
			// backslash is kept.
			if (c == '\\' && i + 1 < value.length()) {
				c = value.charAt(++i);
				switch (c) {
					case 't': c = '\t'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
				}
			}
			decoded.append(c);
		}
		return decoded.toString();
	}
}
