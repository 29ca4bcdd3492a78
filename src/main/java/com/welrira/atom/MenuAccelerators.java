package com.welrira.atom;

import com.welrira.textfields.TextField;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Displays the menu items that can be given a shortcut key, with the shortcut each one has. The
 * shortcuts are saved in tblMenuAccelerator and set on the menu items when the menu bar is built.
 */
class MenuAccelerators extends JPanel {
  private MenuAcceleratorsModel	menuAcceleratorsModel = new MenuAcceleratorsModel();
  private JTable       menuAcceleratorsTable = new JTable (menuAcceleratorsModel);
  private JScrollPane  menuAcceleratorsTableScrollPane = new JScrollPane(menuAcceleratorsTable);

  MenuAccelerators	() {
		
    // set the menu accelerators table properties
    menuAcceleratorsTable.setPreferredScrollableViewportSize(new Dimension(500, 370));
    menuAcceleratorsTable.setShowHorizontalLines(false);
    // With reordering off, the view column indexes used by setColumnSizes and setColumnCells
    // always equal the model indexes.
    menuAcceleratorsTable.getTableHeader().setReorderingAllowed(false);
    setColumnSizes();
    setColumnCells();
		
    JLabel	helpLabel = new JLabel("Click a shortcut and press the keys for it; Delete removes it");
    helpLabel.setFont(helpLabel.getFont().deriveFont(java.awt.Font.PLAIN));
    JPanel	helpPanel = new JPanel();
    helpPanel.add(helpLabel);

    // layout the panel
    Box            workBox = Box.createVerticalBox();
    Box            detailBox = Box.createHorizontalBox();
		
    detailBox.add(menuAcceleratorsTableScrollPane);
		
    workBox.add(Box.createVerticalStrut(30));
    workBox.add(detailBox);
    workBox.add(Box.createVerticalStrut(5));
    workBox.add(helpPanel);
    add(workBox);
  }
  
  // sets the correct column sizes
  private void setColumnSizes () {
    // The widths are 350 + 150 = 500, which matches the 500 wide viewport.
    menuAcceleratorsTable.getColumnModel().getColumn(0).setPreferredWidth(350);
    menuAcceleratorsTable.getColumnModel().getColumn(1).setPreferredWidth(150);
  }
	
