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
import java.sql.PreparedStatement;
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

class CompanyBusinessActivity extends JPanel {

 private CompanyBusinessActivityModel companyBusinessActivityModel = new CompanyBusinessActivityModel();
 private JTable companyBusinessActivityTable = new JTable(companyBusinessActivityModel);
 private JScrollPane companyBusinessActivityTableScrollPane = new JScrollPane(companyBusinessActivityTable);
 private JButton navigateBack;
 private JButton navigateForward;
 private JLabel navigateLabel = new JLabel();

 private int sortColumn = 0;
 private String sortDirection = "asc";

 CompanyBusinessActivity() {
  resultsTable();            // Create results table
  JPanel navigationPanel = setupNavigationPanel();   // Setup results navigation
  Box workBox = Box.createVerticalBox();
  Box detailBox = Box.createHorizontalBox();
  Box navigationBox = Box.createHorizontalBox();
  detailBox.add(companyBusinessActivityTableScrollPane);
  navigationBox.add(navigationPanel);
  workBox.add(Box.createVerticalStrut(30));
  workBox.add(detailBox);
  workBox.add(Box.createVerticalStrut(5));
  workBox.add(navigationBox);
  add(workBox);
 }

 private void resultsTable() {
  // Set preferred dimensions for results table 
  companyBusinessActivityTable.setPreferredScrollableViewportSize(new Dimension(450, 370));
  setColumnSizes();         // Set column sizes
  setColumnCells();                   // Set column cells
  companyBusinessActivityTable.setShowHorizontalLines(false);      // Remove horizontal lines
  // Setup listener for column header events
  JTableHeader th = companyBusinessActivityTable.getTableHeader();
  th.addMouseListener(new MouseAdapter() {
   // Listen for mouse clicked events on table header
   public void mouseClicked(MouseEvent e) {
    TableColumnModel columnModel = companyBusinessActivityTable.getColumnModel();
    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
    int column = companyBusinessActivityTable.convertColumnIndexToModel(viewColumn);
    // If single click on a column then sort, otherwise ignore
    if (e.getClickCount() == 1 && column != -1) {
     // If already sorting by this column then change sort direction
     if (column == sortColumn) {
      // A repeated single click on the same column toggles asc and desc. A click on a new column
      // always starts ascending.
      if (sortDirection.equals("asc"))
       sortDirection = "desc";
      else
       sortDirection = "asc";
     }
     // If not then sort in ascending order from this column
     else {
      sortDirection = "asc";
     }
     sortColumn = column;      // Set current sort column
     find();        // Execute query
    }
   }
  });
 }

