/*
 * Shows user records from tblUser, joined to tblUserType, in a Swing table that loads 50 rows per
 * page. The table can be filtered by user ID, sorted by clicking a header and edited inline, and
 * rows can be added, saved and deleted; two side buttons reset the selected user's password and
 * open an email account dialog. The inner model builds its SQL from the outer panel's filter field
 * and sort fields, reads a total count, then re-runs the paged query on every page move and steps
 * forward past rows already shown. Pending edits are tracked as model row indices in modifiedRows,
 * and an extra fourth element in a row vector marks a row that has not yet been stored. init loads
 * the user type list that the dropdown editor and getUserTypeID depend on, then calls find, which
 * refreshes the paging and action buttons from the model's state.
 */
package com.welrira.atom;

import com.welrira.textfields.FormattedTextField;
import com.welrira.textfields.TextField;
import com.welrira.utils.CellEditor;
import com.welrira.utils.DropdownCellEditor;
import com.welrira.utils.EscapeDialog;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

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
import javax.swing.JLabel;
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
 * Panel holding the filter row, the paged table with its navigation bar, and a column of action
 * buttons to the right; the model's state and the panel's sort fields together decide what each
 * query returns.
 */
class UserDetails extends JPanel {
    
    /**
     * The model is an inner class, so it reads userID, sortColumn, sortDirection and the
     * navigation widgets of this panel directly while building queries and page labels.
     */
    private UserDetailsModel userDetailsModel = new UserDetailsModel();
    private JTable userDetailsTable = new JTable(userDetailsModel);
    private JScrollPane userDetailsTableScrollPane = new JScrollPane(userDetailsTable);
    
    private JButton navigateBack;
    private JButton navigateForward;
    private JLabel navigateLabel = new JLabel();
    /**
     * Model column index used to choose the order by column in executeQuery: 0 is UserID, 1 is
     * UserName and 2 is the type name.
     */
    private int sortColumn = 0;
    /**
     * Appended as is to the order by clause, so it must hold a SQL sort keyword; the header click
     * handler switches it between "asc" and "desc".
     */
    private String sortDirection = "asc";
    
    private JButton resetPassword;
    private JButton emailAccount;
    
    /**
     * Filter field for user ID; when its text is empty, executeQuery adds no where clause and
     * every user is listed.
     */
    private FormattedTextField userID = new FormattedTextField(10);
    
    /**
     * Parallel to userTypes, so index i in both vectors refers to the same tblUserType row;
     * getUserTypes replaces both vector objects together.
     */
    private Vector<Integer> userTypeIDs = new Vector<Integer>();
    private Vector<String> userTypes = new Vector<String>();
    
    /**
     * Shared by every cell editor's key listener; it is set on each key press and cleared again
     * after a Tab has been handled.
     */
    private KeyEvent lastKeyEvent;
    
    /**
     * The table must be configured by resultsTable before its scroll pane is placed in the layout,
     * and the navigation panel must exist before find or the model touch its buttons and label.
     */
    UserDetails() {
        JPanel filterPanel = setupFilterPanel();
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();
        
        Box workBox = Box.createVerticalBox();
        Box filterBox = Box.createHorizontalBox();
        Box detailBox = Box.createHorizontalBox();
        Box navigationBox = Box.createHorizontalBox();
        
        filterBox.add(filterPanel);
        detailBox.add(userDetailsTableScrollPane);
        navigationBox.add(navigationPanel);
        
        // Vertical struts space the filter row, the table and the navigation bar inside the single
        // column box.
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(filterBox);
        workBox.add(Box.createVerticalStrut(10));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);
    
