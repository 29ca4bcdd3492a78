/*
 * Shows a non-modal dialog that looks up the addresses for a postcode and passes the chosen one
 * back to the object that opened it. The constructor builds and shows the dialog; its
 * window-opened event then calls find, which fills the table model. The model reads an access
 * token from the parameters table, requests the postcode from the lookup URL, parses the XML
 * reply, and makes one Address per delivery point. Accepting a row with Ok or a double click
 * stores that row's Address and hands it by reflection to the parent's public showAddress(Address)
 * method, then disposes the dialog.
 */
package com.welrira.atom;

import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MultiLineCellEditor;
import com.welrira.utils.MultiLineCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class LookupAddress {
	/**
	 * Can be any object, but it must have a public showAddress(Address) method, because
	 * showAddress below finds that method at run time to deliver the chosen address.
	 */
	private Object parent;
	private JFrame parentFrame;
	/**
	 * The postcode as the user typed it. Spaces are removed only when the request URL is built;
	 * error messages show the text unchanged.
	 */
	private String postcodeSearch;	
	private EscapeDialog dialog;
	private LookupAddressModel lookupAddressModel  = new LookupAddressModel();
	private JTable lookupAddressTable = new JTable(lookupAddressModel);;
	private JButton okay;
	private Address address;
	/**
	 * The last row that was selected. It keeps its old value when the selection becomes empty, so
	 * Ok and a double click still accept the row the user chose last.
	 */
	private int selectedRow = 0;
	private int previousSelectedRow = 0;	
	
	/**
	 * Returns only after the dialog has been built and shown; the search itself runs later, from
	 * the window-opened event.
	 */
	LookupAddress(Object parent, JFrame parentFrame, String postcodeSearch) {
		this.parent = parent;
		this.parentFrame = parentFrame;
		this.postcodeSearch = postcodeSearch;
		
		createDialog();
	}
	
	private void createDialog() {
		// The false argument makes the dialog non-modal, so setVisible returns at once and the
		// parent frame stays usable.
		dialog = new EscapeDialog(parentFrame, "Addresses", false);
		
		WindowAdapter wl = new WindowAdapter() {
			// Run the address search once the dialog has opened
			public void windowOpened(WindowEvent e) {
				find();
			}
		};
		dialog.addWindowListener(wl);
		
		// Create the table for displaying addresses
		JScrollPane resultsPane = resultsTable();
		
		okay = new JButton("Ok");
		okay.setMnemonic('O');
		// Stays disabled until find has loaded at least one row.
		okay.setEnabled(false);
		okay.setToolTipText("Accept the currently selected address");
		okay.setPreferredSize(new Dimension(65, 25));
		
		okay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With an empty model, getKeyValueAt would throw, so in that case the dialog just
				// closes without passing anything back.
				if (lookupAddressModel.getRowCount() > 0) {
					address = lookupAddressModel.getKeyValueAt(selectedRow);
					showAddress();
				}
				// Close the dialog
				dialog.dispose();
			}
		});
		
		// Create the panel for the ok button
		JPanel okayPanel = new JPanel();
		okayPanel.setLayout(new BorderLayout());
		okayPanel.add(okay, BorderLayout.NORTH);
		okayPanel.setBorder(new EmptyBorder(0, 10, 10, 0));
		
		// Set up the working panel
		JPanel workPanel = new JPanel();
		workPanel.setLayout(new BorderLayout());
		workPanel.add(resultsPane, BorderLayout.CENTER);
		workPanel.add(okayPanel, BorderLayout.EAST);
		workPanel.setBorder(new EmptyBorder(10,10,10,10));
		
		// Set up the dialog pane the address details pannel
		dialog.getContentPane().add(workPanel, BorderLayout.CENTER);
		dialog.pack();
		
		// Position the dialog in the centre of its parent
		Point point = parentFrame.getLocation();
		int frameHeight = parentFrame.getHeight();
		int frameWidth = parentFrame.getWidth();
		int dialogHeight = dialog.getHeight();
		int dialogWidth = dialog.getWidth();
		// Worked example: an 800x600 frame and a 420x400 dialog give offsets of 190 and 100 from
		// the frame's top-left corner. A dialog larger than the frame gets negative offsets and
		// extends above or to the left of it.
		int translateX = (frameWidth/2) - (dialogWidth/2);
		int translateY = (frameHeight/2) - (dialogHeight/2);
		point.translate(translateX, translateY);
		dialog.setLocation(point);
		
		// Show the dialog
		dialog.setVisible(true);
	}

	/**
	 * Sets up the shared table before it has any data: a fixed viewport, the column width and
	 * renderers, double-height rows for two-line cells, a listener that tracks the selection, and
	 * a listener that accepts a row on double click.
	 */
	private JScrollPane resultsTable() {
		
		JScrollPane scrollpane = new JScrollPane(lookupAddressTable);
		//set the table size
		lookupAddressTable.setPreferredScrollableViewportSize(new Dimension(400, 350));
		
		// Set the column widths and cell alignment
		setColumnSizes();
		
		// Set the column cell renderers and editors
		setColumnCells();
		
		// Turn off horizontal lines between rows
		lookupAddressTable.setShowHorizontalLines(false);
		
		// Increase the row height for multi line data
		lookupAddressTable.setRowHeight(lookupAddressTable.getRowHeight() * 2);
		
		// Set listener for when the selection changes
		lookupAddressTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// When the selection becomes empty, getMinSelectionIndex returns -1; in that
					// case selectedRow keeps its old value. previousSelectedRow records the row
					// that was selected before this change.
					if (selectedRow < 0) previousSelectedRow = 0;
					else previousSelectedRow = selectedRow;
					int row = ((ListSelectionModel)e.getSource()).getMinSelectionIndex();
					if (row >= 0) selectedRow = row;
				}
			}
		);
		
		// Add a mouse listerner for the table
		lookupAddressTable.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Each click's press has already updated the selection through the listener above,
				// so selectedRow names the row that was double-clicked.
				if (e.getClickCount() == 2) {
					// Accept the selected address
					address = lookupAddressModel.getKeyValueAt(selectedRow);
					showAddress();
					dialog.dispose();
				}
			}
		});
		
		return scrollpane;
	}
	
	/**
	 * fireTableChanged(null) makes the JTable recreate its columns from the model, which drops the
	 * width, renderer and editor. For that reason find and clear call this method and
	 * setColumnCells again after every model change.
	 */
	private void setColumnSizes() {
		
		TableColumn column = null;
		// Address
		column = lookupAddressTable.getColumnModel().getColumn(0);
		column.setPreferredWidth(400);
	}
	
	/**
	 * The model reports every cell as editable, so the multi-line editor can sit over the address
	 * cell. The editor therefore carries the same double-click accept handler as the table, so
	 * accepting still works while it is active.
	 */
	private void setColumnCells() {
		// Set up the tool tip for the table header cells.
		TableCellRenderer headerRenderer = lookupAddressTable.getTableHeader().getDefaultRenderer();
		if (headerRenderer instanceof DefaultTableCellRenderer) {
			((DefaultTableCellRenderer)headerRenderer).setToolTipText("Addresses");
			((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
		}
		
		MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer();
		MultiLineCellEditor multiLineEditor = null;
		
		multiLineRenderer = new MultiLineCellRenderer(false, false);	
		multiLineRenderer.setToolTipText("Address");
		lookupAddressTable.getColumnModel().getColumn(0).setCellRenderer(multiLineRenderer);
		
		multiLineEditor = new MultiLineCellEditor(null, "Address", false, false);				
		multiLineEditor.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// Accept the selected address
					address = lookupAddressModel.getKeyValueAt(selectedRow);
					showAddress();
					dialog.dispose();
				}
			}
		});
		lookupAddressTable.getColumnModel().getColumn(0).setCellEditor(multiLineEditor);
	}
	

	/**
	 * Finds a public method named showAddress that takes exactly one Address, on the parent's
	 * run-time class, and calls it with the chosen address. A reflection failure, or an exception
	 * thrown inside that method, is printed and otherwise ignored, so the caller still disposes
	 * the dialog.
	 */
	private void showAddress() {
		try {
			Class[] parameterTypes = new Class[1];
			parameterTypes[0] = Address.class;
			Object[] arguments = new Object[1];
			arguments[0] = this.address;	
			Method showAddressMethod = parent.getClass().getMethod("showAddress", parameterTypes);
			showAddressMethod.invoke(parent, arguments);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Empties the model, which rebuilds the table's columns, so the width and renderers are
	 * applied again. Ok is disabled because there is no row left to accept.
	 */
	public void clear() {
		okay.setEnabled(false);
		lookupAddressModel.clear();
		setColumnSizes();
		setColumnCells();		
	}
	
	/**
	 * Called from windowOpened on the event thread, so the lookup blocks the dialog while the wait
	 * cursor shows. Any failure is shown in a message box, and the method then carries on with
	 * whatever rows the model holds.
	 */
	public void find() {
		
		parentFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		lookupAddressTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
		try {
			// Appends to the rows the model already holds.
			lookupAddressModel.executeQuery();				
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		
		// Set the column widths and cell alignment
		setColumnSizes();
		
		// Set the column cell renderers and editors
		setColumnCells();	
		
		// Set focus to table and set row selected
		if (lookupAddressModel.getRowCount() < 1) {
			lookupAddressModel.clear();
			lookupAddressModel.clear();

			// Reset the column widths and cell alignment
			setColumnSizes();
			setColumnCells();
			
			okay.setEnabled(false);
			// A search with no match is reported on the shared status line rather than in a
			// message box.
			Params.navigation.setStatus("No matching entries found");
		}
		else {
			// Selecting row 0 fires the selection listener, which sets selectedRow to 0, so Ok
			// accepts the first address unless the user picks another.
			lookupAddressTable.addRowSelectionInterval(0, 0);
			lookupAddressTable.requestFocus();
			okay.setEnabled(true);
		}
		
		// The cursors are restored on every path, because any exception from executeQuery is
		// caught above.
		parentFrame.setCursor(Cursor.getDefaultCursor());
		dialog.setCursor(Cursor.getDefaultCursor());
		lookupAddressTable.getTableHeader().setCursor(Cursor.getDefaultCursor());	
		
		// Repacks the dialog because the rows and column setup have changed.
		dialog.pack();
	}
	
	/**
	 * Disposes the dialog without passing any address to the parent.
	 */
	public void close() {
		// Close the dialog
		if (dialog != null) dialog.dispose();
	}
	
	/**
	 * rows holds one single-cell display row per address, and keys holds the matching Address at
	 * the same index. The two vectors must stay the same length, because the table's row index is
	 * used directly to read keys.
	 */
	class LookupAddressModel extends AbstractTableModel {
		
		String[] columnNames = new String[] { "Address"  };
		
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		
		Vector<Address> keys = new Vector<Address>();
		
		public LookupAddressModel() { 
			
		}
		
		/**
		 * Fetches all addresses first, then for each one appends a row with its formatted text and
		 * the Address itself, and fires a full table change. If getAddresses throws, the exception
		 * propagates before any row is added.
		 */
		public void executeQuery() throws Exception {
			
			// Get the addresses for the postcode and create a row for each one in the model
			Vector<Address> addresses = getAddresses();
			for (int i = 0; i < addresses.size(); i++) {
				
				Address address = addresses.elementAt(i);
				
				String addr = Params.formatAddress(address.getLine1(), address.getLine2(), address.getLine3(), address.getTown(), address.getCounty(), 
						address.getPostcode(), address.getCountry()); 
				
				Vector<Object> newRow = new Vector<Object>();
				newRow.addElement(addr);
				
				rows.addElement(newRow);
				keys.addElement(address);
			}

			try {
				fireTableChanged(null);
			}
			catch (Exception tce) {}
		}
		
		// Perform address search
		private Vector<Address> getAddresses() throws Exception {
			
			// Works in three stages: read the access token from row ID 1 of tblParameters, fetch
			// the reply text from the lookup URL, and parse that text as XML. A missing row, or a
			// token that is null or blank, stops the search with an exception before any request
			// is made.
			Vector<Address> addresses = new Vector<Address>();
			
			// Get the Postcode access token
			String accessToken = "";
			String query = " select PostcodeAccessToken from "
							+ "  tblParameters"
							+ " where "
							+ " ID = 1";

			try {
				// Get records from the database table
				ResultSet resultSet = Params.db_statement.executeQuery(query);
				if (resultSet.next()) {
					accessToken = resultSet.getString(1);
					if (accessToken != null) accessToken = accessToken.trim();
					else accessToken = "";
				}
				resultSet.close();
			} 
			catch (SQLException ex) {
				// Puts the SQL state and the vendor error code into the message, because find
				// shows only getMessage to the user.
				throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
			}			
			if (accessToken == null || accessToken.equals("")) throw new Exception("No postcode access token has been set up");
			
			String result = "";
			try {
				// The request carries the postcode with spaces removed, asks for formatted data
				// split into three address lines, and passes the token as the key.
				URL url = new URL(Params.postcodeLookupURL + "?"
						+ "postcode=" + StringManager.removeSpaces(postcodeSearch)
						+ "&response=data_formatted"
		                + "&lines=3"
		                + "&key=" + accessToken);

				URLConnection conn = url.openConnection();
				
				BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				
				String str;
				while ((str = rd.readLine()) != null) result = result + str;
				
				rd.close();
			
			} catch (Exception ex) {
				// Any network or read failure is reported with the postcode as typed, and the
				// underlying cause is dropped.
				throw new Exception("Could not find address(es) for postcode: " + postcodeSearch);
			}
			
			// Parse the results returned
			if (!result.equals("")) {
				
				// Do not resolve external entities in the response
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
			    InputSource is = new InputSource();
			    is.setCharacterStream(new StringReader(result));
				Document document = db.parse(is);
				// normalize merges adjacent text nodes, so getTagValue's read of a tag's first
				// child returns that tag's whole text.
				document.getDocumentElement().normalize();
		
				String town;
				String county;
				String postcode;
				
				NodeList nodeList = document.getElementsByTagName("address_data_formatted");
				
				// Town, county and postcode are read once, from the first address_data_formatted
				// element, and shared by every delivery point.
				Node node = nodeList.item(0);
		
				Element element = (Element)node;
				town = getTagValue("town", element);
				county = getTagValue("postal_county", element);
				postcode = getTagValue("postcode", element);
				
				// Get the list of delivery points
				nodeList = document.getElementsByTagName("delivery_point");	
		
				// For each delivery point extract the address
				for (int i = 0; i < nodeList.getLength(); i++) {
		
					node = nodeList.item(i);
		
					if (node.getNodeType() == Node.ELEMENT_NODE) {
		
						element = (Element) node;
						// Each delivery point supplies its own three lines; the country field of
						// every Address is left empty.
						String line1, line2, line3;
						line1 = getTagValue("line_1", element);
						line2 = getTagValue("line_2", element);
						line3 = getTagValue("line_3", element);
						
						// Create an address and append this to the array of address's
						addresses.addElement(new Address(line1, line2, line3, town, county, postcode, ""));
					}
				}		
			}
			else throw new Exception("Could not find address(es) for postcode: " + postcodeSearch);
			
			return addresses;
		}
		
		/**
		 * Finds the first descendant element named sTag and returns the value of its first child.
		 * An empty element such as <line_2/> has no child, so it gives an empty string.
		 */
		private String getTagValue(String sTag, Element element) {
			
			// Only the first child node of the tag is used for its value
			NodeList nlList = element.getElementsByTagName(sTag).item(0).getChildNodes(); 
			Node nValue = nlList.item(0); 
		 
			if (nValue != null) {
				return nValue.getNodeValue();
			}
			else return "";
		}
	
		/**
		 * Replaces both vectors with new ones instead of emptying them, then fires a full table
		 * change.
		 */
		public void clear() {
			rows = new Vector<Vector<Object>>();
			keys = new Vector<Address>();
			try {
				fireTableChanged(null);
			}
			catch (Exception tce) {}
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
		
		public Class getColumnClass(int column) {
			if (column == 0) return String.class; 
			else return Object.class;
		}
		
		/**
		 * Every cell is editable. An edit changes the display text in rows through setValueAt but
		 * does not touch the Address in keys, and keys is what gets returned when a row is
		 * accepted.
		 */
		public boolean isCellEditable(int row, int column) {
			return true;
		}
		
		/**
		 * Throws ArrayIndexOutOfBoundsException for a row outside 0 to size-1, as Vector.elementAt
		 * does.
		 */
		public Address getKeyValueAt(int aRow) {
			return keys.elementAt(aRow);
		}
		public void setKeyValueAt(Address value, int row) {
			keys.setElementAt(value, row);
		}
		
		public Object getValueAt(int aRow, int aColumn) {
			Vector<Object> row = rows.elementAt(aRow);
			return row.elementAt(aColumn);
		}
		
		public void setValueAt(Object value, int row, int column) {
			Vector<Object> dataRow = rows.elementAt(row);
			dataRow.setElementAt(value, column);
			
			fireTableCellUpdated(row,column);
		}
	}
}
