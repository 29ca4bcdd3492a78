package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** Displays an editable list of the different types of contact */
class ContactType extends JPanel {
  private ContactTypeModel	contactTypeModel = new ContactTypeModel();
  private JTable       contactTypeTable = new JTable (contactTypeModel);
  private JScrollPane  contactTypeTableScrollPane = new JScrollPane(contactTypeTable);
  private JButton navigateBack, navigateForward;
  private JLabel        navigateLabel = new JLabel();
  private int	sortColumn = 0;
  private String	sortDirection = "asc";

  ContactType	() {
		
    // set the contact type results table properties
    resultsTable();
		
    // setup the navigation panel
    JPanel	navigationPanel = setupNavigationPanel();
		
    // layout the panel
    Box            workBox = Box.createVerticalBox();
    Box            detailBox = Box.createHorizontalBox();
    Box            navigationBox = Box.createHorizontalBox();
		
    detailBox.add(contactTypeTableScrollPane);
    navigationBox.add(navigationPanel);
		
    workBox.add(Box.createVerticalStrut(30));
    workBox.add(detailBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(navigationBox);
    add(workBox);
  }
	
  private void  resultsTable () {
    // set the results table properties
    contactTypeTable.setPreferredScrollableViewportSize(new Dimension(250, 370));
    setColumnSizes();
    setColumnCells();
		
    // only draw vertical lines
    contactTypeTable.setShowHorizontalLines(false);
		

    // setup the table header
    JTableHeader th = contactTypeTable.getTableHeader();
    th.addMouseListener
      (new MouseAdapter() {
	  public void mouseClicked(MouseEvent e) {
	    // Sort when user click on the column header
	    TableColumnModel columnModel = contactTypeTable.getColumnModel();
	    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
	    int column = contactTypeTable.convertColumnIndexToModel(viewColumn);
	    if(e.getClickCount()==1 && column!=-1) {
	      // A second click on the sorted column reverses the order. A different column always
	      // starts ascending.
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
  
  private JPanel setupNavigationPanel() {
    // set format of the navigation panel
    navigateBack = new JButton(Images.backIcon);
    navigateForward = new JButton(Images.forwardIcon);
    navigateBack.setToolTipText("Previous group of records");
    navigateForward.setToolTipText("Next group of records");
    navigateBack.setPreferredSize(new Dimension(22,22));
    navigateForward.setPreferredSize(new Dimension(22,22));
    navigateBack.setEnabled(false);
    navigateForward.setEnabled(false);
		
    // set format of navigation label
    navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
    navigateLabel.setForeground(Color.black);
		
    // add handlers for navigation buttons
    navigateBack.addActionListener(new ActionListener() {
	public void actionPerformed (ActionEvent ae) {
	  try {
						
	    // show results of previous query
	    navigateBack.setCursor(Cursor.getPredefinedCursor
				   (Cursor.WAIT_CURSOR));
	    contactTypeModel.previousRecordSet();
	    navigateBack.setCursor(Cursor.getDefaultCursor());
	    setColumnSizes();
	    setColumnCells();
						
	    // select first row
	    contactTypeTable.addRowSelectionInterval(0, 0);
	    contactTypeTable.requestFocus();
						
	    // enable/disable navigation keys
	    if(contactTypeModel.getFirstRecordSetRow()==1)
	      navigateBack.setEnabled(false);
	    else
	      navigateBack.setEnabled(true);
	    if(contactTypeModel.getEndOfRecords())
	      navigateForward.setEnabled(false);
	    else
	      navigateForward.setEnabled(true);
	  } // try
	  catch (Exception e) {
	    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	  }
	}
      });
		
    navigateForward.addActionListener(new ActionListener() {
	public void actionPerformed (ActionEvent ae) {
	  try {
						
	    // show results of next query
	    navigateForward.setCursor(Cursor.getPredefinedCursor
				      (Cursor.WAIT_CURSOR));
	    contactTypeModel.nextRecordSet();
	    navigateForward.setCursor(Cursor.getDefaultCursor());
	    setColumnSizes();
	    setColumnCells();
						
	    // select first row
	    contactTypeTable.addRowSelectionInterval(0, 0);
	    contactTypeTable.requestFocus();
						
	    // enable/disable navigation keys
	    if(contactTypeModel.getFirstRecordSetRow()==1)
	      navigateBack.setEnabled(false);
	    else
	      navigateBack.setEnabled(true);
	    if(contactTypeModel.getEndOfRecords())
	      navigateForward.setEnabled(false);
	    else
	      navigateForward.setEnabled(true);
	  } // try
	  catch (Exception e) {
	    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	  }
	}
      });
		
    // set format of the navigation panel
    JPanel	navLabelPanel = new JPanel();
    navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    navLabelPanel.add(navigateLabel);
    JPanel	navButtonPanel = new JPanel();
    navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    navButtonPanel.add(navigateBack);
    navButtonPanel.add(navigateForward);
    JPanel	navPanel = new JPanel();
    navPanel.setLayout(new GridLayout(0, 2, 0 ,0));
    navPanel.add(navLabelPanel);
    navPanel.add(navButtonPanel);
		
    // return the navigation panel
    return navPanel;
  }
  
  // sets the correct column sizes
  private void setColumnSizes () {
    TableColumn	column = null;
		
    // set the preferred widths of the columns
    column = contactTypeTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);
  }
	
  // sets the correct column values
  private void setColumnCells () {
    // set the column headers
    TableCellRenderer	headerRenderer = contactTypeTable
      .getTableHeader().getDefaultRenderer();
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer)
	.setToolTipText("Contact Types");
      ((DefaultTableCellRenderer)headerRenderer)
	.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
		
    // set the column contents
    MyDefaultCellRenderer	renderer;
		
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Contact type");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    contactTypeTable.getColumnModel().getColumn(0)
      .setCellRenderer(renderer);
		
    TextField	contactType = new TextField();
    contactType.setFont(contactType.getFont().deriveFont(11.0F));
    CellEditor	editor = new CellEditor(contactType);
    editor.setClickCountToStart(1);
    contactTypeTable.getColumnModel().getColumn(0).setCellEditor(editor);
		
  }
	
  private void scrollRowToVisible (int row) {
    JViewport viewPort = contactTypeTableScrollPane.getViewport();
    Rectangle cellRect = contactTypeTable.getCellRect(row, 0, true);
    viewPort.setViewPosition(cellRect.getLocation());
    Params.frame.repaint();
  }
	
  private void editCell (final int row, final int column) {
    // Editing is deferred until after the pending table events, including the update fired by
    // addRow. The table then has the new row when editing starts.
    EventQueue.invokeLater(new Runnable() {
	public void run() {
	  contactTypeTable.editCellAt(row, column);
	  contactTypeTable.requestFocus();
	  ((DefaultCellEditor)contactTypeTable.getCellEditor(row, column))
	    .getComponent().requestFocus();
	}
      });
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
    contactTypeModel.clear();
    setColumnSizes();
    setColumnCells();
		
    // set results table to show no data records
    navigateBack.setVisible(false);
    navigateForward.setVisible(false);
    navigateLabel.setVisible(false);
  }
	
  public void  find () {
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    contactTypeTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
    // execute query against the database
    try {
      contactTypeModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();

    // An empty result hides the navigation controls and shows a status message instead.
    if(contactTypeModel.getRowCount()<1) {
			
      // clear previous results
      contactTypeModel.clear();
      contactTypeModel.clear();
      setColumnSizes();
      setColumnCells();
			
      // set results table to show no data records
      navigateBack.setVisible(false);
      navigateForward.setVisible(false);
      navigateLabel.setVisible(false);
			
      // show no data found message
      Params.navigation.setStatus("No matching entries found");
    }
    else {
		
      // display the first row of the query
      contactTypeTable.addRowSelectionInterval(0, 0);
      contactTypeTable.requestFocus();

      // set results table to show data records
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      // The first page has no previous page. Forward is enabled only when more records remain.
      navigateBack.setEnabled(false);
      if(!contactTypeModel.getEndOfRecords())
	navigateForward.setEnabled(true);
    }
		
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
    contactTypeTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
  }
	
  public void  add () {
    // end any current cell edit
    if(contactTypeTable.isEditing())
      ((DefaultCellEditor)contactTypeTable.getCellEditor())
	.stopCellEditing();
		
    // insert below the selected row, or at the top if none is selected
    int	rowId = 0;
    // The new row goes just below the selected row. When nothing is selected it goes at index 0.
    if (contactTypeTable.getSelectedRowCount() > 0) {
      rowId = contactTypeTable.getSelectedRow();
      rowId++;
    }

    // add a new row
    contactTypeModel.addRow(rowId);
    setColumnSizes();
    setColumnCells();
		
    // display new row
    contactTypeTable.addRowSelectionInterval(rowId, rowId);
    scrollRowToVisible(rowId);
    editCell(rowId, 0);
  }
	
  public void  save ()
    throws Exception {
    // stop any cell editing that is taking place
    if(contactTypeTable.isEditing())
      ((DefaultCellEditor)contactTypeTable.getCellEditor()).stopCellEditing();
		
    // save the changes to the database
    try {
      contactTypeModel.save();
    }
    catch (Exception e) {
      throw e;
    }
    setColumnSizes();
    setColumnCells();
  }
	
  public void  delete ()
    throws Exception {
    // stop any cell editing that is taking place
    if(contactTypeTable.isEditing())
      ((DefaultCellEditor)contactTypeTable.getCellEditor()).stopCellEditing();
		
    // remove the selected row from the table
    int	rowId = 0;
    if (contactTypeTable.getSelectedRowCount() > 0) {
      rowId = contactTypeTable.getSelectedRow();
			
      // delete the selected rows
      int[] selectRows = contactTypeTable. getSelectedRows();
      // Rows are deleted from the highest index down, so earlier deletions do not shift the
      // indexes of rows still waiting to be deleted.
      for (int i = contactTypeTable.getSelectedRowCount()-1; i >= 0; i--) {
	rowId = selectRows[i];
	try {
	  contactTypeModel.deleteRow(rowId);
	}
	catch (Exception e) {
	  throw e;
	}
				
	// highlight the next available row
	if (contactTypeModel.getRowCount() > 0) {
	  contactTypeTable.clearSelection();
					
	  // After each deletion the row just above is selected, or row 0 if the top row was deleted.
	  if (rowId == 0) {
	    contactTypeTable.addRowSelectionInterval(0, 0);
	  }
	  else {
	    contactTypeTable.addRowSelectionInterval(rowId-1, rowId-1);
	  }
	}
      }
    } //if
    else {
      // Callers must catch this and show it to the user when nothing is selected.
      throw new Exception ("No Row Selected");
    }
  }
	
  public boolean  modified () {
    return contactTypeModel.modified();
  }
  
  class ContactTypeModel extends AbstractTableModel {
    String	query, countQuery;
    ResultSet	resultSet;
    String[]	columnNames =  {"Contact Type"};

    Vector<Vector<Object>>  rows = new Vector<Vector<Object>>();
    Vector<Vector<Object>>  keys = new Vector<Vector<Object>>();
    Vector<Integer>	modifiedRows = new Vector<Integer>();
    boolean	endOfRecords = false;
    int		firstRecordSetRow = 1;
    int		lastRecordSetRow = 0;
    int 	numRecords = 0;
    int	        numCurrentSetRows = 0;
    int 	numRecordSetRows = 50;
		
    public ContactTypeModel () {
    }

    // Build the query, count its records and load the first record set.
    public void executeQuery ()
      throws Exception {
      String	whereClause = null;
		
      // construct query
      query = " select ID, " +
	"       Name " +
	"from   tblContactType";
      countQuery = " select count(*) " +
	"from   tblContactType";

      // sort query
      if(sortColumn==0)
	query = query + " order by Name " + sortDirection;

      // get the number of records returned by the query
      try {
	getNumRecords();
      }
      catch (Exception e) {
	JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // Resetting the page counters makes the next nextRecordSet call read from the first row.
      // That call also clears the endOfRecords flag left over from the last query.
      firstRecordSetRow = 1;
      lastRecordSetRow = 0;
      endOfRecords = false;
		
      // load initial record set
      try {
	nextRecordSet();
      }
      catch (Exception e) {
	throw e;
      }
    } // executeQuery
	
    // Determine the number of records returned by the given query.
    public void getNumRecords ()
      throws Exception {
      // execute query
      try {
	resultSet = Params.db_statement.executeQuery(countQuery);

	// get the number of records returned
	if(resultSet.next())
	  numRecords = resultSet.getInt(1);
	
	// close cursor
	resultSet.close();
      }                                         
      catch (SQLException ex)             
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
    }
	
    // Load the next record set from the query. Set the
    // first and last record position parameters appropriately.
    public void nextRecordSet() 
      throws Exception {
      // check if we are at the end of the records returned by the query
      if(endOfRecords) {
	return;
      }
			
      // check if user wants to save changes
      if(!Params.navigation.saveModifications())
	return;
			
      // clear the existing rows from the table
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
			
      // execute query
      try {
	resultSet = Params.db_statement.executeQuery(query);
      }
      catch (SQLException ex)
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

      // position on the next set of records
      if(lastRecordSetRow > 0) {
	firstRecordSetRow = 1;
	// The return value of next() is not checked. This relies on the table still holding at least
	// lastRecordSetRow rows.
	while(firstRecordSetRow <= lastRecordSetRow) {
	  resultSet.next();
	  firstRecordSetRow++;
	}
      }
      try {
	loadRecordSet();
      }
      catch (Exception e) {
	throw e;
      }

      // close cursor
      resultSet.close();
    } // nextRecordSet
	
    // Load the previous record set from the query. Set the
    // first and last record position parameters appropriately.
    public void previousRecordSet() 
      throws Exception {
      // check if at first page of records
      if(firstRecordSetRow==1)
	return;
			
      // check if user wants to save changes
      if(!Params.navigation.saveModifications())
	return;
			
      // clear the existing rows from the table
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      
      // execute query
      try {
	resultSet = Params.db_statement.executeQuery(query);
      }
      catch (SQLException ex)
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
						
      // position on the previous set of records
      if(firstRecordSetRow > 1) {
	endOfRecords = false;
	firstRecordSetRow = 1;
	// Rewinds to the start of the previous page. lastRecordSetRow is the last absolute row shown;
	// subtracting the current page size and one full page gives the row before the previous page.
	// With 50 per page, showing rows 101 to 130 (last 130, current 30) skips 130-(30+50)=50 rows,
	// so the reload shows rows 51 to 100.
	while(firstRecordSetRow <= lastRecordSetRow-(numCurrentSetRows+numRecordSetRows)) {
	  resultSet.next();
	  firstRecordSetRow++;
	}
	// Must match the skip above, because loadRecordSet adds one to lastRecordSetRow for each row
	// it loads. In the example it drops from 130 to 50, and loading rows 51 to 100 brings it back
	// to 100.
	lastRecordSetRow -= (numCurrentSetRows+numRecordSetRows);
	if(lastRecordSetRow < 0)      // the page before was cut short by a delete
	  lastRecordSetRow = 0;
      }
      try {
	loadRecordSet();
      }
      catch (Exception e) {
	throw e;
      }

      // close cursor
      resultSet.close();
    } // previousRecordSet

    // Load result set into table.
    private void loadRecordSet ()
      throws Exception {
      
      // iterate over the result set creating the table rows
      numCurrentSetRows = 0;
      // Reads no more than numRecordSetRows rows. If next() fails first, the end of the data has
      // been reached. A full page is followed by a check for one more row below.
      for(int row=0; row<numRecordSetRows; row++) {
	if(!resultSet.next()) {
	  endOfRecords = true;
	  break;
	}
				
	long ID = resultSet.getLong(1);
	String name = resultSet.getString(2);
	if(name!=null && !name.equals(""))
	  name = name.trim();

	// add row to table
	Vector<Object> newRow = new Vector<Object>();
	newRow.addElement(name);
	rows.addElement(newRow);
	// Keys are kept in a vector parallel to rows, so rows and keys must always be inserted and
	// removed at the same index.
	Vector<Object> newKey = new Vector<Object>();
	newKey.addElement(new Long(ID));
	keys.addElement(newKey);
	numCurrentSetRows++;
	// lastRecordSetRow is an absolute position across the whole query, not an index within this
	// page.
	lastRecordSetRow++;
      }
      if(!endOfRecords && !resultSet.next())
	endOfRecords = true;
			
      // Passing null is intended to make the table reload everything. Any exception it throws is
      // ignored.
      try { fireTableChanged(null); }
      catch (Exception e) {}
			
      // set navigation text
      navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + 
			    getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
    }

    // Removes all rows from the table leaving it blank.
    public void clear () {
      // clear the table
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }

    // Add a new row into the model
    public void addRow (int rowId) {
      // renumber any modification rows
      for(int i=0; i<modifiedRows.size(); i++) {
	int	row = (modifiedRows.elementAt(i)).intValue();
	if(row>=rowId)
	  modifiedRows.setElementAt(new Integer(row+1), i);
      }
      
      // add the new row to the model
      Vector<Object> newRow = new Vector<Object>();
      newRow.addElement(null);
      rows.insertElementAt(newRow, rowId);
      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(null);
      keys.insertElementAt(newKey, rowId);
      // A new row has a null key and is always marked as modified. On save, a null key makes
      // checkDBRow return false, so the row is inserted rather than updated.
      if(modifiedRows.indexOf(new Integer(rowId)) < 0)
	modifiedRows.addElement(new Integer(rowId));
      
      // update the view
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }
	
    // Delete a row from the model.
    public void deleteRow (int rowId)
      throws Exception {
      
      // check if row in database
      try {
	// Unsaved rows have a null key, and rows deleted by someone else are no longer in the
	// database. Both skip the SQL and are only taken out of the model.
	if(checkDBRow(rowId)) {
	  long ID = (Long)getKeyValueAt(rowId, 0);
	  String name = (String)getValueAt(rowId, 0);
	  if(name!=null && !name.equals(""))
	    name = name.trim();

	  // check contact type is not assigned to a contact
	  boolean	assigned = false;
	  // The row is deleted only if no contact refers to it. If any match is found, the deletion
	  // stops with an error naming the type.
	  String query = " select 0 " +
	    "from   tblContact " +
	    "where  ContactTypeID = " + ID;
	  try { 				                  
	    ResultSet resultSet = Params.db_statement.executeQuery(query);
	    if(resultSet.next())
	      assigned = true;
	    resultSet.close();
	  }
	  catch (SQLException ex)
	    { throw new Exception(ex.getMessage() + " [" +
				  ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
	  if(assigned)
	    throw new Exception ("Contact type '" + name + "' has been assigned to one or more contact");

	  // delete the contact type
	  String	delete = " delete from tblContactType " +
	    "where  ID = " + ID;
	  try { Params.db_statement.executeUpdate(delete); }
	  catch (SQLException ex)
	    { throw new Exception(ex.getMessage() + " [" +
				  ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
	  lastRecordSetRow--;
	  numCurrentSetRows--;
	}
      }
      catch (Exception e) {
	throw e;
      }
			
      // remove row from the modified rows array
      if(modifiedRows.indexOf(new Integer(rowId)) >= 0)
	modifiedRows.remove(new Integer(rowId));
			
      // renumber any modification rows
      for(int i=0; i<modifiedRows.size(); i++) {
	int	row = (modifiedRows.elementAt(i)).intValue();
	if(row>rowId)
	  modifiedRows.setElementAt(new Integer(row-1), i);
      }
			
      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);
			
      fireTableRowsDeleted(rowId, rowId);
    }

    // Attempt to save the model to the database.
    public void save ()
      throws Exception {
      String	saveStatement = new String();

      // iterate over all the modified rows
      for(int row=0; row<modifiedRows.size(); row++) {
	int rowId = (modifiedRows.elementAt(row)).intValue();

	// check a name has been entered
	if((String)getValueAt(rowId, 0) == null ||
	   ((String)getValueAt(rowId, 0)).equals("")) {
	  throw new Exception("Enter an contact type");
	}
	String name = (String)getValueAt(rowId, 0);
	if(name!=null && !name.equals(""))
	  name = "'" + StringManager.SQLStringFormat(name.trim()) + "'";

	// check if row in database
	long ID = 0;
	try {
	  // An existing row is updated. Otherwise a new ID is generated and stored in the key before
	  // the insert, so a later save or delete of the same row finds it in the database.
	  if(checkDBRow(rowId)) {
	    ID = (Long)getKeyValueAt(rowId, 0);

	    // update contact type
	    saveStatement = " update tblContactType " +
	      "set    Name = " + name + " " +
	      "where	 ID = " + ID;
	    try { Params.db_statement.executeUpdate(saveStatement); }
	    catch (SQLException ex)
	      { throw new Exception(ex.getMessage() + " [" +
				    ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
	  }
	  else {
	    // insert new contact type

	    // generate a new ID for the contact type
	    try {
	      ID = IDGenerator.getID("tblContactType", "ID");
	      setKeyValueAt(new Long(ID), rowId, 0);
	    }
	    catch (Exception e) {
	      throw e;
	    }

	    // save the contact type to the database
	    saveStatement = " insert into tblContactType " +
	      "  (ID, " +
	      "   Name) " +
	      "values (" + ID + "," +
	      name + ")";
	    try { Params.db_statement.executeUpdate(saveStatement); }
	    catch (SQLException ex)
	      { throw new Exception(ex.getMessage() + " [" +
				    ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
	  }
	}
	catch (Exception e) {
	  throw e;
	}
      }
			
      // clear the modified rows array
      modifiedRows = new Vector<Integer>();
    }

    // Checks if the row has its values held in the database.
    private boolean checkDBRow (int rowId)
      throws Exception {
      boolean	DBrecord = false;
      String	query = null;
      
      // get the row's current ID
      if(getKeyValueAt(rowId, 0) != null) {
	long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
					
	// check if contact type still in database
	try { 
	  query = " select 0 " +
	    "from   tblContactType " +
	    "where  ID = " + ID;
	  resultSet = Params.db_statement.executeQuery(query);
	  if(resultSet.next()) {
	    DBrecord = true;
	  }
	  resultSet.close();
	}
	catch (SQLException ex)
	  { throw new Exception(ex.getMessage() + " [" +
				ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
      }
      
      return DBrecord;
    }
			
    // Returns the first record position of the current record set.
    public int getFirstRecordSetRow () {
      return firstRecordSetRow;
    }

    // Returns the last record position of the current record set.
    public int getLastRecordSetRow () {
      return lastRecordSetRow;
    }

    // Returns the number of records in the current record set.
    public int getNumCurrentSetRows () {
      return numCurrentSetRows;
    }

    // Returns the number of records in the total data set.
    public int getNumRecordSetRows () {
      return numRecords;
    }
	
    // Returns true if at the end of the model, otherwise false.
    public boolean getEndOfRecords () {
      return endOfRecords;
    }
	
    public int  getColumnCount()  {  
      return(columnNames.length);  
    }


    public int  getRowCount()  {
      return(rows.size());
    }


    public String getColumnName(int column)  {
      if(columnNames[column] != null) {
	return(columnNames[column]);
      } else {
	return("");
      }
    }


    public Class getColumnClass(int column) {
      switch(column) {
      case 0: return(String.class);
      }
      return(Object.class);
    }
                             

    public boolean  isCellEditable  (int row, int column) {
      return(true);
    }


    public Object getValueAt(int aRow, int aColumn) {
      Vector<Object> row = rows.elementAt(aRow);
      return(row.elementAt(aColumn));
    }

    public Object getKeyValueAt(int aRow, int aColumn) {
      Vector<Object> key = keys.elementAt(aRow);
      return(key.elementAt(aColumn));
    }

    public void  setValueAt(Object value, int row, int column) {
      // keep record of any modified rows
      if(modifiedRows.indexOf(new Integer(row)) < 0) 
	modifiedRows.addElement(new Integer(row));
                             
      // update the cell value
      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
			
      fireTableCellUpdated(row, column);
    }

    public void  setKeyValueAt(Object value, int row, int column) {
      Vector<Object> keyRow = keys.elementAt(row);
      keyRow.setElementAt(value, column);
    }

    // Returns true if any rows have been modified.
    public boolean modified () {
      if(modifiedRows.isEmpty())
	return false;
      else
	return true;
    }
  }
}