        // Both action buttons start disabled and are enabled by find or save once the table holds
        // rows to act on.
        resetPassword = new JButton("Password");
        resetPassword.setEnabled(false);
        resetPassword.setMnemonic('A');
        resetPassword.setToolTipText("Reset the user's password");
        resetPassword.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        resetPassword();
                    }
                    catch (Exception ex) {
                        // Errors from the reset are shown as a dialog, so a failed update leaves
                        // the panel usable.
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );
        
        emailAccount = new JButton("Email");
        emailAccount.setEnabled(false);
        emailAccount.setMnemonic('E');
        emailAccount.setToolTipText("User's email account");
        emailAccount.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        emailAccount();
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );
        
        JPanel buttonPanel = new JPanel();
        // Two rows and a computed number of columns stack the two buttons vertically with 5 pixels
        // between them.
        buttonPanel.setLayout(new GridLayout(2, 0, 0, 5));
        buttonPanel.add(resetPassword);
        buttonPanel.add(emailAccount);
        
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(layout);
        // North anchoring keeps the work box and the button column aligned to the top of their
        // grid cells rather than centred vertically.
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(workBox, constraints);
        add(workBox);
        // GridBagLayout copies the constraints when setConstraints is called, so this inset
        // changes only the button column: 40 pixels down and 10 pixels to the right of the table.
        constraints.insets = new Insets(40, 10, 0, 0);
        layout.setConstraints(buttonPanel, constraints);
        add(buttonPanel);
    }
    
    /**
     * Left-aligned flow layout with no gaps keeps the label and the ID field together at the
     * panel's left edge.
     */
    private JPanel setupFilterPanel() {
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        filterPanel.add(new JLabel("User ID: "));
        filterPanel.add(userID);
        return filterPanel;
    }
    
    /**
     * A preferred viewport of 400 by 350 pixels matches the column widths 80 + 220 + 100 that
     * setColumnSizes sets.
     */
    private void resultsTable() {
        userDetailsTable.setPreferredScrollableViewportSize(new Dimension(400, 350));
        
        setColumnSizes();
        setColumnCells();
        
        // we don't want those horrid little lines in the grid
        userDetailsTable.setShowHorizontalLines(false);
        
        // enable sorting by clicking a table header
        JTableHeader th = userDetailsTable.getTableHeader();
        th.addMouseListener(
            new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    TableColumnModel columnModel = userDetailsTable.getColumnModel();
                    // getColumnIndexAtX returns -1 when the click falls to the right of the last
                    // column, and convertColumnIndexToModel passes a negative index through
                    // unchanged, so the -1 check below ignores such clicks.
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    int column = userDetailsTable.convertColumnIndexToModel(viewColumn);
                            
                    // Clicking the current sort column toggles the direction; clicking another
                    // column starts it ascending. For example, with sortColumn 0, two clicks on
                    // column 1 give "asc" and then "desc".
                    if (e.getClickCount() == 1 && column != -1) {
                        if (column == sortColumn) {
                                if (sortDirection.equals("asc"))
                                    sortDirection = "desc";
                                else
                                    sortDirection = "asc";
                        }
                        else {
                            sortDirection = "asc";
                        }
                        sortColumn = column;
                        // find re-runs the query from the first page, so changing the sort also
                        // returns the user to records 1 to 50.
                        find();
                    }
                }
            }
        );
    }
    
    /**
     * Builds the record-count label on the left and the back and forward buttons on the right;
     * both buttons stay disabled until a query shows whether other pages exist.
     */
    private JPanel setupNavigationPanel() {
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);
        
        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");
        
        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));
        
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);
        
        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);
        
        navigateBack.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    try {
                        navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // previousRecordSet returns without loading anything when the model is
                        // already on its first page or when pending changes are not saved; the
                        // enabling logic below then just reflects the unchanged state.
                        userDetailsModel.previousRecordSet();
                        navigateBack.setCursor(Cursor.getDefaultCursor());
                        
                        // Loading a page fires a structure change on the table, which rebuilds its
                        // columns, so widths, renderers and editors have to be applied again.
                        setColumnSizes();
                        setColumnCells();
                        userDetailsTable.addRowSelectionInterval(0, 0);
                        userDetailsTable.requestFocus();
                        
                        // Back stays available only while the current page does not start at
                        // record 1, and forward only until the model has seen the end of the
                        // result set.
                        if (userDetailsModel.getFirstRecordSetRow() == 1) {
                            navigateBack.setEnabled(false);
                        }
                        else {
                            navigateBack.setEnabled(true);
                        }
                        if (userDetailsModel.getEndOfRecords()) {
                            navigateForward.setEnabled(false);
                        }
                        else {
                            navigateForward.setEnabled(true);
                        }
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );
        
        navigateForward.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    try {
                        navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                        // Moves to the next 50 rows; the model does nothing when endOfRecords is
                        // already set.
                        userDetailsModel.nextRecordSet();
                        navigateForward.setCursor(Cursor.getDefaultCursor());
                        
                        setColumnSizes();
                        setColumnCells();
                        userDetailsTable.addRowSelectionInterval(0, 0);
                        userDetailsTable.requestFocus();
                        
                        if (userDetailsModel.getFirstRecordSetRow() == 1) {
                            navigateBack.setEnabled(false);
                        }
                        else {
                            navigateBack.setEnabled(true);
                        }
                        if (userDetailsModel.getEndOfRecords()) {
                            navigateForward.setEnabled(false);
                        }
                        else {
                            navigateForward.setEnabled(true);
                        }
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );
        
        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);
        
        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);
        
        JPanel navPanel = new JPanel();
        // Two equal columns put the record label on the left half and the buttons on the right
        // half of the navigation bar.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);
        return navPanel;
    }
    
    /**
     * Reapplies the preferred widths of the three columns; it must run after every model change
     * that fires a structure event, because the table then recreates its columns at default
     * widths.
     */
    private void setColumnSizes() {
        TableColumn column = null;
        column = userDetailsTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(80);
        column = userDetailsTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(220);
        column = userDetailsTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(100);
    }
    
    /**
     * Installs header and cell renderers and one editor per column. Tab moves editing 0 to 1 to 2
     * and back to 0 along the same row, and Shift+Tab moves the other way. Like setColumnSizes, it
     * has to be repeated whenever the columns are rebuilt.
     */
    private void setColumnCells() {
        // set the header tooltips and centre the header
        TableCellRenderer headerRenderer = userDetailsTable.getTableHeader().getDefaultRenderer();
        // The tooltip and centring are applied only when the header's default renderer is a
        // DefaultTableCellRenderer, which it is unless a look and feel supplies a different type.
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer)headerRenderer).setToolTipText("User Details");
            ((DefaultTableCellRenderer)headerRenderer).setHorizontalAlignment(JLabel.CENTER);
        }
        
        MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("User ID");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        userDetailsTable.getColumnModel().getColumn(0).setCellRenderer(renderer);
        // This local text field is the cell editor's component for column 0 and is separate from
        // the filter field of the same name.
        TextField userID = new TextField();
        userID.setFont(userID.getFont().deriveFont((float) 11.0));
        CellEditor editor = new CellEditor(userID);
        // A single click starts editing instead of the default double click.
        editor.setClickCountToStart(1);
        editor.addKeyListener(
            new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    lastKeyEvent = ke;   
                    
                    // The Tab is consumed so that JTable's own Tab handling does not also move the
                    // selection; editCell then opens the next cell on the same selected row.
                    if (ke != null && ke.getKeyChar() == '\t') {
                        ke.consume();
                        if (lastKeyEvent.isShiftDown()) {
                            editCell(userDetailsTable.getSelectedRow(), 2);
                        }
                        else {
                            editCell(userDetailsTable.getSelectedRow(), 1);
                        }
                            lastKeyEvent = null;
                    }
                }
            }
        );
        userDetailsTable.getColumnModel().getColumn(0).setCellEditor(editor);
        
        // Column 1 gets its own renderer and text field, so font changes and key listeners are not
        // shared with column 0.
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("User name");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        userDetailsTable.getColumnModel().getColumn(1).setCellRenderer(renderer);
        TextField userName = new TextField();
        userName.setFont(userName.getFont().deriveFont((float) 11.0));
        editor = new CellEditor(userName);
        editor.setClickCountToStart(1);
        editor.addKeyListener(
            new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    lastKeyEvent = ke;   
                    
                    if (ke != null && ke.getKeyChar() == '\t') {
                        ke.consume();
                        if (lastKeyEvent.isShiftDown()) {
                            editCell(userDetailsTable.getSelectedRow(), 0);
                        }
                        else {
                            editCell(userDetailsTable.getSelectedRow(), 2);
                        }
                        lastKeyEvent = null;
                    }
                }
            }
        );
        userDetailsTable.getColumnModel().getColumn(1).setCellEditor(editor);
        
        renderer = new MyDefaultCellRenderer();
        renderer.setToolTipText("User type");
        renderer.setHorizontalAlignment(JLabel.LEFT);
        userDetailsTable.getColumnModel().getColumn(2).setCellRenderer(renderer);
        // The dropdown offers whatever userTypes holds at this moment, which is empty until init
        // has loaded the type list.
        DropdownCellEditor dropdownCellEditor = new DropdownCellEditor(userTypes);
        dropdownCellEditor.getComponent().setFont(dropdownCellEditor.getComponent().getFont().
                                                  deriveFont((float) 11.0));
        dropdownCellEditor.addKeyListener(
            new KeyAdapter() {
                public void keyPressed(KeyEvent ke) {
                    lastKeyEvent = ke;   
                    
                    if (ke != null && ke.getKeyChar() == '\t') {
                        ke.consume();
                        if (lastKeyEvent.isShiftDown()) {
                            editCell(userDetailsTable.getSelectedRow(), 1);
                        }
                        else {
                            // From the last column, Tab wraps back to column 0 of the same row,
                            // and Shift+Tab returns to column 1.
                            editCell(userDetailsTable.getSelectedRow(), 0);
                        }
                            lastKeyEvent = null;
                    }
                }
            }
        );
        userDetailsTable.getColumnModel().getColumn(2).setCellEditor(dropdownCellEditor);
    }
    
    /**
     * Puts the row's top-left corner at the viewport origin, so the row appears at the top of the
     * visible area when the table is tall enough to scroll that far.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = userDetailsTableScrollPane.getViewport();
        Rectangle rect = userDetailsTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        Params.frame.repaint();
    }
    
    /**
     * The work is deferred with invokeLater so that it runs after the current key event and any
     * editor that is closing have finished; otherwise the old editor could take focus back.
     */
    private void editCell(int row, int column) {
        EventQueue.invokeLater(
            new Runnable() {
                public void run() {    
                    // Selection is reset to the single target row before editing, so the row used
                    // by the Tab handlers and by the toolbar actions matches the cell being
                    // edited.
                    userDetailsTable.clearSelection();
                    userDetailsTable.addRowSelectionInterval(row, row);
                    userDetailsTable.editCellAt(row, column);
                    userDetailsTable.requestFocus();
                    
                    // Column 2 holds the DropdownCellEditor installed by setColumnCells or init;
                    // the cast for columns 0 and 1 depends on their CellEditor instances also
                    // being DefaultCellEditor instances.
                    if (column == 2) {
                        ((DropdownCellEditor)userDetailsTable.getCellEditor(row, column)).
                                getComponent().requestFocus();
                    }
                    else {
                        ((DefaultCellEditor)userDetailsTable.getCellEditor(row, column)).
                                getComponent().requestFocus();
                    }
                }
            }
        );
    }
    
    /**
     * Writes the encrypted form of a fixed default password literal into tblUser for the selected
     * row's user ID, commits, and then tells the user which name was reset. The row used is the
     * table's selected row, read through the model.
     */
    private void resetPassword() throws Exception {
        char[] encryptedPassword = Logon.encryptPassword("PASSWORD");
        // Logon.encryptPassword returns characters, which are turned into a string and wrapped in
        // single quotes so they can be placed directly in the update statement.
        String password = "'" + new String(encryptedPassword, 0, encryptedPassword.length) + "'";
        String userID = (String)userDetailsModel.getValueAt(userDetailsTable.getSelectedRow(), 0);
        String userName = (String)userDetailsModel.getValueAt(userDetailsTable.getSelectedRow(), 1);
        
        // The ID is passed through StringManager.SQLStringFormat before being wrapped in quotes in
        // the where clause.
        if (userID != null)
            userID = StringManager.SQLStringFormat(userID);
        
        String update =
           " update tblUser" +
           " set    Password = " + password +
           " where\t UserID = '" + userID + "'";
           
        try {
            Params.db_statement.executeUpdate(update);
            Params.db.commit();
        }
        catch (SQLException ex) {
            try {
                // If the update fails, a rollback is attempted and any error from the rollback is
                // ignored, so the message shown is the original SQL error together with its state
                // and vendor code.
                Params.db.rollback();
            }
            catch (SQLException e) {}
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                    
                    "Database error code:" + ex.getErrorCode());
        }
        JOptionPane.showMessageDialog(Params.frame, "The password for " + userName + " has been reset to " + "PASSWORD", "Reset Password", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Opens a dialog around an EmailAccount panel for the selected row's user ID. The Ok button
     * checks mandatory fields, saves, and disposes the dialog only when both succeed, so a
     * validation or save error leaves the dialog open for correction.
     */
    private void emailAccount() {
        String userID = (String)userDetailsModel.getValueAt(userDetailsTable.getSelectedRow(), 0);
        EscapeDialog emailAccountDialog = new EscapeDialog(Params.frame, "Email Account", true);
        // The ID is captured before the dialog opens, so later changes to the table selection do
        // not change which account Ok saves.
        EmailAccount userEmailAccount = new EmailAccount();
        JButton ok = new JButton("Ok");
        ok.setToolTipText("Save the changes");
        ok.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    try {
                        userEmailAccount.checkMand();
                        userEmailAccount.save(userID);
                        emailAccountDialog.dispose();
                    }
                    catch (Exception e) {
                        JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error",
                                                      JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        );
        
        JPanel dialogPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        dialogPanel.setLayout(layout);
        constraints.anchor = GridBagConstraints.NORTH;
        layout.setConstraints(userEmailAccount, constraints);
        dialogPanel.add(userEmailAccount);
        constraints.insets = new Insets(10, 10, 0, 0);
        layout.setConstraints(ok, constraints);
        dialogPanel.add(ok);
        dialogPanel.setBorder(new EmptyBorder(0, 0, 0, 5));
        
        emailAccountDialog.getContentPane().add(dialogPanel, "Center");
        emailAccountDialog.pack();
        
        // Component.getSize returns a copy, so the caps below change only the centring arithmetic
        // and not the dialog's size. For example, with a screen 1080 high and a dialog 1200 high,
        // the height becomes 540 and the top edge is placed at (1080 - 540) / 2 = 270.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = emailAccountDialog.getSize();
        if (dialogSize.height > screenSize.height) {
            dialogSize.height = screenSize.height / 2;
        }
        if (dialogSize.width > screenSize.width) {
            dialogSize.width = screenSize.width;
        }
        
        emailAccountDialog.setLocation((screenSize.width - dialogSize.width) / 2,
                                  (screenSize.height - dialogSize.height) / 2);
        
        try {
            // Loads the user's existing email settings into the panel; a failure is reported, but
            // the dialog still opens.
            userEmailAccount.find(userID);
        }
        catch (Exception e) {
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        
        
        emailAccountDialog.setVisible(true);
    }
    
    /**
     * Rebuilds the two parallel type vectors from tblUserType in the order the database returns
     * them. New vector objects are assigned instead of refilling the old ones, which is why init
     * installs a new dropdown editor after calling this.
     */
    private void getUserTypes() throws Exception {
        
        userTypeIDs = new Vector<Integer>();
        userTypes = new Vector<String>();
        
        String query =
            " select ID," +
            "\t Name" +
            " from\t tblUserType";
        
        ResultSet resultSet = null;
        
        try {
            resultSet = Params.db_statement.executeQuery(query);
            while (resultSet.next()) {
                int userTypeID = resultSet.getInt(1);
                String userTypeName = resultSet.getString(2);
                
                // Names are trimmed so they compare equal to the trimmed type names that
                // loadRecordSet puts in the table; a null name is kept as null.
                if (userTypeName != null)
                    userTypeName = userTypeName.trim();
                
                userTypeIDs.addElement(new Integer(userTypeID));
                userTypes.addElement(userTypeName);
            }
            resultSet.close();
        }
        catch (SQLException ex) {
            // SQL failures are rethrown as a plain Exception whose message includes the SQL state
            // and vendor error code, for display by the caller.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                    "Database error code:" + ex.getErrorCode());
        }
    }
    
    /**
     * Returns the ID of the first type whose name equals the argument, or 0 when none matches. For
     * example, with types (3, "Admin") and (7, "Clerk"), "Clerk" gives 7 and "Guest" gives 0; the
     * argument must not be null, which save ensures before calling.
     */
    private int getUserTypeID(String userTypeName) {
        int userTypeID = 0;
        
        for (int i = 0; i < userTypes.size(); i++) {
            if (userTypeName.equals(userTypes.elementAt(i))) {
                userTypeID = (userTypeIDs.elementAt(i)).intValue();
                break;
            }
        }
        
        return userTypeID;
    }
    
    /**
     * Must run before the panel is used, because it loads the type list; find then fills the first
     * page of results.
     */
    public void init() {
        userID.setFormatStyle((byte) 0);
        
        try {
            // A failure to load types is reported, but find still runs, so users can be listed
            // even though the Type dropdown has no entries.
            getUserTypes();
            DropdownCellEditor dropdownCellEditor = new DropdownCellEditor(userTypes);
            dropdownCellEditor.getComponent().setFont(dropdownCellEditor.getComponent().
                                                      getFont().deriveFont((float)11.0));
            // Same Tab and Shift+Tab handling as the column 2 editor built in setColumnCells.
            dropdownCellEditor.addKeyListener(
                new KeyAdapter() {
                    public void keyPressed(KeyEvent ke) {
                        lastKeyEvent = ke;
                        
                        if (ke != null && ke.getKeyChar() == '\t') {
                            ke.consume();
                            if (lastKeyEvent.isShiftDown()) {
                                editCell(userDetailsTable.getSelectedRow(), 1);
                            }
                            else {
                                editCell(userDetailsTable.getSelectedRow(), 0);
                            } 
                            lastKeyEvent = null;
                        }
                    }
                }
            );
            userDetailsTable.getColumnModel().getColumn(2).setCellEditor(dropdownCellEditor);
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        
        find();
    }
    
    /**
     * Empty text makes the next executeQuery run without a where clause.
     */
    public void clearFilter() {
        userID.setText("");
    }
    
    /**
     * Empties the table and hides the navigation controls rather than only disabling them; the
     * user type list and the sort settings are kept.
     */
    public void clear() {
        clearFilter();
        resetPassword.setEnabled(false);
        emailAccount.setEnabled(false);
        
        userDetailsModel.clear();
        setColumnSizes();
        setColumnCells();
        
        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }
    
    /**
     * Re-runs the query from the first page with the current filter and sort, and sets wait
     * cursors on the frame, the panel and the header while it works. A query error disables the
     * action buttons and is reported; the row count check below still runs on whatever rows the
     * model holds.
     */
    public void find() {
        Params.frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        userDetailsTable.getTableHeader().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try {
            userDetailsModel.executeQuery();
        }
        catch (Exception e) {
            resetPassword.setEnabled(false);
            emailAccount.setEnabled(false);
            JOptionPane.showMessageDialog(Params.frame, e.getMessage(), "Error",
                                          JOptionPane.ERROR_MESSAGE);
        }
        // executeQuery fires a structure change when it loads a page, so column setup is repeated
        // here.
        setColumnSizes();
        setColumnCells();
        
        // With no rows, navigation is hidden, the action buttons are disabled and a status message
        // goes to Params.navigation instead of an error dialog.
        if (userDetailsModel.getRowCount() < 1) {
            userDetailsModel.clear();
            userDetailsModel.clear();
            
            setColumnSizes();
            setColumnCells();
            
            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
            
            resetPassword.setEnabled(false);
            emailAccount.setEnabled(false);
            
            Params.navigation.setStatus("No matching entries found");
        }
        else {
            // The first row is selected so that the action buttons and the Tab handlers have a row
            // to work on.
            userDetailsTable.addRowSelectionInterval(0, 0);
            userDetailsTable.requestFocus();
            
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            
            // A fresh query always starts at record 1, so back is disabled; forward is enabled
            // when loadRecordSet found more rows beyond the first page.
            navigateBack.setEnabled(false);
            if (!userDetailsModel.getEndOfRecords()) {
                navigateForward.setEnabled(true);
            }
            
            resetPassword.setEnabled(true);
            emailAccount.setEnabled(true);
        }
        // The cursors are restored at the end of every path, because all exceptions above are
        // caught.
        Params.frame.setCursor(Cursor.getDefaultCursor());
        setCursor(Cursor.getDefaultCursor());
        userDetailsTable.getTableHeader().setCursor(Cursor.getDefaultCursor());
    }
    
    /**
     * Inserts a blank, unsaved row just below the selected row, or at the top when nothing is
     * selected, and starts editing its user ID. For example, with row 4 selected the new row
     * becomes row 5.
     */
    public void add() {
        // stop any cell editing in progress
        if (userDetailsTable.isEditing()) {
            if (userDetailsTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)userDetailsTable.getCellEditor()).stopCellEditing();
            }
            
            if (userDetailsTable.getCellEditor() instanceof DropdownCellEditor) {
                ((DropdownCellEditor)userDetailsTable.getCellEditor()).stopCellEditing();
            }
        }
        
        // add the blank row
        int rowId = 0;
        if (userDetailsTable.getSelectedRowCount() > 0) {
            rowId = userDetailsTable.getSelectedRow();
            rowId++;
        }
        userDetailsModel.addRow(rowId);
        
        // refresh the columns and select the new row
        setColumnSizes();
        setColumnCells();
        userDetailsTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);
        
        // and set focus to the first cell
        editCell(rowId, 0);
    }
    
    /**
     * Commits open edits to the model and then writes every modified row; the model's exception is
     * passed on unchanged to the caller for display.
     */
    public void save() throws Exception {
        // stop any cell editing in progress
        if (userDetailsTable.isEditing()) {
            if (userDetailsTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)userDetailsTable.getCellEditor()).stopCellEditing();
            }
            
            if (userDetailsTable.getCellEditor() instanceof DropdownCellEditor) {
                ((DropdownCellEditor)userDetailsTable.getCellEditor()).stopCellEditing();
            }
        }
        
        try {
            userDetailsModel.save();
            // After a successful save, the password and email actions become available even if the
            // table was previously empty.
            resetPassword.setEnabled(true);
            emailAccount.setEnabled(true);
        }
        catch (Exception e) {
            throw e;
        }
        
        // Column setup is refreshed after saving so the renderers and editors reflect the current
        // table state.
        setColumnSizes();
        setColumnCells();
    }
    
    /**
     * Deletes every selected row, stored ones from the database and new ones only from memory, and
     * leaves the selection on the row above the last one removed. It throws "No Row Selected" when
     * no row is selected.
     */
    public void delete() throws Exception {
        // stop any cell editing in progress
        if (userDetailsTable.isEditing()) {
            if (userDetailsTable.getCellEditor() instanceof DefaultCellEditor) {
                ((DefaultCellEditor)userDetailsTable.getCellEditor()).stopCellEditing();
            }
            
            if (userDetailsTable.getCellEditor() instanceof DropdownCellEditor) {
                ((DropdownCellEditor)userDetailsTable.getCellEditor()).stopCellEditing();
            }
        }
        
        // delete the selected row(s)
        int rowId = 0;
        if (userDetailsTable.getSelectedRowCount() > 0) {
            rowId = userDetailsTable.getSelectedRow();
            
            // work backwards through the selected rows
            int selectRows[] = userDetailsTable.getSelectedRows();
            
            for (int i = userDetailsTable.getSelectedRowCount() - 1; i >= 0; i--) {
                rowId = selectRows[i];
                try {
                    userDetailsModel.deleteRow(rowId);
                }
                catch (Exception e) {
                    // A failing delete stops the loop; rows already removed earlier in the loop
                    // stay removed.
                    throw e;
                }
                
                // After each removal, the row above the deleted one is selected, or row 0 when row
                // 0 was deleted; nothing is selected once the table is empty.
                if (userDetailsModel.getRowCount() > 0) {
                    userDetailsTable.clearSelection();
                    if (rowId == 0)
                        userDetailsTable.addRowSelectionInterval(0, 0);
                    else
                        userDetailsTable.addRowSelectionInterval(rowId - 1, rowId - 1);
                }
            }
        }
        else {
            throw new Exception("No Row Selected");
        }
    }
    
    /**
     * Reports whether any row has unsaved edits, presumably so callers can ask about saving before
     * the data is replaced.
     */
    public boolean modified() {
        return userDetailsModel.modified();
    }
    
    /**
     * Table model that holds one page of users as vectors of user ID, name and type name. A fourth
     * Boolean element marks a row added but not yet stored, and modifiedRows holds the model
     * indices of rows awaiting save.
     */
    class UserDetailsModel extends AbstractTableModel {
        
        /**
         * Built by executeQuery and reused by each page move, so paging keeps the filter and order
         * that were in force at the last find.
         */
        String query;
        String countQuery;
        /**
         * Shared by every query in the model; each method that sets it closes it again on its
         * normal path.
         */
        ResultSet resultSet;
        
        String[] columnNames = {"User ID", "User Name", "Type"};
        
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
        
        /**
         * Set when a page read finds no further row; it stops nextRecordSet and disables the
         * forward button.
         */
        boolean endOfRecords = false;
        /**
         * firstRecordSetRow is the 1-based number of the first record on the current page, and
         * lastRecordSetRow the number of the last record loaded, so page two of 50 shows 51 to
         * 100. numRecords is the total from the count query, numCurrentSetRows the size of the
         * current page, and numRecordSetRows the page size.
         */
        int firstRecordSetRow  =  1;
        int lastRecordSetRow   =  0;
        int numRecords         =  0;
        int numCurrentSetRows  =  0;
        int numRecordSetRows   = 50;
        
        public UserDetailsModel() {
            
        }
        
        /**
         * Builds the select and count statements from the filter and sort fields, refreshes the
         * total count, resets paging to before record 1 and loads the first page.
         */
        public void executeQuery() throws Exception {
            String whereClause = null;
            
            query =
                " select tblUser.UserID," +
                "        tblUser.UserName," +
                "\t tblUserType.Name" +
                " from   tblUser" +
                " left join tblUserType on" +
                "\t tblUserType.ID = tblUser.UserTypeID";
            countQuery =
                " select count(*)" +
                " from   tblUser" +
                " left join tblUserType on" +
                "     tblUserType.ID = tblUser.UserTypeID";
            // An empty filter field leaves whereClause null, so both statements run unfiltered;
            // the same clause is added to both so the total matches the paged rows.
            if (!userID.getText().equals("")) {
                if (whereClause == null) {
                    whereClause =
                        " where tblUser.UserID = " +
                        "'" + StringManager.SQLStringFormat(userID.getText()) + "'";
                }
                else {
                    whereClause +=
                        " and tblUser.UserID = " +
                        "'" + StringManager.SQLStringFormat(userID.getText()) + "'";
                }
            }
            if (whereClause != null) {
                query += whereClause;
                countQuery += whereClause;
            }
            
            // Exactly one order by is added, because sortColumn holds only one of 0, 1 or 2.
            if (sortColumn == 0) {
                query += " order by tblUser.UserID " + sortDirection;
            }
            if (sortColumn == 1) {
                query += " order by tblUser.UserName " + sortDirection;
            }
            if (sortColumn == 2) {
                query += " order by tblUserType.Name " + sortDirection;
            }
            
            // A failing count is reported here and the previous numRecords is kept, so paging
            // still goes ahead.
            try {
                getNumRecords();
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(Params.frame, ex.getMessage(), "Error",
                                              JOptionPane.ERROR_MESSAGE);
            }
            // Resetting the counters makes nextRecordSet skip no rows and start at record 1;
            // endOfRecords must be cleared first, or nextRecordSet would return at once.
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
         * Reads the single row returned by count(*) into numRecords; if no row comes back, the old
         * total is kept.
         */
        public void getNumRecords() throws Exception {
            try {
                resultSet = Params.db_statement.executeQuery(countQuery);
                if (resultSet.next()) {
                    numRecords = resultSet.getInt(1);
                }
                resultSet.close();
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                        "Database error code:" + ex.getErrorCode());
            }
        }
        
        /**
         * Loads the page after the current one by re-running the query and calling next() once for
         * each record already shown. The result set is only read forward, so any cursor type
         * works. Nothing changes at the end of the records or when
         * Params.navigation.saveModifications() returns false.
         */
        public void nextRecordSet() throws Exception {
            
            if (endOfRecords) {
                return;
            }
            
            if (!Params.navigation.saveModifications()) {
                return;
            }
            // Rows and pending modifications are dropped only after the save prompt has succeeded,
            // so unsaved edits are not lost without asking.
            rows = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            
            try {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                        "Database error code:" + ex.getErrorCode());
            }
            
            // skip to the correct row
            
            if (lastRecordSetRow > 0) {
                // The loop leaves firstRecordSetRow one past lastRecordSetRow. For example, with
                // lastRecordSetRow 50 it calls next() 50 times and ends with firstRecordSetRow 51,
                // the first record of the new page.
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow += 1;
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
        
        /**
         * Loads the page before the current one by re-running the query and skipping to the record
         * one page-size before the current page's start. It does nothing on the first page or when
         * the save prompt fails.
         */
        public void previousRecordSet() throws Exception {
            
            if (firstRecordSetRow == 1) {
                return;
            }
            
            if (!Params.navigation.saveModifications()) {
                return;
            }
            rows = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            
            try {
                resultSet = Params.db_statement.executeQuery(query);
            }
            catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                        "Database error code:" + ex.getErrorCode());
            }
            
            // skip to the correct row
            if (firstRecordSetRow > 1) {
                endOfRecords = false;
                firstRecordSetRow = 1;
                
                // The skip target is lastRecordSetRow minus the current page size and one full
                // page. For example, on a last page holding records 101 to 120, the target is 120
                // - (20 + 50) = 50, so 50 rows are skipped and records 51 to 100 are loaded next.
                while (firstRecordSetRow <= (lastRecordSetRow - (numCurrentSetRows + numRecordSetRows))) {
                    resultSet.next();
                    firstRecordSetRow += 1;
                }
                
                // Moving lastRecordSetRow back by the same amount lets loadRecordSet count up from
                // it again, ending at 100 in the example above.
                lastRecordSetRow -= (numCurrentSetRows + numRecordSetRows);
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
        
        /**
         * Appends up to numRecordSetRows rows from the current cursor position, trimming each
         * value, and advances numCurrentSetRows and lastRecordSetRow once per row. It then
         * notifies the table and updates the record label.
         */
        private void loadRecordSet() throws Exception {
            numCurrentSetRows = 0;
            
            for (int row = 0; row < numRecordSetRows; row++) {
                // A short read sets endOfRecords at once; for example, 20 remaining rows give a
                // page of 20 with forward disabled.
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }
                
                String userID = resultSet.getString(1);
                String userName = resultSet.getString(2);
                String userTypeName = resultSet.getString(3);
                
                if (userID != null)
                    userID = userID.trim();
                if (userName != null)
                    userName = userName.trim();
                if (userTypeName != null)
                    userTypeName = userTypeName.trim();
                
                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(userID);
                newRow.addElement(userName);
                newRow.addElement(userTypeName);
                rows.addElement(newRow);
                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // After a full page, one extra row is read to find out whether more exist. For
            // example, with exactly 50 matches the peek fails and forward is disabled. The peeked
            // row is not lost, because the next page re-runs the query.
            if (!endOfRecords && !resultSet.next())
                endOfRecords = true;
            
            try {
                // A null event makes JTable treat the change as a structure change and rebuild its
                // columns, which is why callers reapply sizes and editors afterwards.
                fireTableChanged(null);
            }
            catch (Exception e) {
                
            }
            // getNumRecordSetRows returns numRecords, so the bracketed figure is the total from
            // the count query and not the page size.
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of " + getNumRecordSetRows() + "]");
        }
        
        /**
         * Empties the displayed rows and pending modifications but leaves the paging counters
         * untouched.
         */
        public void clear() {
            rows = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            try {
                fireTableChanged(null);
            }
            catch (Exception e) {
                
            }
        }
        
        /**
         * Inserts a blank row at rowId, marks it new and modified, and shifts the stored indices
         * of modified rows at or below it down by one.
         */
        public void addRow(int rowId) {
            
            // increment the rowId for any modified rows
            for (int i = 0; i < modifiedRows.size(); i++) {
                // For example, with modifiedRows [2, 5] and an insert at 3, row 5 becomes 6, row 2
                // stays, and 3 is then added for the new row.
                int row = ((modifiedRows.elementAt(i)).intValue());
                if (row >= rowId) {
                    modifiedRows.setElementAt(new Integer(row + 1), i);
                }
            }
            
            Vector<Object> newRow = new Vector<Object>();
            newRow.addElement(null);
            newRow.addElement(null);
            newRow.addElement(null);
            
            // isNewRow detects this marker by the row having more than three elements; save later
            // trims it away with setSize.
            newRow.addElement(Boolean.TRUE); // marks a row not yet stored
            rows.insertElementAt(newRow, rowId);
            
            if (modifiedRows.indexOf(new Integer(rowId)) < 0) {
                modifiedRows.addElement(new Integer(rowId));
            }
            
            try {
                fireTableChanged(null);
            }
            catch (Exception e) {
                
            }
        }
        
        /**
         * Removes a row from the model, issuing a SQL delete only when the row is not a new row
         * and its user ID is still found in tblUser. Any database error is rethrown before the
         * in-memory row is touched.
         */
        public void deleteRow(int rowId) throws Exception {
            try {
                if (!isNewRow(rowId) && checkDBRow(rowId)) {
                    String userID = (String)getValueAt(rowId, 0);
                    
                    String delete =
                        " delete from tblUser" +
                        " where  UserID = " +
                        "'" + StringManager.SQLStringFormat(userID) + "'";
                        
                    try {
                        Params.db_statement.executeUpdate(delete);
                    }
                    catch (SQLException ex) {
                        throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                                "Database error code:" + ex.getErrorCode());
                    }
                    // The page counters drop by one only for rows removed from the database, so
                    // the next page move skips one record fewer.
                    lastRecordSetRow--;
                    numCurrentSetRows--;
                }
            }
            catch (Exception e) {
                throw e;
            }
            
            // remove matching modifiedRow element
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0) {
                modifiedRows.remove(new Integer(rowId));
            }
            
            // decrement rowId in modifiedRows
            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = ((modifiedRows.elementAt(i)).intValue());
                if (row > rowId) {
                    modifiedRows.setElementAt(new Integer(row - 1), i);
                }
            }
            
            rows.removeElementAt(rowId);
            
            // A row deletion event, unlike the null event, leaves the table's columns in place, so
            // delete does not need to reapply the column setup.
            fireTableRowsDeleted(rowId, rowId);
        }
        
        /**
         * Writes every modified row, updating rows whose ID exists in tblUser and inserting the
         * rest with the encrypted default password and the ID of the chosen type. The first
         * missing value or database error throws; rows written before it stay written, and
         * modifiedRows is left as it was.
         */
        public void save() throws Exception {
            String saveStatement = new String();
            
            for(int row = 0; row < modifiedRows.size(); row++) {
                int rowId = ((modifiedRows.elementAt(row)).intValue());
                
                // All three columns must be non-empty; the checks run in column order, so the
                // message names the first missing value.
                if ((String)getValueAt(rowId, 0) == null || ((String)getValueAt(rowId, 0)).equals("")) {
                    throw new Exception("Enter a user id");
                }
                if ((String)getValueAt(rowId, 1) == null || ((String)getValueAt(rowId, 1)).equals("")) {
                    throw new Exception("Enter a user name");
                }
                if ((String)getValueAt(rowId, 2) == null || ((String)getValueAt(rowId, 2)).equals("")) {
                    throw new Exception("Select a user type");
                }
                
                String userID = (String)getValueAt(rowId, 0);
                String userName = (String)getValueAt(rowId, 1);
                // The type name is looked up in the loaded type list; an unknown name gives 0.
                int userTypeID = getUserTypeID((String)getValueAt(rowId, 2));
                
                if (userID != null)
                    userID = "'" + StringManager.SQLStringFormat(userID.trim()) + "'";
                if (userName != null)
                    userName = "'" + StringManager.SQLStringFormat(userName.trim()) + "'";
                
                try {
                    boolean dbRow = checkDBRow(rowId);
                    // A row that was added in this panel but whose ID already exists in the table
                    // is refused instead of overwriting the stored user.
                    if (dbRow && isNewRow(rowId)) {
                        throw new Exception("User ID already exists");
                    }
                    if (dbRow) {
                        saveStatement =
                            " update tblUser" +
                            " set    UserName = " + userName + "," +
                            "\t UserTypeID = " + userTypeID +
                            " where\t UserID = " + userID;
                        
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                                    "Database error code:" + ex.getErrorCode());
                        }
                    }
                    else {
                        char[] encryptedPassword = Logon.encryptPassword("PASSWORD");
                        String password = "'" + new String(encryptedPassword, 0, encryptedPassword.length) + "'";
                        saveStatement =
                            " insert into tblUser" +
                            "\t(UserID," +
                            "\t UserName," +
                            "\t Password," +
                            "\t UserTypeID)" +
                            " values (" + userID + "," +
                            userName + "," +
                            password + "," +
                            userTypeID + ")";
                        
                        try {
                            Params.db_statement.executeUpdate(saveStatement);
                        }
                        catch (SQLException ex) {
                            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                                    "Database error code:" + ex.getErrorCode());
                        }
                    }
                    
                }
                catch (Exception e) {
                    throw e;
                }
                // Cutting the row back to three elements drops the new-row marker, so a later save
                // updates this row instead of treating it as a duplicate insert.
                rows.elementAt(rowId).setSize(columnNames.length);
            }
            // The list is cleared only after every row has been written without error.
            modifiedRows = new Vector<Integer>();
        }
        
        /**
         * A stored row has three elements; only rows created by addRow and not yet saved carry the
         * fourth.
         */
        private boolean isNewRow(int rowId) {
            return rows.elementAt(rowId).size() > columnNames.length;
        }
        
        /**
         * Returns true when a row with this user ID exists in tblUser. A null ID returns false
         * without running a query; each call is a database round trip.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;
            
            if (getValueAt(rowId, 0) != null) {
                String userID = (String)getValueAt(rowId, 0);
                
                try {
                    String query =
                        " select 0" +
                        " from   tblUser" +
                        " where  UserID = " +
                        "'" + StringManager.SQLStringFormat(userID) + "'";
                        
                    resultSet = Params.db_statement.executeQuery(query);
                    if (resultSet.next()) {
                        DBrecord = true;
                    }
                    resultSet.close();
                }
                catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] " + 
                            "Database error code:" + ex.getErrorCode());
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
        /**
         * Returns the total record count from the count query, which is what the navigation label
         * shows in brackets.
         */
        public int getNumRecordSetRows() {
            return numRecords;
        }
        public boolean getEndOfRecords() {
            return endOfRecords;
        }
        
        public int getColumnCount() {
            return columnNames.length;
        }
        
        public int getRowCount() {
            return rows.size();
        }
        
        public String getColumnName(int column) {
            if (columnNames[column] != null) {
                return columnNames[column];
            }
            else {
                return "";
            }
        }
        
        /**
         * All three columns are strings, so JTable uses its default string handling apart from the
         * renderers and editors installed by the panel.
         */
        public Class getColumnClass(int column) {
            if (column == 0) {
                return String.class;
            }
            
            if (column == 1) {
                return String.class;
            }
            
            if (column == 2) {
                return String.class;
            }
            
            return Object.class;
        }
        
        /**
         * The user ID of a row already in the database cannot be edited, because updates find the
         * row by that ID. New rows and the other columns stay editable, and a database error makes
         * the cell read-only.
         */
        public boolean isCellEditable(int row, int column) {
            try {
                if (checkDBRow(row) && column == 0) {
                    return false;
                }
                return true;
            }
            catch (Exception e) {
                return false;
            }
        }
        
        /**
         * Only indices 0 to 2 are reached through the table, since getColumnCount is 3; the
         * new-row marker at index 3 is never displayed.
         */
        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }
        
        public void setValueAt(Object value, int row, int column) {
            // Each row index is recorded once, no matter how many of its cells change.
            if (modifiedRows.indexOf(new Integer(row)) < 0) {
                modifiedRows.addElement(new Integer(row));
            }
            
            if (column == 0) {
                // User IDs are stored in upper case; the value is cast to String, which the text
                // editors supply.
                value = ((String)(value)).toUpperCase();
            }
            
            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            
            // A single-cell update event keeps the table's columns and editors in place, unlike
            // the null event used for page loads.
            fireTableCellUpdated(row, column);
        }
        
        public boolean modified() {
            if (modifiedRows.isEmpty()) {
                return false;
            }
            else {
                return true;
            }
        }
    }
}
