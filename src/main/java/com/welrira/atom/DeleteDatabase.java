/*
 * Empties, on a background thread, every table listed by Params.getDataTables() except
 * tblDatabaseVersion, using the connection from Params.getDBConnection(). run calls init, then
 * deleteDatabase; an exception from either goes to deleteDatabaseException, and a run that did not
 * abort ends in processCompleted. Progress, completion, cancellation and errors reach the parent
 * only through reflection, by looking up its public methods by name and exact parameter types.
 * Each table's delete is committed on its own, so a cancel or error leaves the tables already
 * processed empty.
 */
package com.welrira.atom;

import com.welrira.atom.dataxfer.DataTable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

class DeleteDatabase extends Thread {
	private Object parent;
    /**
     * Cleared by cancel from another thread and read only after each table is committed, so one
     * more table can be emptied after cancel is called.
     */
    private boolean keepRunning = true;  
    /**
     * Used as the nanosecond argument of Thread.sleep, giving a 1 ns pause between tables.
     */
    private int sleepTime = 1;
    private long numberOfTables = 0;
    private long tableCount = 0;	
   
    private Connection dbDelete = null;
	private Statement deleteStatement = null;
	/**
	 * Set by processAborted so run does not also call processCompleted.
	 */
	private boolean abort = false;

  
	DeleteDatabase(Object parent) {
		this.parent = parent;
	}
	
	@Override
	public void run() {
		try {init();} 
		catch (Exception e) {deleteDatabaseException(e.getMessage(),"Atom - Clear Down Database"); return;}
				
		try {deleteDatabase();} 
		catch (Exception e) {deleteDatabaseException(e.getMessage(),"Atom - Clear Down Database");return;}
		
		if (!abort)
		{ processCompleted();}
	 }         

   public void cancel () {
		keepRunning = false;
	}      
   
 /**
  * Create database connection and statement
  */
  private void init() throws Exception {
	setProgressLabel("Preparing ...");
	  
	try {
	  // The connection and statement are closed by whichever of processCompleted, processAborted
	  // or deleteDatabaseException ends the run.
	  dbDelete = Params.getDBConnection();
	  deleteStatement = Params.getDBStatement(dbDelete);
	 }     
	 catch (SQLException ex) {
		 throw new Exception("Error creating database connection - " + ex.getMessage()+ " ["+ ex.getSQLState()+ "] Database error code:"	+ ex.getErrorCode());
	}
  }
  
  @SuppressWarnings({"unchecked"})
private void setProgressLabel(String text) {
	  try {
		Class[] methodParameterTypes = new Class[1] ;
		methodParameterTypes[0] = java.lang.String.class ;
		Object[] methodParameterObjects = new Object[1] ;
		methodParameterObjects[0] = text;
		
		// getMethod finds only public methods, so the parent's setProgressLabel(String) must be
		// public; any reflective failure, or an exception thrown by that method, is printed and
		// ignored so reporting never stops the delete.
		Class cls = parent.getClass();
		java.lang.reflect.Method setProgressLabelMethod =
		    cls.getMethod("setProgressLabel", methodParameterTypes);
		setProgressLabelMethod.invoke(parent, methodParameterObjects);
		
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	}			
 }
  
  @SuppressWarnings({"unchecked"})
 private void setProgress(long itemCountParam, long numberOfItemsParam){
	 // The values are boxed because the lookup asks for setProgress(Long, Long); a parent method
	 // taking primitive long would not match and would only print NoSuchMethodException.
	 Long itemCount = new Long(itemCountParam);
	 Long numberOfItems = new Long(numberOfItemsParam);
	 
	  try {
		 Class[] methodParameterTypes = new Class[2] ;
		 methodParameterTypes[0] = java.lang.Long.class;
		 methodParameterTypes[1] = java.lang.Long.class;
		 Object[] methodParameterObjects = new Object[2] ;
		 methodParameterObjects[0] = itemCount;
		 methodParameterObjects[1] = numberOfItems; 
		
		Class cls = parent.getClass();
		java.lang.reflect.Method setProgressMethod = cls.getMethod("setProgress", methodParameterTypes);
		setProgressMethod.invoke(parent, methodParameterObjects);
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	}
  }
  
