/*
 * Shows a read-only table of the entries in tblLoggedOnUser, each with the user's name from
 * tblUser and the logon time, and lets selected entries be deleted. find has the inner model run
 * its query, then reapplies column widths and renderers and selects the first row; init only calls
 * find, so rows appear after it runs. Clicking a column header changes sortColumn and
 * sortDirection, which the model reads when it builds its order by clause, and reruns find. delete
 * removes each selected entry from the database through the model and then from the model's rows.
 */
package com.welrira.atom;

import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/** Displays the users logged on to Atom; an entry left by a session that ended abnormally can be deleted */
class LoggedOnUsers extends JPanel {
  private LoggedOnUsersModel	loggedOnUsersModel = new LoggedOnUsersModel();
  private JTable       loggedOnUsersTable = new JTable (loggedOnUsersModel);
  private JScrollPane  loggedOnUsersTableScrollPane = new JScrollPane(loggedOnUsersTable);
  /**
   * Model column index, 0 to 2, choosing the order by branch in executeQuery; the table starts
   * sorted on User ID.
   */
  private int	sortColumn = 0;
  /**
   * Appended as it is to the SQL, so it must stay either "asc" or "desc".
   */
  private String	sortDirection = "asc";

  LoggedOnUsers	() {
		
    // set the logged on users results table properties
    resultsTable();
		
    // layout the panel
    Box            workBox = Box.createVerticalBox();
    Box            detailBox = Box.createHorizontalBox();
		
    detailBox.add(loggedOnUsersTableScrollPane);
		
    workBox.add(Box.createVerticalStrut(30));
    workBox.add(detailBox);
    add(workBox);
  }
	
  private void  resultsTable () {
    // set the results table properties
    loggedOnUsersTable.setPreferredScrollableViewportSize(new Dimension(450, 370));
    // The widths 80, 220 and 150 add up to 450, the viewport width set above.
    setColumnSizes();
    setColumnCells();
		
    // only draw vertical lines
    loggedOnUsersTable.setShowHorizontalLines(false);
		
    // setup the table header
    JTableHeader th = loggedOnUsersTable.getTableHeader();
    th.addMouseListener
      (new MouseAdapter() {
	  public void mouseClicked(MouseEvent e) {
	    // Sort when user click on the column header
	    TableColumnModel columnModel = loggedOnUsersTable.getColumnModel();
	    // getColumnIndexAtX gives -1 past the last column and convertColumnIndexToModel passes -1
	    // through, so the check below ignores those clicks; converting to a model index keeps the
	    // sort right after columns are dragged into another order.
	    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
	    int column = loggedOnUsersTable.convertColumnIndexToModel(viewColumn);
	    if(e.getClickCount()==1 && column!=-1) {
	      // The same header again flips the direction and another header starts at ascending:
	      // clicking User Name, User Name, Logged On gives 1 asc, 1 desc, 2 asc.
	      if(column==sortColumn) {
		if(sortDirection.equals("asc"))
		  sortDirection = "desc";
		else
		  sortDirection = "asc";
	      }
	      else
		sortDirection = "asc";
	      sortColumn = column;
	      find();
	    }
	  }
	});
  }
  
  // sets the correct column sizes
  private void setColumnSizes () {
    loggedOnUsersTable.getColumnModel().getColumn(0).setPreferredWidth(80);
    loggedOnUsersTable.getColumnModel().getColumn(1).setPreferredWidth(220);
    loggedOnUsersTable.getColumnModel().getColumn(2).setPreferredWidth(150);
  }
	
  // sets the correct column values
  private void setColumnCells () {
    // set the column headers
    TableCellRenderer	headerRenderer = loggedOnUsersTable
      .getTableHeader().getDefaultRenderer();
    // The header renderer comes from the look and feel, so the tooltip and alignment are set only
    // when it is a DefaultTableCellRenderer.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer)
	.setToolTipText("Logged On Users");
      ((DefaultTableCellRenderer)headerRenderer)
	.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
		
    // set the column contents
    String[]	toolTips = {"User ID", "User name", "Date and time the user logged on"};
    for(int column=0; column<toolTips.length; column++) {
      // A new renderer for each column, since each carries its own tooltip; toolTips follows the
      // columnNames order.
      MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
      renderer.setToolTipText(toolTips[column]);
      renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
      loggedOnUsersTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
    }
  }
	
  
  //////////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////////

  // Called prior to the panel being displayed
  public void  init () {
    find();
  }
	
  public void  clear () {
    // clear the results data set
    loggedOnUsersModel.clear();
    // JTable treats the null event from the model's fireTableChanged as a structure change and
    // rebuilds its columns, dropping widths and renderers, so both are set again here and in find.
    setColumnSizes();
    setColumnCells();
  }
	
