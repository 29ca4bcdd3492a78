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

// --------------------------------------------------------------------
// class Product - product table
//
class Product extends JPanel {

    /**
     * The model is created before the table so the table is bound to it from the start. Its column
     * count (one, from columnNames) fixes how many columns the setup methods below can address.
     */
    private ProductModel productModel  = new ProductModel();
    private JTable productTable = new JTable(productModel);
    private JScrollPane productTableScrollPane = new JScrollPane(productTable);
    
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();
    
    /**
     * Holds a model column index, not a view index. executeQuery only adds an ORDER BY when this
     * is 0; any other value leaves the query unsorted.
     */
    private int sortColumn = 0; //default is to sort by name
    private String sortDirection = "asc";

    //=================================================================
    // Constructor
    //=================================================================
    Product () {

        // results table
        resultsTable();
        
        // datanavigation panel
        JPanel navigationPanel = setupNavigationPanel();
        
        // work panel
        Box workBox = Box.createVerticalBox();
        Box detailBox = Box.createHorizontalBox();
        Box navigationBox = Box.createHorizontalBox();
        detailBox.add(productTableScrollPane);
        navigationBox.add(navigationPanel);
        workBox.add(Box.createVerticalStrut(30));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);
        
        add(workBox);
        
    }  // end of constructor 
    
    //-----------------------------------------------------------------
    // Set up table and listener
    //-----------------------------------------------------------------
    private void resultsTable() {
    
        // scrollpane around table
        productTable.setPreferredScrollableViewportSize(new Dimension(250, 370));
        
        // set column widths, backgrounds and editors
        setColumnSizes();
        setColumnCells();
        
        // set row lines
        productTable.setShowHorizontalLines(false);
        
        // set up mouse listener for sorting
        JTableHeader th = productTable.getTableHeader();
        // A single click on the header re-runs the query in the new order. This replaces the
        // table's rows and throws away the current paging position.
        th.addMouseListener(new MouseAdapter() {  
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = productTable.getColumnModel();
                // getColumnIndexAtX returns -1 when the click falls past the last column.
                // Converting with convertColumnIndexToModel keeps the result right if the user has
                // dragged columns into a new order.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = productTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    // sort column
                    if (column == sortColumn) {
                        // Clicking the already-sorted column toggles the direction between asc and
                        // desc. Clicking a different column always starts at asc.
                        if (sortDirection.equals("asc")) sortDirection = "desc";
                        else                             sortDirection = "asc";
                    }
                    else sortDirection = "asc";
                    sortColumn = column;
                    // find new recordsets in the correct sort order
                    find();
                }
            }  // end of mouseClicked
        }); // end of MouseListener

    }  // end of resultsTable
    
    //-----------------------------------------------------------------
    // Navigation panel
    //-----------------------------------------------------------------
    private JPanel setupNavigationPanel() {
    
        // navigation button definition
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        
        // navigation button layout
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        // Both buttons stay disabled until find has loaded a first page and knows whether more
        // pages follow.
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);
        
        // navigation label
        navigateLabel.setFont(navigateLabel.getFont().
                                         deriveFont (Font.PLAIN));
        navigateLabel.setForeground(Color.black);
        
        // add action listeners
                                         
        // navigate back
        navigateBack.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                try {
                    // The wait cursor is set on the button itself. previousRecordSet runs on the
                    // event thread, so it blocks until the re-read is done.
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    productModel.previousRecordSet(); // backwards
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // reformat table
                    setColumnSizes();
                    setColumnCells();            
                    // This assumes the page just loaded has at least one row. A page reached by
                    // paging back always has numRecordSetRows rows.
                    productTable.addRowSelectionInterval(0,0);
                    productTable.requestFocus();
                    // navigate buttons status
                    if (productModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    if (productModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    // The same error path catches a declined save prompt and a database failure.
                    // In both cases the buttons keep their previous state.
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }  // end of actionPerformed
        });

        // navigate forward
        navigateForward.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                try {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    productModel.nextRecordSet(); // forwards
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    // reformat table
                    setColumnSizes();
                    setColumnCells();
                    productTable.addRowSelectionInterval(0,0);
                    productTable.requestFocus();
                    // navigate buttons status
                    if (productModel.getFirstRecordSetRow() == 1) {
                        navigateBack.setEnabled(false);
                    }
                    else {
                        navigateBack.setEnabled(true);
                    }
                    if (productModel.getEndOfRecords()) {
                        navigateForward.setEnabled(false);
                    }
                    else {
                        navigateForward.setEnabled(true);
                    }
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }  // end of actionPerformed
        });
        
        // record set label layout
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);
        
        // navigation buttons layout
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        
        // navigation panel (label and buttons)
        JPanel navPanel = new JPanel();
        // Zero rows with two columns makes GridLayout give the label and the buttons one
        // equal-width cell each, on a single row.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        
        return navPanel;
        
    }  // end of setupNavigationPanel
    
    //-----------------------------------------------------------------
    // Set column widths
    //-----------------------------------------------------------------
    private void setColumnSizes() {
    
        // set column widths
        TableColumn column = null;

        column = productTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(250);
        
    } // end of setColumnSizes
    
    //-----------------------------------------------------------------
    // Set column renderers etc.
    //-----------------------------------------------------------------
    private void setColumnCells() {
        
        // column headers - set text tooltip and horizontal alignment
        TableCellRenderer headerRenderer = productTable.getTableHeader().getDefaultRenderer();
        // The header renderer is shared by every column, so the tooltip and centring apply to all
        // headers. The cast is only made when the look and feel supplies a
        // DefaultTableCellRenderer.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Products");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        
        // data columns
         
        // set cell renderers (to set cell backgrounds and alignment of column data)
        MyDefaultCellRenderer dr0 = new MyDefaultCellRenderer();
        dr0.setToolTipText("Product");
        dr0.setHorizontalAlignment(JLabel.LEFT);
        // Renderers and editors are set on column objects. They are reapplied after each
        // fireTableChanged(null), which can rebuild the columns and drop these settings.
        productTable.getColumnModel().getColumn(0).setCellRenderer(dr0);
        
        // set cell editors
        TextField product = new TextField();
        product.setFont(product.getFont().deriveFont(11.0f));
        CellEditor dce0 = new CellEditor(product);
        // Editing starts on a single click instead of the default two.
        dce0.setClickCountToStart(1);
        productTable.getColumnModel().getColumn(0).setCellEditor(dce0);
        
    }  // end of setColumnCells
    
    //-----------------------------------------------------------------
    // Scroll table row into view
    //-----------------------------------------------------------------
    private void scrollRowToVisible(int row) {
    
        JViewport viewport = productTableScrollPane.getViewport();
        Rectangle rect = productTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
        
    }  // end of scrollRowToVisible

    //-----------------------------------------------------------------
    // Edit table cell
    //-----------------------------------------------------------------
    private void editCell(final int row, final int column) {
    
        // The call is deferred so the row insert and repaint already queued run first. editCellAt
        // on a row the table has not laid out yet would not open the editor.
        EventQueue.invokeLater(new Runnable() {
            public void run() { 
                productTable.editCellAt(row, column);
                productTable.requestFocus();
                ((DefaultCellEditor)productTable.getCellEditor(row, column)).getComponent().requestFocus();
            }
        });
    } // end of editCell
    
    //=================================================================
    // Public methods
    //=================================================================

    // --------------------------------------------------------------------
    // Initial find
    //---------------------------------------------------------------------
    public void init() {

        // find records
        find();
        
    }  // end of init
    
    // --------------------------------------------------------------------
    // clear data and set columns
    //---------------------------------------------------------------------
    public void clear() {
    
        // clear table and set columns
        productModel.clear();
        setColumnSizes();
        setColumnCells();
        
        // set navigation
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);         

    }  // end of clear

    // --------------------------------------------------------------------
    // Find records
    //---------------------------------------------------------------------
    public void find() {

        // wait cursor
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The wait cursor is set on the frame, this panel and the header separately, because each
        // component shows its own cursor while the mouse is over it.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        productTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        // get first group of records
        try {
            // A failure here is only shown to the user. The code below still runs, so the table is
            // reformatted and the empty-result branch handles a model left with no rows.
            productModel.executeQuery();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        // reformat table 
        setColumnSizes();
        setColumnCells();
        
        // set selected row and navigation button status
        if (productModel.getRowCount() < 1) {
            // no matching records
            productModel.clear();
            productModel.clear();
            setColumnSizes();
            setColumnCells();
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            Params.navigation.setStatus("No matching entries found");
        }
        else {
            // matching records found
            productTable.addRowSelectionInterval(0,0);
            productTable.requestFocus();
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            navigateBack.setEnabled(false);
            // The forward button is only enabled here, never disabled. It relies on find being
            // reached with the button still disabled from earlier state or from the initial setup.
            if (!productModel.getEndOfRecords()) {
                navigateForward.setEnabled(true);
            }
        }
        
        // default cursor
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        productTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
        
    }  // end of find
       
    // --------------------------------------------------------------------
    // Add table row (in client memory and display)
    //---------------------------------------------------------------------
    public void add() {
        
        // complete any edit in progress
        if (productTable.isEditing()) ((DefaultCellEditor)productTable.getCellEditor()).stopCellEditing();
        
        // get selected row and increment (to add new row below the current row)
        int rowId = 0;
        // With rows selected, the new row goes directly below the first selected row. With nothing
        // selected it goes in at the top (index 0).
        if (productTable.getSelectedRowCount() > 0) {
            rowId = productTable.getSelectedRow();
            rowId += 1;
        }
        
        // add row to datamodel
        productModel.addRow(rowId);
        
        // reformat table
        setColumnSizes();
        setColumnCells();
        
        // select editable cell of new row and scroll to make new row visible
        productTable.addRowSelectionInterval(rowId, rowId);
        // The row is scrolled to the top of the viewport by moving the view position to the cell's
        // corner, not the minimum scroll needed.
        scrollRowToVisible(rowId);
        // Editing opens on column 0, the only column. editCell defers it until the table has
        // processed the insert.
        editCell(rowId, 0);
        
     }  // end of add
    
    // --------------------------------------------------------------------
    // Save data to database
    //---------------------------------------------------------------------
    public void save() throws Exception {

        // complete any edit in progress
        if (productTable.isEditing()) ((DefaultCellEditor)productTable.getCellEditor()).stopCellEditing();
        
        // save data to database
        try {
            // Exceptions pass straight to the caller, so the table is only reformatted after a
            // save that fully succeeded. On failure, rows already written stay listed in
            // modifiedRows.
            productModel.save();
        }
        catch (Exception e) {
            throw e;
        }
        
        // reformat table
        setColumnSizes();
        setColumnCells();
        
    }  //end of save

    // --------------------------------------------------------------------
    // Delete data from database
    //---------------------------------------------------------------------
    public void delete() throws Exception {

        // complete any edit in progress
        if (productTable.isEditing()) ((DefaultCellEditor)productTable.getCellEditor()).stopCellEditing();
        
        // rowId is overwritten in the loop. After the loop it holds the lowest selected index,
        // which the selection reset uses.
        int rowId = 0;
        if (productTable.getSelectedRowCount() > 0) {
            rowId = productTable.getSelectedRow();
            int[] selectRows = productTable.getSelectedRows();
            // delete rows from database and display (backwards to avoid renumbering of rows)
            for (int i=(productTable.getSelectedRowCount()-1); i>=0; --i) {
                // Rows are deleted from the highest selected index down, so each earlier index is
                // still valid after the model removes a later row. For example, selecting rows 2
                // and 5 deletes 5 first, then 2.
                rowId = selectRows[i];
                try {
                    productModel.deleteRow(rowId);
                }
                catch (Exception e) {
                    throw e;
                }
                // The selection moves to the row above the deleted one, or to row 0 when row 0 was
                // deleted. If a later deletion throws, the rows removed before it stay removed.
                if (productModel.getRowCount() > 0) {
                    productTable.clearSelection();
                    // set selection to row above or first row of table
                    if (rowId == 0) productTable.addRowSelectionInterval(0,0);
                    else productTable.addRowSelectionInterval(rowId-1, rowId-1);
                }
            }
            return;
        }
        // Reached only when nothing is selected. Callers get the message text through the
        // exception.
        throw new Exception("No Row Selected");
         
    }  //end of delete
    
    // --------------------------------------------------------------------
    // check for unsaved data
    //---------------------------------------------------------------------
    public boolean modified() {

        return productModel.modified();
        
    }  // end of modified
    
    // --------------------------------------------------------------------
    // Table model
    //---------------------------------------------------------------------
    class ProductModel extends AbstractTableModel { 
        String query;
        String countQuery;
        ResultSet resultSet;
        String[] columnNames = {"Product"};
        /**
         * rows and keys run in parallel: index i in both refers to the same table row. Every
         * insert and remove must touch both at the same index.
         */
        Vector<Vector<Object>> rows = new  Vector<Vector<Object>>();
        /**
         * Each key vector holds the database ID as a Long. It holds null for a row added in memory
         * that has not been saved yet.
         */
        Vector<Vector<Object>> keys = new  Vector<Vector<Object>>(); 
        /**
         * These are indexes into rows for rows that save must write. They must be shifted whenever
         * rows are inserted or removed above them.
         */
        Vector<Integer> modifiedRows = new Vector<Integer>();
        
        // recordset control
        boolean endOfRecords = false;
        /**
         * Row numbers here are 1-based positions in the query result. With 50-row pages the second
         * page runs from 51 to 100.
         */
        int firstRecordSetRow = 1; // row number of first row of current recordset
        int lastRecordSetRow = 0;  // row number of last row of current recordset
        int numRecords = 0; // total number of selected records
        int numCurrentSetRows = 0; // number of rows in the current recordset
        /**
         * This is the page size. Paging works by re-running the query and skipping this many rows
         * per page already passed.
         */
        int numRecordSetRows = 50; // number of rows in each recordset 
        
        //-------------------------------------------------------------
        // Constructor
        //-------------------------------------------------------------
        public ProductModel() {}
        
        //-------------------------------------------------------------
        // Execute query
        //-------------------------------------------------------------
        public void executeQuery()
                    throws Exception {
            
            // queries
            String whereClause = null;
            // ID and Name must stay columns 1 and 2 in this order, because loadRecordSet reads
            // them by position.
            query = " select ID, " +
                    "        Name " +
                    "from   tblProduct";
            countQuery = " select count(*) " +
                         "from   tblProduct";
            
            // sort column
            if (sortColumn == 0) query += " order by Name " + sortDirection;
            
            // get number of records
            try {
                // A failed count is reported but not thrown. numRecords then keeps its previous
                // value and only affects the "[of n]" label.
                getNumRecords();
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            
            // initial recordset
            firstRecordSetRow = 1;
            // Setting lastRecordSetRow to 0 makes nextRecordSet read from the first row without
            // skipping. Clearing endOfRecords first is required, because nextRecordSet returns at
            // once when it is set.
            lastRecordSetRow = 0;
            endOfRecords = false;
            try {
                // If the user declines the save prompt inside nextRecordSet, nothing is loaded and
                // the old rows remain, although the counters above have already been reset.
                nextRecordSet(); // go forwards
            }
            catch (Exception e) {
                throw e;
            }
            
        }  //end of executeQuery
        
        //-------------------------------------------------------------
        // Get number of records
        //-------------------------------------------------------------
        public void getNumRecords() 
                    throws Exception {
                    
           try {
               resultSet = Params.db_statement.executeQuery(countQuery);
               if (resultSet.next()) {
                   numRecords = resultSet.getInt(1);
               }
               resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
            }  //end of try - catch
        
        } //end of getNumRecords
        
        //-------------------------------------------------------------
        // Next recordset
        //-------------------------------------------------------------
        public void nextRecordSet() 
                throws Exception {

            // Returns before reading anything once a short page has shown that the query is
            // exhausted.
            if (endOfRecords)  return; // no more records to display
            
            // offer to save current record changes before displaying next
            if (!Params.navigation.saveModifications()) return;       
        
            // The old page is discarded only after the save prompt, so unsaved edits can still be
            // saved first. After this point they are gone.
            rows = new  Vector<Vector<Object>>();
            keys = new  Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            
            // open resultSet
            try {
               // The query is re-executed for every page, and the cursor is moved forward by hand.
               // Rows inserted or deleted by others since the last page shift the page boundaries.
               resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
            } 
            
            // scroll forward to position of next page of records if needed
            if (lastRecordSetRow > 0) {
                // This skips past every row already shown. After a 50-row first page,
                // lastRecordSetRow is 50, so next() is called 50 times and firstRecordSetRow ends
                // at 51.
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    ++firstRecordSetRow;
                }
            }
            
            // load rows in table
            try {
                loadRecordSet();
            }
            catch (Exception e) {
                throw e;
            }
                
            // close resultSet
            resultSet.close();
                        
        }  // end of nextRecordSet

        //-------------------------------------------------------------
        // Previous recordset
        //-------------------------------------------------------------
        public void previousRecordSet() 
                      throws Exception {
            
            // This check must come before the save prompt so that going back on the first page
            // never asks to save.
            if (firstRecordSetRow == 1) return;  // first record displayed is already the first record of the query
            
            // offer to save current data changes before displaying previous records
            if (!Params.navigation.saveModifications()) return;       
        
            rows = new  Vector<Vector<Object>>();
            keys = new  Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            
            // open resultSet
            try {
               resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
            } 
            // scroll forward to position of previous page of records
            if (firstRecordSetRow > 1) {
                // Going back always leaves at least one page after this one, so endOfRecords must
                // be cleared for the forward button to re-enable.
                endOfRecords = false;
                firstRecordSetRow = 1;
                // This skips to the start of the page before the current one. For example, showing
                // rows 101 to 120 (last=120, current=20): 120-(20+50)=50 rows are skipped and
                // firstRecordSetRow ends at 51. Showing rows 51 to 100 gives 100-100=0 rows
                // skipped and firstRecordSetRow stays 1.
                while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))) {
                    resultSet.next();
                    ++firstRecordSetRow;
                }
                // lastRecordSetRow is set to the row just before the new page (50 or 0 in the
                // examples above). loadRecordSet then counts it up to the new page's last row.
                lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows); // offset rowcount back
                if (lastRecordSetRow < 0) // the page before was cut short by a delete
                    lastRecordSetRow = 0;
            }
            
            // load rows in table
            try {
                loadRecordSet();
            }
            catch (Exception e) {
                throw e;
            }
                
            // close resultSet
            resultSet.close();
            
        }  //end of previousRecordSet
                        
        //-------------------------------------------------------------
        // Load resultset rows into model
        //-------------------------------------------------------------
        private void loadRecordSet() 
                      throws Exception {
        
            // move data from resultSet into rows and keys vectors
            numCurrentSetRows = 0;
            // The loop reads at most one page. A short read sets endOfRecords. A result that ends
            // exactly on a page boundary is detected by reading one row past a full page.
            for (int row=0 ; row < numRecordSetRows ; ++row) {
                if(!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }
                // getLong returns 0 for a SQL NULL ID, so such a row would get the key 0 instead
                // of null.
                long ID = resultSet.getLong(1);
                String name = resultSet.getString(2);
                // Names are trimmed on load so fixed-width padding from the database does not show
                // in the table or count as an edit.
                if (name != null) name = name.trim();
                // vector for row
                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(name);
                rows.addElement(newRow);
                // vector for key
                Vector<Object> newKey = new Vector<Object>();
                newKey.addElement(new Long(ID));
                keys.addElement(newKey);
                // counters
                ++numCurrentSetRows;
                // lastRecordSetRow counts absolute rows across pages, not rows within this page.
                // That is why executeQuery resets it before the first page.
                ++lastRecordSetRow;
            }
            if (numCurrentSetRows == numRecordSetRows && !resultSet.next()) endOfRecords = true;
            
            // table changed to display rows
            try {fireTableChanged(null);}
            catch (Exception e) {}
            
            // set record set display label
            navigateLabel.setText("Records " + getFirstRecordSetRow() +
                                  " to " + getLastRecordSetRow() +
                                  " [of " + getNumRecordSetRows() + "]");
        
        }  //end of loadRecordSet
        
        //-------------------------------------------------------------
        // Clear model and table
        //-------------------------------------------------------------
        public void clear() {
        
            // The vectors are replaced rather than emptied, so nothing keeps a reference to the
            // old page. The paging counters are left untouched.
            rows = new  Vector<Vector<Object>>();
            keys = new  Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            // table changed to clear rows
            try {fireTableChanged(null);}
            catch (Exception e) {}
        
        } //end of clear
        
        //-------------------------------------------------------------
        // add row
        //-------------------------------------------------------------
        public void addRow(int rowId) {
               
            // if modified rows listed above then increment row number
            for (int i=0; i<modifiedRows.size(); ++i) {
                // Pending edits at or below the insert point move down by one so they keep
                // pointing at the same data. For example, with an insert at 3, a pending row 3
                // becomes 4 and a pending row 2 stays 2.
                int row = modifiedRows.elementAt(i).intValue();
                // The shift must run before the new row's own index is added below, or the new row
                // would be shifted too.
                if (row >= rowId) modifiedRows.setElementAt(new Integer(row+1), i);
            }

            // vector for new row
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);
            // The name starts as null. save rejects the row with "Enter a product" until a name is
            // typed.
            rows.insertElementAt(newRow, rowId);
            // vector for new key
            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(null);
            // A null key makes checkDBRow return false, so save inserts this row with a newly
            // generated ID.
            keys.insertElementAt(newKey, rowId);
            // record number is now modified
            if (modifiedRows.indexOf(new Integer(rowId)) < 0) modifiedRows.addElement(new Integer(rowId));
            // table changed to add new row
            try {fireTableChanged(null);}
            catch (Exception e) {}

        }  // end of addRow
        
        //-------------------------------------------------------------
        // delete row
        //-------------------------------------------------------------
        public void deleteRow(int rowId) 
                    throws Exception {

            // delete from database first
            try {
                // Rows never written to the database (null key or ID not found) are removed only
                // from memory, with no database statement.
                if (checkDBRow(rowId)) {
                    // get key for delete
                    long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
                    String name = (String)getValueAt(rowId, 0);
                    if (name != null) name = name.trim();
                    // check if in use by another entity
                    boolean assigned = false;
                    // Any row in tblContactProduct referencing this ID blocks the delete. select 0
                    // is used because only the existence of a row matters.
                    String query =" select 0 " +
                                  "from   tblContactProduct " +
                                  "where  ProductID = " + ID;
                    // run query
                    try {
                        ResultSet resultSet = Params.db_statement.executeQuery(query);
                        if (resultSet.next()) assigned = true;
                        resultSet.close();
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
                    }
                    // When this throws, the row stays in the table and in modifiedRows, and the
                    // rows and keys vectors are not touched.
                    if (assigned) throw new Exception("Product '" + name + "' has been assigned to one or more contact");
                    // delete specified record
                    String delete = " delete from tblProduct " +
                                    "where  ID = " + ID;
                    try {
                        Params.db_statement.executeUpdate(delete);
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
                    }
                    --lastRecordSetRow;
                    --numCurrentSetRows;
                } //end of check db row
            }
            catch (Exception e) {
                throw e;
            }
            
            // if modified rows listed then remove this row if needed
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
                 // remove(Object) is used here, not remove(int), so the entry equal to rowId is
                 // removed rather than the entry at that position.
                 modifiedRows.remove(new Integer(rowId));
            }
            // if modified rows listed below then decrement row number
            for (int i=0; i<modifiedRows.size(); ++i) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row > rowId) modifiedRows.setElementAt(new Integer(row-1), i);
            }
            
            // remove from table
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);
            // Only the one removed row is reported, so the table keeps its column settings and the
            // other rows' selection.
            fireTableRowsDeleted(rowId, rowId);

        }  // end of deleteRow
        
        //-------------------------------------------------------------
        // Save modified records back to database
        //-------------------------------------------------------------
        public void save() 
                throws Exception {
            
            // The rows are written one statement at a time with no transaction here. If row k
            // fails, rows before k are already stored.
            String saveStatement = "";
            
            // now save
            for (int row=0; row<modifiedRows.size(); ++row) {
            
                // modifiedRows is in edit order, not row order, so rows are saved in the order
                // they were first changed.
                int rowId = modifiedRows.elementAt(row).intValue();
                
                // ensure data items have a valid value
               if ((String)getValueAt(rowId, 0) == null ||
                   ((String)getValueAt(rowId, 0)).equals("") ) {    
                    throw new Exception("Enter a product");
                }
               
                // ensure column values are valid
                String name = (String)getValueAt(rowId, 0);
                // The name is trimmed only for the database write. The table cell keeps the
                // untrimmed text, and a name of only spaces passes the empty check above.
                if (name != null) name = name.trim();
                
                // save record
                long ID = 0;
                try {
                    // An existing ID found in the database means update. A null key, or an ID no
                    // longer in the database, means insert.
                    if (checkDBRow(rowId)) {
                        // update existing row
                        ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
                        saveStatement  = " update tblProduct " +
                                         " set    Name = ? " + 
                                         " where	 ID = ?";
                        try {
                            PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
                            try {
                                ps.setString(1, name);
                                ps.setLong(2, ID);
                                ps.executeUpdate();
                            }
                            finally {
                                ps.close();
                            }
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
                        }
                    }
                    else {
                        // create new row
                        try {
                            // The new key is stored in the model before the insert runs. If the
                            // insert fails, a retry sees a non-null key, checkDBRow finds no row,
                            // and an insert with a new ID is attempted.
                            ID = IDGenerator.getID("tblProduct", "ID");
                            // From now on checkDBRow finds this row, so a later save updates it
                            // instead of inserting again.
                            setKeyValueAt(new Long(ID), rowId, 0);
                        }
                        catch (Exception e) {
                            throw e;
                        } 
                        saveStatement = " insert into tblProduct " +
                                        "  (ID, " +
                                        "    Name) " +
                                        "values (?, ?)";
                        try {
                            PreparedStatement ps = Params.db_statement.getConnection().prepareStatement(saveStatement);
                            try {
                                ps.setLong(1, ID);
                                ps.setString(2, name);
                                ps.executeUpdate();
                            }
                            finally {
                                ps.close();
                            }
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
                        }
                    }
                }
                catch (Exception e) {
                    throw e;
                }
                    
            }  //end of for loop on modified rows 

            // The list is cleared only after every modified row has been written. Any exception
            // leaves the whole list for the next attempt.
            modifiedRows = new Vector<Integer>();
        
        }  //end of save
        
        //-------------------------------------------------------------
        // check if row exists in the database
        //-------------------------------------------------------------
        private boolean checkDBRow(int rowId) 
                      throws Exception {

            boolean DBrecord = false;
            
            // A null key means the row was added in memory and never saved, so no query is needed.
            if (getKeyValueAt(rowId, 0) != null) {
                // key not null
                long ID = ((Long)getKeyValueAt(rowId, 0)).longValue();
                // check if database record exists
                try {
                    String query = " select 0 " +
                                   "from   tblProduct " +
                                   "where  ID = " + ID;
                    resultSet = Params.db_statement.executeQuery(query);
                    if (resultSet.next()) DBrecord = true; // record on database
                    // close resultSet
                    resultSet.close(); 
                }
                catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode()); 
                }  //end of try - catch
            }
                                
            return DBrecord;
        
        }  // end of checkDBRow

        //-------------------------------------------------------------
        // get Number of first record set row
        //-------------------------------------------------------------
        public int getFirstRecordSetRow() {
            return firstRecordSetRow;
        }  // end of getFirstRecordSetRow

        //-------------------------------------------------------------
        // get Number of last record set row
        //-------------------------------------------------------------
        public int getLastRecordSetRow() {
            return lastRecordSetRow;
        }  // end of getLastRecordSetRow

        //-------------------------------------------------------------
        // get Number of rows in current record set
        //-------------------------------------------------------------
        public int getNumCurrentSetRows() {
            return numCurrentSetRows;
        }  // end of getNumCurrentSetRows

        //-------------------------------------------------------------
        // get total number of selected records
        //-------------------------------------------------------------
        public int getNumRecordSetRows() {
            // This returns the total record count from the count query, not the page size. The
            // label shows it as "[of n]".
            return numRecords;
        }  // end of getNumRecordSetRows

        //-------------------------------------------------------------
        // get Indicate last set of records in query reached
        //-------------------------------------------------------------
        public boolean getEndOfRecords() {
            return endOfRecords;
        }  // end of getEndOfRecords

        //-------------------------------------------------------------
        // get number of columns in table model
        //-------------------------------------------------------------
        public int getColumnCount() {
            return columnNames.length;
        }  // end of getColumnCount

        //-------------------------------------------------------------
        // get number of rows in table model
        //-------------------------------------------------------------
        public int getRowCount() {
            return rows.size();
        }  // end of getRowCount

        //-------------------------------------------------------------
        // get column name
        //-------------------------------------------------------------
        public String getColumnName(int column) {
            // The column index must be within columnNames, or the array access throws before the
            // null check is reached.
            if (columnNames[column] != null) {
                return columnNames[column];
            }
            else {
                return "";
            }
        }  // end of getColumnName

        //-------------------------------------------------------------
        // get column class
        //-------------------------------------------------------------
        public Class getColumnClass(int column) {
            // Declaring String tells JTable which default renderer and editor to use, although
            // setColumnCells replaces both for column 0.
            if (column == 0) return String.class;
            return Object.class;
        }  // end of getColumnClass

        //-------------------------------------------------------------
        // set column to be editable
        //-------------------------------------------------------------
        public boolean isCellEditable(int row, int column) {
            // Every cell is editable. An edit is only persisted when save is called.
            return true;
        }  // end of isCellEditable

        //-------------------------------------------------------------
        // get table value at
        //-------------------------------------------------------------
        public Object getValueAt(int aRow, int aColumn) {
            // Each row vector holds one element per column, so aColumn must be 0.
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }  // end of getValueAt

        //-------------------------------------------------------------
        // get table key value at
        //-------------------------------------------------------------
        public Object getKeyValueAt(int aRow, int aColumn) {
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }  // end of getKeyValueAt

        //-------------------------------------------------------------
        // set table value at
        //-------------------------------------------------------------
        public void setValueAt(Object value, int row, int column) {
            // record number is now modified
            if (modifiedRows.indexOf(new Integer(row)) < 0) modifiedRows.addElement(new Integer(row));
            // value to be set
            Vector<Object> dataRow = rows.elementAt(row);
            // The value is stored as given, untrimmed. Any change, including re-entering the same
            // text, marks the row as modified.
            dataRow.setElementAt(value, column);
            // table data changed
            fireTableCellUpdated(row, column);
        }  // end of setValueAt

        //-------------------------------------------------------------
        // set table key value at
        //-------------------------------------------------------------
        public void setKeyValueAt(Object value, int row, int column) {
            // Setting a key does not mark the row as modified, so assigning an ID during save does
            // not queue the row to be saved again.
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }  // end of setKeyValueAt

        //-------------------------------------------------------------
        // get modified rows
        //-------------------------------------------------------------
        public boolean modified() {        
            // true means at least one row has edits or an insert not yet written to the database.
            if (modifiedRows.isEmpty()) return false;
            return true;
        }  // end of modified
        
    }  //end of ProductModel
  
}   //end of Product