  // sets the correct column values
  private void setColumnCells () {
    // set the column headers
    TableCellRenderer	headerRenderer = menuAcceleratorsTable
      .getTableHeader().getDefaultRenderer();
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer)
	.setToolTipText("Menu Accelerators");
      ((DefaultTableCellRenderer)headerRenderer)
	.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    }
		
    // set the column contents
    MyDefaultCellRenderer	renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Menu item");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    menuAcceleratorsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

    renderer = new MyDefaultCellRenderer();
    renderer.setToolTipText("Shortcut key of the menu item");
    renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
    menuAcceleratorsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
    menuAcceleratorsTable.getColumnModel().getColumn(1).setCellEditor(new AcceleratorCellEditor());
  }

  // Returns the text shown for a shortcut key, e.g. Ctrl+Shift+K
  private static String getAcceleratorText (KeyStroke keyStroke) {
    // A row with no saved shortcut shows an empty cell.
    if(keyStroke == null)
      return "";
    String	modifiers = KeyEvent.getModifiersExText(keyStroke.getModifiers());
    // With no modifiers, only the key text is shown, for example F5, with no leading plus sign.
    return (modifiers.equals("") ? "" : modifiers + "+") + KeyEvent.getKeyText(keyStroke.getKeyCode());
  }
	
  
  //////////////////////////////////////////////////////////////////
  // Public methods
  //////////////////////////////////////////////////////////////////

  // Called prior to the panel being displayed
  public void  init () {
    find();
  }
	
  public void  find () {
    Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
    try {
      menuAcceleratorsModel.executeQuery();
    }
    catch (Exception e) {
      JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
    }
    setColumnSizes();
    setColumnCells();
		
    Params.frame.setCursor(Cursor.getDefaultCursor());
  }
	
  /**
   * Any edit still in progress is stopped first, so its value reaches setValueAt and is counted as
   * modified before the model is saved.
   */
  public void  save ()
    throws Exception {
    // stop any cell editing that is taking place
    if(menuAcceleratorsTable.isEditing())
      menuAcceleratorsTable.getCellEditor().stopCellEditing();
		
    menuAcceleratorsModel.save();

    // rebuild the menu bar with the new shortcuts
    Params.navigation.createMenuBar();
    // Shortcuts are set on the menu items only when the menu bar is built, so the bar is rebuilt
    // and swapped in for the changes to take effect.
    Params.frame.setJMenuBar(Params.navigation.getMenuBar());
    Params.frame.validate();
  }
	
  public boolean  modified () {
    return menuAcceleratorsModel.modified();
  }
  
  class MenuAcceleratorsModel extends AbstractTableModel {
    String[]	columnNames =  {"Menu Item", "Shortcut"};

    // each row holds the menu item path, its menu name, menu item name and shortcut key
    Vector<Vector<Object>>  rows = new Vector<Vector<Object>>();
    /**
     * Each row holds [menu item path, menu name, menu item name, KeyStroke or null]. modifiedRows
     * holds the model index of each changed row once.
     */
    Vector<Integer>	modifiedRows = new Vector<Integer>();
		
    // Load a row for each configurable menu item with the shortcut saved for it.
    public void executeQuery ()
      throws Exception {
      // Keys are "MenuName|MenuItemName", trimmed; for example, menu File and item Open give
      // "File|Open". Rows with a null Accelerator are skipped. If a pair appears twice, the later
      // row wins.
      Hashtable<String,String>	accelerators = new Hashtable<String,String>();
      String query = " select MenuName," +
	"\t MenuItemName," +
	"\t Accelerator" +
	" from   tblMenuAccelerator";
      try {
	ResultSet resultSet = Params.db_statement.executeQuery(query);
	while(resultSet.next()) {
	  String accelerator = resultSet.getString(3);
	  if(accelerator != null)
	    accelerators.put(resultSet.getString(1).trim() + "|" + resultSet.getString(2).trim(), accelerator.trim());
	}
	resultSet.close();
      }
      catch (SQLException ex)
	{ throw new Exception(ex.getMessage() + " [" +
			      ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }

      // The rows are replaced only after the query succeeds, so a database error leaves the
      // previous rows and unsaved changes in place.
      rows = new Vector<Vector<Object>>();
      modifiedRows = new Vector<Integer>();
      // There is one row for each configurable menu item, in that order. Saved shortcuts for items
      // not in the list are not shown.
      Vector<Object> menuItems = Params.navigation.configurableAcceleratorMenuItems;
      for(int i=0; i<menuItems.size(); i++) {
	Vector menuItem = (Vector)menuItems.elementAt(i);
	String accelerator = accelerators.get(menuItem.elementAt(1) + "|" + menuItem.elementAt(2));

	Vector<Object> newRow = new Vector<Object>();
	newRow.addElement(menuItem.elementAt(0));
	newRow.addElement(menuItem.elementAt(1));
	newRow.addElement(menuItem.elementAt(2));
	// The saved text is the KeyStroke's own string form, for example "ctrl shift pressed K", which
	// parses back here. Text that cannot be parsed gives null, so the item shows no shortcut.
	newRow.addElement(accelerator == null ? null : KeyStroke.getKeyStroke(accelerator));
	rows.addElement(newRow);
      }
			
      // A null event makes JTable rebuild its columns, which is why find sets the widths and
      // renderers again after this.
      try { fireTableChanged(null); }
      catch (Exception e) {}
    } // executeQuery

    // Attempt to save the model to the database.
    public void save ()
      throws Exception {
      // iterate over all the modified rows
      for(int row=0; row<modifiedRows.size(); row++) {
	// The old row is always deleted before the insert, so if a save fails partway and is run
	// again, rows already written are not duplicated.
	Vector<Object> dataRow = rows.elementAt((modifiedRows.elementAt(row)).intValue());
	String menuName = "'" + StringManager.SQLStringFormat((String)dataRow.elementAt(1)) + "'";
	String menuItemName = "'" + StringManager.SQLStringFormat((String)dataRow.elementAt(2)) + "'";
	KeyStroke keyStroke = (KeyStroke)dataRow.elementAt(3);

	try {
	  Params.db_statement.executeUpdate(" delete from tblMenuAccelerator" +
					    " where  MenuName = " + menuName +
					    "\t and MenuItemName = " + menuItemName);
	  // A null shortcut is saved as the deletion alone, which removes the item's shortcut.
	  if(keyStroke != null)
	    Params.db_statement.executeUpdate(" insert into tblMenuAccelerator" +
					      "\t(MenuName," +
					      "\t MenuItemName," +
					      "\t Accelerator)" +
					      " values (" + menuName + "," +
					      menuItemName + "," +
					      "'" + keyStroke.toString() + "')");
	}
	catch (SQLException ex)
	  { throw new Exception(ex.getMessage() + " [" +
				ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); }
      }
			
      // clear the modified rows array
      modifiedRows = new Vector<Integer>();
    }

    public KeyStroke getKeyStrokeAt (int row) {
      return (KeyStroke)rows.elementAt(row).elementAt(3);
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
      return(column == 1);
    }

    /**
     * Column 1 shows text built from the stored KeyStroke, not the KeyStroke itself.
     */
    public Object getValueAt(int aRow, int aColumn) {
      if(aColumn == 0)
	return(rows.elementAt(aRow).elementAt(0));
      return(getAcceleratorText(getKeyStrokeAt(aRow)));
    }

    // Sets the shortcut key of a row
    public void  setValueAt(Object value, int row, int column) {
      // keep record of any modified rows
      if(modifiedRows.indexOf(Integer.valueOf(row)) < 0) 
	modifiedRows.addElement(Integer.valueOf(row));
                             
      // The editor's value, a KeyStroke or null, is always stored at index 3. Only column 1 is
      // editable, so column is 1 here.
      rows.elementAt(row).setElementAt(value, 3);
			
      fireTableCellUpdated(row, column);
    }

    // Returns true if any rows have been modified.
    public boolean modified () {
      return !modifiedRows.isEmpty();
    }
  }

  /**
   * Edits a shortcut: the key pressed, with any of Ctrl, Shift and Alt, becomes the shortcut, and
   * Delete or Backspace on its own removes it. Tab, Enter and Escape on their own are left to the
   * table.
   */
  class AcceleratorCellEditor extends AbstractCellEditor implements TableCellEditor {
    private TextField	shortcut = new TextField();
    private KeyStroke	keyStroke;

    AcceleratorCellEditor () {
      // The field is not editable, so typed characters never enter it; the key listener sets its
      // text.
      shortcut.setEditable(false);
      shortcut.setFont(shortcut.getFont().deriveFont(11.0F));
      shortcut.addKeyListener(new KeyAdapter() {
	  public void keyPressed(KeyEvent ke) {
	    int keyCode = ke.getKeyCode();
	    int modifiers = ke.getModifiersEx();
	    // A modifier pressed on its own is ignored, so the shortcut waits for the main key while
	    // Ctrl, Shift or Alt is held.
	    if(keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT ||
	       keyCode == KeyEvent.VK_ALT_GRAPH || keyCode == KeyEvent.VK_META || keyCode == KeyEvent.VK_UNDEFINED)
	      return;
	    // These keys are not consumed, so the table can still move to the next cell, stop editing
	    // or cancel.
	    if(modifiers == 0 && (keyCode == KeyEvent.VK_TAB || keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_ESCAPE))
	      return;
	    // Only an unmodified Delete or Backspace clears the shortcut; with a modifier, such as
	    // Ctrl+Delete, it becomes the shortcut.
	    if(modifiers == 0 && (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE))
	      keyStroke = null;
	    else
	      keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
	    shortcut.setText(getAcceleratorText(keyStroke));
	    // The key is consumed so the table's own key bindings do not act on it as well.
	    ke.consume();
	  }
	});
    }

    public Object getCellEditorValue () {
      return keyStroke;
    }

    public Component getTableCellEditorComponent (JTable table, Object value, boolean isSelected, int row, int column) {
      // Editing starts from the stored KeyStroke, because the cell's value is only its display
      // text.
      keyStroke = menuAcceleratorsModel.getKeyStrokeAt(row);
      shortcut.setText(getAcceleratorText(keyStroke));
      return shortcut;
    }
  }
}
