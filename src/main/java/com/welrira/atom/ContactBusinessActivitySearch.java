/*
 * A Swing panel where the user builds a list of company business activities, each picked from a
 * dropdown, and turns that list into an SQL condition on tblContact.CompanyBusinessActivityID.
 * init() loads ID/name pairs from tblCompanyBusinessActivity into two parallel vectors, starting
 * with a blank entry whose ID is 0. The add and delete buttons change the rows of the inner table
 * model. getWhereClause() stops any open edit, then has the model map each row's name back to its
 * ID and join the tests with "or", or with "and" when Match all is ticked. If init() has not run,
 * the vectors are empty, so every row maps to ID 0.
 */
package com.welrira.atom;

import com.welrira.utils.DropdownCellEditor;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

//
// JPanel containing a ContactBusinessActivitySearch table of rows, with controls backed by a ContactBusinessActivitySearchModel class with columns
//		Company Business Activity
//

class ContactBusinessActivitySearch extends JPanel {
	
	private Object parent = null;
	/**
	 * Owner of the error dialogs shown by the delete button and by init().
	 */
	private JFrame parentFrame = null;
	
	// Attributes
	private ContactBusinessActivitySearchModel contactBusinessActivitySearchModel = new ContactBusinessActivitySearchModel();	
	/**
	 * Column 0 of this table gets its renderer, dropdown editor and width from setColumnSizes and
	 * setColumnCells.
	 */
	private JTable contactBusinessActivitySearchTable = new JTable(contactBusinessActivitySearchModel);
	private JScrollPane contactBusinessActivitySearchTableScrollPane = new JScrollPane(contactBusinessActivitySearchTable);
	
	/**
	 * Read by the model's getWhereClause to pick "and" over "or" between row tests; clear()
	 * unticks it.
	 */
	private JCheckBox matchAll = new JCheckBox(" Match all", false);
	
	// Business activity IDs and names
	private Vector<Integer> businessActivityIDs = new Vector<Integer>();
	/**
	 * Runs parallel to businessActivityIDs, so index i in both vectors describes the same
	 * activity; this vector is also handed to the dropdown editor as its list of choices.
	 */
	private Vector<String> businessActivityNames = new Vector<String>();
	
	//
	// Constructor
	//
	ContactBusinessActivitySearch(Object parent, JFrame parentFrame) {
		super();
		
		this.parent = parent;
		this.parentFrame = parentFrame;
		
		// Configures the table's columns before the scroll pane holding it is added to the panel.
		resultsTable(); 
		setLayout(new BorderLayout(0, 5));
		add(controlPanel(), BorderLayout.NORTH);
		add(contactBusinessActivitySearchTableScrollPane, BorderLayout.CENTER);
		setBorder(new EmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Builds the toolbar: 22x22 add and delete icon buttons, a spacer label, then the Match all
	 * box. Only delete is wrapped in a try, so its "No Row Selected" or model error appears as an
	 * error dialog.
	 */
	private JPanel controlPanel() {
		JButton add = new JButton(Images.addIcon);
		add.setToolTipText("Add record");
		add.setPreferredSize(new Dimension(22,22));
		add.setMaximumSize(new Dimension(22,22));
		add.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){add();}});	
		
