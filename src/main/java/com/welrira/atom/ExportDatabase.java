package com.welrira.atom;

import com.welrira.atom.dataxfer.DataTable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/**
 * Background thread that writes every table from Params.getDataTables to one export file on its
 * own connection, reporting progress to the dialog. The file is UTF-8 text, one record a line,
 * the fields of a line separated by tabs:
 * <pre>
 * Atom database export
 * Table   tblName  description
 * Columns name ...
 * Types   java.sql.Types of each column ...
 * Row     value ...        (one line for each row of the table)
 * End
 * </pre>
 * A null value is written as \N; in other values a backslash, tab, new line and carriage return
 * are written as \\, \t, \n and \r. ImportDatabase reads the file back.
 */
class ExportDatabase extends Thread {
	static final String FILE_HEADER = "Atom database export";

	private ExportDatabaseDialog parent;
	private File exportFile;
	private volatile boolean keepRunning = true;
	private long numberOfTables = 0;
	private long tableCount = 0;

	private Connection dbExport = null;
	private Statement exportStatement = null;

	ExportDatabase(ExportDatabaseDialog parent, File exportFile) {
		this.parent = parent;
		this.exportFile = exportFile;
	}

	@Override
	public void run() {
		try {
			parent.setProgressLabel("Preparing ...");
			try {
				dbExport = Params.getDBConnection();
				exportStatement = Params.getDBStatement(dbExport);
			}
			catch (SQLException ex) {
				// processException takes only a message, so the SQL state and the database error
				// code are folded into it.
				throw new Exception("Error creating database connection - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}

			exportDatabase();
		}
		catch (Exception e) {
			// The writer is already closed by the finally in exportDatabase, so the file can be
			// deleted here; a failed export leaves no file.
			close();
			exportFile.delete();
			parent.processException(e.getMessage());
			return;
		}

		close();

		// A stopped export leaves no part written file behind
		if (keepRunning)
			parent.processCompleted();
		else {
			exportFile.delete();
			parent.processAborted();
		}
	}

	/**
	 * Called from another thread. The export stops after the row being written.
	 */
	public void cancel() {
		keepRunning = false;
	}

	private void close() {
		try {
			if (exportStatement != null) exportStatement.close();
			// Nothing is written through this connection, so the rollback only ends any open
			// transaction before the close.
			if (dbExport != null) {dbExport.rollback(); dbExport.close();}
		}
		catch (SQLException e) {}
	}

	private void exportDatabase() throws Exception {
		Vector<DataTable> exportTables = Params.getDataTables();
		numberOfTables = exportTables.size();

		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_8));
		try {
			out.write(FILE_HEADER + "\n");

			// After cancel no further table is started. "End" is still written, but run then
			// deletes the file.
			for (int table = 0; table < exportTables.size() && keepRunning; table++) {
				String tableName = exportTables.elementAt(table).getTableName();
				String tableDescription = exportTables.elementAt(table).getTableDescription();
				// The schema version belongs to the database the data is imported into
				if (!tableName.equals("tblDatabaseVersion")) {
					parent.setProgressLabel("Exporting " + tableDescription);
					exportTable(out, tableName, tableDescription);
				}
				// The skipped version table is counted too, so progress still ends full: with 12
				// tables the last call is setProgress(12, 12).
				tableCount++;
				parent.setProgress(tableCount, numberOfTables);
			}

			out.write("End\n");
		}
		finally {
			out.close();
		}
	}

	private void exportTable(Writer out, String tableName, String tableDescription) throws Exception {
		try {
			ResultSet rs = exportStatement.executeQuery(" select * from " + tableName);
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();

			StringBuilder columns = new StringBuilder("Columns");
			StringBuilder types = new StringBuilder("Types");
			for (int column = 1; column <= columnCount; column++) {
				columns.append('\t').append(metaData.getColumnName(column));
				types.append('\t').append(metaData.getColumnType(column));
			}
			out.write("Table\t" + tableName + "\t" + encode(tableDescription) + "\n");
			out.write(columns + "\n");
			out.write(types + "\n");

			// keepRunning is tested before each fetch, so a cancel stops the export after the row
			// in hand.
			while (keepRunning && rs.next()) {
				StringBuilder row = new StringBuilder("Row");
				for (int column = 1; column <= columnCount; column++)
					row.append('\t').append(encode(rs.getString(column)));
				out.write(row + "\n");
			}
			rs.close();
		}
		catch (SQLException ex) {
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
		}
	}

	/**
	 * Returns a value as it is written to the export file.
	 */
	static String encode(String value) {
		// The text "\N" itself encodes as "\\N", so it cannot be confused with a null.
		if (value == null)
			return "\\N";
		StringBuilder encoded = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// Backslash is doubled so each escape reads back one way: "a\tb" with a real tab
				// becomes the five characters a \ t b.
				case '\\': encoded.append("\\\\"); break;
				case '\t': encoded.append("\\t"); break;
				case '\n': encoded.append("\\n"); break;
				case '\r': encoded.append("\\r"); break;
				default: encoded.append(c);
			}
		}
		return encoded.toString();
	}
}