 // Setup navigation panel
 private JPanel setupNavigationPanel() {
  // Create buttons
  navigateBack = new JButton(Images.backIcon);
  navigateForward = new JButton(Images.forwardIcon);
  navigateBack.setToolTipText("Previous group of records");
  navigateForward.setToolTipText("Next group of records");
  navigateBack.setPreferredSize(new Dimension(22, 22));
  navigateForward.setPreferredSize(new Dimension(22, 22));
  navigateBack.setEnabled(false);
  navigateForward.setEnabled(false);
  // Setup label Font and colour
  navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
  navigateLabel.setForeground(Color.black);
  // Add listener for button events
  navigateBack.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent ae) {
    try {
     navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
     companyBusinessActivityModel.previousRecordSet();
     navigateBack.setCursor(Cursor.getDefaultCursor());
     setColumnSizes();        // Set column sizes
     setColumnCells();       // Set column cells
     // This assumes the new page has at least one row. An empty page makes addRowSelectionInterval
     // throw, and the error is shown in the dialog.
     companyBusinessActivityTable.addRowSelectionInterval(0, 0);
     companyBusinessActivityTable.requestFocus();
     // Back stays enabled unless the page starts at row 1. Forward is enabled until the last page
     // sets endOfRecords.
     if (companyBusinessActivityModel.getFirstRecordSetRow() == 1)
      navigateBack.setEnabled(false);
     else
      navigateBack.setEnabled(true);
     if (companyBusinessActivityModel.getEndOfRecords())
      navigateForward.setEnabled(false);
     else
      navigateForward.setEnabled(true);
    }
    catch (Exception e) {
     JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
   }
  });
  navigateForward.addActionListener(new ActionListener() {
   public void actionPerformed(ActionEvent ae) {
    try {
     navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
     companyBusinessActivityModel.nextRecordSet();
     navigateForward.setCursor(Cursor.getDefaultCursor());
     setColumnSizes();       // Set column sizes
     setColumnCells();       // Set column cells
     companyBusinessActivityTable.addRowSelectionInterval(0, 0);
     companyBusinessActivityTable.requestFocus();
     if (companyBusinessActivityModel.getFirstRecordSetRow() == 1)
      navigateBack.setEnabled(false);
     else
      navigateBack.setEnabled(true);
     if (companyBusinessActivityModel.getEndOfRecords())
      navigateForward.setEnabled(false);
     else
      navigateForward.setEnabled(true);
    }
    catch (Exception e) {
     JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
   }
  });
  // Add navigation label to a left justified panel
  JPanel navLabelPanel = new JPanel();
  navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
  navLabelPanel.add(navigateLabel);
  // Add navigation buttons to a right justified panel
  JPanel navButtonPanel = new JPanel();
  navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
  navButtonPanel.add(navigateBack);
  navButtonPanel.add(navigateForward);
  // Create a panel to hold all the navigation components
  JPanel navPanel = new JPanel();
  navPanel.setLayout(new GridLayout(0, 2, 0, 0));
  navPanel.add(navLabelPanel);
  navPanel.add(navButtonPanel);
  return navPanel;
 }

 // Set column sizes
 private void setColumnSizes() {
  TableColumn column = null;
  column = companyBusinessActivityTable.getColumnModel().getColumn(0);
  column.setPreferredWidth(450);
 }

 // Set column cells
 private void setColumnCells() {
  // Centre table header
  TableCellRenderer headerRenderer = companyBusinessActivityTable.getTableHeader().getDefaultRenderer();
  if (headerRenderer instanceof DefaultTableCellRenderer) {
   ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Company Business Activities");
   ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
  }
  MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
  renderer.setToolTipText("Company business activity");
  renderer.setHorizontalAlignment(JLabel.LEFT);
  companyBusinessActivityTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
  // Set-up and add editor
  TextField companyBusinessActivity = new TextField();
  companyBusinessActivity.setFont(companyBusinessActivity.getFont().deriveFont(11.0f));
  CellEditor editor = new CellEditor(companyBusinessActivity);
  editor.setClickCountToStart(1);
  companyBusinessActivityTable.getColumnModel().getColumn(0).setCellEditor(editor);
 }

 // Scroll specified row to visible
 private void scrollRowToVisible(int row) {
  JViewport viewport = companyBusinessActivityTableScrollPane.getViewport();
  Rectangle rect = companyBusinessActivityTable.getCellRect(row, 0, true);
  viewport.setViewPosition(rect.getLocation());
  Params.frame.repaint();     
 }

     // Select and edit specified cell
     private void editCell(final int row, final int column) {
  // Editing is deferred to the event queue so it runs after the table has processed the row insert
  // and the selection change.
  EventQueue.invokeLater(new Runnable() {
   public void run() {
    companyBusinessActivityTable.editCellAt(row, column);
    companyBusinessActivityTable.requestFocus();
    ((DefaultCellEditor)companyBusinessActivityTable.getCellEditor(row, column)).getComponent().requestFocus();
   }
  }
  );
     } 

 // Load records from tblCompanyBusinessActivity
 public void init() {
  find();                              // Execute query
 }

 // Clear records
 public void clear() {
  companyBusinessActivityModel.clear();     // Clear model
  setColumnSizes();        // Set column sizes
  setColumnCells();       // Set column cells
  navigateBack.setVisible(false);     // Hide back navigation button
  navigateForward.setVisible(false);     // Hide forward navigation button
  navigateLabel.setVisible(false);     // Hide navigation label
 }

 // Find company business activities
 public void find() {
  Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));   // Wait cursor
  setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));     // Wait cursor
  companyBusinessActivityTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
   companyBusinessActivityModel.executeQuery();   // Execute query
        }
        catch (Exception e) {
   JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
  setColumnSizes();        // Set column sizes
  setColumnCells();       // Set column cells
  // Zero rows covers both an empty table and a failed query, since the error dialog above does not
  // stop execution.
  if (companyBusinessActivityModel.getRowCount() < 1) {     // If zero rows
   companyBusinessActivityModel.clear();    // Clear model
   companyBusinessActivityModel.clear();    // No modified rows
   setColumnSizes();       // Set column sizes
   setColumnCells();      // Set column cells
   navigateBack.setVisible(false);    // Hide back navigation button
   navigateForward.setVisible(false);    // Hide forward navigation button
   navigateLabel.setVisible(false);    // Hide navigation label
   Params.navigation.setStatus("No matching entries found");
  }
  else {         // Else one or more rows
   companyBusinessActivityTable.addRowSelectionInterval(0, 0);  // Select first row
   companyBusinessActivityTable.requestFocus();      // Focus on results table
   navigateBack.setVisible(true);     // Show back navigation button
   navigateForward.setVisible(true);     // Show forward navigation button
   navigateLabel.setVisible(true);     // Show navigation label
   // A fresh query always starts at the first page, so back navigation begins disabled.
   navigateBack.setEnabled(false);     // Disable back navigation button
   // If more matching entries enable forward navigation button
   if (!companyBusinessActivityModel.getEndOfRecords()) navigateForward.setEnabled(true);
  }
  Params.frame.setCursor(Cursor.getDefaultCursor());     // Restore default cursor
  setCursor(Cursor.getDefaultCursor());       // Restore default cursor
  companyBusinessActivityTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
 }

 // Add Empty Row
 public void add() {
  if (companyBusinessActivityTable.isEditing()) {     // Stop any edits
   ((DefaultCellEditor)companyBusinessActivityTable.getCellEditor()).stopCellEditing();
  }
  int rowId = 0;         
  if (companyBusinessActivityTable.getSelectedRowCount() > 0) {    // If one or more rows selected
   rowId = companyBusinessActivityTable.getSelectedRow();   // Row id of first selected row
   rowId = rowId+1;       
  }
  companyBusinessActivityModel.addRow(rowId);
  setColumnSizes();        // Set column sizes
  setColumnCells();       // Set column cells
  // rowId is one past the first selected row, or 0 with no selection, so the new row goes directly
  // below the selection.
  companyBusinessActivityTable.addRowSelectionInterval(rowId, rowId);  // Select row
  scrollRowToVisible(rowId);      // Scroll table to visible
  editCell(rowId, 0);    // Edit first cell
 }

 // Save changes to database
 public void save() throws Exception {
  // Stopping the editor first commits a pending cell value into the model. Without it, save()
  // would miss it.
  if (companyBusinessActivityTable.isEditing()) {     // Stop any edits
   ((DefaultCellEditor)companyBusinessActivityTable.getCellEditor()).stopCellEditing();
  }
        try {
   companyBusinessActivityModel.save();     // Save changes
  }
  catch (Exception e) {
   throw e;
  }
  setColumnSizes();        // Set column sizes
  setColumnCells();       // Set column cells
 }

 // Delete row
 public void delete() throws Exception {
  if (companyBusinessActivityTable.isEditing()) {     // Stop any edits
   ((DefaultCellEditor)companyBusinessActivityTable.getCellEditor()).stopCellEditing();
  }
  int rowId = 0;          // Row id of selected row
  if (companyBusinessActivityTable.getSelectedRowCount() > 0) {   // If one or more rows selected
   rowId = companyBusinessActivityTable.getSelectedRow();   // Row id of first selected row
   int[] selectRows = companyBusinessActivityTable.getSelectedRows();  // Get all selected rows
   // Start from end of selection and work backwards
   for (int i = companyBusinessActivityTable.getSelectedRowCount()-1; i >= 0; i--) {
    rowId = selectRows[i];
    try {
     // An exception stops the loop. Rows with higher indices already deleted stay deleted, and the
     // rest stay in place.
     companyBusinessActivityModel.deleteRow(rowId);     // Delete row
                }
                catch (Exception e) {
     throw e;
                }
                // After each deletion the row above the deleted one is reselected, or row 0 if row
                // 0 was deleted. No selection is set once the table is empty.
                if (companyBusinessActivityModel.getRowCount() > 0) {
     companyBusinessActivityTable.clearSelection();    // Clear selection
     if (rowId == 0)
      companyBusinessActivityTable.addRowSelectionInterval(0, 0);  // Select first row
     else
      companyBusinessActivityTable.addRowSelectionInterval(rowId-1, rowId-1);  // Select previous row
    }
   }
  }
  else {          // Else no rows selected
   throw new Exception("No Row Selected");
  }     
 }

 // Return if any modified rows
 public boolean modified() {
  return companyBusinessActivityModel.modified();
 }
    
    class CompanyBusinessActivityModel extends AbstractTableModel {

  String query;
  String countQuery;
  ResultSet resultSet;
  String[] columnNames = {"Company Business Activity"};
  Vector<Vector<Object>> rows = new Vector<Vector<Object>>();   // Vector of column values vectors
  Vector<Vector<Object>> keys = new Vector<Vector<Object>>();   // Vector of key values vectors
  Vector<Integer> modifiedRows = new Vector<Integer>();
  boolean endOfRecords = false;
  int firstRecordSetRow = 1;
  int lastRecordSetRow = 0;
  int numRecords = 0;
  int numCurrentSetRows = 0;
  int numRecordSetRows = 50;

  public CompanyBusinessActivityModel() {
  }

  // Execute query
  public void executeQuery() throws Exception {
   String whereClause = null;
   query = " select ID,        Name" + 
     " from   tblCompanyBusinessActivity";
   countQuery = " select count(*)" + 
     " from   tblCompanyBusinessActivity";
   // Set column to order by
   if (sortColumn == 0) query = query + " order by Name " + sortDirection;      
   try {
    // A failed count is reported and loading still goes on. numRecords then keeps its earlier
    // value, so the label total may be stale.
    getNumRecords();
   } catch ( Exception ex ) {
    JOptionPane.showMessageDialog(Params.frame,  ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE );
   }  
   // Resetting these three fields makes nextRecordSet load the first page again. It has to run
   // after each change of sort order or query.
   firstRecordSetRow = 1;
   lastRecordSetRow = 0;
   endOfRecords = false;
   try {
    nextRecordSet();
   }
   catch (Exception e) {
    throw e;
   }
  }

  // Get number of records that will be matched by current query
  public void getNumRecords() throws Exception {
   try {
    resultSet = Params.db_statement.executeQuery(countQuery);
    if (resultSet.next()) {
     numRecords = resultSet.getInt(1);
    }
    resultSet.close();
   }
   catch (SQLException ex) {
    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
   }
  }

  // Move to next recordset
  public void nextRecordSet() throws Exception {
   // If no more records to show then do nothing
   if (endOfRecords) return;
   // Paging replaces rows, keys and modifiedRows. Unsaved edits would be lost, so the page does
   // not move unless saveModifications returns true.
   if (!Params.navigation.saveModifications()) return;
   rows = new Vector<Vector<Object>>();    // Vector of results rows
   keys = new Vector<Vector<Object>>();    // Vector of results key rows
   modifiedRows = new Vector<Integer>();    // Vector of modified rows
   try {
    resultSet = Params.db_statement.executeQuery(query);
   }
   catch (SQLException ex) {
    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
   }
   // On the first page lastRecordSetRow is 0, so no rows are skipped and firstRecordSetRow stays
   // 1.
   if (lastRecordSetRow > 0) {
    // Move to next row after last row retrieved from previous group
    firstRecordSetRow = 1;
    // Each page reruns the full query, then steps the cursor one row at a time past every row
    // already shown. A later page costs a read of all rows before it.
    while (firstRecordSetRow <= lastRecordSetRow) {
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
   resultSet.close();
  }

  // Move to previous recordset
  public void previousRecordSet() throws Exception {
   // If no records to show then do nothing
   if (firstRecordSetRow == 1) return;
   // Unsaved edits must be handled before the page is replaced, for the same reason as in
   // nextRecordSet.
   if (!Params.navigation.saveModifications()) return;
   rows = new Vector<Vector<Object>>();    // Vector of results rows
   keys = new Vector<Vector<Object>>();    // Vector of results key rows
   modifiedRows = new Vector<Integer>();    // Vector of modified rows
   try {
    resultSet = Params.db_statement.executeQuery(query);
   }
   catch (SQLException ex) {
    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
   }
   if (firstRecordSetRow > 1) {
    endOfRecords = false;
    // Move to first row of previous group
    firstRecordSetRow = 1;
    // Stepping back skips everything before the previous page: lastRecordSetRow minus the rows now
    // shown minus one page. With a page size of 50, showing rows 101 to 150 gives 150-(50+50)=50,
    // so the cursor advances 50 rows and loading resumes at row 51.
    while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows+numRecordSetRows)) {
     resultSet.next();
     firstRecordSetRow++;
    }
    // The page then reloads from this row, and loadRecordSet increments lastRecordSetRow once per
    // row read. It must therefore hold the row just before the new page, not the last row of it.
    lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows+numRecordSetRows);
    if (lastRecordSetRow < 0) // the page before was cut short by a delete
     lastRecordSetRow = 0;
   }
   try {
    loadRecordSet();
   }
   catch (Exception e) {
    throw e;
   }
   resultSet.close();
  }

  // Load Records
  private void loadRecordSet() throws Exception {
   numCurrentSetRows = 0;       // No of rows in recordset
   for (int row = 0; row < numRecordSetRows; row++) {
    // A page shorter than numRecordSetRows sets endOfRecords. A full page is followed by a check
    // for one more row below.
    if (!resultSet.next()) {     // If no more records then exit
     endOfRecords = true;    // Set end of records
     break;       // Exit loop
    }
    long ID = resultSet.getLong(1);
    String name = resultSet.getString(2);
    if (name != null) name = name.trim();    
    Vector<Object> newRow = new Vector<Object>();
    newRow.addElement(name);
    rows.addElement(newRow);
    Vector<Object> newKey = new Vector<Object>();
    newKey.addElement(new Long(ID));
    keys.addElement(newKey);
    numCurrentSetRows++;      // Increment number of rows
    // lastRecordSetRow counts rows across pages, so the label shows absolute positions such as
    // "Records 51 to 100".
    lastRecordSetRow++;      // Increment last row number
   }
   if (!endOfRecords && !resultSet.next()) endOfRecords = true;   // Full page ending on last record
   try {
    fireTableChanged(null);      // Notify existence of table changes
   }
   catch (Exception e) {
   }    
   // getNumRecordSetRows returns the total from the count query, not the page size.
   navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
  }

  // Clear recordset
  public void clear() {
   rows = new Vector<Vector<Object>>();    // Vector of results rows
   keys = new Vector<Vector<Object>>();    // Vector of results key rows
   modifiedRows = new Vector<Integer>();    // Vector of modified rows
   try {
    fireTableChanged(null);      // Notify existence of table changes
   }
   catch (Exception e) {
   } 
  }

  // Add Empty Row
  public void addRow(int rowId) {
   // Check for modified rows that need shifting
   for (int i = 0; i < modifiedRows.size(); i++) {
    int row = modifiedRows.elementAt(i).intValue();
    if (row >= rowId) {
     modifiedRows.setElementAt(new Integer(row+1), i);
    }
   }
   // Insert row
   Vector<Object> newRow = new Vector<Object>();
   newRow.addElement(null);
   rows.insertElementAt(newRow, rowId);
   Vector<Object> newKey = new Vector<Object>();
   newKey.addElement(null);
   keys.insertElementAt(newKey, rowId);
   // A new empty row is always marked modified. save() then refuses an empty name rather than
   // silently skipping the row.
   if (modifiedRows.indexOf(new Integer(rowId)) < 0) {     // If not already in modified rows add it
    modifiedRows.addElement(new Integer(rowId));
   }
   try {
    fireTableChanged(null);      // Notify existence of table changes
   }
   catch (Exception e) {
   }   
  }

  // Delete Row
  public void deleteRow(int rowId) throws Exception {
   // Delete row on database
   try {
    // Rows not yet saved have a null key or a key missing from the table. They are removed only
    // from the model.
    if (checkDBRow(rowId)) {        // If row corresponds to a database row
     long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();          
     String name = (String)getValueAt(rowId, 0);
     if (name != null) name = name.trim();          
     // A row still referenced by tblContact.CompanyBusinessActivityID is refused with an exception
     // and stays in the model.
     boolean assigned = false;      // Boolean assigned to one or more contacts
     String query = " select 0" +
       " from   tblContact" +
       " where  CompanyBusinessActivityID = " + ID;
     try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      if (resultSet.next()) assigned = true;
      resultSet.close();
     }
     catch (SQLException ex) {
      throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
     }
     if (assigned) {       // If assigned to one or more contact
      throw new Exception("Company business activity '" + name + "' has been assigned to one or more contact");
     }
     else {         // Delete row
      String delete = " delete from tblCompanyBusinessActivity" +
          " where  ID = " + ID;
      try {
       Params.db_statement.executeUpdate(delete);
      }
      catch (SQLException ex) {
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      lastRecordSetRow--;
      numCurrentSetRows--;
     }
    }     
   }
   catch (Exception e) {
    throw e;
   }   
   // The deleted row is dropped from modifiedRows first, then higher indices shift down one. This
   // keeps modifiedRows aligned with rows after removal.
   if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {     // If row is in modified rows remove it
    modifiedRows.remove(new Integer(rowId));
   }   
   // Check for modified rows that need shifting
   for (int i = 0; i < modifiedRows.size(); i++) {
    int row = modifiedRows.elementAt(i).intValue();
    if (row > rowId) {
     modifiedRows.setElementAt(new Integer(row-1), i);
    }
   }
   rows.removeElementAt(rowId);
   keys.removeElementAt(rowId);
   fireTableRowsDeleted(rowId, rowId);     // Notify existence of table changes
  }

  // Save changes to database
  public void save() throws Exception {
   String saveStatement = new String();      
   // Save modified rows
   for (int row = 0; row < modifiedRows.size(); row++) {
    int rowId = modifiedRows.elementAt(row).intValue();
    // Check for required fields
    if ((String)getValueAt(rowId, 0) == null || ((String)getValueAt(rowId, 0)).equals("")) {  // Check name
     throw new Exception("Enter an company business activity");
    }
    String name = (String)getValueAt(rowId, 0);  
    if (name != null) name = name.trim();
    long ID = 0;
    try {
     // An existing database key means update, otherwise insert. A row whose key was set but whose
     // insert failed is inserted again with its stored key.
     if (checkDBRow(rowId)) {      // If row corresponds to a database row
      // Update row
      ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
      saveStatement =  " update tblCompanyBusinessActivity"
         + " set    Name = ?" +
         " where	 ID = ?";
      PreparedStatement updateStatement = null;
      try {
       updateStatement = Params.db_statement.getConnection().prepareStatement(saveStatement);
       updateStatement.setString(1, name);
       updateStatement.setLong(2, ID);
       updateStatement.executeUpdate();
      }
      catch(SQLException ex) {
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      finally {
       if (updateStatement != null) updateStatement.close();
      }
     }
     else {        // New row
      // Get next available key for primary key field
      try {
       ID = IDGenerator.getID("tblCompanyBusinessActivity", "ID");
       // The key is written into the model before the insert, so a later save of this row becomes
       // an update.
       setKeyValueAt(new Long(ID), rowId, 0);    // Set primary key field of vector
      }
      catch (Exception e) {
    throw e;
      }
      // Insert new row
      saveStatement =  " insert into tblCompanyBusinessActivity"
         + "   (ID,    Name)" +
         " values (?, ?)";
      PreparedStatement insertStatement = null;
      try {
       insertStatement = Params.db_statement.getConnection().prepareStatement(saveStatement);
       insertStatement.setLong(1, ID);
       insertStatement.setString(2, name);
       insertStatement.executeUpdate();
      }
      catch(SQLException ex) {
       throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
      }
      finally {
       if (insertStatement != null) insertStatement.close();
      }
     }
    }
    catch (Exception e) {
     throw e;
    }  
   }
   // modifiedRows is cleared only after every row saves. A failure partway leaves it whole, so
   // rows already written are written again on the next save.
   modifiedRows = new Vector<Integer>();  
  }

  // Check whether row corresponds to database row
  private boolean checkDBRow(int rowId) throws Exception {
   boolean DBrecord = false;     
   if (getKeyValueAt(rowId, 0) != null) {
    long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();         
    try {
     String query = " select 0" +
       " from   tblCompanyBusinessActivity" +
       " where  ID = " + ID;
     // This uses the shared resultSet field, which also holds the cursor during paging. It must
     // not be called while a page is loading.
     resultSet = Params.db_statement.executeQuery(query);
     if (resultSet.next()) DBrecord = true;
     resultSet.close();
    }
    catch (SQLException ex) {
     throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
    }
   }
   return DBrecord;
  }

  public int getFirstRecordSetRow() {
   return firstRecordSetRow;
  }

  public int getLastRecordSetRow() {
   return lastRecordSetRow;
  }

  public int getNumCurrentSetRows() {
   return numCurrentSetRows;
  }

  public int getNumRecordSetRows() {
   return numRecords;
  }

  public boolean getEndOfRecords() {
   return endOfRecords;
  }

  // Get number of table columns
  public int getColumnCount() {
   return columnNames.length;
  }

  // Get number of table rows
  public int getRowCount() {
   return rows.size();
  }

  // Get column names
  public String getColumnName(int column) {
   if (columnNames[column] != null) {
    return columnNames[column];
   } else {
    return "";
   }
  }

  // Get data types of columns
  public Class getColumnClass(int column) {
   if (column == 0) 
    return String.class;
   else
    return Object.class;
  }       

  // Check if cells editable
  public boolean isCellEditable(int row, int col) {
   return true;
  }

  public Object getValueAt(int aRow, int aColumn) {
   Vector<Object> row = rows.elementAt(aRow);
   return row.elementAt(aColumn);   
  }

  public Object getKeyValueAt(int aRow, int aColumn) {
   Vector<Object> key = keys.elementAt(aRow);
   return key.elementAt(aColumn);   
  }

  // Set value of cell (cell editor) and add row to modified rows
  public void setValueAt(Object value, int row, int column) {
   // Any edit through the cell editor marks the row for saving, even when the value is unchanged.
   if (modifiedRows.indexOf(new Integer(row)) < 0) {      // If not already in modified rows add it
    modifiedRows.addElement(new Integer(row));
   }
   Vector<Object> dataRow = rows.elementAt(row);
   dataRow.setElementAt(value, column);
   fireTableCellUpdated(row, column);
  }

  public void setKeyValueAt(Object value, int row, int column) {
   Vector<Object> keyRow = keys.elementAt(row);
   keyRow.setElementAt(value, column);
  }

  public boolean modified() {
   if (modifiedRows.isEmpty()) {
    return false;          
   } else {
    return true;          
   }
  }
 }
}
