/*
 * Shows, pages, edits and deletes the history entries of one contact, through an inner table model
 * that keeps a display row and a hidden key row for each entry at the same index. find(contactID)
 * or a click on a column header runs executeQuery, which counts the entries, builds a query sorted
 * by the panel's sortColumn and sortDirection, and loads the first page of up to 50 rows; the
 * navigation buttons re-run that query to load other pages. The details dialog passes its values
 * back through saveDetails and contactEmailSent, which fill model rows and record their indices in
 * modifiedRows, while delete removes stored rows from the database at once. save(contactID) then
 * writes the recorded rows. init() must have loaded the user list before setRow can turn a user ID
 * into a name.
 */
package com.welrira.atom;

import com.welrira.textfields.LightDateTimeField;
import com.welrira.utils.FileManager;
import com.welrira.utils.MyDefaultCellRenderer;
import com.welrira.utils.StringManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * History tab of a contact: a paged table of the contact's tblContactHistory rows. An entry is
 * viewed, edited or added in a ContactHistoryDetails dialog, which reports back through
 * saveDetails, dialogClosed and contactEmailSent. Edits are kept in the table model and written to
 * tblContactHistory when the contact is saved.
 */
class ContactHistory extends JPanel {
    /**
     * Mode values passed to ContactHistoryDetails and returned through saveDetails. CREATE_HISTORY
     * makes saveDetails insert a new row first; VIEW_HISTORY makes it overwrite the row it is
     * given.
     */
    public static final byte VIEW_HISTORY = 0;
    public static final byte CREATE_HISTORY = 1;

    /**
     * Owner of every error message box this panel and its model show.
     */
    private JFrame parentFrame;

    /**
     * Concatenated into every query, update and delete the model builds, so it must be set before
     * executeQuery or save runs; clear() sets it back to 0.
     */
    private long contactID;
    /**
     * Handed to each new details dialog as it is created, so a change made while a dialog is open
     * only reaches the next dialog.
     */
    private String contactEmailAddresses = "";
    private ContactHistoryModel contactHistoryModel = new ContactHistoryModel();
    private JTable contactHistoryTable = new JTable(contactHistoryModel);
    /**
     * scrollRowToVisible moves this scroll pane's viewport, so the table must stay inside it.
     */
    private JScrollPane contactHistoryTableScrollPane = new JScrollPane(contactHistoryTable);

    /**
     * Created in setupNavigationPanel, which means clear() and find() can only run once the
     * constructor has finished.
     */
    private JButton navigateBack;
    private JButton navigateForward;
    /**
     * Its text is rewritten by loadRecordSet after each page load.
     */
    private JLabel navigateLabel = new JLabel();

    /**
     * The newest entries come first until a column header is clicked.
     */
    private int sortColumn = 0;
    /**
     * Appended as it stands to the order by clause in executeQuery, so it must only ever hold
     * "asc" or "desc".
     */
    private String sortDirection = "desc";
    /**
     * selectedRow is the lowest selected index, and -1 when the selection is empty;
     * previousSelectedRow holds the value it had before the latest selection event.
     */
    private int selectedRow = 0;
    private int previousSelectedRow = 0;

    /**
     * The last details dialog opened. It is only replaced, never cleared, because a dialog that is
     * closed by opening the next one reports dialogClosed after the new one exists.
     */
    private ContactHistoryDetails details;

    /**
     * Filled only by getUsers, which init calls, so until init has run getUserName returns "" for
     * every ID.
     */
    private Vector<String> userIDs = new Vector<String>();
    private Vector<String> userNames = new Vector<String>();

    /**
     * Stacks the add and delete buttons, the table and the page navigation vertically, with
     * 5-pixel gaps between them.
     */
    ContactHistory(JFrame parentFrame) {
        this.parentFrame = parentFrame;

        JPanel controlPanel = setupControlPanel();
        resultsTable();
        JPanel navigationPanel = setupNavigationPanel();

        Box workBox = Box.createVerticalBox();
        Box controlBox = Box.createHorizontalBox();
        Box detailBox = Box.createHorizontalBox();
        Box navigationBox = Box.createHorizontalBox();

        controlBox.add(controlPanel);
        detailBox.add(contactHistoryTableScrollPane);
        navigationBox.add(navigationPanel);
        workBox.add(controlBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(detailBox);
        workBox.add(Box.createVerticalStrut(5));
        workBox.add(navigationBox);

        add(workBox);
    }

    private JPanel setupControlPanel() {
        // The buttons are held at 22 by 22 pixels so the horizontal box does not stretch them
        // across the panel.
        JButton addButton = new JButton(Images.addIcon);
        addButton.setMaximumSize(new Dimension(22, 22));
        addButton.setPreferredSize(new Dimension(22, 22));
        addButton.setToolTipText("Add record");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });

        JButton deleteButton = new JButton(Images.deleteIcon);
        deleteButton.setMaximumSize(new Dimension(22, 22));
        deleteButton.setPreferredSize(new Dimension(22, 22));
        deleteButton.setToolTipText("Delete record");
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // delete throws "No Row Selected" when nothing is selected, and database failures
                // come back wrapped as plain exceptions; either way the message is shown here.
                try {
                    delete();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
        controlPanel.add(addButton);
        controlPanel.add(deleteButton);
        return controlPanel;
    }