		JButton delete = new JButton(Images.deleteIcon);
		delete.setToolTipText("Delete record");
		delete.setPreferredSize(new Dimension(22,22));
		delete.setMaximumSize(new Dimension(22,22));
		delete.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				try {delete();}
				catch(Exception ex){JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.OK_OPTION);}
			}});	
		
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,0));
		controlPanel.add(add);
		controlPanel.add(delete);
		controlPanel.add(new JLabel("    "));
		controlPanel.add(matchAll);
		return controlPanel;
	}
			
	private void resultsTable() {
		contactBusinessActivitySearchTable.setPreferredScrollableViewportSize(new Dimension(100, 75));		
		setColumnSizes();
		setColumnCells();
        contactBusinessActivitySearchTable.setShowHorizontalLines(false);
	}

	/**
	 * Only column 0 exists, so it alone gets a preferred width of 100.
	 */
	private void setColumnSizes() {
		TableColumn column = null;
		
		column = contactBusinessActivitySearchTable.getColumnModel().getColumn(0); 
		column.setPreferredWidth(100);
	}
	
	/**
	 * Puts a centred tooltip on the header and gives column 0 a left-aligned renderer plus a
	 * dropdown editor whose component font is derived at 11 points.
	 */
	private void setColumnCells() {
       	// Set up header renderer
		TableCellRenderer headerRenderer = contactBusinessActivitySearchTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Contact Business Activities");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
		}
		
		//  Set up renderer and editor for the business activity column.
		MyDefaultCellRenderer 	renderer = new MyDefaultCellRenderer();
		renderer = new MyDefaultCellRenderer();
		renderer.setToolTipText("Contact business activity");
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
		contactBusinessActivitySearchTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
		DropdownCellEditor dropdownCellEditor = new DropdownCellEditor(businessActivityNames);
		dropdownCellEditor.getComponent().setFont(dropdownCellEditor.getComponent().getFont().deriveFont(11f));
		contactBusinessActivitySearchTable.getColumnModel().getColumn(0).setCellEditor(dropdownCellEditor);
	}

	/**
	 * Moves the viewport so the row's top-left corner sits at the top of the visible area, then
	 * repaints the shared main frame.
	 */
	private void scrollRowToVisible(int row){
		JViewport viewport = contactBusinessActivitySearchTableScrollPane.getViewport();
		Rectangle rect = contactBusinessActivitySearchTable.getCellRect(row, 0, true);
		viewport.setViewPosition(rect.getLocation());
		Params.frame.repaint();
	}

	/**
	 * Deferred with invokeLater so selection, editing and focus are applied after the current
	 * event, such as the add click, has finished; the editor is cast to DropdownCellEditor so its
	 * own component receives focus.
	 */
	private void editCell(final int row, final int column) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				contactBusinessActivitySearchTable.clearSelection();
				contactBusinessActivitySearchTable.addRowSelectionInterval(row, row);
				contactBusinessActivitySearchTable.editCellAt(row, column);
				contactBusinessActivitySearchTable.requestFocus();
				((DropdownCellEditor)contactBusinessActivitySearchTable.getCellEditor(row, column)).getComponent().requestFocus();
			}
		});
	}

	private String getBusinessActivityName(Integer businessActivityID) {
		String businessActivityName = null;
		// An ID not in the list gives index -1, and elementAt(-1) throws
		// ArrayIndexOutOfBoundsException.
		int i = businessActivityIDs.indexOf(businessActivityID);
		businessActivityName = businessActivityNames.elementAt(i);
		return businessActivityName;		
	}	

	// Unknown names map to the blank entry's ID 0
	private int getBusinessActivityID(String businessActivityName) {
		Integer businessActivityID = 0;
		// A row never edited holds null; indexOf(null) matches only a name the database returned
		// as null, otherwise it gives -1 and the ID stays 0.
		int i = businessActivityNames.indexOf(businessActivityName);
		if(0<=i){
			businessActivityID = businessActivityIDs.elementAt(i);
		}
		return businessActivityID;		
	}	

	/**
	 * Rebuilds both vectors in the same order, blank entry first, then rows sorted by name; names
	 * are trimmed, and null names are kept as null.
	 */
	private void getBusinessActivities() throws Exception { 
		// Clear vectors
		businessActivityIDs.removeAllElements();
		businessActivityNames.removeAllElements();
		
		businessActivityIDs.addElement(new Integer(0));
		businessActivityNames.addElement("");

		String query;
		query = " select ID,\t Name from\t tblCompanyBusinessActivity order by Name";
				
        try{
			ResultSet resultSet = Params.db_statement.executeQuery(query);
			while(resultSet.next()){			
				int businessActivityID = resultSet.getInt(1);
				String businessActivityName = resultSet.getString(2);
				if(businessActivityName != null)businessActivityName = businessActivityName.trim();				
				businessActivityIDs.addElement(new Integer(businessActivityID));
				businessActivityNames.addElement(businessActivityName);			
			}
			resultSet.close();
		}
		catch (SQLException ex){
			// Folds the SQL state and vendor error code into the message of a plain Exception,
			// which init() shows in a dialog.
			throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode() );
 		}	
	}

	// Interface ========================================
	// These functions provide a public API into the ContactBusinessActivitySearch class
	
	// --- init() ---
	public void init(){
			// Any load failure is shown in a dialog rather than thrown, so the panel stays usable
			// with whatever entries were added before the error.
			try{getBusinessActivities();}
			catch(Exception ex){
				JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.OK_OPTION);
			}
		}
	 
	// --- clear() ---
	public void clear(){
		// Resets the search: unticks Match all and drops every row.
		matchAll.setSelected(false);
		contactBusinessActivitySearchModel.clear();
		// The model's fireTableChanged(null) makes JTable rebuild its columns from the model,
		// which discards the width, renderer and editor, so they are set again.
		setColumnSizes();
		setColumnCells();
	}
		
	// --- add() ---
	public void add(){
		// Stopping the edit first commits the dropdown's value to its row before rows shift.
		if(contactBusinessActivitySearchTable.isEditing())
			((DropdownCellEditor)contactBusinessActivitySearchTable.getCellEditor()).stopCellEditing();	
		
		// The new row goes just after the first selected row, or at the top when nothing is
		// selected; for example, with row 2 selected it is inserted at 3.
		int rowId = 0;
		if(0< contactBusinessActivitySearchTable.getSelectedRowCount()){
			rowId = contactBusinessActivitySearchTable.getSelectedRow();
			rowId++;
		}
		contactBusinessActivitySearchModel.addRow(rowId);		
		setColumnSizes();
		setColumnCells();
		// The model change has already cleared the selection, so only the new row ends up selected
		// before it is scrolled into view and edited.
		contactBusinessActivitySearchTable.addRowSelectionInterval(rowId,rowId);
		scrollRowToVisible(rowId);
		editCell(rowId, 0);
	}
		
	// --- delete() ---
	public void delete()
		throws Exception
	{
		if(contactBusinessActivitySearchTable.isEditing())
			((DropdownCellEditor)contactBusinessActivitySearchTable.getCellEditor()).stopCellEditing();	
		
		int rowId = 0;
		if(0< contactBusinessActivitySearchTable.getSelectedRowCount()){
			rowId = contactBusinessActivitySearchTable.getSelectedRow();
			
			// The selected indices are captured once and walked from highest to lowest, so each
			// removal leaves the lower indices still to be removed unchanged.
			int[] selectRows = contactBusinessActivitySearchTable.getSelectedRows();
			for(int i= contactBusinessActivitySearchTable.getSelectedRowCount()-1; 0<=i; i--){
				rowId = selectRows[i];
				
				// try and delete row from the model
				try{contactBusinessActivitySearchModel.deleteRow(rowId);}
				catch(Exception e){
					throw e;
				}
				
				// if rows left	
				if(0<contactBusinessActivitySearchModel.getRowCount()){
					// After each removal, the row above the deleted one is selected, or row 0. For
					// example, with rows 1 and 3 selected out of 5, deleting 3 selects 2, then
					// deleting 1 selects 0.
					contactBusinessActivitySearchTable.clearSelection();
					
					// select the row before the deleted one, or the first row
					if(rowId==0){contactBusinessActivitySearchTable.addRowSelectionInterval(0, 0);}
					else{contactBusinessActivitySearchTable.addRowSelectionInterval(rowId-1, rowId-1);	}
				}
			}
		}
		else{
			// Reaches the user as the delete button's error dialog.
			throw new Exception("No Row Selected");
		}
	}
	
	// --- getWhereClause() ---
	public String getWhereClause(String whereClause){
		// Commits any open edit so the condition uses the value just chosen.
		if(contactBusinessActivitySearchTable.isEditing())
			((DropdownCellEditor)contactBusinessActivitySearchTable.getCellEditor()).stopCellEditing();	
		
		return contactBusinessActivitySearchModel.getWhereClause(whereClause);
	}
	
	// CLASS ---------------------------------------------------------------------------------------
	//
	// This class represents a ContactBusinessActivitySearch model.
	// Instances contain two data variables:
	//
	// columnNames ---- String[] array of column names.
	// rows ----------- Vector of rows. 
	//						rows contains vectors of Objects, each representing a row of data
	//
	class ContactBusinessActivitySearchModel extends AbstractTableModel{
		
		// Attributes
		String[] columnNames = {
			"Company Business Activity"};
		/**
		 * Each row is a one-element vector holding the chosen activity name, or null until one is
		 * picked.
		 */
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
	
		public ContactBusinessActivitySearchModel(){super();}
			
		//
		// Update methods
		//
		public void clear(){ 
			// Replaces the vector and announces a full change, which also clears the table's
			// selection.
			rows = new Vector<Vector<Object>>();
			try{fireTableChanged(null);}
			catch(Exception tce){}
		}
		
		public void addRow(int rowId){
			Vector<Object> newRow = new Vector<Object>();
			// The single cell starts as null, so an unedited row usually maps to ID 0 in the where
			// clause.
			newRow.addElement(null);	
			rows.insertElementAt(newRow, rowId);
			try{fireTableChanged(null);}
			catch(Exception tce){}
		}
			
		public void deleteRow(int rowId) throws Exception{
			// A bad index throws here and propagates out through delete().
			rows.removeElementAt(rowId);
			fireTableRowsDeleted(rowId, rowId);
		}
			
		//
		// Access methods FOR TABLEMODEL
		//
		public int getColumnCount() {return columnNames.length;}
		public int getRowCount(){return rows.size();}
		
		@Override
		public String getColumnName(int column) {
			if(columnNames[column] != null){return columnNames[column];}
			else{return "";}
		}
		
		@Override
		public Class getColumnClass(int column) {
			if(column==0){return String.class;} 
			else{return Object.class;}
		}
		
		@Override
		public boolean isCellEditable(int row, int column){
			// Every cell is editable, so the dropdown editor opens on any row.
			return true;
		}
		
		//
		// Access methods
		//
		public Object getValueAt(int aRow, int aColumn) {
			Vector<Object> row = rows.elementAt(aRow); 
			return row.elementAt(aColumn);
		}
		
		@Override
		public void setValueAt(Object value, int row, int column) {
			Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
			// Fires a single-cell update, unlike clear and addRow, so the column setup survives an
			// edit.
			fireTableCellUpdated(row, column);
		}

		/**
		 * For rows naming activities with IDs 4 and 7, Match all off and a null whereClause, the
		 * result is " where\t ( tblContact.CompanyBusinessActivityID = 4 or
		 * tblContact.CompanyBusinessActivityID = 7)". A non-null whereClause gets the group
		 * appended after " and ". With no rows, the input is returned unchanged.
		 */
		public String getWhereClause(String whereClause){
			String businessActivityQuery = null;
			for(int rowId=0; rowId<rows.size(); rowId++){
				// Blank, null or unknown names become ID 0 and are still added as a test.
				int businessActivityID = getBusinessActivityID((String)getValueAt(rowId, 0));
				if(null==businessActivityQuery){
					businessActivityQuery = " tblContact.CompanyBusinessActivityID = " + businessActivityID;
				}
				else if(matchAll.isSelected()){
					businessActivityQuery += " and tblContact.CompanyBusinessActivityID = " + businessActivityID;
				}
				else{
					businessActivityQuery += " or tblContact.CompanyBusinessActivityID = " + businessActivityID;
				}
			}
			
			if(null!=businessActivityQuery){
				if(whereClause==null){
					whereClause = " where\t (" + businessActivityQuery + ")";
				}
				else{
					whereClause += " and    (" + businessActivityQuery + ")";
				}
			}
			return whereClause;
		}	
	}// End ContactBusinessActivitySearchModel class	
}// End ContactBusinessActivitySearch class
