/*
 * Lists the products recorded for one contact in a two-column table of product name and sale date.
 * Rows are fetched 50 at a time, and the panel's back and forward buttons page through them.
 * `find(long)` loads a contact, and the header, add, delete and navigation controls work on that
 * contact through the inner `ContactProductsModel`. The outer `contactID`, `sortColumn` and
 * `sortDirection` fields are read by the model when it builds its queries. New rows are held in
 * memory and tracked as modified until `save` inserts them. Deleting a stored row removes it from
 * the database at once.
 */
package com.welrira.atom;

import com.welrira.textfields.DateField;
import com.welrira.textfields.LightDateField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Swing panel that lays out a control row, the product table and a navigation row in one vertical
 * box. All database work goes through the shared `Params.db_statement`.
 */
class ContactProducts extends JPanel {
    
    private JFrame parentFrame;
    
    /**
     * Set by `find(long)` and `save(long)`, and reset to zero by `clear()`. The model places this
     * value directly into every select, insert and delete, so it must be set before any of them
     * run.
     */
    private long                  contactID;
    /**
     * The table, scroll pane and model are built here, before the constructor runs. `resultsTable`
     * and the column setup methods can therefore use them as soon as they are called.
     */
    private ContactProductsModel  contactProductsModel = new ContactProductsModel();
    private JTable                contactProductsTable = new JTable(contactProductsModel);
    private JScrollPane           contactProductsTableScrollPane = new JScrollPane(contactProductsTable);
    
    private JButton     navigateBack;
    private JButton     navigateForward;
    private JLabel      navigateLabel = new JLabel();
    
    /**
     * Model column index of the current sort: 0 orders by product name and 1 by sale date.
     * `executeQuery` adds no ORDER BY clause for any other value.
     */
    private int       sortColumn = 0;
    /**
     * Either "asc" or "desc", appended as-is to the ORDER BY clause. A header click flips it, or
     * resets it to "asc" when a new column is chosen.
     */
    private String    sortDirection = "asc";
    
    /**
     * Holds the key event most recently seen by the date editor's key listener. It is cleared
     * again once a Tab has been handled.
     */
    private KeyEvent  lastKeyEvent;
    
    /**
     * `setupNavigationPanel` must run before any `find` or `clear`, because those methods show,
     * hide and enable the buttons it creates.
     */
    ContactProducts(JFrame parentFrame) {
        this.parentFrame = parentFrame;

        JPanel      controlPanel = setupControlPanel();
        resultsTable();
        JPanel      navigationPanel = setupNavigationPanel();
        
        Box     workBox = Box.createVerticalBox();
        Box  controlBox = Box.createHorizontalBox();
        Box   detailBox = Box.createHorizontalBox();
        Box    navigationBox = Box.createHorizontalBox();
        
        controlBox.add(controlPanel);
        detailBox.add(contactProductsTableScrollPane);
        navigationBox.add(navigationPanel);
        workBox.add(controlBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);

        add(workBox);
    }
    
