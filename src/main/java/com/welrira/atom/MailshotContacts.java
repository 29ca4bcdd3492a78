/*
 * Shows a panel that lists mailshot contacts with a check box each, so the user can choose which
 * contacts are included. The byte mode sets the layout: 1 gives five-line rows and address titles,
 * 0 gives three-line rows and email titles. find loads rows, all ticked, from vectors of contact
 * ID, address and email address; getContacts returns the ticked rows in the same three-element
 * form. A single click on the check column's header ticks or unticks every row and swaps the
 * header image.
 */
package com.welrira.atom;

import com.welrira.utils.CheckBoxRenderer;
import com.welrira.utils.ImageTableHeaderRenderer;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class MailshotContacts extends JPanel {
	
	/**
	 * Only the values 1 and 0 change anything; any other value keeps the default row height and
	 * sets no cell tooltip.
	 */
	private byte mode;
	
	private MailshotContactsModel mailshotContactsModel;
	
	private JTable mailshotContactsTable;
	
	private JScrollPane mailshotContactsTablePane;
	
	private boolean constructed = false;
	
	private Font labelFont = new Font(Params.defaultFontFace, Font.PLAIN, Params.defaultLabelDetailFontSize);
	
	/**
	 * True when the last bulk action ticked every row; ticking a single row does not change it.
	 * The next header click flips it.
	 */
	private boolean selectAll = true;
	
	/**
	 * mode is assigned first because the model constructor reads it. The model must exist before
	 * the table, and the table before resultsTable configures its columns.
	 */
	MailshotContacts(byte mode) {
		this.mode = mode;
		
		mailshotContactsModel = new MailshotContactsModel();
		mailshotContactsTable = new JTable(mailshotContactsModel);
		mailshotContactsTablePane = new JScrollPane(mailshotContactsTable);
		
		// Create the results table
		resultsTable();
		
		setLayout(new BorderLayout(0,0));
		add(mailshotContactsTablePane, BorderLayout.CENTER);	
		
		constructed = true;
	}
	
	private void resultsTable() {	
		// Set the font of the table data and columns
		mailshotContactsTable.setFont(labelFont);
		// Set table size
		mailshotContactsTable.setPreferredScrollableViewportSize(new Dimension(250, 400));

		// Set the column widths and cell alignment
		setColumnSizes();
			
		// Set the column cell renderers and editors
		setColumnCells();
		
		// Mode 1 is postal addresses, mode 0 is email addresses
		if (mode == 1) mailshotContactsTable.setRowHeight(mailshotContactsTable.getRowHeight() * 5);
		if (mode == 0) mailshotContactsTable.setRowHeight(mailshotContactsTable.getRowHeight() * 3);
		
		// Add mouse listerner to the table header to the select all all contacts
		final JTableHeader th = mailshotContactsTable.getTableHeader();
		th.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = mailshotContactsTable.getColumnModel();
				// Converts the click's x position to a view column and then to a model column, so
				// the check column is still found if the columns have been dragged into a
				// different order.
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				int column = mailshotContactsTable.convertColumnIndexToModel(viewColumn);
				
				// A single click on the check column flips selectAll and writes the new value into
				// every row's check cell; each write fires its own cell update.
				if(e.getClickCount() == 1 && column == 0) {	
					selectAll = !selectAll;
					for (int row = 0; row < mailshotContactsModel.getRowCount(); row++) {
						mailshotContactsModel.setValueAt(new Boolean(selectAll), row, 0);
					}
					// The header shows what the next click will do: the unchecked icon with
					// "De-select all" while every row is ticked.
					if (selectAll) {
						// The cast depends on setColumnCells having installed an
						// ImageTableHeaderRenderer on column 0.
						ImageTableHeaderRenderer col0Renderer = (ImageTableHeaderRenderer) mailshotContactsTable.getColumnModel().getColumn(0).getHeaderRenderer();
						col0Renderer.setImage(Images.uncheckedIcon);
						col0Renderer.setToolTipText("De-select all");
					}
					else {
						ImageTableHeaderRenderer col0Renderer = (ImageTableHeaderRenderer) mailshotContactsTable.getColumnModel().getColumn(0).getHeaderRenderer();
						col0Renderer.setImage(Images.checkedIcon);
						col0Renderer.setToolTipText ("Select all");
					}
				}
			}
		});
	}
	
	/**
	 * Gives the check column 30 pixels and the text column 220, and fixes the header height at 20.
	 * find calls this again because a full table change rebuilds the columns.
	 */
	private void setColumnSizes() {	
		TableColumn column = null;		
		// Selected
		column = mailshotContactsTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(30);
		// Address
		column = mailshotContactsTable.getColumnModel().getColumn(1);
		column.setPreferredWidth(220);					
		
		JTableHeader header = mailshotContactsTable.getTableHeader();
		header.setPreferredSize(new Dimension(header.getWidth(), 20));
	}
	
	/**
	 * Creates new header renderers from the current selectAll value, so the header image stays in
	 * step after the columns have been rebuilt.
	 */
	private void setColumnCells() {			
		// Selected
		if (selectAll) {
			ImageTableHeaderRenderer col0Renderer = new ImageTableHeaderRenderer(Images.uncheckedIcon);
			col0Renderer.setToolTipText("De-select all");
			mailshotContactsTable.getColumnModel().getColumn(0).setHeaderRenderer(col0Renderer);	
		}
		else {
			ImageTableHeaderRenderer col0Renderer = new ImageTableHeaderRenderer(Images.checkedIcon);
			col0Renderer.setToolTipText ("Select all");
			mailshotContactsTable.getColumnModel().getColumn(0).setHeaderRenderer(col0Renderer);
		}
		
		// Set up the tool tip for the table header cells.		
		TableCellRenderer headerRenderer = mailshotContactsTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Contacts");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}
		
		// Only a renderer is set for column 0; ticking uses the editor the JTable picks for the
		// Boolean class.
		CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
		checkBoxRenderer.setToolTipText("Include contact");
		mailshotContactsTable.getColumnModel().getColumn(0).setCellRenderer(checkBoxRenderer);
		
		MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false, false);
		if (mode == 1) multiLineRenderer.setToolTipText("Contact address");
		if (mode == 0) multiLineRenderer.setToolTipText("Contact email address");
		mailshotContactsTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
		
		MultiLineCellEditor multiLineEditor = new MultiLineCellEditor(Params.frame, "Address Details", false, false);
		multiLineEditor.setFont(labelFont);
		mailshotContactsTable.getColumnModel().getColumn(1).setCellEditor(multiLineEditor);
	}
	
	/**
	 * Appends to any rows already in the model; it does not clear them first.
	 */
	public void find(Vector<Vector<Object>> contactDetails) {
		// Populate the contacts table
		mailshotContactsModel.find(contactDetails);
		
		// Set the column widths and cell alignment
		setColumnSizes();
		
		// Set the column cell renderers and editors
		setColumnCells();
	}	
	
	/**
	 * Walks every row and keeps those whose check cell is true, returning each as contact ID,
	 * address text from the table and email address from the keys. An address edited in the table
	 * is returned in its edited form.
	 */
	public Vector<Vector<Object>> getContacts() {
		
		Vector<Vector<Object>> contacts = new Vector<Vector<Object>>();
		
		for (int row = 0; row < mailshotContactsModel.getRowCount(); row++) {
			
			boolean selected = (Boolean) mailshotContactsModel.getValueAt(row, 0);
			Long contactID = (Long) mailshotContactsModel.getKeyValueAt(row, 0); 
			String address = (String) mailshotContactsModel.getValueAt(row, 1);
			String emailAddress = (String) mailshotContactsModel.getKeyValueAt(row, 1);
			
			if (selected) {
				Vector<Object> contact = new Vector<Object>();
				contact.add(contactID);
				contact.add(address);
				contact.add(emailAddress);
				contacts.addElement(contact);
			}
		}
		return contacts;
	}
	
	/**
	 * rows holds what the table shows, a tick and the address text; keys holds the contact ID and
	 * email address at the same index. deleteRow removes the same index from both vectors to keep
	 * them aligned.
	 */
	class MailshotContactsModel extends AbstractTableModel {
		
		/**
		 * Each model gets its own array, so the title set by mode in the constructor affects only
		 * this instance.
		 */
		public String[] columnNames = new String[] { " ", "Address" };
		
		private Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		
		// Keys hold the contact ID and email address of each row
		private Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
		
		public MailshotContactsModel() { 
			
			if (mode == 1) columnNames[1] = "Address";			
			if (mode == 0) columnNames[1] = "Email Address";
		}
		
		/**
		 * Each contact detail must be a vector whose elements 0, 1 and 2 are a Long ID, an address
		 * String and an email String. Any other type fails the casts with a ClassCastException.
		 * Every new row starts ticked.
		 */
		public void find(Vector<Vector<Object>> contactDetails) {
			
			for (int i = 0; i < contactDetails.size(); i++) {
				
				Vector<Object> contactDetail = contactDetails.elementAt(i);
				
				Long contactID = (Long) contactDetail.elementAt(0);
				String address = (String) contactDetail.elementAt(1);
				String emailAddress = (String) contactDetail.elementAt(2);
				
				Vector<Object> newRow = new Vector<Object>();
				newRow.addElement(new Boolean(true));
				newRow.addElement(address);		
				rows.addElement(newRow);

				Vector<Object> newKey = new Vector<Object>();
				newKey.addElement(contactID);
				newKey.addElement(emailAddress);
				keys.addElement(newKey);
			}
			
			try {
				fireTableChanged(null);
			}
			catch (Exception tce) {}
		}
		
		public void clear() {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Vector<Object>>();
			try {
				fireTableChanged(null);
			}
			catch (Exception tce) {}
		}
		
		// Delete a contact from the table model
		public void deleteRow(int rowId) throws Exception {
			// Removes the same index from both vectors, then notifies the table that only that row
			// has gone.
			rows.removeElementAt(rowId);
			keys.removeElementAt(rowId);
			fireTableRowsDeleted(rowId, rowId);
		}
		
		public int getColumnCount() {
			return columnNames.length;
		}
		
		public int getRowCount() {
			return rows.size();
		}
		
		public String getColumnName(int column) {
			if (columnNames[column] != null) return columnNames[column]; else return "";
		}
		
		/**
		 * Returning Boolean for column 0 makes the JTable use its check box editor, so a click on
		 * that column ticks or unticks the contact.
		 */
		public Class getColumnClass(int column) {
			if (column == 0) return Boolean.class; 
			else if (column == 1) return String.class; 
			else return Object.class;
		}
		
		public boolean isCellEditable(int row, int column) {
			return true;
		}
		
		/**
		 * Column 0 of a key is the contact ID and column 1 is the email address.
		 */
		public Object getKeyValueAt(int aRow, int aColumn) {
			Vector<Object> key = keys.elementAt(aRow);
			return key.elementAt(aColumn);
		}
		
		public Object getValueAt(int aRow, int aColumn) {
			Vector<Object> row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}
		
		public void setValueAt(Object value, int row, int column) {
			Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
			
			fireTableCellUpdated(row, column);
		}
	}
}
