package com.welrira.atom;

import com.welrira.utils.DropdownCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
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
import javax.swing.table.TableColumnModel;

/**
 * Displays an editable list of the access controlled menu items each type of user may use. A user
 * who is not SYSTEM may use only the access controlled menu items listed for his type of user.
 */
class MenuAccess extends JPanel {
  private MenuAccessModel	menuAccessModel = new MenuAccessModel();
  private JTable       menuAccessTable = new JTable (menuAccessModel);
  private JScrollPane  menuAccessTableScrollPane = new JScrollPane(menuAccessTable);
  private JComboBox<String>	userType = new JComboBox<String>();
  /**
   * sortColumn is a model column index. sortDirection is "asc" or "desc" and is added straight
   * into the order by clause.
   */
  private int	sortColumn = 0;
  private String	sortDirection = "asc";

  /**
   * userTypeIDs and userTypes are parallel: the same index gives the ID and name of one user type.
   * menuItems holds menu item paths.
   */
  private Vector<Integer>	userTypeIDs = new Vector<Integer>();
  private Vector<String>	userTypes = new Vector<String>();
  private Vector<String>	menuItems = new Vector<String>();

  MenuAccess	() {
		
    // setup the user type filter
    userType.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXX");
    JPanel	filterPanel = new JPanel();
    filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
    filterPanel.add(new JLabel("User type: "));
    filterPanel.add(userType);

    // set the menu access results table properties
    resultsTable();
		
    // layout the panel
    Box            workBox = Box.createVerticalBox();
    Box            filterBox = Box.createHorizontalBox();
    Box            detailBox = Box.createHorizontalBox();
		
    filterBox.add(filterPanel);
    detailBox.add(menuAccessTableScrollPane);
		
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(filterBox);
    workBox.add(Box.createVerticalStrut(10));
    workBox.add(detailBox);
    add(workBox);
  }
	
