package com.welrira.atom.dataxfer;

/**
 * One table of the database, as the whole-database jobs (clear down, export, import) see it: its
 * name and the description shown while it is processed.
 */
public class DataTable {
	/**
	 * Kept as given, null included. With no setters a DataTable never changes once built.
	 */
	private String tableName;
	private String tableDescription;

	public DataTable(String tableName, String tableDescription) {
		this.tableName = tableName;
		this.tableDescription = tableDescription;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTableDescription() {
		return tableDescription;
	}
}
