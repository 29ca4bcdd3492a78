package com.welrira.atom;

import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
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

/** Displays the list of standard letters, which are added and edited in StandardLetterDetails */
class StandardLetter extends JPanel {
  private StandardLetterModel	standardLetterModel = new StandardLetterModel();
  private JTable       standardLetterTable = new JTable (standardLetterModel);
  private JScrollPane  standardLetterTableScrollPane = new JScrollPane(standardLetterTable);
  private JButton navigateBack, navigateForward;
  private JLabel        navigateLabel = new JLabel();
  private int	sortColumn = 0;
  private String	sortDirection = "asc";

  StandardLetter	() {
		
    // set the standard letter results table properties
    resultsTable();
		
    // setup the navigation panel
    JPanel	navigationPanel = setupNavigationPanel();
		
    // layout the panel
    Box            workBox = Box.createVerticalBox();
    Box            detailBox = Box.createHorizontalBox();
    Box            navigationBox = Box.createHorizontalBox();
		
    detailBox.add(standardLetterTableScrollPane);
    navigationBox.add(navigationPanel);
		
    workBox.add(Box.createVerticalStrut(30));
    workBox.add(detailBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(navigationBox);
    add(workBox);
  }
	
  private void  resultsTable () {
    // set the results table properties
    standardLetterTable.setPreferredScrollableViewportSize(new Dimension(250, 370));
    setColumnSizes();
    setColumnCells();
		
    // only draw vertical lines
    standardLetterTable.setShowHorizontalLines(false);
		

    // setup the table header
    JTableHeader th = standardLetterTable.getTableHeader();
    th.addMouseListener
      (new MouseAdapter() {
	  public void mouseClicked(MouseEvent e) {
	    // Sort when user click on the column header
	    TableColumnModel columnModel = standardLetterTable.getColumnModel();
	    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
	    int column = standardLetterTable.convertColumnIndexToModel(viewColumn);
	    // convertColumnIndexToModel gives -1 when the click is not over a column. Only the first
	    // click of a quick series sorts, so a double click toggles the direction once.
	    if(e.getClickCount()==1 && column!=-1) {
	      if(column==sortColumn) {
		if(sortDirection.equals("asc"))
		  sortDirection = "desc";
		else
		  sortDirection = "asc";
	      }
	      else
		sortDirection = "asc";
	      // find re-runs the query, so sorting always returns to the first page.
	      sortColumn = column;
	      find();
	    }
	  }
	});

    // open the selected standard letter on a double click or the Enter key
    standardLetterTable.addMouseListener(new MouseAdapter() {
	public void mouseClicked(MouseEvent e) {
	  if(e.getClickCount()==2)
	    standardLetterDetails(standardLetterTable.getSelectedRow());
	}
      });
    standardLetterTable.addKeyListener(new KeyAdapter() {
	public void keyPressed(KeyEvent ke) {
	  if(ke.getKeyCode()==KeyEvent.VK_ENTER) {
	    // Consuming the key stops JTable's own Enter action from also moving the selection to the
	    // next row.
	    ke.consume();
	    standardLetterDetails(standardLetterTable.getSelectedRow());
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
	    standardLetterModel.previousRecordSet();
	    navigateBack.setCursor(Cursor.getDefaultCursor());
	    setColumnSizes();
	    setColumnCells();
						
	    // select first row
	    standardLetterTable.addRowSelectionInterval(0, 0);
	    standardLetterTable.requestFocus();
						
	    // enable/disable navigation keys
	    if(standardLetterModel.getFirstRecordSetRow()==1)
	      navigateBack.setEnabled(false);
	    else
	      navigateBack.setEnabled(true);
	    if(standardLetterModel.getEndOfRecords())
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
	    standardLetterModel.nextRecordSet();
	    navigateForward.setCursor(Cursor.getDefaultCursor());
	    setColumnSizes();
	    setColumnCells();
						
	    // select first row
	    standardLetterTable.addRowSelectionInterval(0, 0);
	    standardLetterTable.requestFocus();
						
	    // enable/disable navigation keys
	    if(standardLetterModel.getFirstRecordSetRow()==1)
	      navigateBack.setEnabled(false);
	    else
	      navigateBack.setEnabled(true);
	    if(standardLetterModel.getEndOfRecords())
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
    column = standardLetterTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(250);
  }
	
  // sets the correct column values
  private void setColumnCells () {
    // set the column headers
    TableCellRenderer	headerRenderer = standardLetterTable
      .getTableHeader().getDefaultRenderer();
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer)
	.setToolTipText("Standard Letters");
      ((DefaultTableCellRenderer)headerRenderer)
	.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
		
    // set the column contents
    MyDefaultCellRenderer	renderer;
		
    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Standard letter");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    standardLetterTable.getColumnModel().getColumn(0)
      .setCellRenderer(renderer);
  }
	
  private void scrollRowToVisible (int row) {
    JViewport viewPort = standardLetterTableScrollPane.getViewport();
    Rectangle cellRect = standardLetterTable.getCellRect(row, 0, true);
    // Places the row's top edge at the top of the viewport.
    viewPort.setViewPosition(cellRect.getLocation());
    Params.frame.repaint();
  }
	
  // Opens the standard letter of the given row in the details dialog
  private void standardLetterDetails (int rowId) {
    // getSelectedRow gives -1 when no row is selected.
    if(rowId<0)
      return;
    // The ID comes from keys, not from the name shown.
    long ID = ((Long)standardLetterModel.getKeyValueAt(rowId, 0)).longValue();
    try {
      new StandardLetterDetails(this).find(rowId, ID);
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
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
    standardLetterModel.clear();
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
    standardLetterTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
    // execute query against the database
    try {
      standardLetterModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();

    // An empty result hides the navigation and shows a status message instead of selecting a row.
    if(standardLetterModel.getRowCount()<1) {
			
      // clear previous results
      standardLetterModel.clear();
      standardLetterModel.clear();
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
      standardLetterTable.addRowSelectionInterval(0, 0);
      standardLetterTable.requestFocus();

      // set results table to show data records
      navigateBack.setVisible(true);
      navigateForward.setVisible(true);
      navigateLabel.setVisible(true);
      // A fresh query always starts on the first page, so back is disabled.
      navigateBack.setEnabled(false);
      if(!standardLetterModel.getEndOfRecords())
	navigateForward.setEnabled(true);
    }
		
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
    standardLetterTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
  }
	
  public void  add () {
    new StandardLetterDetails(this).add();
  }
	
  public void  delete ()
    throws Exception {
    // remove the selected row from the table
    int	rowId = 0;
    if (standardLetterTable.getSelectedRowCount() > 0) {
      rowId = standardLetterTable.getSelectedRow();
			
      // delete the selected rows
      int[] selectRows = standardLetterTable. getSelectedRows();
      // Rows are removed from the last selected to the first, so the indices still to be removed
      // do not shift.
      for (int i = standardLetterTable.getSelectedRowCount()-1; i >= 0; i--) {
	rowId = selectRows[i];
	try {
	  standardLetterModel.deleteRow(rowId);
	}
	catch (Exception e) {
	  throw e;
	}
				
	// highlight the next available row
	if (standardLetterModel.getRowCount() > 0) {
	  standardLetterTable.clearSelection();
					
	  // The selection moves to the row above the deleted one, or to row 0.
	  if (rowId == 0) {
	    standardLetterTable.addRowSelectionInterval(0, 0);
	  }
	  else {
	    standardLetterTable.addRowSelectionInterval(rowId-1, rowId-1);
	  }
	}
      }
    } //if
    else {
      throw new Exception ("No Row Selected");
    }
  }
	
  /**
   * Always false, because cells are not editable here.
   */
  public boolean  modified () {
    return false;
  }

  // Called by StandardLetterDetails when a listed standard letter has been saved
  public void  standardLetterSaved (Integer rowId, Long ID, String name) {
    int row = rowId.intValue();
    // The name is written only when the row still exists and holds the same ID. If the table has
    // changed since, nothing is written.
    if(row < standardLetterModel.getRowCount() &&
       ID.equals(standardLetterModel.getKeyValueAt(row, 0)))
      standardLetterModel.setValueAt(name, row, 0);
  }

  // Called by StandardLetterDetails with every standard letter (ID, name) it has added
  public void  standardLetterAdded (Vector standardLettersAdded) {
    // insert below the selected row, or at the top if none is selected
    int	rowId = 0;
    if (standardLetterTable.getSelectedRowCount() > 0) {
      rowId = standardLetterTable.getSelectedRow();
      rowId++;
    }

    // With row 3 selected, two added letters go to rows 4 and 5, and row 4 is then selected.
    for(int i=0; i<standardLettersAdded.size(); i++) {
      // Each element is a Vector holding the ID as a Long at 0 and the name as a String at 1.
      Vector addedLetter = (Vector)standardLettersAdded.elementAt(i);
      standardLetterModel.addRow(rowId+i, (Long)addedLetter.elementAt(0), (String)addedLetter.elementAt(1));
    }
    setColumnSizes();
    setColumnCells();

    // display the new rows
    if(standardLettersAdded.size() > 0) {
      standardLetterTable.clearSelection();
      standardLetterTable.addRowSelectionInterval(rowId, rowId);
      scrollRowToVisible(rowId);
    }
  }
  
  /**
   * Holds one page of standard letters. rows holds the names shown and keys holds the IDs at the
   * same index, so the two must always change together.
   */
  class StandardLetterModel extends AbstractTableModel {
    String	query, countQuery;
    ResultSet	resultSet;
    String[]	columnNames =  {"Standard Letter"};

    Vector<Vector<Object>>  rows = new Vector<Vector<Object>>();
    Vector<Vector<Object>>  keys = new Vector<Vector<Object>>();
    boolean	endOfRecords = false;
    /**
     * firstRecordSetRow and lastRecordSetRow are 1-based positions of the shown page within the
     * whole query result, and last 0 means no page has been loaded yet. numRecordSetRows is the
     * page size.
     */
    int		firstRecordSetRow = 1;
    int		lastRecordSetRow = 0;
    int 	numRecords = 0;
    int	        numCurrentSetRows = 0;
    int 	numRecordSetRows = 50;
		
    public StandardLetterModel () {
    }

    // Build the query, count its records and load the first record set.
    public void executeQuery ()
      throws Exception {
		
      // construct query
      query = " select ID, " +
	"       Name " +
	"from   tblStandardLetter";
      // The count needs no ordering. Only column 0 exists, so the page query is always ordered by
      // Name in the direction set by header clicks.
      countQuery = " select count(*) " +
	"from   tblStandardLetter";

      // sort query
      if(sortColumn==0)
	query = query + " order by Name " + sortDirection;

      // get the number of records returned by the query
      try {
	// A failed count is reported and loading goes on, leaving numRecords at its previous value.
	getNumRecords();
      }
      catch (Exception e) {
	JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      }
      // The positions are reset so that nextRecordSet starts from the first record.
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
	// numRecords changes only when the count row is read.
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
	// At the end nothing is reloaded, and the current page stays.
	return;
      }
			
      // clear the existing rows from the table
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
			
      // execute query
      try {
	resultSet = Params.db_statement.executeQuery(query);
      }
      catch (SQLException ex)
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

      // position on the next set of records
      if(lastRecordSetRow > 0) {
	// The query is re-run and the rows already shown are skipped. After the first page (last 50),
	// this skips 50 rows and leaves firstRecordSetRow at 51. loadRecordSet then raises last to
	// 100.
	firstRecordSetRow = 1;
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
			
      // clear the existing rows from the table
      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      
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
	// Skips past the current page and the one before it. Showing 101 to 120 (last 120, 20 rows)
	// skips 120 - 70 = 50 rows, so records 51 to 100 are loaded. A delete lowers last and
	// numCurrentSetRows together, so this start stays correct.
	while(firstRecordSetRow <= lastRecordSetRow-(numCurrentSetRows+numRecordSetRows)) {
	  resultSet.next();
	  firstRecordSetRow++;
	}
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
      for(int row=0; row<numRecordSetRows; row++) {
	if(!resultSet.next()) {
	  endOfRecords = true;
	  break;
	}
				
	long ID = resultSet.getLong(1);
	String name = resultSet.getString(2);
	// Null names are kept as null.
	if(name!=null && !name.equals(""))
	  name = name.trim();

	// add row to table
	Vector<Object> newRow = new Vector<Object>();
	newRow.addElement(name);
	rows.addElement(newRow);
	Vector<Object> newKey = new Vector<Object>();
	newKey.addElement(Long.valueOf(ID));
	keys.addElement(newKey);
	numCurrentSetRows++;
	lastRecordSetRow++;
      }
      // One further row is read to learn whether any records remain, so forward is disabled on a
      // last page that is full too. With exactly 100 records, the second page sets endOfRecords
      // here.
      if(!endOfRecords && !resultSet.next())
	endOfRecords = true;
			
      // A null event makes JTable rebuild its columns and clear its selection. This is why callers
      // reapply column sizes and renderers and then select a row again.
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
      
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }

    // Add a standard letter row into the model
    public void addRow (int rowId, Long ID, String name) {
      Vector<Object> newRow = new Vector<Object>();
      newRow.addElement(name);
      rows.insertElementAt(newRow, rowId);
      Vector<Object> newKey = new Vector<Object>();
      newKey.addElement(ID);
      keys.insertElementAt(newKey, rowId);
      
      // update the view
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }
	
    // Delete a row from the model.
    public void deleteRow (int rowId)
      throws Exception {
      
      // check if row in database
      if(checkDBRow(rowId)) {
	long ID = (Long)getKeyValueAt(rowId, 0);

	// delete the standard letter
	String	delete = " delete from tblStandardLetter " +
	  "where  ID = " + ID;
	try { Params.db_statement.executeUpdate(delete); }
	catch (SQLException ex)
	  { throw new Exception(ex.getMessage() + " [" +
				ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
      }
			
      // The row leaves the table even when checkDBRow found it already gone from the database.
      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);
      // The page counters drop by one, so the next and previous offsets still match the database
      // after the delete.
      lastRecordSetRow--;
      numCurrentSetRows--;
      numRecords--;
			
      fireTableRowsDeleted(rowId, rowId);
    }

    // Checks if the row has its values held in the database.
    private boolean checkDBRow (int rowId)
      throws Exception {
      boolean	DBrecord = false;
      String	query = null;
      
      // get the row's current ID
      if(getKeyValueAt(rowId, 0) != null) {
	long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
					
	// check if standard letter still in database
	try { 
	  query = " select 0 " +
	    "from   tblStandardLetter " +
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
      return(false);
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
      // update the cell value
      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
			
      fireTableCellUpdated(row, column);
    }
  }
}
