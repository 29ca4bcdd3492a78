/*
 * Reads the stored schema version from row 1 of tblDatabaseVersion and runs the numbered upgrade
 * steps above it, up to 4, through the shared Params.db_statement and Params.db connection.
 * checkVersion owns the loop, and applyDatabaseUpdate runs one step: it picks DDL for the dialect
 * named in Params.database, then records the step number and commits. Steps depend on order
 * because later ones change tables that earlier ones create; step 4 alters the tblParameters table
 * that step 2 creates. An exception from any step stops the loop, so the stored version stays at
 * the last committed step.
 */
package com.welrira.atom;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Brings the schema up to version 4 by applying each missing version step in ascending order. Each
 * step ends by writing its number to tblDatabaseVersion and committing.
 */
public class DatabaseVersion {
	/**
	 * Last version read from tblDatabaseVersion. It is static, so it keeps its value between
	 * calls, and applyDatabaseUpdate never changes it, so it holds the version seen at the start
	 * of the latest checkVersion that found the row.
	 */
	private static int databaseVersion;
	
	static {
		databaseVersion = 0;
	}
	
	public static void checkVersion() throws Exception {
		try {
			// Only the row with ID 1 is read; the version writes in applyDatabaseUpdate also
			// target ID 1 alone.
			String query = " select Version from\t tblDatabaseVersion where\t ID = 1";

			ResultSet rs = Params.db_statement.executeQuery(query);
			if (rs.next())
			{	databaseVersion = rs.getInt(1);  }
		}
		catch (SQLException ex) {
			// Wraps the driver error in a plain Exception whose message carries the text, the
			// SQLState and the vendor code, the same format applyDatabaseUpdate uses.
			throw new Exception(ex.getMessage()+ " ["+ ex.getSQLState()+ "] Database error code:"	+ ex.getErrorCode() );
		}

		// The loop starts one past the stored version. A stored 1 runs steps 2 to 4, and a stored
		// 4 or higher runs nothing. If the row with ID 1 is absent, databaseVersion keeps its
		// earlier value (0 on the first call), so steps 1 to 4 all run.
		if (databaseVersion < 4) {
			for (int version = databaseVersion +1; version <= 4; version++) {
				try {
					// Each call commits its own step, so a failure part way leaves earlier steps
					// recorded. Example: the stored version is 2 and step 4 fails; the table then
					// holds 3, and the next checkVersion runs only step 4.
					applyDatabaseUpdate(version);
				}
				catch (Exception ex) {
					// Rethrowing leaves the loop at once, so no later step runs after a failed
					// one.
					throw ex;
				}
			}			
		}
	}
	
	/**
	 * Runs the DDL for one step, then records the step number. Step 1 has no DDL block, so a call
	 * with 1 only writes the version row; if Params.database matches none of the five dialect
	 * names, no DDL runs and the version is still written.
	 */
	private static void applyDatabaseUpdate(int version) throws Exception {
		String update = "";
		
		System.out.println("Apply database changes for database version:" + (new Integer(version)).toString());
		
		// Apply database changes for version 2
		if (version == 2) {
			// Step 2 creates tblParameters, then tblEmailAccount, each through its own if-chain on
			// a case-insensitive match of Params.database. Derby and PostgreSQL declare the
			// primary key inside CREATE TABLE, while the other three create the table first and
			// add a named PK_ constraint with a second ALTER.
			if (Params.database.equalsIgnoreCase("DERBY")) {
				update = " CREATE TABLE tblParameters ( ID SMALLINT NOT NULL," +
					" SendEmailsFromOutlook VARCHAR(1), SendEmailsFromUserAccount VARCHAR(1)," +
					" PRIMARY KEY (ID))";
				Params.db_statement.executeUpdate (update);				
			}
			else if (Params.database.equalsIgnoreCase("SQLSERVER")) {
				update = " CREATE TABLE tblParameters ( ID TINYINT NOT NULL," +
				" SendEmailsFromOutlook VARCHAR(1) NULL, SendEmailsFromUserAccount VARCHAR(1) NULL)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblParameters ADD CONSTRAINT PK_tblParameters PRIMARY KEY (ID)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MSACCESS")) {
				// Access uses SHORT for the small integer key and TEXT(n) for strings.
				update = " CREATE TABLE tblParameters ( ID SHORT NOT NULL," +
				" SendEmailsFromOutlook TEXT(1) NULL, SendEmailsFromUserAccount TEXT(1) NULL)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblParameters ADD CONSTRAINT PK_tblParameters PRIMARY KEY (ID)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MYSQL")) {
				update = " CREATE TABLE tblParameters ( ID TINYINT NOT NULL," +
				" SendEmailsFromOutlook VARCHAR(1) NULL, SendEmailsFromUserAccount VARCHAR(1) NULL)";
				Params.db_statement.executeUpdate (update);		
				update = " ALTER TABLE tblParameters ADD CONSTRAINT PK_tblParameters PRIMARY KEY (ID)";
				Params.db_statement.executeUpdate (update);	
				
			}
			else if (Params.database.equalsIgnoreCase("POSTGRESQL")) {
				update = " CREATE TABLE tblParameters ( ID SMALLINT NOT NULL," +
					" SendEmailsFromOutlook VARCHAR(1) NULL, SendEmailsFromUserAccount VARCHAR(1) NULL," +
					" PRIMARY KEY (ID))";
				Params.db_statement.executeUpdate (update);
			}
			
