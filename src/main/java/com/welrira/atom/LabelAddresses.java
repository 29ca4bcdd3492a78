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

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel listing address labels, one row each with a print flag in column 0 and the label text in
 * column 1; only flagged rows are returned by getAddressLabels.
 */
class LabelAddresses extends JPanel {

  private LabelAddressesModel labelAddressesModel = new LabelAddressesModel();
  private JTable labelAddressesTable = new JTable(labelAddressesModel);
  private JScrollPane labelAddressesTablePane = new JScrollPane(labelAddressesTable);
  /**
   * Stays false until the constructor finishes, so setFont called during JPanel construction only
   * stores the font and skips touching the table.
   */
  private boolean constructed = false;
  private Font labelFont = new Font(Params.defaultFontFace, Font.PLAIN, Params.defaultLabelDetailFontSize);
  /**
   * Starts true because every row is added with its print flag set, so the first header click
   * clears all flags.
   */
  private boolean selectAll = true;
  
  LabelAddresses() {
    resultsTable(); // table to hold the label details
    setLayout(new BorderLayout(0,0));
    add(labelAddressesTablePane, BorderLayout.CENTER);
    constructed = true;
  }

  // Create the address table
  private void resultsTable() {
    
    labelAddressesTable.setFont(labelFont);
    
    labelAddressesTable.setPreferredScrollableViewportSize(new Dimension(250, 400));
    setColumnSizes();
    setColumnCells();
    
    // Five times the default height gives room for a multi-line address, e.g. a 16 pixel default
    // row becomes 80 pixels.
    labelAddressesTable.setRowHeight(labelAddressesTable.getRowHeight() * 5);
    
    JTableHeader th = labelAddressesTable.getTableHeader();
    th.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = labelAddressesTable.getColumnModel();
        // Maps the click position to a view column, then to the model column, so the toggle still
        // targets the print flag if columns are reordered.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = labelAddressesTable.convertColumnIndexToModel(viewColumn);
        if (e.getClickCount() == 1 && column == 0) {
          selectAll = !selectAll;
          for (int row = 0; row < labelAddressesModel.getRowCount(); row++) {
            // Each row's check box is repainted through the change event that setValueAt fires.
            labelAddressesModel.setValueAt(new Boolean(selectAll), row, 0);            
          }
          // The header icon shows the action the next click will take, so it is unchecked while
          // everything is selected.
          if (selectAll) {
            ImageTableHeaderRenderer col0Renderer = (ImageTableHeaderRenderer)labelAddressesTable.getColumnModel().getColumn(0).getHeaderRenderer();
            col0Renderer.setImage(Images.uncheckedIcon);
            col0Renderer.setToolTipText("De-select all");
          } else {
            ImageTableHeaderRenderer col0Renderer = (ImageTableHeaderRenderer)labelAddressesTable.getColumnModel().getColumn(0).getHeaderRenderer();
            col0Renderer.setImage(Images.checkedIcon);
            col0Renderer.setToolTipText("Select all");
          }
        }
      }
    });
    
  }

  // Set the column sizes
  private void setColumnSizes() {
    TableColumn column = null;
    column = labelAddressesTable.getColumnModel().getColumn(0);
    column.setPreferredWidth(30);
    column = labelAddressesTable.getColumnModel().getColumn(1);
    column.setPreferredWidth(220);
    JTableHeader header = labelAddressesTable.getTableHeader();
    // Only the height matters here; the width is whatever the header currently has, which may be
    // zero before layout.
    header.setPreferredSize(new Dimension(header.getWidth(), 20));
  }

  // Set the columm cell renderers and editors
  private void setColumnCells() {

    // Set the header renderer for the select cell column
    if (selectAll) {
      ImageTableHeaderRenderer col0Renderer = new ImageTableHeaderRenderer(Images.uncheckedIcon);
      col0Renderer.setToolTipText("De-select all");
      labelAddressesTable.getColumnModel().getColumn(0).setHeaderRenderer(col0Renderer);
    } else {
      ImageTableHeaderRenderer col0Renderer = new ImageTableHeaderRenderer(Images.checkedIcon);
      col0Renderer.setToolTipText("Select all");
      labelAddressesTable.getColumnModel().getColumn(0).setHeaderRenderer(col0Renderer);
    }

    // Set the tooltip text for the table header
    TableCellRenderer headerRenderer = labelAddressesTable.getTableHeader().getDefaultRenderer();
    // Only a DefaultTableCellRenderer can take the tooltip and centring; any other look-and-feel
    // renderer is left unchanged.
    if (headerRenderer instanceof DefaultTableCellRenderer) {
      ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Label(s)");
      ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(SwingConstants.CENTER);
    }

    // Set the tooltip text for the cell column
    CheckBoxRenderer checkBoxRenderer = new CheckBoxRenderer();
    checkBoxRenderer.setToolTipText("Print address label");
    labelAddressesTable.getColumnModel().getColumn(0).setCellRenderer(checkBoxRenderer);

    MultiLineCellRenderer multiLineRenderer = new MultiLineCellRenderer(false);
    multiLineRenderer.setToolTipText("Label details");
    labelAddressesTable.getColumnModel().getColumn(1).setCellRenderer(multiLineRenderer);
    // The editor is rebuilt on each call, so it always picks up the current label font.
    MultiLineCellEditor editor = new MultiLineCellEditor(Params.frame, "Label Details", false, false);
    editor.setFont(labelFont);
    labelAddressesTable.getColumnModel().getColumn(1).setCellEditor(editor);
    
  }

  /**
   * Appends rows rather than replacing them; call clear on the model first to start afresh.
   * Renderers and editors are reapplied after the model reports a structure change.
   */
  public void find(Vector<String> labelAddressDetails) {
    // Add the label details to the table
    labelAddressesModel.find(labelAddressDetails);
    setColumnSizes();
    setColumnCells();
  }

  public void setFont(Font labelFont) {
    
    this.labelFont = labelFont;
    
    // Before construction is complete the table has no renderers yet, so only the font is stored
    // for resultsTable to use.
    if (!constructed) return;
    
    labelAddressesTable.setFont(this.labelFont);
    setColumnCells();
    
  }

  // Get the label addresses that are flagged to be printed
  public Vector<String> getAddressLabels() {
    // Get the address details for flagged labels to print
    Vector<String> addressLabels = new Vector<String>();
    for (int row = 0; row < labelAddressesModel.getRowCount(); row++) {
      // Assumes column 0 always holds a Boolean, which find and the header toggle both guarantee.
      boolean print = ((Boolean)labelAddressesModel.getValueAt(row,0)).booleanValue();
      String addressLabel = (String)labelAddressesModel.getValueAt(row,1);
      if (print) {
       addressLabels.addElement(addressLabel);
      }
    }
    return addressLabels;
  }

  // Class defining the results table model
  class LabelAddressesModel extends AbstractTableModel {

    // Define an array to hold the table column headings
    public String columnNames[] = {" ", "Label(s)"};
    
    // Define the vector to hold the label details
    private Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
    
    public LabelAddressesModel() {}

    // Add a row for each of the specified label details
    public void find(Vector<String> labelAddressDetails) { 
    
      for (int i = 0; i < labelAddressDetails.size(); i++) { // for each label detail
        String labelDetail = labelAddressDetails.elementAt(i);
        Vector<Object> newRow = new Vector<Object>(); // result row
        // Add the print flag and the label detail
        newRow.addElement(new Boolean(true)); 
        newRow.addElement(labelDetail);
        rows.addElement(newRow);
        
      }

      // A null event is passed and any exception it raises is discarded, so the table is refreshed
      // only as far as listeners tolerate a null event.
      try {fireTableChanged(null);} catch (Exception ex) {}
      
    }
    
    // Clear the table
    public void clear() {
      // Replaces the row vector rather than emptying it, so values read earlier from it are not
      // affected.
      rows = new Vector<Vector<Object>>();
      try {fireTableChanged(null);} catch (Exception ex) {}
    }

    // Function to remove a row from the model
    public void deleteRow(int rowId) throws Exception {
      // Throws ArrayIndexOutOfBoundsException when rowId is outside 0 to getRowCount() - 1.
      rows.removeElementAt(rowId);
      fireTableRowsDeleted(rowId,rowId);
    }

    // Function to return the number of columns in our model
    public int getColumnCount() {
      return columnNames.length;
    }

    // Function to return the number of rows in our model from the vector we're using to store our data
    public int getRowCount() {
      return rows.size();
    }

    // Return the name of the requested column
    public String getColumnName(int column) {
      if (columnNames[column] != null) {
        return columnNames[column];
      } else {
        return "";
      }
    }

    // Function to return the class type for a require column
    public Class getColumnClass(int column) {
      if (column == 0) {
        return Boolean.class;
      } else if (column == 1) {
        return String.class;
      }
      return Object.class;
    }

    // Function to define whether a cell is editable
    public boolean isCellEditable(int row, int column) {
      // Every cell is editable: the flag toggles through the check box and the text opens the
      // multi-line editor.
      return true;
    }

    // Return the value of the requested cell
    public Object getValueAt(int aRow, int aColumn) {
      Vector<Object> row = rows.elementAt(aRow);
      return row.elementAt(aColumn);
    }
     
    // Set the value of the requested cell
    public void setValueAt(Object value, int row, int column) {
      Vector<Object> dataRow = rows.elementAt(row);
      dataRow.setElementAt(value, column);
      fireTableCellUpdated(row, column);
    }
            
  }
  
}
