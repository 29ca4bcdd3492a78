/*
 * Imports contacts from the first sheet of an old-format Excel workbook into the tblAddress and
 * tblContact tables, running on its own thread. The caller passes the row range and a 1-based
 * column number for each contact field, with 0 meaning the field is not imported, and then starts
 * the thread; run() opens two JDBC connections, reads each row into strings, tidies them and
 * inserts up to two address rows and one contact row. Writes go through dbWrite with auto-commit
 * off and are committed every hundred rows and at the end. Progress, errors and completion go back
 * to the parent object through public methods looked up by name with reflection. cancel() may be
 * called from another thread to stop after the current row.
 */
package com.welrira.atom;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Worker thread; construct it with the full column mapping, then call start(), which runs run()
 * once.
 */
class ImportContactsFromExcel extends Thread
{
  /**
   * Maps a 1-based column number to its spreadsheet letter: index 0 is empty so that 1 gives "A"
   * and 26 gives "Z"; nothing past Z is listed.
   */
  public static final String[] columns = { "", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
  
  /**
   * Receiver of every callback; it must declare public methods named setProgressLabel,
   * setProgress, loadCompleted, importContactsFromExcelException and addLogEntry with the
   * parameter types used below, or the call is skipped with a printed stack trace.
   */
  private Object parent;
  /**
   * Stored unchanged in the ContactTypeID column of every contact this run inserts.
   */
  private int contactTypeID;
  private File dataFile = null;

  /**
   * Given 1-based and inclusive; 0 means use the sheet's own bounds. run() rewrites both into a
   * 0-based start and an exclusive end.
   */
  private int  firstRowNumber;
  private int  lastRowNumber;

  /**
   * Each column setting is a 1-based spreadsheet column, so 3 means column C; 0 makes the target
   * column -1, which no cell index matches, so that field stays null. Two fields may share a
   * column, and each then gets the same cell.
   */
  private int  companyOrganisationNameColumn = 0;
  private int  salutationColumn              = 0;
  private int  forenamesColumn               = 0;
  private int  surnameColumn                 = 0;
  private int  jobTitleColumn                = 0;
  private int  departmentColumn              = 0;
  private int  businessAddressLine1Column    = 0;
  private int  businessAddressLine2Column    = 0;
  private int  businessAddressLine3Column    = 0;
  private int  businessAddressTownColumn     = 0;
  private int  businessAddressCountyColumn   = 0;
  private int  businessAddressPostcode1Column = 0;
  private int  businessAddressPostcode2Column = 0;
  private int  businessAddressCountryColumn  = 0;
  private int  businessPhoneNumber1Column    = 0;
  private int  businessPhoneNumber2Column    = 0;
  private int  businessFaxNumberColumn       = 0;
  private int  businessEmailAddress1Column   = 0;
  private int  businessEmailAddress2Column   = 0;
  private int  businessWebsiteURLColumn      = 0;
  private int  homeAddressLine1Column        = 0;
  private int  homeAddressLine2Column        = 0;
  private int  homeAddressLine3Column        = 0;
  private int  homeAddressTownColumn         = 0;
  private int  homeAddressCountyColumn       = 0;
  private int  homeAddressPostcodeColumn     = 0;
  private int  homeAddressCountryColumn      = 0;
  private int  homePhoneNumberColumn         = 0;
  private int  mobileNumberColumn            = 0;
  private int  homeEmailAddressColumn        = 0;
  private int  notesColumn                   = 0;  

  /**
   * Cleared by cancel(); run() checks it once per row, after that row has been loaded.
   */
  private boolean keepRunning     = true;
  /**
   * Passed as the nanosecond argument of sleep between rows, giving the thread a brief pause
   * before the next row.
   */
  private int     sleepTime       = 1;
  /**
   * Number of processed rows, blank rows included, between commits on dbWrite.
   */
  private static final int commitRate  = 100;
  /**
   * Rows processed since the last commit; reset to 0 after each commit.
   */
  private int     commitCount     = 0;

  /**
   * Rows in the selected range, used as the progress total and to skip the pause after the final
   * row.
   */
  private long  numberOfRecords = 0;
  /**
   * Rows processed so far, whether or not they produced a contact.
   */
  private long  recordCount     = 0;
  /**
   * Contacts inserted; rows that are missing or have every field empty do not count. Reported to
   * the parent by loadCompleted().
   */
  private long  createdCount    = 0;

  /**
   * Two separate connections are opened; every insert goes through dbWrite, and both are rolled
   * back and closed when the run ends.
   */
  private Connection      dbRead           = null;
  private Connection      dbWrite          = null;
  private Statement       statementRead    = null;
  private Statement       statementWrite   = null;
  /**
   * The workbook is read from dataFile in run(), and only its first sheet is used.
   */
  private HSSFWorkbook    workBook         = null;
  private HSSFSheet       workSheet        = null;
  
  /**
   * Only stores the arguments; nothing is opened or checked until the thread runs.
   */
  ImportContactsFromExcel(Object parent, int contactTypeID, File dataFile, int firstRowNumber, int lastRowNumber, int companyOrganisationNameColumn, int salutationColumn, int forenamesColumn, int surnameColumn, int jobTitleColumn, int departmentColumn, int businessAddressLine1Column, int businessAddressLine2Column, int businessAddressLine3Column, int businessAddressTownColumn, int businessAddressCountyColumn, int businessAddressPostcode1Column, int businessAddressPostcode2Column, int businessAddressCountryColumn, int businessPhoneNumber1Column, int businessPhoneNumber2Column, int businessFaxNumberColumn, int businessEmailAddress1Column, int businessEmailAddress2Column, int businessWebsiteURLColumn, int homeAddressLine1Column, int homeAddressLine2Column, int homeAddressLine3Column, int homeAddressTownColumn, int homeAddressCountyColumn, int homeAddressPostcodeColumn, int homeAddressCountryColumn, int homePhoneNumberColumn, int mobileNumberColumn, int homeEmailAddressColumn, int notesColumn)
  {
    this.parent                         = parent;
    this.contactTypeID                  = contactTypeID;
    this.dataFile                       = dataFile;
    this.firstRowNumber                 = firstRowNumber;
    this.lastRowNumber                  = lastRowNumber;
    this.companyOrganisationNameColumn  = companyOrganisationNameColumn;
    this.salutationColumn               = salutationColumn;
    this.forenamesColumn                = forenamesColumn;
    this.surnameColumn                  = surnameColumn;
    this.jobTitleColumn                 = jobTitleColumn;
    this.departmentColumn               = departmentColumn;
    this.businessAddressLine1Column     = businessAddressLine1Column;
    this.businessAddressLine2Column     = businessAddressLine2Column;
    this.businessAddressLine3Column     = businessAddressLine3Column;
    this.businessAddressTownColumn      = businessAddressTownColumn;
    this.businessAddressCountyColumn    = businessAddressCountyColumn;
    this.businessAddressPostcode1Column = businessAddressPostcode1Column;
    this.businessAddressPostcode2Column = businessAddressPostcode2Column;
    this.businessAddressCountryColumn   = businessAddressCountryColumn;
    this.businessPhoneNumber1Column     = businessPhoneNumber1Column;
    this.businessPhoneNumber2Column     = businessPhoneNumber2Column;
    this.businessFaxNumberColumn        = businessFaxNumberColumn;
    this.businessEmailAddress1Column    = businessEmailAddress1Column;
    this.businessEmailAddress2Column    = businessEmailAddress2Column;
    this.businessWebsiteURLColumn       = businessWebsiteURLColumn;
    this.homeAddressLine1Column         = homeAddressLine1Column;
    this.homeAddressLine2Column         = homeAddressLine2Column;
    this.homeAddressLine3Column         = homeAddressLine3Column;
    this.homeAddressTownColumn          = homeAddressTownColumn;
    this.homeAddressCountyColumn        = homeAddressCountyColumn;
    this.homeAddressPostcodeColumn      = homeAddressPostcodeColumn;
    this.homeAddressCountryColumn       = homeAddressCountryColumn;
    this.homePhoneNumberColumn          = homePhoneNumberColumn;
    this.mobileNumberColumn             = mobileNumberColumn;
    this.homeEmailAddressColumn         = homeEmailAddressColumn;
    this.notesColumn                    = notesColumn;
  }

  /**
   * Steps are strictly ordered: connect, open the workbook, resolve the row range, load each row
   * with periodic commits, commit the rest, then report completion. Every failure path rolls back
   * what dbWrite has not committed, reports through importContactsFromExcelException and returns,
   * so batches already committed stay in the database.
   */
  public void run()
  {
    try
    {
      // Any failure here, from connecting to the SQL Server session settings, ends the run before
      // the workbook is opened.
      init();
    }
    catch(Exception e)
    {
      importContactsFromExcelException(e.getMessage(), "Atom - Import Contact Details");
      
      return;
    }

    try
    {
      // Reads the whole file as an old-format (HSSF) workbook; if the file is missing or
      // unreadable the run stops with the exception text.
      workBook = new HSSFWorkbook(new FileInputStream(dataFile));
      workSheet = workBook.getSheetAt(0);
    }
    catch(FileNotFoundException fe)
    {
      importContactsFromExcelException(fe.getMessage(), "Atom - Import Contact Details");
      
      return;
    }
    catch(IOException ioe)
    {
      importContactsFromExcelException(ioe.getMessage(), "Atom - Import Contact Details");
      
      return;
    }

    // A user's row 1 is sheet index 0, so a given start is decremented; 0 takes the sheet's first
    // row index, which is already 0-based.
    if(firstRowNumber == 0)
      firstRowNumber = workSheet.getFirstRowNum();
    else
      firstRowNumber--;
    
    // The 1-based last row equals the 0-based exclusive end. For example, first 2 and last 5
    // become 1 and 5, so indices 1 to 4 (sheet rows 2 to 5) are read and numberOfRecords is 4.
    if(lastRowNumber == 0)
      lastRowNumber = workSheet.getLastRowNum() + 1;
    
    // A last row before the first row gives zero or a negative count, and the loop below then
    // reads nothing.
    numberOfRecords = lastRowNumber - firstRowNumber;

    // Every index in the range is counted as a processed record, even one with no row in the
    // sheet.
    for(int row = firstRowNumber; row < lastRowNumber; row++)
    {
      // Returns null where the sheet has no row at this index; loadContactDetails skips such rows.
      HSSFRow contactDetails = workSheet.getRow(row);

      try
      {
        // Inserts at most one contact and its addresses; any exception here ends the whole run,
        // not just this row.
        loadContactDetails(contactDetails);
      }
      catch(Exception e)
      {
        // Undoes only the rows written since the last commit; for example, a failure on the 250th
        // row leaves the first 200 rows committed.
        try
        {
          dbWrite.rollback();
        }
        catch(Exception se){}

        // recordCount counts the rows completed before this one, so the number shown is that
        // count, not a sheet row number.
        importContactsFromExcelException("Error on line " + recordCount + " - " + e.getMessage(), "Atom - Import Contact Details");
        
        return;
      }

      // Checked after the row is loaded, so the row being read when cancel() is called is still
      // written and then committed by the final commit below, although it is not counted in
      // recordCount.
      if(keepRunning == false)
      {
        break;
      }

      // Counted before the progress callback so the parent sees the rows finished, from 1 up to
      // numberOfRecords.
      recordCount++;

      setProgress();

      commitCount++;

      // With commitRate 100 this commits after rows 100, 200 and so on, limiting how much a later
      // failure rolls back.
      if(commitCount == commitRate)
      {
        try
        {
          dbWrite.commit();
        }
        catch(SQLException ex)
        {
          try
          {
            dbWrite.rollback();
          }
          catch(Exception se){}

          importContactsFromExcelException("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Atom - Import Contact Details");
          
          return;
        }
        
        commitCount = 0;
      }

      // No pause after the final row, so the final commit is not delayed.
      if(recordCount < numberOfRecords)
      {
        try
        {
          currentThread();

          // Sleeps 0 milliseconds plus sleepTime nanoseconds; an interruption lands in the catch
          // below and ends the run with a rollback.
          sleep(0, sleepTime);
        }
        catch(Exception e)
        {
          try
          {
            dbWrite.rollback();
          }
          catch(Exception se){}
          
          importContactsFromExcelException("Thread Exception\n" + e.getMessage(), "Atom - Import Contact Details");
          
          return;
        }
      }
    }
    
    // Commits the partial batch left over from the loop, which also covers a cancelled run.
    try
    {
      dbWrite.commit();
    }
    catch(SQLException ex)
    {
      try
      {
        dbWrite.rollback();
      }
      catch(Exception se){}
      
      importContactsFromExcelException("Could not commit\n" + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode(), "Atom - Import Contact Details");      
    }

    // Reached after success or cancellation; the commit-failure path above has already called
    // loadCompleted through importContactsFromExcelException and still reaches this call.
    loadCompleted();
  }

  /**
   * Only sets the flag; the import stops after the row currently being loaded.
   */
  public void cancel()
  {
    keepRunning = false;
  }

  /**
   * Opens the two connections from the settings in Params, turns auto-commit off on both and, for
   * SQL Server, sets the session options below. Every failure is rethrown as a plain Exception
   * whose message carries the SQL state and error code, which run() reports to the parent.
   */
  private void init() throws Exception
  {
    setProgressLabel("Preparing to load ...");

    try
    {
      //use DriverManager.getConnection() to create connections to the database with the URL, username and password for the database

      dbRead = DriverManager.getConnection(Params.db_url, Params.db_username, Params.db_password);
      dbWrite = DriverManager.getConnection(Params.db_url, Params.db_username, Params.db_password);
    }
    catch(SQLException ex)
    {
      throw new Exception("Error creating database connection - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      // With auto-commit off, nothing written on dbWrite is kept until run() commits, which makes
      // the batch commits and rollbacks in run() take effect.
      dbRead.setAutoCommit(false);
      dbWrite.setAutoCommit(false);
    }
    catch(SQLException ex)
    {
      throw new Exception("Error creating database connection - " + ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    try
    {
      //use the createStatement() method on each connection to
      //return a java.sql.Statement object.

      statementRead = dbRead.createStatement();
      statementWrite = dbWrite.createStatement();
    }
    catch(Exception e)
    {
      throw new Exception("Error creating database statements - " + e.getMessage());
    }
    
    // Params.database is compared ignoring case, so "sqlserver" also selects these settings.
    if(Params.database.equalsIgnoreCase("SQLSERVER"))
    {
      try
      {
        // Sets the SQL Server lock timeout to 10000 milliseconds, so a statement blocked on a lock
        // fails after ten seconds instead of waiting indefinitely.
        statementRead.execute("SET LOCK_TIMEOUT 10000");
        statementWrite.execute("SET LOCK_TIMEOUT 10000");
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }
    
    if(Params.database.equalsIgnoreCase("SQLSERVER"))
    {
      try
      {
        // Lets statements on these sessions read rows other transactions have not yet committed,
        // so reads are not held up by their locks.
        statementRead.execute("SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED");
        statementWrite.execute("SET TRANSACTION ISOLATION LEVEL READ UNCOMMITTED");
      }
      catch(SQLException ex)
      {
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }
  }

  /**
   * Looks up setProgressLabel(String) on the parent's runtime class and invokes it on this import
   * thread.
   */
  public void setProgressLabel(String text)
  {
    try
    {
      Class[] parameterTypes  = { String.class };
      Object[] arguments      = { text };
      // getMethod only finds public methods, including inherited ones; a missing method prints a
      // stack trace and the import carries on.
      Method setProgressLabelMethod = parent.getClass().getMethod("setProgressLabel", parameterTypes);
      
      setProgressLabelMethod.invoke(parent, arguments);
    }
    catch(NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch(IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch(InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Sends (rows processed, total rows) to the parent's setProgress(Long, Long) once per row; the
   * longs are boxed because reflection passes arguments as objects.
   */
  private void setProgress()
  {
    Long recordCount = new Long(this.recordCount);
    Long numberOfRecords = new Long(this.numberOfRecords);
    
    try
    {
      Class[] parameterTypes  = { Long.class, Long.class };
      Object[] arguments      = { recordCount, numberOfRecords };
      Method setProgressMethod = parent.getClass().getMethod("setProgress", parameterTypes);
      
      setProgressMethod.invoke(parent, arguments);
    }
    catch(NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch(IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch(InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Closes the statements, rolls back and closes both connections, then passes createdCount to the
   * parent's loadCompleted(Long). Any close or rollback failure is swallowed so that the parent is
   * still told.
   */
  private void loadCompleted()
  {
    Long createdCount = new Long(this.createdCount);

    //Close statement and close and clean up the database connection
    try
    {
      statementRead.close();
      statementWrite.close();
      // After a successful final commit nothing is left for these rollbacks to discard; after a
      // failure they undo whatever dbWrite still holds.
      dbRead.rollback();
      dbWrite.rollback();   
      dbRead.close();
      dbWrite.close();        
    }
    catch(Exception se) 
    {
    }
    
    try
    {
      Class[] parameterTypes  = { Long.class };
      Object[] arguments      = { createdCount };
      // An exception thrown inside the parent's method arrives as InvocationTargetException and is
      // only printed.
      Method loadCompletedMethod = parent.getClass().getMethod("loadCompleted", parameterTypes);
      
      loadCompletedMethod.invoke(parent, arguments);
    }
    catch(NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch(IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch(InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Cleans up the database, hands the message and title to the parent's
   * importContactsFromExcelException(String, String), then calls loadCompleted, so the parent
   * receives an error callback followed by a completion callback.
   */
  private void importContactsFromExcelException(String exceptionMessage, String exceptionTitle)
  {
    //Close statement and close and clean up the database connection

    try
    {
      // If init failed early, a statement or connection is still null; the first null stops the
      // remaining closes here, and the empty catch lets reporting go on.
      statementRead.close();
      statementWrite.close();
      dbRead.rollback();
      dbWrite.rollback();
      dbRead.close();
      dbWrite.close();        
    }
    catch(Exception se) 
    {
    }

    try
    {
      Class[] parameterTypes  = { String.class, String.class };
      Object[] arguments      = { exceptionMessage, exceptionTitle };
      Method importContactsFromExcelExceptionMethod = parent.getClass().getMethod("importContactsFromExcelException", parameterTypes);
      
      importContactsFromExcelExceptionMethod.invoke(parent, arguments);
    }
    catch(NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch(IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch(InvocationTargetException e)
    {
      e.printStackTrace();
    }
    
    // loadCompleted repeats the closes; its own catch absorbs the errors from objects already
    // closed.
    loadCompleted();
  }

  /**
   * Sends a line of text to the parent's addLogEntry(String) through the same reflection pattern
   * as the other callbacks.
   */
  private void addLogEntry(String text)
  {
    try
    {
      Class[] parameterTypes  = { String.class };
      Object[] arguments      = { text };
      Method addLogEntryMethod = parent.getClass().getMethod("addLogEntry", parameterTypes);
      
      addLogEntryMethod.invoke(parent, arguments);
    }
    catch(NoSuchMethodException e)
    {
      e.printStackTrace();
    }
    catch(IllegalAccessException e)
    {
      e.printStackTrace();
    }
    catch(InvocationTargetException e)
    {
      e.printStackTrace();
    }
  }
  
  /**
   * Reads the mapped cells of one row into strings, turns empty values into null, skips the row
   * when every field is null and otherwise hands everything to loadContact. Exceptions from
   * loadContact pass straight back to run().
   */
  private void loadContactDetails(HSSFRow contactDetails) throws Exception
  {
    // A missing row is treated as blank: nothing is inserted, but run() still counts it.
    if(contactDetails == null)
      return;
    
    HSSFCell cell = null;
    String companyOrganisationName   = null;
    String salutation                = null;
    String forenames                 = null;
    String surname                   = null;
    String jobTitle                  = null;
    String department                = null;
    String businessAddressLine1      = null;
    String businessAddressLine2      = null;
    String businessAddressLine3      = null;
    String businessAddressTown       = null;
    String businessAddressCounty     = null;
    String businessAddressPostcode1   = null;
    String businessAddressPostcode2   = null;
    String businessAddressCountry    = null;
    String businessPhoneNumber1 = null;
    String businessPhoneNumber2       = null;
    String businessFaxNumber         = null;
    String businessEmailAddress1     = null;
    String businessEmailAddress2     = null;
    String businessWebsiteURL        = null;
    String homeAddressLine1          = null;
    String homeAddressLine2          = null;
    String homeAddressLine3          = null;
    String homeAddressTown           = null;
    String homeAddressCounty         = null;
    String homeAddressPostcode       = null;
    String homeAddressCountry        = null;
    String homePhoneNumber      = null;
    String mobileNumber         = null;
    String homeEmailAddress          = null;
    String notes                     = null;

    //column settings are 1-based, cell numbers are 0-based
    for(short column = contactDetails.getFirstCellNum(); column < contactDetails.getLastCellNum(); column++)
    {
      // Only cells that exist in the row are visited; a field whose cell is missing keeps its
      // null.
      cell = contactDetails.getCell(column);
      
      if(cell == null)
        continue;
    
      // The cast applies to the setting before 1 is subtracted, so a setting of 0 gives -1 and
      // never matches a cell index.
      if(column == (short)companyOrganisationNameColumn - 1)
      {
        companyOrganisationName = getCellContents(cell);

        // getCellContents never returns null, so empty text, and any cell that is neither text nor
        // number, is turned into null here.
        if(companyOrganisationName.equals(""))
          companyOrganisationName = null;
      }
      if(column == (short)salutationColumn - 1)
      {
        salutation = getCellContents(cell);

        if(salutation.equals(""))
          salutation = null;
      }
      if(column == (short)forenamesColumn - 1)
      {
        forenames = getCellContents(cell);

        if(forenames.equals(""))
          forenames = null;
      }
      if(column == (short)surnameColumn - 1)
      {
        surname = getCellContents(cell);

        if(surname.equals(""))
          surname = null;
      }
      if(column == (short)jobTitleColumn - 1)
      {
        jobTitle = getCellContents(cell);

        if(jobTitle.equals(""))
          jobTitle = null;
      }
      if(column == (short)departmentColumn - 1)
      {
        department = getCellContents(cell);

        if(department.equals(""))
          department = null;
      }
      if(column == (short)businessAddressLine1Column - 1)
      {
        businessAddressLine1 = getCellContents(cell);

        if(businessAddressLine1.equals(""))
          businessAddressLine1 = null;
      }
      if(column == (short)businessAddressLine2Column - 1)
      {
        businessAddressLine2 = getCellContents(cell);

        if(businessAddressLine2.equals(""))
          businessAddressLine2 = null;
      }
      if(column == (short)businessAddressLine3Column - 1)
      {
        businessAddressLine3 = getCellContents(cell);

        if(businessAddressLine3.equals(""))
          businessAddressLine3 = null;
      }
      if(column == (short)businessAddressTownColumn - 1)
      {
        businessAddressTown = getCellContents(cell);

        if(businessAddressTown.equals(""))
          businessAddressTown = null;
      }
      if(column == (short)businessAddressCountyColumn - 1)
      {
        businessAddressCounty = getCellContents(cell);

        if(businessAddressCounty.equals(""))
          businessAddressCounty = null;
      }
      if(column == (short)businessAddressPostcode1Column - 1)
      {
        businessAddressPostcode1 = getCellContents(cell);

        if(businessAddressPostcode1.equals(""))
          businessAddressPostcode1 = null;
      }
      if(column == (short)businessAddressPostcode2Column - 1)
      {
        businessAddressPostcode2 = getCellContents(cell);

        if(businessAddressPostcode2.equals(""))
          businessAddressPostcode2 = null;
      }
      if(column == (short)businessAddressCountryColumn - 1)
      {
        businessAddressCountry = getCellContents(cell);

        if(businessAddressCountry.equals(""))
          businessAddressCountry = null;
      }
      if(column == (short)businessPhoneNumber1Column - 1)
      {
        businessPhoneNumber1 = getCellContents(cell);

        if(businessPhoneNumber1.equals(""))
          businessPhoneNumber1 = null;
      }
      if(column == (short)businessPhoneNumber2Column - 1)
      {
        businessPhoneNumber2 = getCellContents(cell);

        if(businessPhoneNumber2.equals(""))
        {
          businessPhoneNumber2 = null;
        }
      }
      if(column == (short)businessFaxNumberColumn - 1)
      {
        businessFaxNumber = getCellContents(cell);

        if(businessFaxNumber.equals(""))
          businessFaxNumber = null;
      }
      if(column == (short)businessEmailAddress1Column - 1)
      {
        businessEmailAddress1 = getCellContents(cell);

        if(businessEmailAddress1.equals(""))
          businessEmailAddress1 = null;
      }
      if(column == (short)businessEmailAddress2Column - 1)
      {
        businessEmailAddress2 = getCellContents(cell);

        if(businessEmailAddress2.equals(""))
          businessEmailAddress2 = null;
      }
      if(column == (short)businessWebsiteURLColumn - 1)
      {
        businessWebsiteURL = getCellContents(cell);

        if(businessWebsiteURL.equals(""))
          businessWebsiteURL = null;
      }
      if(column == (short)homeAddressLine1Column - 1)
      {
        homeAddressLine1 = getCellContents(cell);

        if(homeAddressLine1.equals(""))
          homeAddressLine1 = null;
      }
      if(column == (short)homeAddressLine2Column - 1)
      {
        homeAddressLine2 = getCellContents(cell);

        if(homeAddressLine2.equals(""))
          homeAddressLine2 = null;
      }
      if(column == (short)homeAddressLine3Column - 1)
      {
        homeAddressLine3 = getCellContents(cell);

        if(homeAddressLine3.equals(""))
          homeAddressLine3 = null;
      }
      if(column == (short)homeAddressTownColumn - 1)
      {
        homeAddressTown = getCellContents(cell);

        if(homeAddressTown.equals(""))
          homeAddressTown = null;
      }
      if(column == (short)homeAddressCountyColumn - 1)
      {
        homeAddressCounty = getCellContents(cell);
        
        if(homeAddressCounty.equals(""))
          homeAddressCounty = null;
      }
      if(column == (short)homeAddressPostcodeColumn - 1)
      {
        homeAddressPostcode = getCellContents(cell);

        if(homeAddressPostcode.equals(""))
          homeAddressPostcode = null;
      }
      if(column == (short)homeAddressCountryColumn - 1)
      {
        homeAddressCountry = getCellContents(cell);

        if(homeAddressCountry.equals(""))
          homeAddressCountry = null;
      }
      if(column == (short)homePhoneNumberColumn - 1)
      {
        homePhoneNumber = getCellContents(cell);

        if(homePhoneNumber.equals(""))
          homePhoneNumber = null;
      }
      if(column == (short)mobileNumberColumn - 1)
      {
        mobileNumber = getCellContents(cell);

        if(mobileNumber.equals(""))
          mobileNumber = null;
      }
      if(column == (short)homeEmailAddressColumn - 1)
      {
        homeEmailAddress = getCellContents(cell);

        if(homeEmailAddress.equals(""))
          homeEmailAddress = null;
      }
      if(column == (short)notesColumn - 1)
      {
        notes = getCellContents(cell);

        if(notes.equals(""))
          notes = null;
      }
    }
    
    // A row where no mapped column produced a value creates nothing and leaves createdCount
    // unchanged.
    if(companyOrganisationName == null 
      && salutation            == null 
      && forenames             == null 
      && surname               == null 
      && jobTitle              == null 
      && department            == null 
      && businessAddressLine1  == null 
      && businessAddressLine2  == null 
      && businessAddressLine3  == null 
      && businessAddressTown   == null
      && businessAddressCounty == null
      && businessAddressPostcode1 == null
      && businessAddressPostcode2 == null
      && businessAddressCountry == null
      && businessPhoneNumber1 == null
      && businessPhoneNumber2 == null
      && businessFaxNumber == null
      && businessEmailAddress1 == null
      && businessEmailAddress2 == null
      && businessWebsiteURL == null
      && homeAddressLine1      == null 
      && homeAddressLine2      == null 
      && homeAddressLine3      == null 
      && homeAddressTown       == null
      && homeAddressCounty     == null 
      && homeAddressPostcode   == null 
      && homeAddressCountry    == null 
      && homePhoneNumber       == null 
      && mobileNumber        == null 
      && homeEmailAddress      == null
      && notes                 == null)
      return;

    try
    {
      // Passes the row's 1-based sheet number, which is the row index plus 1.
      loadContact(contactDetails.getRowNum() + 1, companyOrganisationName, salutation, forenames, surname, jobTitle, department, businessAddressLine1, businessAddressLine2, businessAddressLine3, businessAddressTown, businessAddressCounty, businessAddressPostcode1, businessAddressPostcode2, businessAddressCountry, businessPhoneNumber1, businessPhoneNumber2, businessFaxNumber, businessEmailAddress1, businessEmailAddress2, businessWebsiteURL, homeAddressLine1, homeAddressLine2, homeAddressLine3, homeAddressTown, homeAddressCounty, homeAddressPostcode, homeAddressCountry, homePhoneNumber, mobileNumber, homeEmailAddress, notes);
    }
    catch(Exception ex)
    {
      throw ex;
    }
  }
  
  /**
   * Tidies the values of one row and inserts them: compacts address lines, maps salutation and
   * country aliases onto the allowed lists, may move a US state code out of the postcode, fixes
   * capitals, then inserts the business address, the home address and the contact, in that order.
   * Addresses go first so the contact row can carry their IDs; an address ID stays 0 when no
   * address is written.
   */
  private void loadContact(int rowNumber, String companyOrganisationName, String salutation, String forenames, String surname, String jobTitle, String department, String businessAddressLine1, String businessAddressLine2, String businessAddressLine3, String businessAddressTown, String businessAddressCounty, String businessAddressPostcode1, String businessAddressPostcode2, String businessAddressCountry, String businessPhoneNumber1, String businessPhoneNumber2, String businessFaxNumber, String businessEmailAddress1, String businessEmailAddress2, String businessWebsiteURL, String homeAddressLine1, String homeAddressLine2, String homeAddressLine3, String homeAddressTown, String homeAddressCounty, String homeAddressPostcode, String homeAddressCountry, String homePhoneNumber, String mobileNumber, String homeEmailAddress, String notes) throws Exception
  {
    String query = "";
    String saveStatement = "";

    long businessAddressID = 0;
    long homeAddressID   = 0;
    long contactID          = 0;

    // Only a missing first line moves lines up: line1 null, line2 "A", line3 "B" becomes "A", "B",
    // null, and line1 null, line2 null, line3 "C" becomes "C", null, null. A present first line
    // with a missing second line is left as it is.
    if(businessAddressLine1 == null)
    {
      if(businessAddressLine2 != null)
      {
        businessAddressLine1 = businessAddressLine2;
        businessAddressLine2 = null;
        
        if(businessAddressLine3 != null)
        {
          businessAddressLine2 = businessAddressLine3;
          businessAddressLine3 = null;
        }
      }
      else if(businessAddressLine3 != null)
      {
        businessAddressLine1 = businessAddressLine3;
        businessAddressLine3 = null;
      }
    }

    // Applies the same line compaction to the home address.
    if(homeAddressLine1 == null)
    {
      if(homeAddressLine2 != null)
      {
        homeAddressLine1 = homeAddressLine2;
        homeAddressLine2 = null;
        
        if(homeAddressLine3 != null)
        {
          homeAddressLine2 = homeAddressLine3;
          homeAddressLine3 = null;
        }
      }
      else if(homeAddressLine3 != null)
      {
        homeAddressLine1 = homeAddressLine3;
        homeAddressLine3 = null;
      }
    }

    // The alias checks run one after another on the current value; once "MR." becomes "Mr", later
    // checks no longer match, so at most one rewrite applies.
    if(salutation != null)
    {
      if(salutation.equalsIgnoreCase("MR"))
        salutation = "Mr";

      if(salutation.equalsIgnoreCase("MR."))
        salutation = "Mr";

      if(salutation.equalsIgnoreCase("MRS"))
        salutation = "Mrs";

      if(salutation.equalsIgnoreCase("MRS."))
        salutation = "Mrs";

      if(salutation.equalsIgnoreCase("MISS"))
        salutation = "Miss";

      if(salutation.equalsIgnoreCase("MISS."))
        salutation = "Miss";

      if(salutation.equalsIgnoreCase("MS"))
        salutation = "Ms";

      if(salutation.equalsIgnoreCase("MS."))
        salutation = "Ms";

      if(salutation.equalsIgnoreCase("DR"))
        salutation = "Dr";

      if(salutation.equalsIgnoreCase("DR."))
        salutation = "Dr";

      if(salutation.equalsIgnoreCase("SIR"))
        salutation = "Sir";

      if(salutation.equalsIgnoreCase("SIR."))
        salutation = "Sir";

      if(salutation.equalsIgnoreCase("PROFESSOR"))
        salutation = "Prof.";

      if(salutation.equalsIgnoreCase("PROF"))
        salutation = "Prof.";

      if(salutation.equalsIgnoreCase("PROF."))
        salutation = "Prof.";

      // The alias result, or the original text, is kept only if it matches an entry of
      // Contact.salutations ignoring case, and then takes that entry's spelling; anything else is
      // dropped to null rather than stored.
      boolean salutationMatched = false;

      for(int i = 0; i < Contact.salutations.length; i++)
      {
        if(salutation.equalsIgnoreCase(Contact.salutations[i]))
        {
          salutation = Contact.salutations[i];
          salutationMatched = true;
          break;
        }
      }

      if(salutationMatched == false)
      {
        salutation = null;
      }
    }

    // Short forms of two country names are rewritten to their full names first; for example "u.s."
    // becomes "United States of America", which the state-code step below requires.
    if(businessAddressCountry != null)
    {
      if(businessAddressCountry.equalsIgnoreCase("USA"))
        businessAddressCountry = "United States of America";

      if(businessAddressCountry.equalsIgnoreCase("U.S.A."))
        businessAddressCountry = "United States of America";

      if(businessAddressCountry.equalsIgnoreCase("US"))
        businessAddressCountry = "United States of America";

      if(businessAddressCountry.equalsIgnoreCase("U.S."))
        businessAddressCountry = "United States of America";

      if(businessAddressCountry.equalsIgnoreCase("United States"))
        businessAddressCountry = "United States of America";

      if(businessAddressCountry.equalsIgnoreCase("United States Of America"))
        businessAddressCountry = "United States of America";

      if(businessAddressCountry.equalsIgnoreCase("UK"))
        businessAddressCountry = "United Kingdom";

      if(businessAddressCountry.equalsIgnoreCase("U.K."))
        businessAddressCountry = "United Kingdom";

      // A country not found in AddressDetails.countries, ignoring case, is stored as null; a match
      // takes the list's spelling.
      boolean countryMatched = false;

      for(int i = 0; i < AddressDetails.countries.length; i++)
      {
        if(businessAddressCountry.equalsIgnoreCase(AddressDetails.countries[i]))
        {
          businessAddressCountry = AddressDetails.countries[i];
          countryMatched = true;
          break;
        }
      }

      if(countryMatched == false)
      {
        businessAddressCountry = null;
      }
    }

    // Applies the same alias mapping and list check to the home country.
    if(homeAddressCountry != null)
    {
      if(homeAddressCountry.equalsIgnoreCase("USA"))
        homeAddressCountry = "United States of America";

      if(homeAddressCountry.equalsIgnoreCase("U.S.A."))
        homeAddressCountry = "United States of America";

      if(homeAddressCountry.equalsIgnoreCase("US"))
        homeAddressCountry = "United States of America";

      if(homeAddressCountry.equalsIgnoreCase("U.S."))
        homeAddressCountry = "United States of America";

      if(homeAddressCountry.equalsIgnoreCase("United States"))
        homeAddressCountry = "United States of America";

      if(homeAddressCountry.equalsIgnoreCase("United States Of America"))
        homeAddressCountry = "United States of America";

      if(homeAddressCountry.equalsIgnoreCase("UK"))
        homeAddressCountry = "United Kingdom";

      if(homeAddressCountry.equalsIgnoreCase("U.K."))
        homeAddressCountry = "United Kingdom";

      boolean countryMatched = false;

      for(int i = 0; i < AddressDetails.countries.length; i++)
      {
        if(homeAddressCountry.equalsIgnoreCase(AddressDetails.countries[i]))
        {
          homeAddressCountry = AddressDetails.countries[i];
          countryMatched = true;
          break;
        }
      }

      if(countryMatched == false)
      {
        homeAddressCountry = null;
      }
    }

    // The business address has two postcode columns; the first one holds priority and the second
    // is used only when the first is empty. The home address has a single postcode column.
    String businessAddressPostcode = null;
    
    if(businessAddressPostcode1 != null)
      businessAddressPostcode = businessAddressPostcode1;
    else if(businessAddressPostcode2 != null)
      businessAddressPostcode = businessAddressPostcode2;

    //for US addresses without a state, take a leading state code from the postcode
    if(businessAddressCounty == null && businessAddressCountry != null && businessAddressCountry.equals("United States of America") && businessAddressPostcode != null)
    {
      // Runs only when the county is empty, the country has been resolved to "United States of
      // America" and a postcode exists; the first entry in array order that the postcode starts
      // with, case-sensitively, wins.
      for(int i = 0; i < AddressDetails.USStateCodes.length; i++)
      {
        if(businessAddressPostcode.startsWith(AddressDetails.USStateCodes[i]))
        {
          businessAddressCounty = AddressDetails.USStateCodes[i];
          // Moves the code into the county and keeps the rest of the postcode, trimmed; for
          // example "NY 10001" becomes county "NY" and postcode "10001", provided "NY" is in the
          // code list.
          businessAddressPostcode = businessAddressPostcode.substring(businessAddressCounty.length()).trim();
          
          break;
        }
      }
    }

    // Takes a state code from the home postcode, in the same way and under the same conditions.
    if(homeAddressCounty == null && homeAddressCountry != null && homeAddressCountry.equals("United States of America") && homeAddressPostcode != null)
    {
      for(int i = 0; i < AddressDetails.USStateCodes.length; i++)
      {
        if(homeAddressPostcode.startsWith(AddressDetails.USStateCodes[i]))
        {
          homeAddressCounty = AddressDetails.USStateCodes[i];
          homeAddressPostcode = homeAddressPostcode.substring(homeAddressCounty.length()).trim();

          break;
        }
      }
    }

    // Salutation, phone numbers, email addresses, website and notes keep the case they had in the
    // sheet; postcodes are upper-cased instead.
    if(companyOrganisationName        != null) companyOrganisationName        = initCap(companyOrganisationName);
    if(forenames                      != null) forenames                      = initCap(forenames);
    if(surname                        != null) surname                        = initCap(surname);
    if(jobTitle                       != null) jobTitle                       = initCap(jobTitle);
    if(department                     != null) department                     = initCap(department);
    if(businessAddressLine1   != null) businessAddressLine1   = initCap(businessAddressLine1);
    if(businessAddressLine2   != null) businessAddressLine2   = initCap(businessAddressLine2);
    if(businessAddressLine3   != null) businessAddressLine3   = initCap(businessAddressLine3);
    if(businessAddressTown    != null) businessAddressTown    = initCap(businessAddressTown);

    // US counties keep their case so that state codes such as "NY" stay upper-case; every other
    // county goes through initCap.
    if(businessAddressCounty  != null) 
    {
      if(businessAddressCountry == null || !businessAddressCountry.equals("United States of America"))
        businessAddressCounty  = initCap(businessAddressCounty);
    }

    // Upper-cases the whole postcode, for example "sw1a 1aa" becomes "SW1A 1AA".
    if(businessAddressPostcode != null) businessAddressPostcode = businessAddressPostcode.toUpperCase();
    if(homeAddressLine1   != null) homeAddressLine1   = initCap(homeAddressLine1);
    if(homeAddressLine2   != null) homeAddressLine2   = initCap(homeAddressLine2);
    if(homeAddressLine3   != null) homeAddressLine3   = initCap(homeAddressLine3);
    if(homeAddressTown    != null) homeAddressTown    = initCap(homeAddressTown);

    if(homeAddressCounty  != null) 
    {
      if(homeAddressCountry == null || !homeAddressCountry.equals("United States of America"))
        homeAddressCounty  = initCap(homeAddressCounty);
    }

    if(homeAddressPostcode != null) homeAddressPostcode = homeAddressPostcode.toUpperCase();

    // An address row is written only if at least one of its seven fields survived the tidying
    // above; otherwise businessAddressID stays 0.
    if(businessAddressLine1 != null || businessAddressLine2 != null || businessAddressLine3 != null || businessAddressTown != null || businessAddressCounty != null || businessAddressPostcode != null || businessAddressCountry != null)
    {
      // A new ID is requested for each address row, so the business and home addresses never share
      // a row.
      businessAddressID = IDGenerator.getID("tblAddress", "ID");

      saveStatement = 
        " insert into tblAddress" + 
        "   (ID," + 
        "    Line1," + 
        "    Line2," + 
        "    Line3," + 
        "    Town," + 
        "    County," + 
        "    Postcode," +
        "    Country)" + 
        " values " +
        "(?, ?, ?, ?, ?, ?, ?, ?)";

      try
      {
        // Runs on dbWrite inside the open transaction, so a later failure in this row or batch
        // rolls the address back too.
        insertAddress(saveStatement, businessAddressID, businessAddressLine1, businessAddressLine2, businessAddressLine3, businessAddressTown, businessAddressCounty, businessAddressPostcode, businessAddressCountry);
      }
      catch(SQLException ex)
      {
        // Prints the SQL text to standard output before rethrowing with the SQL state and error
        // code; run() then rolls back and reports the message.
        System.out.println(saveStatement);
        
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    // The home address follows the same rule; without one, homeAddressID stays 0.
    if(homeAddressLine1 != null || homeAddressLine2 != null || homeAddressLine3 != null || homeAddressTown != null || homeAddressCounty != null || homeAddressPostcode != null || homeAddressCountry != null)
    {
      homeAddressID = IDGenerator.getID("tblAddress", "ID");

      saveStatement = 
        " insert into tblAddress" + 
        "   (ID," + 
        "    Line1," + 
        "    Line2," + 
        "    Line3," + 
        "    Town," + 
        "    County," + 
        "    Postcode," + 
        "    Country)" + 
        " values " +
        "(?, ?, ?, ?, ?, ?, ?, ?)";

      try
      {
        insertAddress(saveStatement, homeAddressID, homeAddressLine1, homeAddressLine2, homeAddressLine3, homeAddressTown, homeAddressCounty, homeAddressPostcode, homeAddressCountry);
      }
      catch(SQLException ex)
      {
        System.out.println(saveStatement);
        
        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
    }

    // The contact ID is requested only after both addresses have been inserted.
    contactID = IDGenerator.getID("tblContact", "ID");
    
    saveStatement = 
      " insert into tblContact" + 
      "   (ID," + 
      "    ContactTypeID," + 
      "    CompanyOrganisationName," + 
      "    Salutation," + 
      "    Forenames," + 
      "    Surname," + 
      "    JobTitle," +
      "    Department," + 
      "    BusinessAddressID," + 
      "    BusinessPhoneNumber," + 
      "    BusinessPhoneNumber2," + 
      "    BusinessFaxNumber," + 
      "    BusinessEmailAddress," + 
      "    BusinessEmailAddress2," + 
      "    BusinessWebsiteURL," + 
      "    HomeAddressID," + 
      "    HomePhoneNumber," + 
      "    MobileNumber," + 
      "    HomeEmailAddress," + 
      "    ContactNotes)" + 
      " values " +
      "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    // The parameter positions below must follow the column order of the insert text; moving a
    // column means renumbering every later parameter.
    try
    {
      PreparedStatement contactStatement = dbWrite.prepareStatement(saveStatement);

      try
      {
        contactStatement.setLong(1, contactID);
        contactStatement.setInt(2, contactTypeID);
        contactStatement.setString(3, companyOrganisationName);
        contactStatement.setString(4, salutation);
        contactStatement.setString(5, forenames);
        contactStatement.setString(6, surname);
        contactStatement.setString(7, jobTitle);
        contactStatement.setString(8, department);
        // Written as a number, so a contact without a business address stores 0 here, not SQL
        // NULL.
        contactStatement.setLong(9, businessAddressID);
        contactStatement.setString(10, businessPhoneNumber1);
        contactStatement.setString(11, businessPhoneNumber2);
        contactStatement.setString(12, businessFaxNumber);
        contactStatement.setString(13, businessEmailAddress1);
        contactStatement.setString(14, businessEmailAddress2);
        contactStatement.setString(15, businessWebsiteURL);
        // Same rule as the business address ID: 0 when there is no home address.
        contactStatement.setLong(16, homeAddressID);
        contactStatement.setString(17, homePhoneNumber);
        contactStatement.setString(18, mobileNumber);
        contactStatement.setString(19, homeEmailAddress);
        contactStatement.setString(20, notes);

        contactStatement.executeUpdate();
      }
      finally
      {
        // Closed in finally so the statement is released even when the insert throws; the outer
        // catch then wraps the SQLException.
        contactStatement.close();
      }
    }
    catch(SQLException ex)
    {
      System.out.println(saveStatement);
      
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }

    // Counted only after the contact insert succeeds, although the row is not durable until run()
    // next commits.
    createdCount++;
  }

  /**
   * Binds an address ID and seven strings to the eight placeholders in the given SQL, in column
   * order, and executes it on dbWrite; a null string is bound as null. The statement is closed
   * whether or not the insert succeeds, and SQLException passes to the caller.
   */
  private void insertAddress(String sql, long addressID, String line1, String line2, String line3, String town, String county, String postcode, String country) throws SQLException
  {
    // Prepared fresh for each address and closed in finally, so nothing is held between rows.
    PreparedStatement addressStatement = dbWrite.prepareStatement(sql);

    try
    {
      addressStatement.setLong(1, addressID);
      addressStatement.setString(2, line1);
      addressStatement.setString(3, line2);
      addressStatement.setString(4, line3);
      addressStatement.setString(5, town);
      addressStatement.setString(6, county);
      addressStatement.setString(7, postcode);
      addressStatement.setString(8, country);

      addressStatement.executeUpdate();
    }
    finally
    {
      addressStatement.close();
    }
  }
  
   /**
    * Returns the cell's text, a number written as a whole number, or "" for any other cell type,
    * such as blank, formula or boolean cells.
    */
   private String getCellContents(HSSFCell cell)
  {
    String cellContents = "";
    
    // Text is returned exactly as stored; surrounding spaces are not trimmed.
    if(cell.getCellType() == HSSFCell.CELL_TYPE_STRING)
      cellContents = cell.getStringCellValue();

    // Numeric cells lose their fraction and formatting: 12.7 gives "12", and a phone number typed
    // as a number loses any leading zero.
    if(cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC)
    {
      Double val = new Double(cell.getNumericCellValue());
      
      // longValue truncates toward zero, so -3.9 gives "-3".
      cellContents = "" + val.longValue();
    }
      
    return cellContents;
  }
  
  //upper-cases the first letter of each space-separated word and lower-cases the rest
  private String initCap(String text)
  {
    // Starting with a space makes the first character upper case; an empty string returns empty.
    char prevChar  = ' ';
    String initCapText = new String();
    
    for(int i = 0; i < text.length(); i++)
    {
      // Only a space starts a new word, so "o'BRIEN-SMITH jr" becomes "O'brien-smith Jr".
      if(prevChar == ' ')
        initCapText += Character.toUpperCase(text.charAt(i));
      else
        initCapText += Character.toLowerCase(text.charAt(i));
            
      // The previous character is taken from the input, so runs of spaces are kept and each word
      // after them is still capitalised.
      prevChar = text.charAt(i);
    }
    
    return initCapText;
  }  
}