			// tblEmailAccount is keyed by UserID, at most 10 characters, so it holds one account
			// row per user.
			if (Params.database.equalsIgnoreCase("DERBY")) {
				update = " CREATE TABLE tblEmailAccount ( UserID VARCHAR(10) NOT NULL," +
				" EmailName VARCHAR(100), EmailAddress VARCHAR(100), Username VARCHAR(100)," +
				" Password VARCHAR(100), POPServer VARCHAR(100), SMTPServer VARCHAR(100)," +
				" PRIMARY KEY (UserID))";
				Params.db_statement.executeUpdate (update);			
			}
			else if (Params.database.equalsIgnoreCase("SQLSERVER")) {
				update = " CREATE TABLE tblEmailAccount ( UserID VARCHAR(10) NOT NULL," +
					" EmailName VARCHAR(100) NULL, EmailAddress VARCHAR(100) NULL, Username VARCHAR(100) NULL," +
					" Password VARCHAR(100) NULL, POPServer VARCHAR(100) NULL, SMTPServer VARCHAR(100) NULL)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblEmailAccount ADD CONSTRAINT PK_tblEmailAccount PRIMARY KEY (UserID)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MSACCESS")) {
				update = " CREATE TABLE tblEmailAccount ( UserID TEXT(10) NOT NULL," +
				" EmailName TEXT(100) NULL, EmailAddress TEXT(100) NULL, Username TEXT(100) NULL," +
				" Password TEXT(100) NULL, POPServer TEXT(100) NULL, SMTPServer TEXT(100) NULL)";
				Params.db_statement.executeUpdate (update);			
				update = " ALTER TABLE tblEmailAccount ADD CONSTRAINT PK_tblEmailAccount PRIMARY KEY (UserID)";
				Params.db_statement.executeUpdate (update);	
			}
			else if (Params.database.equalsIgnoreCase("MYSQL")) {
				update = " CREATE TABLE tblEmailAccount ( UserID VARCHAR(10) NOT NULL," +
				" EmailName VARCHAR(100) NULL, EmailAddress VARCHAR(100) NULL, Username VARCHAR(100) NULL," +
				" Password VARCHAR(100) NULL, POPServer VARCHAR(100) NULL, SMTPServer VARCHAR(100) NULL)";
				Params.db_statement.executeUpdate (update);	
				update = " ALTER TABLE tblEmailAccount ADD CONSTRAINT PK_tblEmailAccount PRIMARY KEY (UserID)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("POSTGRESQL")) {
				update = " CREATE TABLE tblEmailAccount ( UserID VARCHAR(10) NOT NULL," +
					" EmailName VARCHAR(100), EmailAddress VARCHAR(100), Username VARCHAR(100)," +
					" Password VARCHAR(100), POPServer VARCHAR(100), SMTPServer VARCHAR(100)," +
					" PRIMARY KEY (UserID))";
				Params.db_statement.executeUpdate (update);
			}
		}

		// Apply database changes for version 3
		if (version == 3) {
			// Step 3 creates tblProduct, then the link table tblContactProduct, then adds two
			// columns to tblContact. The ID type differs by dialect: INTEGER on Derby, INT on SQL
			// Server and MySQL, LONG on Access and BIGINT on PostgreSQL.
			if (Params.database.equalsIgnoreCase("DERBY")) {
				update = " CREATE TABLE tblProduct ( ID INTEGER NOT NULL," +
				" Name VARCHAR(250), PRIMARY KEY (ID))";
				Params.db_statement.executeUpdate (update);			
			}
			else if (Params.database.equalsIgnoreCase("SQLSERVER")) {
				update = " CREATE TABLE tblProduct ( ID INT NOT NULL," +
					" Name VARCHAR(250) NULL)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblProduct ADD CONSTRAINT PK_tblProduct PRIMARY KEY (ID)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MSACCESS")) {
				update = " CREATE TABLE tblProduct ( ID LONG NOT NULL," +
				" Name TEXT(250) NULL)";
				Params.db_statement.executeUpdate (update);			
				update = " ALTER TABLE tblProduct ADD CONSTRAINT PK_tblProduct PRIMARY KEY (ID)";
				Params.db_statement.executeUpdate (update);	
			}
			else if (Params.database.equalsIgnoreCase("MYSQL")) {
				update = " CREATE TABLE tblProduct ( ID INT NOT NULL," +
					" Name VARCHAR(250) NULL)";
				Params.db_statement.executeUpdate (update);	
				update = " ALTER TABLE tblProduct ADD CONSTRAINT PK_tblProduct PRIMARY KEY (ID)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("POSTGRESQL")) {
				update = " CREATE TABLE tblProduct ( ID BIGINT NOT NULL," +
					" Name VARCHAR(250) NULL, PRIMARY KEY (ID))";
				Params.db_statement.executeUpdate (update);
			}
			// The key spans ContactID, ProductID and SaleDate, so the same contact and product
			// pair can be stored once for each distinct sale date.
			if (Params.database.equalsIgnoreCase("DERBY")) {
				update = " CREATE TABLE tblContactProduct ( ContactID INTEGER NOT NULL," +
				" ProductID INTEGER NOT NULL, SaleDate DATE NOT NULL," +
				" PRIMARY KEY (ContactID,ProductID,SaleDate))";
				Params.db_statement.executeUpdate (update);			
			}
			else if (Params.database.equalsIgnoreCase("SQLSERVER")) {
				// SQL Server stores SaleDate as SMALLDATETIME; the other dialects use DATE.
				update = " CREATE TABLE tblContactProduct ( ContactID INT NOT NULL," +
					" ProductID INT NOT NULL, SaleDate SMALLDATETIME NOT NULL)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblContactProduct ADD CONSTRAINT PK_tblContactProduct PRIMARY KEY (ContactID, ProductID, SaleDate)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MSACCESS")) {
				update = " CREATE TABLE tblContactProduct ( ContactID LONG NOT NULL," +
				" ProductID LONG NOT NULL, SaleDate DATE NOT NULL)";
				Params.db_statement.executeUpdate (update);			
				update = " ALTER TABLE tblContactProduct ADD CONSTRAINT PK_tblContactProduct PRIMARY KEY (ContactID, ProductID, SaleDate)";
				Params.db_statement.executeUpdate (update);	
			}
			else if (Params.database.equalsIgnoreCase("MYSQL")) {
				update = " CREATE TABLE tblContactProduct ( ContactID INT NOT NULL," +
					" ProductID INT NOT NULL, SaleDate DATE NOT NULL)";
				Params.db_statement.executeUpdate (update);	
				update = " ALTER TABLE tblContactProduct ADD CONSTRAINT PK_tblContactProduct PRIMARY KEY (ContactID, ProductID, SaleDate)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("POSTGRESQL")) {
				update = " CREATE TABLE tblContactProduct ( ContactID BIGINT NOT NULL," +
					" ProductID BIGINT NOT NULL, SaleDate DATE NOT NULL," +
					" PRIMARY KEY (ContactID,ProductID,SaleDate))";
				Params.db_statement.executeUpdate (update);
			}
			// Derby adds each column in its own ALTER. The other branches add both columns in one
			// statement; MySQL and PostgreSQL repeat ADD for each column.
			if (Params.database.equalsIgnoreCase("DERBY")) {
				// tblContact is created by none of these steps, so it must exist before step 3
				// runs or this ALTER fails.
				update = " ALTER TABLE tblContact ADD ContactStatus SMALLINT";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblContact ADD EnquiryDate DATE";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("SQLSERVER")) {
				update = " ALTER TABLE tblContact ADD ContactStatus SMALLINT NULL," +
					"     EnquiryDate SMALLDATETIME NULL";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MSACCESS")) {
				update = " ALTER TABLE tblContact ADD ContactStatus SHORT NULL," +
					"     EnquiryDate DATE NULL";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MYSQL")) {
				update = " ALTER TABLE tblContact ADD ContactStatus SMALLINT NULL," +
					"     ADD EnquiryDate DATE NULL";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("POSTGRESQL")) {
				// PostgreSQL gives ContactStatus INTEGER where the other dialects use SMALLINT or
				// SHORT.
				update = " ALTER TABLE tblContact ADD ContactStatus INTEGER NULL,"+
					"     ADD EnquiryDate DATE NULL";
				Params.db_statement.executeUpdate (update);
			}
		}

		// Apply database changes for version 4
		if (version == 4) {
			// Step 4 adds five nullable 100-character columns to tblParameters, so it needs step 2
			// to have run first. Derby issues one ALTER per column, five statements in all; SQL
			// Server and Access list the columns after one ADD, while MySQL and PostgreSQL repeat
			// ADD for each.
			if (Params.database.equalsIgnoreCase("DERBY")) {
				update = " ALTER TABLE tblParameters ADD SMSUsername VARCHAR(100)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblParameters ADD SMSPassword VARCHAR(100)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblParameters ADD SMSAccount VARCHAR(100)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblParameters ADD SMSOriginator VARCHAR(100)";
				Params.db_statement.executeUpdate (update);
				update = " ALTER TABLE tblParameters ADD PostcodeAccessToken VARCHAR(100)";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("SQLSERVER")) {
				update = " ALTER TABLE tblParameters ADD SMSUsername VARCHAR(100) NULL, SMSPassword VARCHAR(100) NULL," +
					"     SMSAccount VARCHAR(100) NULL, SMSOriginator VARCHAR(100) NULL, PostcodeAccessToken VARCHAR(100) NULL";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MSACCESS")) {
				update = " ALTER TABLE tblParameters ADD SMSUsername TEXT(100) NULL, SMSPassword TEXT(100) NULL," +
					"     SMSAccount TEXT(100) NULL, SMSOriginator TEXT(100) NULL, PostcodeAccessToken TEXT(100) NULL";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("MYSQL")) {
				update = " ALTER TABLE tblParameters ADD SMSUsername VARCHAR(100) NULL, ADD SMSPassword VARCHAR(100) NULL," +
					"     ADD SMSAccount VARCHAR(100) NULL, ADD SMSOriginator VARCHAR(100) NULL, ADD PostcodeAccessToken VARCHAR(100) NULL";
				Params.db_statement.executeUpdate (update);
			}
			else if (Params.database.equalsIgnoreCase("POSTGRESQL")) {
				update = " ALTER TABLE tblParameters ADD SMSUsername VARCHAR(100) NULL, ADD SMSPassword VARCHAR(100) NULL," +
					"     ADD SMSAccount VARCHAR(100) NULL, ADD SMSOriginator VARCHAR(100) NULL, ADD PostcodeAccessToken VARCHAR(100) NULL";
				Params.db_statement.executeUpdate (update);
			}
		}
 
		// This bookkeeping runs for every version number, including 1 and unmatched dialects, and
		// the int is joined into the SQL text directly.
		update = " update tblDatabaseVersion set"
	        + "    Version = " + version
	        + " where  ID = 1"; 	        
		try {
			// executeUpdate returns the number of rows changed, so 0 means row 1 does not exist
			// yet. On a fresh database step 1 finds no row and inserts (1, 1); step 2 then updates
			// that row to 2.
			if (Params.db_statement.executeUpdate (update) == 0) {
				update = " insert into tblDatabaseVersion (ID, Version) values (1, " + version + ")";
				Params.db_statement.executeUpdate (update);
			}
			// The step counts as reached only once this commit succeeds.
			Params.db.commit();
		}
		catch (SQLException ex) {
			// This catch covers only the version write and the commit; SQLExceptions from the DDL
			// above leave the method unwrapped and without this rollback. A failing rollback is
			// ignored so the caller sees the original error.
			try {Params.db.rollback();} catch (SQLException ex_rollback){}
			throw new Exception(ex.getMessage()+ " ["+ ex.getSQLState()+ "] Database error code:"	+ ex.getErrorCode() );
		}        
	}
}