    /**
     * Builds the left-aligned add and delete buttons as 22-pixel squares. The delete handler shows
     * any failure from `delete()`, such as "No Row Selected", in an error dialog instead of
     * letting it escape.
     */
    private JPanel setupControlPanel( ) {
        JButton addButton = new JButton(Images.addIcon);
        addButton.setMaximumSize(new Dimension(22,22));
        addButton.setPreferredSize(new Dimension(22,22));
        addButton.setToolTipText("Add record");
        addButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                add();
            }
        } );

        JButton deleteButton = new JButton(Images.deleteIcon);
        deleteButton.setMaximumSize(new Dimension(22,22));
        deleteButton.setPreferredSize(new Dimension(22,22));
        deleteButton.setToolTipText("Delete record");
        deleteButton.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    delete();
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),
                        "Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT,3,0));
        controlPanel.add(addButton);
        controlPanel.add(deleteButton);
        return controlPanel;
    }
   
    /**
     * Sets the table's visible area to 430x200 and applies the column widths and renderers. It
     * also installs a header listener that turns a single click on a column heading into a sort.
     */
    private void resultsTable() {
        contactProductsTable.setPreferredScrollableViewportSize(new Dimension(430,200));
        setColumnSizes( );
        setColumnCells( );
        contactProductsTable.setShowHorizontalLines(false);
        
        JTableHeader th = contactProductsTable.getTableHeader();
        th.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = contactProductsTable.getColumnModel();
                // The click's x position maps to a view column, which is converted to a model
                // column so that dragged-around columns still sort on the right data. A click past
                // the last column gives -1 and is ignored.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column     = contactProductsTable.convertColumnIndexToModel(viewColumn);
                if (e.getClickCount() == 1 && column != -1) {
                    // Clicking the current sort column flips its direction, so clicks alternate
                    // asc, desc, asc. Clicking any other column starts it at "asc".
                    if (column == sortColumn) {
                        if (sortDirection.equals("asc"))
                            sortDirection = "desc";
                        else
                            sortDirection = "asc";
                    }
                    else
                        sortDirection = "asc";
                    
                    sortColumn = column;
                    // Reruns the query with the new ordering, which always returns to the first
                    // page of records.
                    find();
                }
            }
        });
    }
    
    /**
     * Both navigation buttons start disabled; `find` enables them once it knows whether more pages
     * exist. The label, filled in by the model's `loadRecordSet`, shares a two-cell grid with the
     * button group.
     */
    private JPanel setupNavigationPanel( ) {
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");

        navigateBack.setPreferredSize(new Dimension(22,22));
        navigateForward.setPreferredSize(new Dimension(22,22));

        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);
        
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // Steps back one page, then reapplies the column setup, selects the first row and sets
        // each button from the new position. Back stays enabled unless the page starts at record
        // 1, and forward stays enabled unless the model has reached the last record.
        navigateBack.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    contactProductsModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    setColumnSizes();
                    setColumnCells();
                    // Selects row 0 so the new page always opens with its first row selected.
                    contactProductsTable.addRowSelectionInterval(0,0);
                    if (contactProductsModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);
                    if (contactProductsModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame,e.getMessage(),
                        "Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Mirror of the back handler: it loads the next page, then recomputes both buttons from
        // `getFirstRecordSetRow` and `getEndOfRecords`.
        navigateForward.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    contactProductsModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    setColumnSizes();
                    setColumnCells();
                    contactProductsTable.addRowSelectionInterval(0,0);
                    if (contactProductsModel.getFirstRecordSetRow() == 1)
                        navigateBack.setEnabled(false);
                    else
                        navigateBack.setEnabled(true);
                    if (contactProductsModel.getEndOfRecords())
                        navigateForward.setEnabled(false);
                    else
                        navigateForward.setEnabled(true);
                }
                catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame,e.getMessage(),
                        "Error",JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
        navLabelPanel.add(navigateLabel);
        
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT,0,0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        
        JPanel navPanel = new JPanel();
        // Zero rows with two columns puts the label panel on the left half and the button panel on
        // the right half of one row.
        navPanel.setLayout(new GridLayout(0,2,0,0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }
    
    /**
     * Sets the preferred widths of the product column (350) and the date column (80). It is called
     * after every whole-table change, because such a change lets the JTable rebuild its columns
     * from the model and drop these settings.
     */
    private void setColumnSizes() {
        TableColumn column = null;
        
        // Set column widths
        column = contactProductsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(350);
        column = contactProductsTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(80);
    }

    /**
     * Reapplies the header tooltip and alignment, a left-aligned product renderer, a centred date
     * renderer and a date editor for column 1. Like `setColumnSizes`, it must follow any model
     * event that makes the table recreate its columns.
     */
    private void setColumnCells() {
        MyDefaultCellRenderer     renderer;

        // Set header renderers
        TableCellRenderer headerRenderer = contactProductsTable.getTableHeader().getDefaultRenderer();
        // The header's default renderer is shared by every heading, so this one tooltip and
        // centring apply to both columns.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("Products");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Product");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        contactProductsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("Sale date");
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        contactProductsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
        
        // The editor's date field uses the same display and database formats from `Params` as the
        // model's `LightDateField` instances. This keeps text typed in the cell parseable by
        // `setValueAt`.
        DateField saleDate = new DateField();
        saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
        CellEditor editor = new CellEditor(saleDate);
        // A single click is enough to start editing a sale date, rather than the usual double
        // click.
        editor.setClickCountToStart(1);
        editor.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent ke) {
                lastKeyEvent = ke;
                // Tab is consumed so focus does not leave the table. Editing is then reopened on
                // the date cell of the currently selected row.
                if (ke != null && ke.getKeyChar() == '\t') {
                    ke.consume();
                    if (lastKeyEvent.isShiftDown())
                        editCell(contactProductsTable.getSelectedRow(),1);
                    else
                        editCell(contactProductsTable.getSelectedRow(),1);
                    lastKeyEvent = null;
                }
            }
        });
        contactProductsTable.getColumnModel().getColumn(1).setCellEditor(editor);
    }
    
    /**
     * Moves the viewport so the top-left corner of the given row's first cell sits at the top of
     * the visible area. The application frame is then repainted.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = contactProductsTableScrollPane.getViewport();
        Rectangle rect = contactProductsTable.getCellRect(row,0,true);

        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }
    
    /**
     * Runs later on the event thread, so it takes effect after the key event that triggered it has
     * finished processing. It replaces the selection with the single row, starts editing and
     * focuses the editor's component.
     */
    private void editCell(final int row,final int column) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                contactProductsTable.clearSelection();
                contactProductsTable.addRowSelectionInterval(row,row);
                contactProductsTable.editCellAt(row,column);
                contactProductsTable.requestFocus();
                ((DefaultCellEditor)contactProductsTable.getCellEditor(row,column)).getComponent().requestFocus();
            }
        });
    }
    
    public void init( ) {
    }
    
    /**
     * Empties the model and hides the navigation controls without querying the database.
     * `contactID` returns to zero until the next `find` or `save` sets it.
     */
    public void clear( ) {
        contactID = 0;
        contactProductsModel.clear();
        setColumnSizes();
        setColumnCells();
        
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }
    
    /**
     * Public entry point: records the contact and loads its first page using the current sort
     * column and direction.
     */
    public void find(long contactID) {
        this.contactID = contactID;
        find();
    }
    
    /**
     * A query failure is reported but not rethrown. The table then shows whatever rows the model
     * holds, and the rest of the method still runs on them.
     */
    private void find() {
        try {
            contactProductsModel.executeQuery();
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(parentFrame,e.getMessage(),
                "Error",JOptionPane.ERROR_MESSAGE);
        }
        
        setColumnSizes();
        setColumnCells();
        
        // With no rows the navigation controls are hidden. Otherwise the first row is selected and
        // the label and buttons are shown.
        if (contactProductsModel.getRowCount() < 1) {
            contactProductsModel.clear();

            contactProductsModel.clear();

            setColumnSizes();
            setColumnCells();

            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
        }
        else {
            contactProductsTable.addRowSelectionInterval(0,0);
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            // Back is disabled because `executeQuery` always starts at record 1. Forward is
            // enabled only if the model found at least one row beyond this page.
            navigateBack.setEnabled(false);
            if (!contactProductsModel.getEndOfRecords())
                navigateForward.setEnabled(true);
        }
    }
    
    /**
     * Lets the user pick one or more products from every row of tblProduct, ordered by name. Each
     * choice becomes a new, unsaved row whose sale date is still empty. A database error is shown
     * and ends the method before the dialog opens.
     */
    public void add() {
        ResultSet            resultSet;
        
        long                productID;
        String              productName;
        Vector              productIDs = new Vector();
        Vector              productNames = new Vector();
        String              query;
        
        query = " select ID,"
              + "\t Name"
              + " from"
              + "\t tblProduct"
              + " order by Name";
        try {
            resultSet = Params.db_statement.executeQuery(query);
            while (resultSet.next()) {
                productID = resultSet.getLong(1);
                productName = resultSet.getString(2);
                // Names are trimmed so padded database values display cleanly. A null name is kept
                // as null in the list.
                if (productName != null)
                    productName = productName.trim();
                productIDs.addElement(new Long(productID));
                productNames.addElement(productName);
            }
            resultSet.close();
        }
        catch (SQLException ex) {
            JOptionPane.showMessageDialog(parentFrame,ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                ex.getErrorCode(),"Error",JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // `productIDs` and `productNames` are filled in the same order, so an index selected in
        // the list picks out the matching ID in `productIDs`.
        final EscapeDialog dialog = new EscapeDialog(parentFrame,"Products",true);
        JList products = new JList(productNames);
        JScrollPane productsPane = new JScrollPane(products);
        JButton okay = new JButton("Ok");
        
        // The scroll pane is made at least 100x100 pixels, so a short or empty product list still
        // gives a usable dialog.
        int height = (int)productsPane.getPreferredSize().getHeight();
        int width = (int)productsPane.getPreferredSize().getWidth();
        if (height < 100)
            height = 100;
        if (width < 100)
            width = 100;
        productsPane.setPreferredSize(new Dimension(width,height));
        
        okay.setMnemonic('O');
        okay.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        
        JPanel dialogPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        dialogPanel.setLayout(layout);
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(productsPane,constraints);
        dialogPanel.add(productsPane);
        constraints.insets = new Insets(5,10,0,0);
        layout.setConstraints(okay,constraints);
        dialogPanel.add(okay);
        dialogPanel.setBorder(new EmptyBorder(5,5,5,10));
        
        dialog.getContentPane().setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
        dialog.getContentPane().add(dialogPanel);
        
        dialog.pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = dialog.getSize();
        // A dialog taller than the screen is cut to half the screen height, and one wider than the
        // screen to the full width. It is then centred using those sizes. For example, on a
        // 1920x1080 screen a 300x400 dialog is placed at (810, 340).
        if (dialogSize.height > screenSize.height)
            dialogSize.height = screenSize.height/2;
        if (dialogSize.width > screenSize.width)
            dialogSize.width = screenSize.width;
        dialog.setLocation((screenSize.width-dialogSize.width)/2,(screenSize.height-dialogSize.height)/2);
        dialog.setVisible(true);

        // The code after `setVisible` reads the list's selection, so it relies on the dialog
        // blocking until Ok or Escape closes it. Closing with nothing selected adds no rows.
        if (products.getSelectedIndices().length == 0)
            return;
        
        for (int i=0; i<products.getSelectedIndices().length; i++) {
            int row = products.getSelectedIndices()[i];
            productID = ((Long)productIDs.elementAt(row)).longValue();
            productName = (String)productNames.elementAt(row);

            // Each product is inserted just below the first selected table row, or at row 0 when
            // nothing is selected.
            int rowId = 0;
            if (contactProductsTable.getSelectedRowCount() > 0) {
                rowId = contactProductsTable.getSelectedRow();
                rowId++;
            }
        
            // `addRow` fires a whole-table change, which makes the JTable clear its selection.
            // Selecting `rowId` afterwards means the next selected product goes directly below
            // this one, so the picks appear in list order.
            contactProductsModel.addRow(rowId);

            // The product ID goes into the key store and the name into column 0. The date stays
            // null, so `save` will refuse these rows until a date is entered.
            contactProductsModel.setKeyValueAt(new Long(productID),rowId,0);
            contactProductsModel.setValueAt(productName,rowId,0);

            setColumnSizes();
            setColumnCells();

            contactProductsTable.addRowSelectionInterval(rowId,rowId);
            scrollRowToVisible(rowId);
        }
    }
    
    /**
     * Public entry point: sets the contact the new rows belong to, then writes them. Any failure
     * from the model propagates to the caller.
     */
    public void save(long contactID) throws Exception {
        this.contactID = contactID;
        save();
    }
    
    private void save() throws Exception {
        // Ends an in-progress edit first. The date still in the editor then reaches the model
        // through `setValueAt` and is included in the save.
        if (contactProductsTable.isEditing()) {
            ((DefaultCellEditor)contactProductsTable.getCellEditor()).stopCellEditing();
        }
        
        try {
            contactProductsModel.save();
        }
        catch (Exception e) {
            throw e;
        }
        // The column setup is reapplied after the model's save has completed.
        setColumnSizes();
        setColumnCells();
    }
    
    /**
     * Removes every selected row, taking stored rows out of the database. If nothing is selected
     * it throws "No Row Selected", and a failure on any row stops the loop at that row.
     */
    public void delete( ) throws Exception {
        int rowId = 0;
        if (contactProductsTable.getSelectedRowCount() > 0) {
            rowId = contactProductsTable.getSelectedRow();
            int[] selectRows = contactProductsTable.getSelectedRows();
            // The loop walks the selection from the highest index down. Deleting a later row
            // therefore never shifts the index of a row still waiting to be deleted. Rows {2, 5}
            // are removed as 5 then 2.
            for (int i=contactProductsTable.getSelectedRowCount()-1; i>=0; i--) {
                rowId = selectRows[i];
                try {
                    contactProductsModel.deleteRow(rowId);
                }
                catch (Exception e) {
                    throw e;
                }
                
                // After each removal the row just above the deleted one is selected, or row 0 if
                // the top row went. Nothing is selected once the table is empty.
                if (contactProductsModel.getRowCount() > 0) {
                    contactProductsTable.clearSelection();
                    if (rowId == 0)
                        contactProductsTable.addRowSelectionInterval(0,0);
                    else
                        contactProductsTable.addRowSelectionInterval(rowId-1,rowId-1);
                }
            }
        }
        else {
            throw new Exception("No Row Selected");
        }
    }
    
    public boolean modified( ) {
        return contactProductsModel.modified();
    }
    
    /**
     * Adds one product with today's date and writes it to the database straight away.
     */
    public void setProduct(long productID,String productName) throws Exception {
        contactProductsModel.setProduct(productID,productName);
        save();
    }
    
    /**
     * Table model that holds one page of the contact's products. Each row has a matching key
     * vector holding its product ID. The model tracks which rows are new or edited and reads the
     * outer `contactID`, `sortColumn` and `sortDirection` when it builds its SQL.
     */
    class ContactProductsModel extends AbstractTableModel {
        String               query;
        String               countQuery;
        ResultSet            resultSet;

        String[]             columnNames = {"Product","Date"};
        /**
         * Row data kept in parallel with `keys`: element i of `rows` holds [name, date text] and
         * element i of `keys` holds [productID]. Inserts and removals must always touch both
         * vectors at the same index.
         */
        Vector<Vector<Object>>              rows;
        Vector<Vector<Object>>              keys;
        /**
         * Indices of rows added or edited since the last load or save. `save` only visits these
         * rows, and `modified()` reports whether any exist.
         */
        Vector<Integer>               modifiedRows;
        boolean              endOfRecords = false;
        /**
         * The 1-based number of the first record on the current page. `lastRecordSetRow` counts
         * the records through the end of the page, so page two of a full result runs from 51 to
         * 100.
         */
        int                  firstRecordSetRow = 1;
        int                  lastRecordSetRow = 0;
        /**
         * `numRecords` is the total from the count query, `numCurrentSetRows` is how many rows the
         * current page holds, and `numRecordSetRows` is the page size.
         */
        int                  numRecords = 0;
        int                  numCurrentSetRows = 0;
        int                  numRecordSetRows = 50;

        public ContactProductsModel( ) {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
        }
        
        /**
         * Rebuilds both queries for the current contact and sort, refreshes the total count and
         * loads the first page. A count failure is shown but does not stop the page load, so the
         * label keeps the previous total.
         */
        public void executeQuery() throws Exception {
            query = " select tblProduct.ID,"
                  + "\t tblProduct.Name,"
                  + "        tblContactProduct.SaleDate"
                  + " from   tblContactProduct left join tblProduct on"
                  + "\t tblContactProduct.ProductID = tblProduct.ID"
                  + " where"
                  + "\t tblContactProduct.ContactID = "+contactID;

            countQuery = " select count(*)"
                  + " from   tblContactProduct left join tblProduct on"
                  + "     tblContactProduct.ProductID = tblProduct.ID"
                  + " where  tblContactProduct.ContactID = "+contactID;

            // Only sort columns 0 and 1 add an ORDER BY clause, so any other value leaves the rows
            // in the database's own order.
            if (sortColumn == 0)
                query += " order by tblProduct.Name "+sortDirection;
                
            if (sortColumn == 1)
                query += " order by tblContactProduct.SaleDate "+sortDirection;
                
            try {
                getNumRecords();
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(parentFrame,ex.getMessage(),
                    "Error",JOptionPane.ERROR_MESSAGE);
            }

            // Resetting these three fields makes the following `nextRecordSet` start from the
            // first record instead of skipping ahead.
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
        
        /**
         * Stores the first column of the count query in `numRecords`. If the query returns no row,
         * the previous value is kept.
         */
        public void getNumRecords() throws Exception {
            try {
                resultSet = Params.db_statement.executeQuery(countQuery);
                if (resultSet.next()) 
                    numRecords = resultSet.getInt(1);
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                        ex.getErrorCode());
            }
        }

        /**
         * Re-runs the page query and skips the `lastRecordSetRow` records already shown, then
         * loads the next page. After the skip `firstRecordSetRow` is one past the old last row:
         * with last = 50 it becomes 51. It does nothing once `endOfRecords` is set.
         */
        public void nextRecordSet( ) throws Exception {
            if (endOfRecords)
                return;

            // Fresh vectors drop the old page and any unsaved changes on it, including the
            // modified-row list.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            
            try {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                        ex.getErrorCode());
            }
            
            if (lastRecordSetRow > 0) {
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }
            
            try {
                loadRecordSet( );
            }
            catch (Exception e) {
                throw e;
            }
            resultSet.close();
        }

        /**
         * Re-runs the query and skips to the start of the page before the current one. For
         * example, a final page of 30 rows covering 101 to 130 gives 130 - (30 + 50) = 50: the
         * skip passes 50 records, the page restarts at 51 and `loadRecordSet` refills 51 to 100.
         */
        public void previousRecordSet( ) throws Exception {
            if (firstRecordSetRow == 1)
                return;

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            
            try {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                        ex.getErrorCode());
            }
            
            if (firstRecordSetRow > 1) {
                endOfRecords = false;
                firstRecordSetRow = 1;
                // From page two (51 to 100, 50 rows) the bound is 100 - 100 = 0, so nothing is
                // skipped and the page reloads from record 1.
                while (firstRecordSetRow <= lastRecordSetRow-(numCurrentSetRows+numRecordSetRows)) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
                lastRecordSetRow = lastRecordSetRow-(numCurrentSetRows+numRecordSetRows);
                if (lastRecordSetRow < 0) // the page before was cut short by a delete
                    lastRecordSetRow = 0;
            }
            
            try {
                loadRecordSet( );
            }
            catch (Exception e) {
                throw e;
            }
            resultSet.close();
        }

        /**
         * Appends up to one page of rows from the open result set, formatting each sale date
         * through a `LightDateField`. It advances `lastRecordSetRow` by the number of rows read.
         */
        private void loadRecordSet( ) throws Exception {
            LightDateField       saleDate = new LightDateField();
            saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
            
            numCurrentSetRows = 0;
            // Reads at most numRecordSetRows rows. A short read marks endOfRecords, and so does a
            // full page with no row after it.
            for (int row=0; row<numRecordSetRows; row++) {
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }
                
                long productID = resultSet.getLong(1);
                String productName = resultSet.getString(2);
                // The SQL date is converted to the display format, and that text is what the table
                // holds and edits. `save` and `checkDBRow` parse it back for their queries.
                saleDate.setDate(resultSet.getDate(3));
                
                if (productName != null)
                    productName = productName.trim();
                
                Vector<Object>       newRow = new Vector<Object>();
                newRow.addElement(productName);
                newRow.addElement(saleDate.getText());
                rows.addElement(newRow);
                
                Vector<Object>       newKey = new Vector<Object>();
                newKey.addElement(new Long(productID));
                keys.addElement(newKey);
                
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            if (!endOfRecords && !resultSet.next())
                endOfRecords = true;

            try {
                fireTableChanged(null);
            }
            catch (Exception e) {}

            // The label uses the running first and last record numbers and, through
            // `getNumRecordSetRows`, the total count from the count query.
            navigateLabel.setText("Records "+getFirstRecordSetRow( )+
                " to "+getLastRecordSetRow( )+" [of "+getNumRecordSetRows( )+"]");
        }    
        
        /**
         * Empties the table, key store and modified list without touching the paging counters or
         * the database.
         */
        public void clear( ) {
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                fireTableChanged(null);
            }
            catch (Exception e) {}
        }
        
        /**
         * Inserts a blank row and key at `rowId` and marks that row modified. Tracked indices at
         * or after the insert point move down one first: with modified {2, 5}, `addRow(3)` gives
         * {2, 6, 3}.
         */
        public void addRow(int rowId) {
            for (int i=0; i<modifiedRows.size(); i++) {
                int row = (modifiedRows.elementAt(i)).intValue();
                if (row >= rowId)
                    modifiedRows.setElementAt(new Integer(row+1),i);
            }

            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);
            newRow.addElement(null);
            rows.insertElementAt(newRow,rowId);
            
            Vector<Object> newKey = new Vector<Object>();
            newKey.addElement(null);
            keys.insertElementAt(newKey,rowId);
            
            if (modifiedRows.indexOf(new Integer(rowId)) < 0)
                modifiedRows.addElement(new Integer(rowId));
            
            try {
                fireTableChanged(null);
            }
            catch (Exception e) {}
        }
        
        /**
         * Removes one row from the table and, if a matching record is stored, from
         * tblContactProduct. The stored record is matched on contact, product and parsed sale
         * date. The paging counters drop by one only when a stored record was deleted.
         */
        public void deleteRow(int rowId) throws Exception {
            LightDateField      saleDate = new LightDateField();
            saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

            try {
                // Rows whose key is still null, or that have no matching record, skip the SQL and
                // are only removed from memory.
                if (checkDBRow(rowId)) {
                    long productID = ((Long)getKeyValueAt(rowId,0)).longValue();
                    try {
                        saleDate.setDate((String)getValueAt(rowId,1));
                    }
                    catch (Exception e) {}
                         
                    String delete;
                    delete = " delete"
                           +" from   tblContactProduct"
                           +" where  ContactID = "+contactID
                           +" and    ProductID = "+productID
                           +" and    SaleDate = "+saleDate.getDBQueryDate();
                  
                    Params.db_statement.executeUpdate(delete);
                    lastRecordSetRow--;
                    numCurrentSetRows--;
                }
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                        ex.getErrorCode());
            }
            catch (Exception e) {
                throw e;
            }
            
            // The deleted row's own index is dropped from the modified list, and tracked indices
            // above it shift up one. With modified {1, 4, 6}, `deleteRow(4)` leaves {1, 5}.
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
                modifiedRows.remove(new Integer(rowId));

            for (int i=0; i<modifiedRows.size(); i++) {
                int row = (modifiedRows.elementAt(i)).intValue();
                if (row > rowId)
                    modifiedRows.setElementAt(new Integer(row-1),i);
            }
            
            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);

            // A row-deleted event, unlike a whole-table change, leaves the table's columns in
            // place, so the callers do not reapply the column setup.
            fireTableRowsDeleted(rowId,rowId);
        }
        
        /**
         * Walks the modified rows in order and inserts each one that has no stored match. It
         * clears the modified list only after every row succeeds. A missing date or a failed
         * insert throws immediately, so earlier rows are already written while the list keeps all
         * of its entries.
         */
        public void save( ) throws Exception {
            LightDateField       saleDate = new LightDateField();
            saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);

            String saveStatement = "";
            for (int row=0; row<modifiedRows.size(); ) {
                int rowId = (modifiedRows.elementAt(row)).intValue();
                
                // Sale date is required for every modified row. A null or empty date stops the
                // save with a message before any SQL runs for that row.
                if ((String)getValueAt(rowId,1) == null 
                            || ((String)getValueAt(rowId,1)).equals(""))
                    throw new Exception("Enter a sale date for the product");

                long productID = ((Long)getKeyValueAt(rowId,0)).longValue();
                try {
                    saleDate.setDate((String)getValueAt(rowId,1));
                }
                catch (Exception e) {}
                
                try {
                    // Only rows not already in the database produce an insert. Otherwise
                    // nothing is executed for the row.
                    saveStatement = "";
                    if (!checkDBRow(rowId)) {
                        saveStatement = " insert into tblContactProduct"
                                      + "   (ContactID,"
                                      + "    ProductID,"
                                      + "    SaleDate)"
                                      + " values ("
                                      + contactID+","
                                      + productID+","
                                      + saleDate.getDBDate()+")";
                    }
                    try {
                        if (!saveStatement.equals(""))
                            Params.db_statement.executeUpdate(saveStatement);
                        // The index advances only after the row is handled without error, so the
                        // loop ends once every modified row has been processed.
                        row++;
                    }
                    catch (SQLException ex) {
                        throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                            ex.getErrorCode());
                    }
                }
                catch (Exception e) {
                    throw e;
                }
            }

            modifiedRows = new Vector<Integer>();
        }
        
        /**
         * Looks for a tblContactProduct record with the same contact, product and sale date. A row
         * whose key is still null counts as not stored, and the method returns false without
         * querying.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            LightDateField       saleDate = new LightDateField();
            saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
            String query;

            if (getKeyValueAt(rowId,0) != null) {
                long productID = ((Long)getKeyValueAt(rowId,0)).longValue();
                try {
                    saleDate.setDate((String)getValueAt(rowId,1));
                }
                catch (Exception e) {}
                
                try {
                    query = " select 0"
                          +" from   tblContactProduct"
                          +" where  ContactID = "+contactID
                          +" and    ProductID = "+productID;
                    // When the date field yields "NULL", the query uses IS NULL, because an
                    // equality test against NULL never matches in SQL.
                    if (saleDate.getDBQueryDate().equals("NULL"))
                        query += " and    SaleDate IS NULL";
                    else
                        query += " and    SaleDate = "+saleDate.getDBQueryDate();
                    resultSet = Params.db_statement.executeQuery(query);
                    if (resultSet.next())
                        DBrecord = true;
                    resultSet.close();
                }
                catch (SQLException ex) {
                    throw new Exception (ex.getMessage()+" ["+ex.getSQLState()+"] Database error code:"+
                            ex.getErrorCode());
                }
            }

            return DBrecord;
        }

        public int getFirstRecordSetRow( ) { return firstRecordSetRow; }
        public int getLastRecordSetRow( ) { return lastRecordSetRow; }
        public int getNumCurrentSetRows( ) { return numCurrentSetRows; }
        /**
         * Returns the total record count, not the page size.
         */
        public int getNumRecordSetRows( ) { return numRecords; }
        public boolean getEndOfRecords( ) { return endOfRecords; }
        
        public int getColumnCount( ) { return columnNames.length; }
        public int getRowCount( ) { return rows.size(); }
        
        /**
         * Returns an empty string in place of any null column name.
         */
        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            } else {
                return "";
            }
        }
        
        public Class getColumnClass(int column) {
            if (column == 0)
                return String.class;
            if (column == 1)
                return String.class;
            return Object.class;
        }

        /**
         * Product names are never editable in the table. A date is editable only on rows with no
         * stored record, so saved entries stay read-only. Each call runs a database lookup, and a
         * failed lookup makes the cell read-only.
         */
        public boolean isCellEditable(int row,int column) {
            if (column == 0) 
                return false;
            try {
                if (!checkDBRow(row))
                    return true;
                else
                    return false;
            }
            catch (Exception ex) {
                return false;
            }
        }
        
        public Object getValueAt(int aRow, int aColumn) {
            Vector row = (Vector)rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public Object getKeyValueAt(int aRow, int aColumn) {
            Vector key = (Vector)keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        /**
         * Any call marks the row modified, even one that is later rejected. A date is parsed and
         * stored in its normalized display text. If the parse fails the method returns early and
         * the cell keeps its old value.
         */
        public void setValueAt(Object value, int row, int column) {
            if (modifiedRows.indexOf(new Integer(row)) < 0)
                modifiedRows.addElement(new Integer(row));

            if (column == 1 && value != null) {
                LightDateField       saleDate = new LightDateField();
                saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
                try {
                    saleDate.setDate((String)value);
                    value = saleDate.getText();
                }
                catch (Exception ex) {
                    return;
                }
            }    

            // A date that parses is stored in its normalized display text, and then a single-cell
            // update is fired.
            Vector dataRow = (Vector)rows.elementAt(row);
            dataRow.setElementAt(value, column);
            fireTableCellUpdated(row, column);
        } 

        /**
         * Changes only the key store. It neither marks the row modified nor notifies the table.
         */
        public void setKeyValueAt(Object value, int row, int column) {
            Vector keyRow = (Vector)keys.elementAt(row);
            keyRow.setElementAt(value, column);
        } 
        
        public boolean modified( ) {
            if (modifiedRows.isEmpty())
                return false;
            else
                return true;
        }
        
        /**
         * Adds a row below the selected row, or at row 0, holding the given product and today's
         * date. The two `setValueAt` calls mark it modified so the following save inserts it.
         */
        public void setProduct(long productID,String productName) {
            LightDateField       saleDate = new LightDateField();
            saleDate.setDisplayFormat(Params.dateFormat,Params.dateDelimiter,Params.dateDBFormat);
            try {
                // If today's date cannot be set, the error is ignored and the row is filled with
                // whatever text the field then holds.
                saleDate.setDate(Params.getCurrentDate());
            }
            catch (Exception e) {}

            int rowId = 0;
            if (contactProductsTable.getSelectedRowCount() > 0) {
                rowId = contactProductsTable.getSelectedRow();
                rowId++;
            }
        
            addRow(rowId);
            setKeyValueAt(new Long(productID),rowId,0);
            setValueAt(productName,rowId,0);
            setValueAt(saleDate.getText(),rowId,1);

            // `addRow` caused a whole-table change, so the outer column setup is reapplied before
            // the new row is selected and scrolled to the top of the view.
            setColumnSizes();
            setColumnCells();

            contactProductsTable.addRowSelectionInterval(rowId,rowId);
            scrollRowToVisible(rowId);
        }
    }
}