  private void  resultsTable () {
    // set the results table properties
    menuAccessTable.setPreferredScrollableViewportSize(new Dimension(500, 370));
    setColumnSizes();
    setColumnCells();
		
    // only draw vertical lines
    menuAccessTable.setShowHorizontalLines(false);
		
    // setup the table header
    JTableHeader th = menuAccessTable.getTableHeader();
    th.addMouseListener
      (new MouseAdapter() {
	  public void mouseClicked(MouseEvent e) {
	    // Sort when user click on the column header
	    TableColumnModel columnModel = menuAccessTable.getColumnModel();
	    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
	    int column = menuAccessTable.convertColumnIndexToModel(viewColumn);
	    // A click past the last column gives -1 and is ignored.
	    if(e.getClickCount()==1 && column!=-1) {
	      // check if user wants to save changes
	      if(!Params.navigation.saveModifications())
		return;
	      // Clicking the same column again reverses the direction; clicking a new column always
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
  
  // sets the correct column sizes
  private void setColumnSizes () {
    // The widths are 150 + 350 = 500, which matches the 500 wide viewport.
    menuAccessTable.getColumnModel().getColumn(0).setPreferredWidth(150);
    menuAccessTable.getColumnModel().getColumn(1).setPreferredWidth(350);
  }
	
  // sets the correct column values
  private void setColumnCells () {
    // set the column headers
    TableCellRenderer	headerRenderer = menuAccessTable
      .getTableHeader().getDefaultRenderer();
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer)
	.setToolTipText("Menu Access");
      ((DefaultTableCellRenderer)headerRenderer)
	.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
		
    // set the column contents
    MyDefaultCellRenderer	renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("User type");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    menuAccessTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
    // The editors keep the vectors passed here. getLookups replaces those vectors, so
    // setColumnCells must run after it for the dropdowns to show the new lists.
    DropdownCellEditor	editor = new DropdownCellEditor(userTypes);
    editor.getComponent().setFont(editor.getComponent().getFont().deriveFont(11.0F));
    menuAccessTable.getColumnModel().getColumn(0).setCellEditor(editor);

    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Menu item the user type may use");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    menuAccessTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    editor = new DropdownCellEditor(menuItems);
    editor.getComponent().setFont(editor.getComponent().getFont().deriveFont(11.0F));
    menuAccessTable.getColumnModel().getColumn(1).setCellEditor(editor);
  }
	
  private void scrollRowToVisible (int row) {
    JViewport viewPort = menuAccessTableScrollPane.getViewport();
    Rectangle cellRect = menuAccessTable.getCellRect(row, 0, true);
    viewPort.setViewPosition(cellRect.getLocation());
    Params.frame.repaint();
  }
	
  /**
   * Editing is started after pending events have run, so the table has handled the row insert and
   * selection before the editor opens.
   */
  private void editCell (final int row, final int column) {
    EventQueue.invokeLater(new Runnable() {
	public void run() {
	  menuAccessTable.editCellAt(row, column);
	  menuAccessTable.requestFocus();
	}
      });
  }

  // stop any cell editing that is taking place
  private void stopEditing () {
    if(menuAccessTable.isEditing())
      menuAccessTable.getCellEditor().stopCellEditing();
  }

  // Load the user types, and the access controlled menu items from the navigation menus
  private void getLookups ()
    throws Exception {
    // The lists are emptied before the query, so if it fails they hold only the rows read before
    // the error.
    userTypeIDs = new Vector<Integer>();
    userTypes = new Vector<String>();
    menuItems = new Vector<String>();

    String query = " select ID," +
      "\t Name" +
      " from\t tblUserType" +
      " order by Name";
    try {
      ResultSet resultSet = Params.db_statement.executeQuery(query);
      while(resultSet.next()) {
	int userTypeID = resultSet.getInt(1);
	String userTypeName = resultSet.getString(2);
	if(userTypeName!=null)
	  userTypeName = userTypeName.trim();
	userTypeIDs.addElement(Integer.valueOf(userTypeID));
	userTypes.addElement(userTypeName);
      }
      resultSet.close();
    }
    catch (SQLException ex)
      { throw new Exception(ex.getMessage() + " [" +
			    ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

    for(int i=0; i<Params.navigation.configurableAccessMenuItems.size(); i++)
      menuItems.addElement((String)Params.navigation.configurableAccessMenuItems.elementAt(i).elementAt(0));
  }

  /**
   * An unknown name gives 0. If two user types share a name, the first in name order is used.
   */
  private int getUserTypeID (String userTypeName) {
    int index = userTypes.indexOf(userTypeName);
    return (index < 0) ? 0 : (userTypeIDs.elementAt(index)).intValue();
  }

  // Returns the menu name and menu item name of a menu item path, or null if not a menu item
  private String[] getMenuItem (String menuItemPath) {
    Vector<Vector> accessMenuItems = Params.navigation.configurableAccessMenuItems;
    for(int i=0; i<accessMenuItems.size(); i++) {
      if(accessMenuItems.elementAt(i).elementAt(0).equals(menuItemPath))
	return new String[] {(String)accessMenuItems.elementAt(i).elementAt(1),
			     (String)accessMenuItems.elementAt(i).elementAt(2)};
    }
    return null;
  }

  // Returns the menu item path of a menu item
  private String getMenuItemPath (String menuName, String menuItemName) {
    Vector<Vector> accessMenuItems = Params.navigation.configurableAccessMenuItems;
    for(int i=0; i<accessMenuItems.size(); i++) {
      if(accessMenuItems.elementAt(i).elementAt(1).equals(menuName) &&
	 accessMenuItems.elementAt(i).elementAt(2).equals(menuItemName))
	return (String)accessMenuItems.elementAt(i).elementAt(0);
    }
    // A saved item that is not configurable shows as "MenuName|MenuItemName". getMenuItem does not
    // find that path, so saving the row after an edit asks for a menu item.
    return menuName + "|" + menuItemName;
  }
	
  
  //////////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////////

  // Called prior to the panel being displayed
  public void  init () {
    try {
      getLookups();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnCells();

    // the user type filter, blank for all user types
    userType.removeAllItems();
    // The blank first entry means all user types, both in the filter and as the starting value of
    // added rows.
    userType.addItem("");
    for(int i=0; i<userTypes.size(); i++)
      userType.addItem(userTypes.elementAt(i));

    find();
  }
	
  public void  clear () {
    // clear the results data set
    menuAccessModel.clear();
    setColumnSizes();
    setColumnCells();
  }
	
  public void  find () {
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
    // execute query against the database
    try {
      menuAccessModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();

    if(menuAccessModel.getRowCount()<1) {
      // show no data found message
      Params.navigation.setStatus("No matching entries found");
    }
    else {
      // display the first row of the query
      menuAccessTable.addRowSelectionInterval(0, 0);
      menuAccessTable.requestFocus();
    }
		
    Params.frame.setCursor(Cursor.getDefaultCursor());
    setCursor(Cursor.getDefaultCursor());
  }
	
  public void  add () {
    stopEditing();
		
    // insert below the selected row, or at the top if none is selected
    int	rowId = 0;
    if (menuAccessTable.getSelectedRowCount() > 0) {
      rowId = menuAccessTable.getSelectedRow();
      rowId++;
    }

    // add a new row for the user type chosen in the filter
    String	userTypeName = (String)userType.getSelectedItem();
    menuAccessModel.addRow(rowId, (userTypeName==null || userTypeName.equals("")) ? null : userTypeName);
    setColumnSizes();
    setColumnCells();
		
    // display new row
    menuAccessTable.clearSelection();
    menuAccessTable.addRowSelectionInterval(rowId, rowId);
    scrollRowToVisible(rowId);
    // With no user type in the filter, editing starts on the user type cell; otherwise it starts
    // on the menu item cell.
    editCell(rowId, (menuAccessModel.getValueAt(rowId, 0)==null) ? 0 : 1);
  }
	
  public void  save ()
    throws Exception {
    stopEditing();
    menuAccessModel.save();
  }
	
  public void  delete ()
    throws Exception {
    stopEditing();
		
    // remove the selected rows from the table
    int	rowId = 0;
    if (menuAccessTable.getSelectedRowCount() > 0) {
      int[] selectRows = menuAccessTable.getSelectedRows();
      // Rows are deleted from the highest index down, so the indexes still to be deleted stay
      // valid.
      for (int i = menuAccessTable.getSelectedRowCount()-1; i >= 0; i--) {
	rowId = selectRows[i];
	// Each row is removed from the database at once, not when save is called.
	menuAccessModel.deleteRow(rowId);
				
	// highlight the next available row
	if (menuAccessModel.getRowCount() > 0) {
	  menuAccessTable.clearSelection();
	  if (rowId == 0)
	    menuAccessTable.addRowSelectionInterval(0, 0);
	  else
	    menuAccessTable.addRowSelectionInterval(rowId-1, rowId-1);
	}
      }
    }
    else {
      throw new Exception ("No Row Selected");
    }
  }
	
  public boolean  modified () {
    return menuAccessModel.modified();
  }
  
  class MenuAccessModel extends AbstractTableModel {
    String[]	columnNames =  {"User Type", "Menu Item"};

    // each row's key is the user type ID, menu name and menu item name it has in the database
    Vector<Vector<Object>>  rows = new Vector<Vector<Object>>();
    /**
     * keys holds [user type ID, menu name, menu item name] as the row is stored in the database,
     * and null for a row that is not yet saved.
     */
    Vector<Vector<Object>>  keys = new Vector<Vector<Object>>();
    Vector<Integer>	modifiedRows = new Vector<Integer>();
		
    // Load the menu access of the user type chosen in the filter, or of all user types.
    public void executeQuery ()
      throws Exception {
      // The left join keeps access rows whose user type no longer exists; they show a null user
      // type.
      String query = " select tblMenuAccess.UserTypeID," +
	"\t tblUserType.Name," +
	"\t tblMenuAccess.MenuName," +
	"\t tblMenuAccess.MenuItemName" +
	" from   tblMenuAccess" +
	" left join tblUserType on" +
	"\t tblUserType.ID = tblMenuAccess.UserTypeID";
      String	userTypeName = (String)userType.getSelectedItem();
      // A name not in the lookup gives ID 0.
      if(userTypeName!=null && !userTypeName.equals(""))
	query += " where  tblMenuAccess.UserTypeID = " + getUserTypeID(userTypeName);

      // sort query
      if(sortColumn==0)
	query += " order by tblUserType.Name " + sortDirection + ", tblMenuAccess.MenuName, tblMenuAccess.MenuItemName";
      // Only the clicked column follows sortDirection; the remaining columns always sort
      // ascending.
      if(sortColumn==1)
	query += " order by tblMenuAccess.MenuName " + sortDirection + ", tblMenuAccess.MenuItemName " + sortDirection + ", tblUserType.Name";

      rows = new Vector<Vector<Object>>();
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try {
	ResultSet resultSet = Params.db_statement.executeQuery(query);
	while(resultSet.next()) {
	  int userTypeID = resultSet.getInt(1);
	  String name = resultSet.getString(2);
	  String menuName = resultSet.getString(3);
	  String menuItemName = resultSet.getString(4);
	  if(name!=null)
	    name = name.trim();
	  menuName = menuName.trim();
	  menuItemName = menuItemName.trim();

	  Vector<Object> newRow = new Vector<Object>();
	  newRow.addElement(name);
	  newRow.addElement(getMenuItemPath(menuName, menuItemName));
	  rows.addElement(newRow);
	  Vector<Object> newKey = new Vector<Object>();
	  newKey.addElement(Integer.valueOf(userTypeID));
	  newKey.addElement(menuName);
	  newKey.addElement(menuItemName);
	  keys.addElement(newKey);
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
      keys = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }

    // Add a new row into the model
    public void addRow (int rowId, String userTypeName) {
      // renumber any modification rows
      for(int i=0; i<modifiedRows.size(); i++) {
	// Indexes at or after the insert point move up by one. For example, [2, 5] with an insert at 3
	// becomes [2, 6], then 3 is added for the new row.
	int	row = (modifiedRows.elementAt(i)).intValue();
	if(row>=rowId)
	  modifiedRows.setElementAt(Integer.valueOf(row+1), i);
      }
      
      Vector<Object> newRow = new Vector<Object>();
      newRow.addElement(userTypeName);
      newRow.addElement(null);
      rows.insertElementAt(newRow, rowId);
      keys.insertElementAt(null, rowId);
      modifiedRows.addElement(Integer.valueOf(rowId));
      
      try { fireTableChanged(null); }
      catch (Exception e) {}
    }
	
    // Delete a row from the model and the database.
    public void deleteRow (int rowId)
      throws Exception {
      // The database delete comes first, so if it fails the model is left unchanged.
      if(keys.elementAt(rowId) != null) {
	try { Params.db_statement.executeUpdate(" delete from tblMenuAccess" + whereClause(keys.elementAt(rowId))); }
	catch (SQLException ex)
	  { throw new Exception(ex.getMessage() + " [" +
				ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
      }
			
      // remove row from the modified rows array
      modifiedRows.remove(Integer.valueOf(rowId));
			
      // renumber any modification rows
      for(int i=0; i<modifiedRows.size(); i++) {
	// Indexes after the removed row move down by one. For example, [2, 6] with row 3 deleted
	// becomes [2, 5].
	int	row = (modifiedRows.elementAt(i)).intValue();
	if(row>rowId)
	  modifiedRows.setElementAt(Integer.valueOf(row-1), i);
      }
			
      rows.removeElementAt(rowId);
      keys.removeElementAt(rowId);
			
      fireTableRowsDeleted(rowId, rowId);
    }

    // Attempt to save the model to the database.
    public void save ()
      throws Exception {
      // iterate over all the modified rows
      for(int row=0; row<modifiedRows.size(); row++) {
	// An exception stops the loop and leaves modifiedRows as it was, so the unsaved rows are tried
	// again on the next save.
	int rowId = (modifiedRows.elementAt(row)).intValue();

	// check a user type and a menu item have been chosen
	String userTypeName = (String)getValueAt(rowId, 0);
	if(userTypeName == null || userTypeName.equals(""))
	  throw new Exception("Select a user type");
	String[] menuItem = getMenuItem((String)getValueAt(rowId, 1));
	if(menuItem == null)
	  throw new Exception("Select a menu item");

	Vector<Object> newKey = new Vector<Object>();
	newKey.addElement(Integer.valueOf(getUserTypeID(userTypeName)));
	newKey.addElement(menuItem[0]);
	newKey.addElement(menuItem[1]);

	try {
	  // replace the row's old access with the new one
	  if(keys.elementAt(rowId) != null)
	    Params.db_statement.executeUpdate(" delete from tblMenuAccess" + whereClause(keys.elementAt(rowId)));

	  // Only whether a matching row exists is checked, so a single constant column is selected.
	  ResultSet resultSet = Params.db_statement.executeQuery(" select 0 from tblMenuAccess" + whereClause(newKey));
	  boolean	exists = resultSet.next();
	  resultSet.close();
	  if(exists)
	    throw new Exception("User type '" + userTypeName + "' already has access to " + getValueAt(rowId, 1));

	  Params.db_statement.executeUpdate(" insert into tblMenuAccess" +
					    "\t(UserTypeID," +
					    "\t MenuName," +
					    "\t MenuItemName)" +
					    " values (" + newKey.elementAt(0) + "," +
					    "'" + StringManager.SQLStringFormat(menuItem[0]) + "'," +
					    "'" + StringManager.SQLStringFormat(menuItem[1]) + "')");
	}
	catch (SQLException ex)
	  { throw new Exception(ex.getMessage() + " [" +
				ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
	// The key is updated only after the write succeeds, so a later edit of this row replaces the
	// stored row, not the one first loaded.
	keys.setElementAt(newKey, rowId);
      }
			
      // clear the modified rows array
      modifiedRows = new Vector<Integer>();
    }

    // Returns the where clause that selects the menu access row of a key
    private String whereClause (Vector<Object> key) {
      // The key must be [Integer ID, menu name, menu item name]; a null key cannot be used here.
      return " where  UserTypeID = " + key.elementAt(0) +
	"\t and MenuName = '" + StringManager.SQLStringFormat((String)key.elementAt(1)) + "'" +
	"\t and MenuItemName = '" + StringManager.SQLStringFormat((String)key.elementAt(2)) + "'";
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

    public Class getColumnClass(int column) {
      return(String.class);
    }

    public boolean  isCellEditable  (int row, int column) {
      return(true);
    }

    public Object getValueAt(int aRow, int aColumn) {
      Vector<Object> row = rows.elementAt(aRow);
      return(row.elementAt(aColumn));
    }

    /**
     * Any edit marks the row for saving, even if the value is unchanged.
     */
    public void  setValueAt(Object value, int row, int column) {
      // keep record of any modified rows
      if(modifiedRows.indexOf(Integer.valueOf(row)) < 0) 
	modifiedRows.addElement(Integer.valueOf(row));
                             
      // update the cell value
      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
			
      fireTableCellUpdated(row, column);
    }

    // Returns true if any rows have been modified.
    public boolean modified () {
      return !modifiedRows.isEmpty();
    }
  }
}