  @SuppressWarnings({"unchecked"})
 private void processAborted(){
	  try {
			// Clean-up errors are ignored. The rollback undoes no deletes, because each table was
			// already committed in deleteDatabase.
			if (deleteStatement != null) deleteStatement .close();
			if (dbDelete != null) {dbDelete .rollback();dbDelete.close ();}
		}
		catch (SQLException e) {}
  	  // Set before the parent is told, so run skips processCompleted once deleteDatabase returns.
  	  abort = true;
	  try {
		 // Null arrays make getMethod and invoke treat processAborted as a method with no
		 // parameters.
		 Class[] methodParameterTypes = null ;
		 Object[] methodParameterObjects = null;
		
		Class cls = parent.getClass();
		
		java.lang.reflect.Method processAbortedMethod = cls.getMethod("processAborted", methodParameterTypes);
		processAbortedMethod.invoke(parent, methodParameterObjects);
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	}
  }
  
  @SuppressWarnings({"unchecked"})
 private void processCompleted(){
	  try {
			if (deleteStatement != null) deleteStatement.close();
			if (dbDelete != null) {
				dbDelete.rollback();
				dbDelete.close ();
			}
		}	  
		catch (SQLException e) {}
		
		try {
		 Class[] methodParameterTypes = null ;
		 Object[] methodParameterObjects = null;
		
		Class cls = parent.getClass();
		java.lang.reflect.Method processCompletedMethod = cls.getMethod("processCompleted", methodParameterTypes);
		processCompletedMethod.invoke(parent, methodParameterObjects);
		
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	}			
 }
  
  @SuppressWarnings({"unchecked"})
private void deleteDatabaseException(String exceptionMessage, String exceptionTitle) {
	  // Closes the connection as the other ending methods do, then passes the message and title to
	  // the parent's deleteDatabaseException(String, String).
	  try {
		 if (deleteStatement != null) { deleteStatement .close();}
		 if (dbDelete != null) { dbDelete .rollback(); dbDelete .close();}
	  }
	  catch (SQLException e) {}
	  
	  try {
		 Class[] methodParameterTypes = new Class[2] ;
		 methodParameterTypes[0] = java.lang.String.class;
		 methodParameterTypes[1] = java.lang.String.class;
		 Object[] methodParameterObjects = new Object[2] ;
		 methodParameterObjects[0] = exceptionMessage;
		 methodParameterObjects[1] = exceptionTitle; 
		
		Class cls = parent.getClass();
		java.lang.reflect.Method deleteDatabaseExceptionMethod = cls.getMethod("deleteDatabaseException", methodParameterTypes);
		deleteDatabaseExceptionMethod.invoke(parent, methodParameterObjects);
		
	} catch (NoSuchMethodException e) {
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		e.printStackTrace();
	}
 }
  
  private void deleteDatabase() throws Exception {
	setProgressLabel("Deleting database tables");

	Vector <DataTable> deleteTables = Params.getDataTables();
	numberOfTables = deleteTables.size();
			          
	String delete = null;
	for (int table = 0; table < deleteTables.size(); table++) {
		DataTable deleteTable = deleteTables.elementAt(table);
		String tableName = deleteTable.getTableName();
		String tableDescription = deleteTable.getTableDescription();
		// The version table is left intact, so DatabaseVersion.checkVersion still finds the stored
		// schema version and does not rerun its create steps.
		if (tableName.equals("tblDatabaseVersion")) continue;
		setProgressLabel("Deleting " + tableDescription);
		
		try { 
			delete = " delete from " + tableName;
			deleteStatement.executeUpdate(delete);
			// Committing per table makes each delete durable at once; a later failure or cancel
			// cannot undo it.
			dbDelete.commit();
		}         
		catch (SQLException ex) {
			// The wrapped error leaves the loop and reaches run, which reports it through
			// deleteDatabaseException.
			throw new Exception(ex.getMessage()+ " ["+ ex.getSQLState()+ "] Database error code:"	+ ex.getErrorCode());
		}
		tableCount++; 
		setProgress (tableCount, numberOfTables);
		// processAborted closes the statement and connection, so the loop must break at once.
		if (!keepRunning) {processAborted(); break;}
				
		// An InterruptedException from the pause is rethrown and reported like a database error.
		try {sleep(0, sleepTime);}
  	    catch (Exception e) {throw e;}
	  }
	}
}