  public void  find () {
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
    // execute query against the database
    try {
      loggedOnUsersModel.executeQuery();
    }
    catch (Exception e) {
      // The error is shown and find carries on, so the cursors are still reset below.
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();

    // The column rebuild after the query clears the selection, so adding row 0 leaves only that
    // row selected.
    if(loggedOnUsersModel.getRowCount()<1) {
      // show no data found message
      Params.navigation.setStatus("No matching entries found");
    }
    else {
      // display the first row of the query
      loggedOnUsersTable.addRowSelectionInterval(0, 0);
      loggedOnUsersTable.requestFocus();
    }
		
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
  }
	
  public void  delete ()
    throws Exception {
    // remove the selected rows from the table
    int	rowId = 0;
    if (loggedOnUsersTable.getSelectedRowCount() > 0) {
      int[] selectRows = loggedOnUsersTable.getSelectedRows();
      // Rows go from the highest selected index down, so deleting one never shifts an index still
      // to come in selectRows, which was read before any deletion.
      for (int i = loggedOnUsersTable.getSelectedRowCount()-1; i >= 0; i--) {
	rowId = selectRows[i];
	loggedOnUsersModel.deleteRow(rowId);
				
	// highlight the next available row
	if (loggedOnUsersModel.getRowCount() > 0) {
	  loggedOnUsersTable.clearSelection();
	  // After each deletion the selection moves to the row above the removed one, or to row 0;
	  // with rows 2 and 4 selected out of five, deleting 4 selects 3, then deleting 2 selects 1.
	  if (rowId == 0)
	    loggedOnUsersTable.addRowSelectionInterval(0, 0);
	  else
	    loggedOnUsersTable.addRowSelectionInterval(rowId-1, rowId-1);
	}
      }
    }
    else {
      throw new Exception ("No Row Selected");
    }
  }
	
  /**
   * Cells are not editable and deletions go straight to the database, so the panel never holds
   * unsaved changes.
   */
  public boolean  modified () {
    return false;
  }
  
  class LoggedOnUsersModel extends AbstractTableModel {
    String[]	columnNames =  {"User ID", "User Name", "Logged On"};

    /**
     * Each inner Vector holds the user ID, user name and formatted logon time, in columnNames
     * order; executeQuery and clear replace the whole Vector.
     */
    Vector<Vector<Object>>  rows = new Vector<Vector<Object>>();
		
    // Load the logged on users into the table.
    public void executeQuery ()
      throws Exception {
      // The left join keeps entries whose UserID has no tblUser row; their name comes back null.
      String query = " select tblLoggedOnUser.UserID," +
	"\t tblUser.UserName," +
	"\t tblLoggedOnUser.LogonDateTime" +
	" from   tblLoggedOnUser" +
	" left join tblUser on" +
	"\t tblUser.UserID = tblLoggedOnUser.UserID";

      // sort query
      if(sortColumn==0)
	query += " order by tblLoggedOnUser.UserID " + sortDirection;
      // The three tests exclude one another, so exactly one order by clause is appended for a
      // sortColumn of 0 to 2.
      if(sortColumn==1)
	query += " order by tblUser.UserName " + sortDirection;
      if(sortColumn==2)
	query += " order by tblLoggedOnUser.LogonDateTime " + sortDirection;

      rows = new Vector<Vector<Object>>();
      SimpleDateFormat	dateTimeFormat = new SimpleDateFormat(Params.dateTimeFormat);
      try {
	ResultSet resultSet = Params.db_statement.executeQuery(query);
	while(resultSet.next()) {
	  String userID = resultSet.getString(1);
	  String userName = resultSet.getString(2);
	  Timestamp logonDateTime = resultSet.getTimestamp(3);
	  // Leading and trailing spaces are removed from the ID and name; nulls stay null.
	  if(userID!=null)
	    userID = userID.trim();
	  if(userName!=null)
	    userName = userName.trim();

	  Vector<Object> newRow = new Vector<Object>();
	  newRow.addElement(userID);
	  newRow.addElement(userName);
	  // The timestamp becomes text in Params.dateTimeFormat because getColumnClass reports String
	  // for every column; a null time stays null.
	  newRow.addElement(logonDateTime==null ? null : dateTimeFormat.format(logonDateTime));
	  rows.addElement(newRow);
	}
	resultSet.close();
      }
      catch (SQLException ex)
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
			
      try { fireTableChanged(null); }
      catch (Exception e) {}
    } // executeQuery

    // Removes all rows from the table leaving it blank.
    public void clear () {
      rows = new Vector<Vector<Object>>();
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }
	
    // Delete a row from the model and its entry from the list of logged on users.
    public void deleteRow (int rowId)
      throws Exception {
      // Matches on UserID only, so every tblLoggedOnUser entry of that user is deleted, not just
      // this row; the ID is read from column 0 of the model row.
      String	delete = " delete from tblLoggedOnUser " +
	"where  UserID = '" + StringManager.SQLStringFormat((String)getValueAt(rowId, 0)) + "'";
      // The database delete runs first, so a failure throws before the row leaves the model and
      // the table still shows it.
      try { Params.db_statement.executeUpdate(delete); }
      catch (SQLException ex)
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
			
      rows.removeElementAt(rowId);
      // A rows-deleted event, unlike the null event used by executeQuery, leaves the columns'
      // widths and renderers in place.
      fireTableRowsDeleted(rowId, rowId);
    }

    public int  getColumnCount()  {  
      return(columnNames.length);  
    }

    public int  getRowCount()  {
      return(rows.size());
    }

    public String getColumnName(int column)  {
      return(columnNames[column]);
    }

    /**
     * Every value is a String or null, since executeQuery formats the logon time.
     */
    public Class getColumnClass(int column) {
      return(String.class);
    }

    public boolean  isCellEditable  (int row, int column) {
      return(false);
    }

    public Object getValueAt(int aRow, int aColumn) {
      Vector<Object> row = rows.elementAt(aRow);
      return(row.elementAt(aColumn));
    }
  }
}