    private void resultsTable() {
        // 560 pixels is the sum of the preferred widths set in setColumnSizes: 110 + 70 + 60 + 90
        // + 230.
        contactHistoryTable.setPreferredScrollableViewportSize(new Dimension(560, 200));
        setColumnSizes();
        setColumnCells();
        contactHistoryTable.setShowHorizontalLines(false);

        JTableHeader th = contactHistoryTable.getTableHeader();
        th.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                TableColumnModel columnModel = contactHistoryTable.getColumnModel();
                // getColumnIndexAtX gives -1 for a click to the right of the last column, and
                // convertColumnIndexToModel returns a negative index unchanged, which the -1 check
                // below rejects.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = contactHistoryTable.convertColumnIndexToModel(viewColumn);
                // A click on the sorted column flips its direction. A click on another column
                // starts ascending. Either way the data is re-queried from the first page.
                if (e.getClickCount() == 1 && column != -1) {
                    // Example: with column 0 sorted "desc", a click on column 0 gives "asc"; a
                    // later click on column 3 sorts by user name "asc".
                    if (column == sortColumn) {
                        if (sortDirection.equals("asc"))
                            sortDirection = "desc";
                        else
                            sortDirection = "asc";
                    } else
                        sortDirection = "asc";

                    sortColumn = column;
                    // find() also closes any open details dialog, because the row numbers it holds
                    // no longer match after the re-query.
                    find();
                }
            }
        });

        contactHistoryTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Enter moves the selection down before keyTyped runs, so the Return handler opens
                // the row that was current when Enter was pressed.
                previousSelectedRow = selectedRow;
                // getMinSelectionIndex returns -1 when the selection has been cleared, for
                // instance by a model refresh.
                selectedRow = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            }
        });

        contactHistoryTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // historyDetail ignores a selectedRow of -1 or past the end, so a double click
                // below the last row opens nothing.
                if (e.getClickCount() == 2) {
                    historyDetail(VIEW_HISTORY, selectedRow);
                }
            }
        });

        contactHistoryTable.addKeyListener(new KeyAdapter() {
            public void keyTyped(KeyEvent ke) {
                // Example: with row 2 selected, Enter moves the selection to row 3, setting
                // previousSelectedRow to 2, and row 2 is opened. When previousSelectedRow is -1
                // the current selection is used.
                if (ke.getKeyChar() == '\n') {
                    historyDetail(VIEW_HISTORY, previousSelectedRow >= 0 ? previousSelectedRow : selectedRow);
                }
            }
        });
    }

    /**
     * Builds the "Records x to y" label on the left and the back and forward buttons on the right.
     */
    private JPanel setupNavigationPanel() {
        navigateBack = new JButton(Images.backIcon);
        navigateForward = new JButton(Images.forwardIcon);

        navigateBack.setToolTipText("Previous group of records");
        navigateForward.setToolTipText("Next group of records");

        navigateBack.setPreferredSize(new Dimension(22, 22));
        navigateForward.setPreferredSize(new Dimension(22, 22));

        // Both buttons stay disabled until find() has loaded a page and knows whether more rows
        // follow.
        navigateBack.setEnabled(false);
        navigateForward.setEnabled(false);

        navigateLabel.setFont(navigateLabel.getFont().deriveFont(Font.PLAIN));
        navigateLabel.setForeground(Color.black);

        // An open dialog is closed first because paging replaces every row, so its row number
        // would point at a different entry.
        navigateBack.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    if (details != null)
                        details.close();
                    // The wait cursor covers the re-run of the query, which skips and reads rows
                    // synchronously on the event thread.
                    navigateBack.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    contactHistoryModel.previousRecordSet();
                    navigateBack.setCursor(Cursor.getDefaultCursor());
                    // The page load ends in fireTableChanged(null), which rebuilds the columns and
                    // clears the selection, so the widths, renderers and first-row selection are
                    // applied again.
                    setColumnSizes();
                    setColumnCells();
                    contactHistoryTable.addRowSelectionInterval(0, 0);
                    // Example: after going back from rows 51 to 100, firstRecordSetRow is 1, so
                    // back is disabled and forward is enabled unless the end was reached.
                    navigateBack.setEnabled(contactHistoryModel.getFirstRecordSetRow() != 1);
                    navigateForward.setEnabled(!contactHistoryModel.getEndOfRecords());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        navigateForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try {
                    if (details != null)
                        details.close();
                    navigateForward.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // nextRecordSet returns at once when endOfRecords is set, so a stale enabled
                    // button reloads nothing.
                    contactHistoryModel.nextRecordSet();
                    navigateForward.setCursor(Cursor.getDefaultCursor());
                    setColumnSizes();
                    setColumnCells();
                    contactHistoryTable.addRowSelectionInterval(0, 0);
                    navigateBack.setEnabled(contactHistoryModel.getFirstRecordSetRow() != 1);
                    navigateForward.setEnabled(!contactHistoryModel.getEndOfRecords());
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        JPanel navLabelPanel = new JPanel();
        navLabelPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        navLabelPanel.add(navigateLabel);

        JPanel navButtonPanel = new JPanel();
        navButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        navButtonPanel.add(navigateBack);
        navButtonPanel.add(navigateForward);

        JPanel navPanel = new JPanel();
        // Zero rows and two columns split the strip into equal halves, label on the left and
        // buttons on the right.
        navPanel.setLayout(new GridLayout(0, 2, 0, 0));
        navPanel.add(navLabelPanel);
        navPanel.add(navButtonPanel);

        return navPanel;
    }

    /**
     * Column indices 0 to 4 must match columnNames in ContactHistoryModel. Widths are applied
     * again after every model refresh, because fireTableChanged(null) rebuilds the columns.
     */
    private void setColumnSizes() {
        TableColumn column = null;
        column = contactHistoryTable.getColumnModel().getColumn(0);
        column.setPreferredWidth(110);
        column = contactHistoryTable.getColumnModel().getColumn(1);
        column.setPreferredWidth(70);
        column = contactHistoryTable.getColumnModel().getColumn(2);
        column.setPreferredWidth(60);
        column = contactHistoryTable.getColumnModel().getColumn(3);
        column.setPreferredWidth(90);
        column = contactHistoryTable.getColumnModel().getColumn(4);
        column.setPreferredWidth(230);
    }

    private void setColumnCells() {
        // The header's default renderer is shared by every column header, so the tooltip and
        // centring apply to all of them.
        TableCellRenderer headerRenderer = contactHistoryTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer instanceof DefaultTableCellRenderer) {
            ((DefaultTableCellRenderer) headerRenderer).setToolTipText("History");
            ((DefaultTableCellRenderer) headerRenderer).setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        }

        // The five tooltips follow the order of columnNames, and index i is used both to pick the
        // tooltip and to find the column.
        String toolTips[] = { "Date and time of contact", "Type of contact", "Contact made or received", "User",
                "Notes" };

        for (int i = 0; i < toolTips.length; i++) {
            // A separate renderer is made for each column so each can carry its own tooltip.
            MyDefaultCellRenderer renderer = new MyDefaultCellRenderer();
            renderer.setToolTipText(toolTips[i]);
            // Only the notes are left aligned; the short columns are centred.
            if (i == 4)
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
            else
                renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
            // getColumn takes a view index; it matches the model index here because each refresh
            // rebuilds the columns in model order.
            contactHistoryTable.getColumnModel().getColumn(i).setCellRenderer(renderer);
        }
    }

    /**
     * Puts the top-left corner of the row's first cell at the top-left of the viewport, so the row
     * becomes the first one visible.
     */
    private void scrollRowToVisible(int row) {
        JViewport viewport = contactHistoryTableScrollPane.getViewport();
        Rectangle rect = contactHistoryTable.getCellRect(row, 0, true);
        viewport.setViewPosition(rect.getLocation());
        repaint();
    }

    /**
     * userIDs and userNames are parallel vectors, so the same index links an ID to its name. A
     * null or unknown ID gives "".
     */
    private String getUserName(String userID) {
        // Stays "" when the ID is not in the list, for instance when init has not run or the user
        // was added after it.
        String userName = "";
        // Mapping null to "" lets indexOf search with an empty string, which matches a user whose
        // trimmed ID is "".
        if (userID == null)
            userID = "";
        int i = userIDs.indexOf(userID);
        if (i >= 0)
            userName = userNames.elementAt(i);
        return userName;
    }

    private void getUsers() throws Exception {
        // Both lists are emptied first so that calling init again replaces the users rather than
        // appending duplicates.
        userIDs.removeAllElements();
        userNames.removeAllElements();

        String query = " select UserID,"
                + "\t UserName"
                + " from"
                + "\t tblUser";

        try {
            ResultSet resultSet = Params.db_statement.executeQuery(query);
            while (resultSet.next()) {
                String userID = resultSet.getString(1);
                String userName = resultSet.getString(2);
                // Values are trimmed so that lookups by the trimmed IDs kept in the model's key
                // rows find a match; a null ID is stored as null and cannot be matched.
                if (userID != null)
                    userID = userID.trim();
                if (userName != null)
                    userName = userName.trim();
                userIDs.addElement(userID);
                userNames.addElement(userName);
            }
            resultSet.close();
        } catch (SQLException ex) {
            // Database failures are turned into plain exceptions whose message carries the SQL
            // state and the vendor error code; the other database methods here do the same.
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        }
    }

    /**
     * Opens the details dialog for a row, or an empty one for a new entry. Only one dialog is open
     * at a time.
     */
    private void historyDetail(byte mode, int rowId) {
        // Only one dialog is referenced by details, so the previous one is closed before the field
        // is overwritten.
        if (details != null)
            details.close();

        if (mode == VIEW_HISTORY) {
            // A double click on an empty table has no row to show.
            if (rowId < 0 || rowId >= contactHistoryModel.getRowCount())
                return;

            // The field converts the stored display text of column 0 into the form viewDetails
            // takes; if the text cannot be set, the exception is ignored and the dialog still
            // opens.
            LightDateTimeField contactDateTime = new LightDateTimeField();
            contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                    Params.dateTimeDBFormat);
            try {
                // Every row shown here has keys 1, 2, 6 and 7 set, either by loadRecordSet or by
                // setRow right after addRow, so these casts and unboxings have values.
                contactDateTime.setDateTime((String) contactHistoryModel.getValueAt(rowId, 0));
            } catch (Exception e) {
            }

            // Values are read from the key vector by the fixed index layout in loadRecordSet.
            int contactType = ((Integer) contactHistoryModel.getKeyValueAt(rowId, 1)).intValue();
            int madeOrReceived = ((Integer) contactHistoryModel.getKeyValueAt(rowId, 2)).intValue();
            String userID = (String) contactHistoryModel.getKeyValueAt(rowId, 3);
            String contactNotes = (String) contactHistoryModel.getKeyValueAt(rowId, 4);
            String filename = (String) contactHistoryModel.getKeyValueAt(rowId, 5);
            long emailID = ((Long) contactHistoryModel.getKeyValueAt(rowId, 6)).longValue();
            long letterID = ((Long) contactHistoryModel.getKeyValueAt(rowId, 7)).longValue();

            // The dialog keeps the mode and row so it can pass them back to saveDetails.
            details = new ContactHistoryDetails(this, contactID, mode, rowId, contactEmailAddresses);
            details.viewDetails(contactDateTime.getDateTime(), contactType, madeOrReceived, userID, contactNotes,
                    filename, emailID, letterID);
        } else {
            // In create mode the row passed is only the current selection; saveDetails works out
            // where the new row goes from the table's selection.
            details = new ContactHistoryDetails(this, contactID, mode, rowId, contactEmailAddresses);
            details.addDetails();
        }
    }

    /**
     * Called back by ContactHistoryDetails when its entry is to be kept. A new entry is inserted
     * below the selected row, or at the top when nothing is selected, and the dialog is switched
     * to that row in view mode, so a second save updates it. The row reaches the database when the
     * contact is saved.
     */
    public void saveDetails(Byte modeParam, Integer rowParam) {
        // The dialog passes boxed values and they are unboxed here.
        byte mode = modeParam.byteValue();
        int rowId = rowParam.intValue();

        LightDateTimeField contactDateTime = new LightDateTimeField();
        contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                Params.dateTimeDBFormat);
        // The dialog's date and time is loaded into a field so getText below gives the same
        // display format that loadRecordSet uses for column 0.
        contactDateTime.setDateTime(details.getContactDateTime());

        if (mode == CREATE_HISTORY) {
            // Example: with row 3 selected the new row is inserted at 4, just below it; with
            // nothing selected it becomes row 0.
            rowId = 0;
            if (contactHistoryTable.getSelectedRowCount() > 0) {
                rowId = contactHistoryTable.getSelectedRow();
                rowId++;
            }
            // addRow shifts the indices already in modifiedRows and records the new row as
            // modified.
            contactHistoryModel.addRow(rowId);
        }

        // setRow goes through setValueAt, so the row is marked modified in view mode as well, and
        // the next save writes it.
        contactHistoryModel.setRow(rowId, contactDateTime.getText(), details.getContactType(),
                details.getMadeOrReceived(), details.getUserID(), details.getContactNotes(),
                details.getCorrespondenceFilename(), details.getEmailID(), details.getLetterID());

        // addRow ended in fireTableChanged(null), which rebuilt the columns and dropped the
        // selection, so both are restored.
        setColumnSizes();
        setColumnCells();
        contactHistoryTable.clearSelection();
        contactHistoryTable.addRowSelectionInterval(rowId, rowId);
        scrollRowToVisible(rowId);

        // Switching the dialog to view mode on the new row means a second save updates this row
        // instead of inserting another one.
        details.setMode(VIEW_HISTORY);
        details.setRow(rowId);
    }

    /**
     * Called back once the details dialog has been disposed.
     */
    public void dialogClosed() {
        // Widths and renderers are applied again in case the model was refreshed while the dialog
        // was open, and focus goes back to the table.
        setColumnSizes();
        setColumnCells();
        contactHistoryTable.requestFocus();
    }

    /**
     * Called back by ContactHistoryDetails when an e-mail has been sent from it. The e-mail and its
     * attachments are stored and committed at once, as an imported e-mail is. The history entry
     * that points to it is added to the end of the table, so the rows of an open details dialog
     * keep their numbers, and is saved with the contact.
     */
    public void contactEmailSent(String emailToList, String emailCCList, String emailBCCList, String emailFromList,
            String emailSubject, String emailMessage, Vector emailAttachments, Integer importanceType)
            throws Exception {
        // The unquoted subject is kept for the note text of the history row, since emailSubject is
        // turned into a SQL literal below.
        String subject = emailSubject;

        // Each non-null value becomes a quoted, escaped SQL literal; a null value is concatenated
        // as the word null. Example: emailCCList null gives "...,null,..." in the insert, which
        // stores SQL NULL.
        if (emailFromList != null)
            emailFromList = "'" + StringManager.SQLStringFormat(emailFromList) + "'";
        if (emailToList != null)
            emailToList = "'" + StringManager.SQLStringFormat(emailToList) + "'";
        if (emailCCList != null)
            emailCCList = "'" + StringManager.SQLStringFormat(emailCCList) + "'";
        if (emailBCCList != null)
            emailBCCList = "'" + StringManager.SQLStringFormat(emailBCCList) + "'";
        if (emailSubject != null)
            emailSubject = "'" + StringManager.SQLStringFormat(emailSubject) + "'";
        if (emailMessage != null)
            emailMessage = "'" + StringManager.SQLStringFormat(emailMessage) + "'";

        // The attachments flag is stored as 'T' or 'F'.
        String attachments = "'F'";
        if (emailAttachments != null && !emailAttachments.isEmpty())
            attachments = "'T'";

        LightDateTimeField emailSentDate = new LightDateTimeField();
        emailSentDate.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                Params.dateTimeDBFormat);
        // The sent date is the current time from Params, and the same value is used for the
        // history row added at the end.
        emailSentDate.setDateTime(Params.getCurrentTime());

        // Stays 0 if IDGenerator fails, but the catch blocks then rethrow, so the history row is
        // never added with it.
        long emailID = 0;

        try {
            // The new ID is the primary key of the tblEmail row, names the attachment directory
            // and links the history row to the e-mail.
            emailID = IDGenerator.getID("tblEmail", "ID");

            String saveStatement = " insert into tblEmail"
                    + "\t(ID,"
                    + "\t FromList,"
                    + "\t ToList,"
                    + "\t CCList,"
                    + "\t BCCList,"
                    + "\t Subject,"
                    + "\t SentReceivedDate,"
                    + "\t MessageContentType,"
                    + "\t Attachments,"
                    + "\t Importance,"
                    + "\t MessageText) values ("
                    + emailID + ","
                    + emailFromList + ","
                    + emailToList + ","
                    + emailCCList + ","
                    + emailBCCList + ","
                    + emailSubject + ","
                    + emailSentDate.getDBDateTime() + ","
                    + "'text/html',"
                    + attachments + ","
                    + importanceType.intValue() + ","
                    + emailMessage + ")";
            Params.db_statement.executeUpdate(saveStatement);

            if (emailAttachments != null && !emailAttachments.isEmpty()) {
                // The files are copied into a directory named after the e-mail's ID, each on its
                // own thread, and numbered from 1 in the order given.
                File directory = new File(Params.attachmentDirectory, "" + emailID);
                FileManager.createDirectory(directory);

                for (int i = 0; i < emailAttachments.size(); i++) {
                    File emailAttachment = (File) emailAttachments.elementAt(i);
                    File attachmentFile = new File(directory, emailAttachment.getName());

                    // The copy runs on its own thread and is not waited for, so the insert and the
                    // commit below can finish before the file is fully copied.
                    new CopyFileThread(emailAttachment, attachmentFile).start();

                    saveStatement = " insert into tblEmailAttachment"
                            + "\t(EmailID,"
                            + "\t AttachmentID,"
                            + "\t Filename) values ("
                            + emailID + ","
                            + (i + 1) + ",'"
                            + StringManager.SQLStringFormat(StringManager.slashStringFormat(attachmentFile.getPath()))
                            + "')";
                    Params.db_statement.executeUpdate(saveStatement);
                }
            }

            // The e-mail and its attachment rows are committed here, on their own, rather than
            // with the contact.
            Params.db.commit();
        } catch (SQLException ex) {
            try {
                // A failing rollback is ignored so the exception thrown is the one from the
                // insert.
                Params.db.rollback();
            } catch (SQLException e) {
            }
            throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:" + ex.getErrorCode());
        } catch (Exception ex) {
            try {
                Params.db.rollback();
            } catch (SQLException e) {
            }
            throw ex;
        }

        // Contact type 1 is an e-mail, direction 1 a contact made.
        int rowId = contactHistoryModel.getRowCount();
        // Example: with 12 rows shown, the e-mail row becomes row 12; it has no file name and a
        // letter ID of 0, which save writes as NULL.
        contactHistoryModel.addRow(rowId);
        contactHistoryModel.setRow(rowId, emailSentDate.getText(), 1, 1, Params.userID,
                "Email sent to the contact\nSubject: " + subject, null, emailID, 0);

        // addRow rebuilt the columns, so widths and renderers are set again.
        setColumnSizes();
        setColumnCells();
    }

    public void init() {
        // User names are needed by getUserName; a failure is only reported, and names then show as
        // "".
        try {
            getUsers();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Resets to an empty state with the navigation controls hidden, and no query is run. An open
     * details dialog belongs to the previous contact, so it is closed.
     */
    public void clear() {
        // contactID is set to 0 and the table emptied, but the paging counters keep their values
        // until the next executeQuery resets them.
        if (details != null)
            details.close();

        contactID = 0;
        contactHistoryModel.clear();
        setColumnSizes();
        setColumnCells();

        navigateBack.setVisible(false);
        navigateForward.setVisible(false);
        navigateLabel.setVisible(false);
    }

    /**
     * The public entry for loading a contact: it sets the ID the model's queries use and then
     * loads the first page.
     */
    public void find(long contactID) {
        this.contactID = contactID;
        find();
    }

    private void find() {
        if (details != null)
            details.close();

        try {
            // executeQuery resets paging and loads the first page; if it fails, the error is shown
            // and the code below still updates the controls for whatever rows are left.
            contactHistoryModel.executeQuery();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(parentFrame, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

        setColumnSizes();
        setColumnCells();

        // With no rows the navigation is hidden; clearing the model once more also drops any
        // modified indices.
        if (contactHistoryModel.getRowCount() < 1) {
            contactHistoryModel.clear();
            setColumnSizes();
            setColumnCells();

            navigateBack.setVisible(false);
            navigateForward.setVisible(false);
            navigateLabel.setVisible(false);
        } else {
            // Back is disabled because executeQuery always starts at the first page; forward only
            // when more than one page exists.
            contactHistoryTable.addRowSelectionInterval(0, 0);
            navigateBack.setVisible(true);
            navigateForward.setVisible(true);
            navigateLabel.setVisible(true);
            navigateBack.setEnabled(false);
            navigateForward.setEnabled(!contactHistoryModel.getEndOfRecords());
        }
    }

    public void add() {
        // The selected row is passed along, although saveDetails decides the insert point from the
        // selection when the entry is saved.
        historyDetail(CREATE_HISTORY, selectedRow);
    }

    /**
     * Rows already in the database are deleted at once, together with their e-mail and letter,
     * and the deletion is committed with the contact. Rows only in the table are just removed.
     */
    public void delete() throws Exception {
        // getSelectedRows returns indices in ascending order, which the reverse loop below relies
        // on.
        if (contactHistoryTable.getSelectedRowCount() > 0) {
            int[] selectRows = contactHistoryTable.getSelectedRows();
            // Selected rows are deleted from the bottom up so that earlier indices stay valid.
            for (int i = selectRows.length - 1; i >= 0; i--) {
                // Example: with rows 2 and 5 selected, row 5 is deleted first, so row 2 still has
                // the same index when its turn comes.
                int rowId = selectRows[i];
                // If deleteRow throws, the loop stops and rows with lower indices that were also
                // selected stay in the table.
                contactHistoryModel.deleteRow(rowId);

                // The selection moves to the row above the one deleted, or stays on the first row.
                if (contactHistoryModel.getRowCount() > 0) {
                    // Example: deleting row 4 leaves row 3 selected; deleting row 0 leaves the new
                    // row 0 selected.
                    contactHistoryTable.clearSelection();
                    if (rowId == 0)
                        contactHistoryTable.addRowSelectionInterval(0, 0);
                    else
                        contactHistoryTable.addRowSelectionInterval(rowId - 1, rowId - 1);
                }
            }
        } else {
            throw new Exception("No Row Selected");
        }
    }

    /**
     * Writes the added and changed entries under the contact's ID, which for a new contact is only
     * known once the contact row has been saved.
     */
    public void save(long contactID) throws Exception {
        this.contactID = contactID;
        // The model writes its modified rows using this contactID, so it must be set before the
        // call.
        contactHistoryModel.save();
        setColumnSizes();
        setColumnCells();
    }

    public boolean modified() {
        // True when a row has been added or changed since the last load, clear or save; a delete
        // does not count, because stored rows are removed at once.
        return contactHistoryModel.modified();
    }

    /**
     * The ';'-joined e-mail addresses of the contact, offered when an e-mail is imported or sent
     * from the details dialog.
     */
    public void setContactEmailAddresses(String contactEmailAddresses) {
        // Stored only; dialogs opened later receive it.
        this.contactEmailAddresses = contactEmailAddresses;
    }

    /**
     * Holds the current page as two vectors, one display row and one key row per entry, kept at
     * the same index; modifiedRows lists the indices of rows that save must write.
     */
    class ContactHistoryModel extends AbstractTableModel {
        /**
         * Built by executeQuery and reused as they stand by the paging methods, so a page change
         * keeps the sort order.
         */
        String query;
        String countQuery;
        /**
         * Shared by the methods below; each one closes it before returning on success.
         */
        ResultSet resultSet;

        String[] columnNames = { "Date/time", "Type", "Contact", "User", "Notes" };
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        Vector<Vector<Object>> keys = new Vector<Vector<Object>>();
        Vector<Integer> modifiedRows = new Vector<Integer>();
        // The attachment files of deleted e-mails, by e-mail ID, left on disk until save().
        Hashtable<Long, Vector<File>> deletedAttachmentFiles = new Hashtable<Long, Vector<File>>();
        boolean endOfRecords = false;
        /**
         * firstRecordSetRow and lastRecordSetRow are 1-based positions in the query's result of
         * the first and last rows on the page; numCurrentSetRows counts rows on the page and
         * numRecordSetRows is the page size.
         */
        int firstRecordSetRow = 1;
        int lastRecordSetRow = 0;
        /**
         * The total number of entries for the contact, from countQuery, shown after "of" in the
         * navigation label.
         */
        int numRecords = 0;
        int numCurrentSetRows = 0;
        int numRecordSetRows = 50;

        public void executeQuery() throws Exception {
            // contactID, sortColumn and sortDirection are read from the enclosing panel each time
            // this runs.
            query = " select tblContactHistory.ID,"
                    + "\t tblContactHistory.ContactDateTime,"
                    + "\t tblContactHistory.ContactType,"
                    + "\t tblContactHistory.MadeOrReceived,"
                    + "\t tblContactHistory.UserID,"
                    + "\t tblUser.UserName,"
                    + "\t tblContactHistory.ContactNotes,"
                    + "\t tblContactHistory.Filename,"
                    + "\t tblContactHistory.EmailID,"
                    + "\t tblContactHistory.LetterID"
                    + " from   tblContactHistory left join tblUser on"
                    + "\t tblUser.UserID = tblContactHistory.UserID"
                    + " where"
                    + "\t tblContactHistory.ContactID = " + contactID;

            // The count has no order by, since only the total is needed.
            countQuery = " select count(*)"
                    + " from   tblContactHistory"
                    + " where  tblContactHistory.ContactID = " + contactID;

            // The notes are a CLOB, which cannot be sorted, so a click on that column keeps the
            // entries in the order they were added.
            if (sortColumn == 0)
                query += " order by tblContactHistory.ContactDateTime " + sortDirection;
            if (sortColumn == 1)
                query += " order by tblContactHistory.ContactType " + sortDirection;
            if (sortColumn == 2)
                query += " order by tblContactHistory.MadeOrReceived " + sortDirection;
            // Example: sortColumn 3 and "asc" append "order by tblUser.UserName asc"; an entry
            // with no matching user has a NULL name.
            if (sortColumn == 3)
                query += " order by tblUser.UserName " + sortDirection;
            if (sortColumn == 4)
                query += " order by tblContactHistory.ID " + sortDirection;

            try {
                // A failed count is only shown, and numRecords keeps its previous value for the
                // label.
                getNumRecords();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(parentFrame, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }

            // Setting the last row to 0 makes nextRecordSet skip nothing and load from the first
            // row.
            firstRecordSetRow = 1;
            lastRecordSetRow = 0;
            endOfRecords = false;

            nextRecordSet();
        }

        public void getNumRecords() throws Exception {
            try {
                resultSet = Params.db_statement.executeQuery(countQuery);
                if (resultSet.next())
                    numRecords = resultSet.getInt(1);
                resultSet.close();
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }
        }

        /**
         * Pages forward by re-running the query and skipping the rows already shown. Unsaved edits
         * on the current page are dropped.
         */
        public void nextRecordSet() throws Exception {
            if (endOfRecords)
                return;

            // The vectors are replaced, not cleared, so the table sees the new page only when
            // loadRecordSet fires its change event.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                resultSet = Params.db_statement.executeQuery(query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }

            // Example: after rows 1 to 50, lastRecordSetRow is 50, so 50 rows are skipped and
            // firstRecordSetRow ends at 51; loadRecordSet then reads rows 51 to 100.
            if (lastRecordSetRow > 0) {
                firstRecordSetRow = 1;
                while (firstRecordSetRow <= lastRecordSetRow) {
                    resultSet.next();
                    firstRecordSetRow++;
                }
            }

            loadRecordSet();
            resultSet.close();
        }

        /**
         * Returns at once on the first page, so back does nothing when firstRecordSetRow is 1.
         */
        public void previousRecordSet() throws Exception {
            if (firstRecordSetRow == 1)
                return;

            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();

            try {
                resultSet = Params.db_statement.executeQuery(query);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }

            // Going back rewinds by the current page plus one full page, as in ContactProducts.
            endOfRecords = false;
            firstRecordSetRow = 1;
            // Example: showing rows 101 to 150, the target is 150 - (50 + 50) = 50, so 50 rows are
            // skipped, firstRecordSetRow ends at 51 and rows 51 to 100 are loaded. From a short
            // last page of rows 101 to 120 the target is 120 - 70 = 50, giving the same page.
            while (firstRecordSetRow <= lastRecordSetRow - (numCurrentSetRows + numRecordSetRows)) {
                resultSet.next();
                firstRecordSetRow++;
            }
            lastRecordSetRow = lastRecordSetRow - (numCurrentSetRows + numRecordSetRows);
            if (lastRecordSetRow < 0) // the page before was cut short by a delete
                lastRecordSetRow = 0;

            loadRecordSet();
            resultSet.close();
        }

        /**
         * Display row layout follows columnNames. Key layout, by index: 0 history ID, 1 contact
         * type, 2 made or received, 3 user ID, 4 notes, 5 file name, 6 e-mail ID, 7 letter ID.
         */
        private void loadRecordSet() throws Exception {
            // One field is reused for every row to turn the stored timestamp into display text.
            LightDateTimeField contactDateTime = new LightDateTimeField();
            contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                    Params.dateTimeDBFormat);

            // lastRecordSetRow is not reset here; it grows by one per row read, continuing from
            // the position the caller skipped to.
            numCurrentSetRows = 0;
            for (int row = 0; row < numRecordSetRows; row++) {
                // Running out of rows before the page is full marks the end, which disables the
                // forward button.
                if (!resultSet.next()) {
                    endOfRecords = true;
                    break;
                }

                int ID = resultSet.getInt(1);
                contactDateTime.setDateTime(resultSet.getTimestamp(2));
                int contactType = resultSet.getInt(3);
                int madeOrReceived = resultSet.getInt(4);
                String userID = resultSet.getString(5);
                String userName = resultSet.getString(6);
                String contactNotes = resultSet.getString(7);
                String filename = resultSet.getString(8);
                // getLong returns 0 for SQL NULL, so an entry with no e-mail or letter gets 0,
                // which save writes back as NULL.
                long emailID = resultSet.getLong(9);
                long letterID = resultSet.getLong(10);

                if (userID != null)
                    userID = userID.trim();
                if (userName != null)
                    userName = userName.trim();
                if (contactNotes != null)
                    contactNotes = contactNotes.trim();
                if (filename != null)
                    filename = filename.trim();

                Vector<Object> newRow = new Vector<Object>();
                newRow.addElement(contactDateTime.getText());
                // The stored type and direction numbers index the label arrays in Params; the raw
                // numbers go into the key row.
                newRow.addElement(Params.contactTypes[contactType]);
                newRow.addElement(Params.contactDirections[madeOrReceived]);
                // The user name comes from the left join and is null when no tblUser row matches;
                // setRow shows getUserName's "" in the same case.
                newRow.addElement(userName);
                newRow.addElement(getNotesLine(contactNotes));
                rows.addElement(newRow);

                Vector<Object> newKey = new Vector<Object>();
                // Key 0 holds the history ID, which checkDBRow and deleteRow use to find the
                // stored row.
                newKey.addElement(new Integer(ID));
                newKey.addElement(new Integer(contactType));
                newKey.addElement(new Integer(madeOrReceived));
                newKey.addElement(userID);
                newKey.addElement(contactNotes);
                newKey.addElement(filename);
                newKey.addElement(new Long(emailID));
                newKey.addElement(new Long(letterID));
                keys.addElement(newKey);

                numCurrentSetRows++;
                lastRecordSetRow++;
            }
            // After a full page one more row is read to check whether any remain. Example: with
            // exactly 50 entries the first page fills, this read fails, and forward stays
            // disabled.
            if (!endOfRecords && !resultSet.next())
                endOfRecords = true;

            // A null event makes the table rebuild its columns and clear its selection, so callers
            // apply widths, renderers and selection again.
            fireTableChanged(null);

            // Example: the second page of 120 entries reads "Records 51 to 100 [of 120]".
            navigateLabel.setText("Records " + getFirstRecordSetRow() + " to " + getLastRecordSetRow() + " [of "
                    + getNumRecordSetRows() + "]");
        }

        /**
         * The notes are shown on one line in the table.
         */
        private String getNotesLine(String contactNotes) {
            // Example: notes "Call back\nnext week" are shown as "Call back next week"; the key
            // row keeps the line break.
            if (contactNotes == null)
                return "";
            return contactNotes.replace('\n', ' ');
        }

        public void clear() {
            // Only the rows and the modified indices are dropped; paging counters and attachment
            // files waiting for save stay as they are.
            rows = new Vector<Vector<Object>>();
            keys = new Vector<Vector<Object>>();
            modifiedRows = new Vector<Integer>();
            fireTableChanged(null);
        }

        /**
         * Inserts a blank row with no history ID, marked modified so that save inserts it.
         */
        public void addRow(int rowId) {
            // Modified indices at or after the insert point shift up by one so they keep pointing
            // at the same rows.
            for (int i = 0; i < modifiedRows.size(); i++) {
                // Example: with rows 2 and 5 modified, inserting at 3 changes the list to 2 and 6,
                // and 3 is added for the new row.
                int row = modifiedRows.elementAt(i).intValue();
                if (row >= rowId)
                    modifiedRows.setElementAt(new Integer(row + 1), i);
            }

            Vector<Object> newRow = new Vector<Object>();
            Vector<Object> newKey = new Vector<Object>();
            for (int i = 0; i < columnNames.length; i++)
                newRow.addElement(null);
            // Eight keys match the layout loadRecordSet uses; key 0 stays null, so checkDBRow
            // reports the row as unsaved and save inserts it.
            for (int i = 0; i < 8; i++)
                newKey.addElement(null);
            // Both vectors get the row at the same index so display and key rows stay paired.
            rows.insertElementAt(newRow, rowId);
            keys.insertElementAt(newKey, rowId);

            if (modifiedRows.indexOf(new Integer(rowId)) < 0)
                modifiedRows.addElement(new Integer(rowId));

            fireTableChanged(null);
        }

        /**
         * Fills a row from the details of one entry and marks it modified. The history ID in key 0
         * is kept.
         */
        public void setRow(int rowId, String contactDateTime, int contactType, int madeOrReceived, String userID,
                String contactNotes, String filename, long emailID, long letterID) {
            // setValueAt records the row in modifiedRows and repaints each cell, so the caller
            // does not mark the row itself.
            setValueAt(contactDateTime, rowId, 0);
            setValueAt(Params.contactTypes[contactType], rowId, 1);
            setValueAt(Params.contactDirections[madeOrReceived], rowId, 2);
            // The name comes from the user list loaded by init, not from the database join.
            setValueAt(getUserName(userID), rowId, 3);
            setValueAt(getNotesLine(contactNotes), rowId, 4);
            // setKeyValueAt fires no event, which is fine because the key values are not
            // displayed.
            setKeyValueAt(new Integer(contactType), rowId, 1);
            setKeyValueAt(new Integer(madeOrReceived), rowId, 2);
            setKeyValueAt(userID, rowId, 3);
            setKeyValueAt(contactNotes, rowId, 4);
            setKeyValueAt(filename, rowId, 5);
            setKeyValueAt(new Long(emailID), rowId, 6);
            setKeyValueAt(new Long(letterID), rowId, 7);
        }

        /**
         * A stored entry is deleted with its e-mail, the e-mail's attachment rows, and its letter,
         * as Contact.deleteContact does for a whole contact. The attachment files go at save().
         */
        public void deleteRow(int rowId) throws Exception {
            try {
                // Only rows already stored touch the database; a row added since the last save is
                // just removed from the vectors below.
                if (checkDBRow(rowId)) {
                    int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
                    long emailID = ((Long) getKeyValueAt(rowId, 6)).longValue();
                    long letterID = ((Long) getKeyValueAt(rowId, 7)).longValue();
                    Vector<File> attachmentFiles = new Vector<File>();
                    String delete;

                    // An e-mail ID of 0 means no e-mail is linked, so no e-mail rows are deleted.
                    if (emailID > 0) {
                        String query = " select Filename from"
                                + "   tblEmailAttachment where"
                                + "  EmailID = " + emailID;
                        // The file names are read before their rows are deleted, because they are
                        // needed to delete the files at save time.
                        resultSet = Params.db_statement.executeQuery(query);
                        while (resultSet.next()) {
                            String filename = resultSet.getString(1);
                            if (filename != null)
                                attachmentFiles.addElement(new File(filename.trim()));
                        }
                        resultSet.close();

                        delete = " delete from tblEmailAttachment where"
                                + "  EmailID = " + emailID;
                        Params.db_statement.executeUpdate(delete);
                        delete = " delete from tblEmail where"
                                + "  ID = " + emailID;
                        Params.db_statement.executeUpdate(delete);

                        // Keyed by e-mail ID so save can check whether that e-mail really stayed
                        // deleted before removing its files.
                        deletedAttachmentFiles.put(new Long(emailID), attachmentFiles);

                        // The e-mail's attachment directory is added to Params.tempFiles.
                        Params.tempFiles.addElement(new File(Params.attachmentDirectory, "" + emailID));
                    }

                    if (letterID > 0) {
                        delete = " delete from tblLetter where"
                                + "  ID = " + letterID;
                        Params.db_statement.executeUpdate(delete);
                    }

                    delete = " delete from tblContactHistory where"
                            + "  ContactID = " + contactID + " and"
                            + "    ID = " + ID;
                    Params.db_statement.executeUpdate(delete);
                    // The page counters shrink with the deletion so page offsets stay right.
                    // Example: on rows 51 to 100, one delete gives last 99 and current 49, and
                    // going back targets 99 - 99 = 0, the first page.
                    lastRecordSetRow--;
                    numCurrentSetRows--;
                }
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                        + ex.getErrorCode());
            }

            // The deleted row's own index is dropped before the later indices shift down.
            if (modifiedRows.indexOf(new Integer(rowId)) >= 0)
                modifiedRows.remove(new Integer(rowId));

            for (int i = 0; i < modifiedRows.size(); i++) {
                int row = modifiedRows.elementAt(i).intValue();
                if (row > rowId)
                    modifiedRows.setElementAt(new Integer(row - 1), i);
            }

            rows.removeElementAt(rowId);
            keys.removeElementAt(rowId);

            // Unlike fireTableChanged(null), this event keeps the columns, so the caller does not
            // need to apply widths again.
            fireTableRowsDeleted(rowId, rowId);
        }

        /**
         * Inserts the new rows, taking the contact's highest history ID plus one, and updates the
         * changed ones. Empty text is saved as NULL, and so are an e-mail or letter ID of 0. Any
         * exception leaves the loop, so modifiedRows is cleared only when every row is written.
         * Then the attachment files of the e-mails deleted since are removed.
         */
        public void save() throws Exception {
            LightDateTimeField contactDateTime = new LightDateTimeField();
            contactDateTime.setDisplayFormat(Params.dateTimeFormat, Params.dateDelimiter, Params.timeDelimiter,
                    Params.dateTimeDBFormat);

            for (int row = 0; row < modifiedRows.size(); row++) {
                // The list holds row indices on the current page, in the order they were first
                // marked, not in row order.
                int rowId = modifiedRows.elementAt(row).intValue();

                // Column 0 holds display text, which is parsed back into a date so getDBDateTime
                // can give its database form.
                contactDateTime.setDateTime((String) getValueAt(rowId, 0));
                int contactType = ((Integer) getKeyValueAt(rowId, 1)).intValue();
                int madeOrReceived = ((Integer) getKeyValueAt(rowId, 2)).intValue();
                // getSQLValue gives a quoted literal or null. Example: empty notes give
                // "ContactNotes = null", which stores SQL NULL.
                String userID = getSQLValue((String) getKeyValueAt(rowId, 3));
                String contactNotes = getSQLValue((String) getKeyValueAt(rowId, 4));
                String filename = getSQLValue((String) getKeyValueAt(rowId, 5));
                long email = ((Long) getKeyValueAt(rowId, 6)).longValue();
                long letter = ((Long) getKeyValueAt(rowId, 7)).longValue();
                String emailID = null;
                String letterID = null;

                // An ID of 0 leaves the string null, which is concatenated as the word null, so
                // the column is stored as SQL NULL.
                if (email > 0)
                    emailID = "" + email;
                if (letter > 0)
                    letterID = "" + letter;

                String saveStatement;

                // A row whose ID is set and still found under this contact is updated; any other
                // row is inserted with a new ID.
                if (checkDBRow(rowId)) {
                    int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
                    saveStatement = " update tblContactHistory set"
                            + "   ContactDateTime = " + contactDateTime.getDBDateTime()
                            + ",\t ContactType = " + contactType
                            + ",\t MadeOrReceived = " + madeOrReceived
                            + ",\t UserID = " + userID
                            + ",\t ContactNotes = " + contactNotes
                            + ",\t EmailID = " + emailID
                            + ",\t LetterID = " + letterID
                            + ",\t Filename = " + filename
                            + " where"
                            + "\t ContactID = " + contactID
                            + " and  ID = " + ID;
                } else {
                    int ID = ContactDetails.getContactHistoryID(contactID);
                    // The new ID is stored in key 0 at once, so a later save or delete treats the
                    // row as stored.
                    setKeyValueAt(new Integer(ID), rowId, 0);
                    saveStatement = " insert into tblContactHistory"
                            + "\t(ContactID,"
                            + "\t ID,"
                            + "\t ContactDateTime,"
                            + "\t ContactType,"
                            + "\t MadeOrReceived,"
                            + "\t UserID,"
                            + "\t ContactNotes,"
                            + "\t EmailID,"
                            + "\t LetterID,"
                            + "\t Filename) values ("
                            + contactID + ","
                            + ID + ","
                            + contactDateTime.getDBDateTime() + ","
                            + contactType + ","
                            + madeOrReceived + ","
                            + userID + ","
                            + contactNotes + ","
                            + emailID + ","
                            + letterID + ","
                            + filename + ")";
                }

                try {
                    Params.db_statement.executeUpdate(saveStatement);
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                            + ex.getErrorCode());
                }
            }

            // Reached only when every statement succeeded; a failure throws before this, leaving
            // every recorded index to be written again on the next save.
            modifiedRows = new Vector<Integer>();

            // A rollback since the delete brings the e-mail back, and then its files are kept.
            for (Long emailID : deletedAttachmentFiles.keySet()) {
                // "select 0" is only a check for whether a row exists; no column is read.
                ResultSet email = Params.db_statement.executeQuery("select 0 from tblEmail where ID = " + emailID);
                if (!email.next())
                    for (File attachmentFile : deletedAttachmentFiles.get(emailID))
                        attachmentFile.delete();
                email.close();
            }
            // Emptied even when files were kept, so each deleted e-mail is checked at one save
            // only.
            deletedAttachmentFiles.clear();
        }

        private String getSQLValue(String text) {
            // Both null and "" become a Java null, which the callers concatenate as SQL NULL.
            if (text == null || text.equals(""))
                return null;
            return "'" + StringManager.SQLStringFormat(text) + "'";
        }

        /**
         * A row whose history ID has not been set yet has never been saved.
         */
        private boolean checkDBRow(int rowId) throws Exception {
            boolean DBrecord = false;

            // The row must also still exist under the current contactID; a row with an ID that is
            // no longer found counts as unsaved, and save inserts it with a new ID.
            if (getKeyValueAt(rowId, 0) != null) {
                int ID = ((Integer) getKeyValueAt(rowId, 0)).intValue();
                String query = " select 0"
                        + " from   tblContactHistory"
                        + " where  ContactID = " + contactID
                        + " and    ID = " + ID;
                try {
                    resultSet = Params.db_statement.executeQuery(query);
                    if (resultSet.next())
                        DBrecord = true;
                    resultSet.close();
                } catch (SQLException ex) {
                    throw new Exception(ex.getMessage() + " [" + ex.getSQLState() + "] Database error code:"
                            + ex.getErrorCode());
                }
            }

            return DBrecord;
        }

        public int getFirstRecordSetRow() { return firstRecordSetRow; }
        public int getLastRecordSetRow() { return lastRecordSetRow; }
        /**
         * Returns numRecords, the total count from countQuery, not the page size.
         */
        public int getNumRecordSetRows() { return numRecords; }
        public boolean getEndOfRecords() { return endOfRecords; }

        public int getColumnCount() { return columnNames.length; }
        public int getRowCount() { return rows.size(); }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public Class getColumnClass(int column) {
            // Every column, the date included, is shown as plain text.
            return String.class;
        }

        /**
         * Entries are edited in the details dialog only.
         */
        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public Object getValueAt(int aRow, int aColumn) {
            Vector<Object> row = rows.elementAt(aRow);
            return row.elementAt(aColumn);
        }

        public Object getKeyValueAt(int aRow, int aColumn) {
            // Reads the hidden values by the key layout described at loadRecordSet.
            Vector<Object> key = keys.elementAt(aRow);
            return key.elementAt(aColumn);
        }

        /**
         * Any call marks the row modified, so the next save writes it.
         */
        public void setValueAt(Object value, int row, int column) {
            // The index is added once only, so repeated edits of a row write it once.
            if (modifiedRows.indexOf(new Integer(row)) < 0)
                modifiedRows.addElement(new Integer(row));

            Vector<Object> dataRow = rows.elementAt(row);
            dataRow.setElementAt(value, column);
            // Only the changed cell is repainted, so the columns and their renderers stay as they
            // are.
            fireTableCellUpdated(row, column);
        }

        public void setKeyValueAt(Object value, int row, int column) {
            // Neither fires an event nor marks the row modified; setRow marks it through
            // setValueAt, and save sets key 0 itself.
            Vector<Object> keyRow = keys.elementAt(row);
            keyRow.setElementAt(value, column);
        }

        public boolean modified() {
            // Empty after each load, clear or successful save; an addRow or setValueAt call makes
            // it non-empty.
            return !modifiedRows.isEmpty();
        }
    }
}
